// Stand-in of the Bukkit API for the stand-in server.
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.Plugin;

/**
 * A command declared in a plug-in's plugin.yml; runs the executor the plug-in sets.
 */
public final class PluginCommand extends Command {

    private final Plugin owningPlugin;
    private CommandExecutor executor;
    private TabCompleter completer;

    protected PluginCommand(String name, Plugin owner) {
        super(name);
        this.owningPlugin = owner;
        this.usageMessage = "";
    }

    /**
     * Runs the executor; when it answers false, the usage text (with "&lt;command&gt;" replaced
     * by the label) is sent back, line by line.
     */
    @Override
    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        if (!owningPlugin.isEnabled()) {
            throw new CommandException("Cannot execute command '" + commandLabel + "' in plugin "
                    + owningPlugin.getName() + " - plugin is disabled.");
        }
        if (!testPermission(sender)) {
            return true;
        }
        // With no executor set, this stub returns false without sending usage text; Bukkit uses
        // the owning plug-in as the executor instead.
        if (executor == null) {
            return false;
        }
        boolean success;
        try {
            success = executor.onCommand(sender, this, commandLabel, args);
        } catch (Throwable ex) {
            throw new CommandException("Unhandled exception executing command '" + commandLabel
                    + "' in plugin " + owningPlugin.getName(), ex);
        }
        if (!success && !usageMessage.isEmpty()) {
            for (String line : usageMessage.replace("<command>", commandLabel).split("\n")) {
                sender.sendMessage(line);
            }
        }
        return success;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        List<String> completions = null;
        // Exceptions from completers escape unwrapped here; Bukkit wraps them in CommandException.
        if (completer != null) {
            completions = completer.onTabComplete(sender, this, alias, args);
        }
        if (completions == null && executor instanceof TabCompleter executorCompleter) {
            completions = executorCompleter.onTabComplete(sender, this, alias, args);
        }
        return completions == null ? super.tabComplete(sender, alias, args) : completions;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    public Plugin getPlugin() {
        return owningPlugin;
    }
}
