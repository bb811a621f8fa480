// Stand-in of the Bukkit API for the stand-in server.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.InvalidPluginException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/**
 * Loads {@link JavaPlugin}s from a jar or a class folder holding plugin.yml, and switches them
 * on and off.
 */
public final class JavaPluginLoader {

    private final Server server;

    public JavaPluginLoader(Server instance) {
        this.server = instance;
    }

    public PluginDescriptionFile getPluginDescription(File file) throws InvalidPluginException {
        try (URLClassLoader probe = new URLClassLoader(new URL[] {file.toURI().toURL()}, null)) {
            URL url = probe.findResource("plugin.yml");
            if (url == null) {
                throw new InvalidPluginException("Jar does not contain plugin.yml: " + file);
            }
            try (InputStream stream = url.openStream()) {
                return new PluginDescriptionFile(stream);
            }
        } catch (IOException | InvalidDescriptionException e) {
            throw new InvalidPluginException(e);
        }
    }

    /** Creates the main class in a class loader of its own; the data folder is named after the plug-in. */
    public Plugin loadPlugin(File file, PluginDescriptionFile description) throws InvalidPluginException {
        File dataFolder = new File(file.getAbsoluteFile().getParentFile(), description.getName());
        URLClassLoader classLoader;
        try {
            classLoader = new URLClassLoader(new URL[] {file.toURI().toURL()}, getClass().getClassLoader());
        } catch (MalformedURLException e) {
            throw new InvalidPluginException(e);
        }
        JavaPlugin plugin;
        try {
            Class<?> main = Class.forName(description.getMain(), true, classLoader);
            if (!JavaPlugin.class.isAssignableFrom(main)) {
                throw new InvalidPluginException("main class '" + description.getMain() + "' does not extend JavaPlugin");
            }
            plugin = (JavaPlugin) main.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new InvalidPluginException(e);
        }
        plugin.init(server, description, dataFolder, file, classLoader);
        return plugin;
    }

    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) {
            return;
        }
        plugin.getLogger().info("Enabling " + plugin.getDescription().getFullName());
        try {
            ((JavaPlugin) plugin).setEnabled(true);
        } catch (Throwable ex) {
            server.getLogger().log(Level.SEVERE, "Error occurred while enabling "
                    + plugin.getDescription().getFullName() + " (Is it up to date?)", ex);
        }
    }

    /** Calls {@link PluginDisableEvent} first, then onDisable. */
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) {
            return;
        }
        plugin.getLogger().info("Disabling " + plugin.getDescription().getFullName());
        server.getPluginManager().callEvent(new PluginDisableEvent(plugin));
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (Throwable ex) {
            server.getLogger().log(Level.SEVERE, "Error occurred while disabling "
                    + plugin.getDescription().getFullName() + " (Is it up to date?)", ex);
        }
    }
}
