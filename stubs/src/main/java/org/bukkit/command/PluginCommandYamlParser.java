// Stand-in of the Bukkit API for the stand-in server.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.plugin.Plugin;

/**
 * Builds the {@link PluginCommand}s a plug-in declares under "commands" in its plugin.yml; the
 * server registers what this returns.
 */
public class PluginCommandYamlParser {

    public static List<Command> parse(Plugin plugin) {
        List<Command> commands = new ArrayList<>();
        Map<String, Map<String, Object>> map = plugin.getDescription().getCommands();
        if (map == null) {
            return commands;
        }
        for (Map.Entry<String, Map<String, Object>> entry : map.entrySet()) {
            if (entry.getKey().contains(":")) {
                plugin.getLogger().severe("Could not load command " + entry.getKey() + " for plugin "
                        + plugin.getName() + ": Illegal Characters");
                continue;
            }
            PluginCommand command = new PluginCommand(entry.getKey(), plugin);
            Map<String, Object> values = entry.getValue() == null ? Map.of() : entry.getValue();
            // The "description" entry is not read in this stub, unlike Bukkit, which sets it as
            // the command's description.
            Object usage = values.get("usage");
            Object aliases = values.get("aliases");
            Object permission = values.get("permission");
            Object permissionMessage = values.get("permission-message");
            if (usage != null) {
                command.setUsage(usage.toString());
            }
            // Aliases containing ":" are kept here, whereas Bukkit logs them as illegal and skips
            // them.
            List<String> aliasList = new ArrayList<>();
            if (aliases instanceof List<?> list) {
                for (Object alias : list) {
                    aliasList.add(alias.toString());
                }
            } else if (aliases != null) {
                aliasList.add(aliases.toString());
            }
            command.setAliases(aliasList);
            if (permission != null) {
                command.setPermission(permission.toString());
            }
            if (permissionMessage != null) {
                command.setPermissionMessage(permissionMessage.toString());
            }
            commands.add(command);
        }
        return commands;
    }
}
