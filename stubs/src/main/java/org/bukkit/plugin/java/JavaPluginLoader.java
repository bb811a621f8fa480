// Stand-in of the Bukkit API for the stand-in server.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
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
    /** The class loaders of the plug-ins loaded so far. */
    private final List<PluginClassLoader> loaders = new CopyOnWriteArrayList<>();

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
        PluginClassLoader classLoader;
        try {
            classLoader = new PluginClassLoader(file.toURI().toURL());
            loaders.add(classLoader);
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
        // This stub fires no PluginEnableEvent, while Bukkit calls one after onEnable has run.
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
        // After onDisable, Bukkit also cancels the plugin's scheduled tasks, unregisters its
        // listeners and closes its class loader; this stub does none of that, and the loader stays
        // in loaders.
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (Throwable ex) {
            server.getLogger().log(Level.SEVERE, "Error occurred while disabling "
                    + plugin.getDescription().getFullName() + " (Is it up to date?)", ex);
        }
    }

    /** A plug-in's class loader; as on a server, a class it lacks is also looked up in the other plug-ins. */
    private final class PluginClassLoader extends URLClassLoader {

        static {
            ClassLoader.registerAsParallelCapable();
        }

        PluginClassLoader(URL url) {
            super(new URL[] {url}, JavaPluginLoader.class.getClassLoader());
        }

        @Override
        protected Class<?> findClass(String name) throws ClassNotFoundException {
            try {
                return findOwnClass(name);
            } catch (ClassNotFoundException e) {
                for (PluginClassLoader other : loaders) {
                    if (other != this) {
                        try {
                            return other.findOwnClass(name);
                        } catch (ClassNotFoundException ignored) {
                            // not in that plug-in either
                        }
                    }
                }
                throw e;
            }
        }

        /** The class from this plug-in's own jar only. */
        private Class<?> findOwnClass(String name) throws ClassNotFoundException {
            synchronized (getClassLoadingLock(name)) {
                Class<?> loaded = findLoadedClass(name);
                return loaded != null ? loaded : super.findClass(name);
            }
        }
    }
}
