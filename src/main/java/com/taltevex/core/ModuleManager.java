package com.taltevex.core;

import com.taltevex.TalteVexPlugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

/**
 * Keeps the registered modules and which of them are running. Modules are enabled in
 * registration order and disabled in reverse order.
 */
public class ModuleManager {
    private final TalteVexPlugin plugin;
    private final List<Module> modules = new ArrayList<>();
    private final Set<Module> running = new HashSet<>();

    public ModuleManager(TalteVexPlugin plugin) {
        this.plugin = plugin;
    }

    public void register(Module module) {
        modules.add(module);
    }

    public void enableAll() {
        for (Module module : modules) {
            if (module.isEnabled()) {
                start(module);
            }
        }
    }

    public void disableAll() {
        for (int i = modules.size() - 1; i >= 0; i--) {
            stop(modules.get(i));
        }
    }

    /**
     * Starts the modules whose settings turned them on and stops those turned off.
     *
     * @return whether any module was started or stopped
     */
    public boolean syncModules() {
        boolean changed = false;
        for (Module module : modules) {
            boolean wanted = module.isEnabled();
            if (wanted && !running.contains(module)) {
                start(module);
                changed = true;
            } else if (!wanted && running.contains(module)) {
                stop(module);
                changed = true;
            }
        }
        return changed;
    }

    private void start(Module module) {
        try {
            module.enable();
            running.add(module);
        } catch (RuntimeException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to enable module " + module.getName(), e);
        }
    }

    private void stop(Module module) {
        if (!running.remove(module)) {
            return;
        }
        try {
            module.disable();
        } catch (RuntimeException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to disable module " + module.getName(), e);
        }
    }
}
