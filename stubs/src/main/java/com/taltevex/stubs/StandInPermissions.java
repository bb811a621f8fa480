// Stand-in server part: the permissions the loaded plug-ins declare in plugin.yml, and what a
// sender has, as Bukkit works it out: the declared permissions whose default fits the sender
// (op/true for an operator, true/not op for others) with their children, then the sender's own
// grants with their children; a permission nobody declared counts as default op.
package com.taltevex.stubs;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StandInPermissions {

    /** A declared permission: its default ("true", "false", "op" or "not op") and its children. */
    private record Declared(String def, Map<String, Boolean> children) {

        boolean defaultFor(boolean op) {
            return switch (def) {
                case "true" -> true;
                case "false" -> false;
                case "not op" -> !op;
                default -> op;
            };
        }
    }

    private final Map<String, Declared> declared = new ConcurrentHashMap<>();

    /** Reads the "permissions" section of a plugin.yml (already parsed); the first declaration wins. */
    public void declare(Map<?, ?> pluginYaml) {
        if (!(pluginYaml.get("permissions") instanceof Map<?, ?> permissions)) {
            return;
        }
        for (Map.Entry<?, ?> entry : permissions.entrySet()) {
            Map<?, ?> values = entry.getValue() instanceof Map<?, ?> map ? map : Map.of();
            Map<String, Boolean> children = new LinkedHashMap<>();
            if (values.get("children") instanceof Map<?, ?> map) {
                map.forEach((child, value) -> children.put(child.toString().toLowerCase(Locale.ENGLISH),
                        !(value instanceof Boolean b) || b));
            } else if (values.get("children") instanceof List<?> list) {
                list.forEach(child -> children.put(child.toString().toLowerCase(Locale.ENGLISH), true));
            }
            declared.putIfAbsent(entry.getKey().toString().toLowerCase(Locale.ENGLISH),
                    new Declared(parseDefault(values.get("default")), children));
        }
    }

    private static String parseDefault(Object value) {
        String text = value == null ? "op" : value.toString().toLowerCase(Locale.ENGLISH).replace("_", "");
        return switch (text) {
            case "true" -> "true";
            case "false" -> "false";
            case "!op", "notop", "!operator", "notoperator", "!admin", "notadmin" -> "not op";
            default -> "op";
        };
    }

    /** Every permission set for the sender, with its value. */
    public Map<String, Boolean> effective(boolean op, Map<String, Boolean> grants) {
        Map<String, Boolean> result = new HashMap<>();
        declared.forEach((name, permission) -> {
            if (permission.defaultFor(op)) {
                set(result, name, true, 0);
            }
        });
        grants.forEach((name, value) -> set(result, name.toLowerCase(Locale.ENGLISH), value, 0));
        return result;
    }

    private void set(Map<String, Boolean> result, String name, boolean value, int depth) {
        result.put(name, value);
        Declared permission = declared.get(name);
        if (permission == null || depth > 32) {
            return;
        }
        permission.children().forEach((child, childValue) -> set(result, child, childValue == value, depth + 1));
    }

    public boolean isPermissionSet(boolean op, Map<String, Boolean> grants, String name) {
        return effective(op, grants).containsKey(name.toLowerCase(Locale.ENGLISH));
    }

    public boolean hasPermission(boolean op, Map<String, Boolean> grants, String name) {
        String node = name.toLowerCase(Locale.ENGLISH);
        Boolean value = effective(op, grants).get(node);
        if (value != null) {
            return value;
        }
        Declared permission = declared.get(node);
        return permission == null ? op : permission.defaultFor(op);
    }
}
