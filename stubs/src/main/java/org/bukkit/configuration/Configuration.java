// Stand-in of the Bukkit API for the stand-in server.
package org.bukkit.configuration;

/**
 * A root section that may carry a second configuration of defaults.
 */
public interface Configuration extends ConfigurationSection {

    @Override
    void addDefault(String path, Object value);

    void setDefaults(Configuration defaults);

    Configuration getDefaults();

    ConfigurationOptions options();
}
