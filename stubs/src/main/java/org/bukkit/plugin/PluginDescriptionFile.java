// Stand-in of the Bukkit API for the stand-in server.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * The contents of a plug-in's plugin.yml: name, main, version, authors, commands, depend and
 * softdepend.
 */
public final class PluginDescriptionFile {

    private static final Pattern VALID_NAME = Pattern.compile("^[A-Za-z0-9 _.-]+$");

    private final String name;
    private final String main;
    private final String version;
    private final List<String> authors = new ArrayList<>();
    private final List<String> depend;
    private final List<String> softDepend;
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();

    public PluginDescriptionFile(InputStream stream) throws InvalidDescriptionException {
        Object loaded;
        try {
            loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(stream);
        } catch (YAMLException e) {
            throw new InvalidDescriptionException(e, "Invalid plugin.yml");
        }
        if (!(loaded instanceof Map<?, ?> map)) {
            throw new InvalidDescriptionException("Invalid plugin.yml: not a map");
        }
        name = required(map, "name").replace(' ', '_');
        if (!VALID_NAME.matcher(name).matches()) {
            throw new InvalidDescriptionException("name '" + name + "' contains invalid characters.");
        }
        main = required(map, "main");
        if (main.startsWith("org.bukkit.")) {
            throw new InvalidDescriptionException("main may not be within the org.bukkit namespace");
        }
        version = required(map, "version");
        if (map.get("author") != null) {
            authors.add(map.get("author").toString());
        }
        authors.addAll(stringList(map.get("authors")));
        depend = stringList(map.get("depend"));
        softDepend = stringList(map.get("softdepend"));
        // A commands value or command entry that is not a map is skipped silently here, where
        // Bukkit throws InvalidDescriptionException for the wrong type.
        if (map.get("commands") instanceof Map<?, ?> declared) {
            for (Map.Entry<?, ?> entry : declared.entrySet()) {
                Map<String, Object> values = new LinkedHashMap<>();
                if (entry.getValue() instanceof Map<?, ?> commandMap) {
                    for (Map.Entry<?, ?> value : commandMap.entrySet()) {
                        values.put(value.getKey().toString(), value.getValue());
                    }
                }
                commands.put(entry.getKey().toString(), values);
            }
        }
    }

    private static String required(Map<?, ?> map, String key) throws InvalidDescriptionException {
        Object value = map.get(key);
        if (value == null) {
            throw new InvalidDescriptionException(key + " is not defined");
        }
        return value.toString();
    }

    /**
     * A lone value becomes a one-element list here, where Bukkit rejects a non-list as the wrong
     * type; spaces are also kept, while Bukkit turns them into underscores in depend and
     * softdepend names.
     */
    private static List<String> stringList(Object value) {
        List<String> result = new ArrayList<>();
        if (value instanceof List<?> list) {
            for (Object element : list) {
                result.add(element.toString());
            }
        } else if (value != null) {
            result.add(value.toString());
        }
        return Collections.unmodifiableList(result);
    }

    public String getName() {
        return name;
    }

    public String getMain() {
        return main;
    }

    public String getVersion() {
        return version;
    }

    public List<String> getAuthors() {
        return Collections.unmodifiableList(authors);
    }

    public List<String> getDepend() {
        return depend;
    }

    public List<String> getSoftDepend() {
        return softDepend;
    }

    public Map<String, Map<String, Object>> getCommands() {
        return commands;
    }

    public String getFullName() {
        return name + " v" + version;
    }
}
