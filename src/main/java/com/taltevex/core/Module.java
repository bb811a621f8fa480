package com.taltevex.core;

/**
 * A feature of the plugin that the {@link ModuleManager} starts and stops as its settings change.
 */
public interface Module {

    String getName();

    /**
     * Whether the module should run under the current settings.
     */
    boolean isEnabled();

    void enable();

    void disable();
}
