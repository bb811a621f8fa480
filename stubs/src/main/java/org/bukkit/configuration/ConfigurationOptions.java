// Stand-in of the Bukkit API for the stand-in server.
package org.bukkit.configuration;

public class ConfigurationOptions {

    private boolean copyDefaults = false;

    protected ConfigurationOptions(Configuration configuration) {
    }

    /** When true, values only present in the defaults count as set and are saved. */
    public boolean copyDefaults() {
        return copyDefaults;
    }

    public ConfigurationOptions copyDefaults(boolean value) {
        this.copyDefaults = value;
        return this;
    }
}
