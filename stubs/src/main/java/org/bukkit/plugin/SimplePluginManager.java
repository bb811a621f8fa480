// Stand-in of the Bukkit API for the stand-in server.
package org.bukkit.plugin;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPluginLoader;

/**
 * Keeps the loaded plug-ins by name, enables and disables them, and calls events on the
 * {@link EventHandler} methods of registered listeners.
 */
public final class SimplePluginManager implements PluginManager {

    private final Server server;
    private final JavaPluginLoader loader;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();

    public SimplePluginManager(Server server) {
        this.server = server;
        this.loader = new JavaPluginLoader(server);
    }

    @Override
    public synchronized Plugin getPlugin(String name) {
        return plugins.get(name.replace(' ', '_').toLowerCase(Locale.ROOT));
    }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin plugin = getPlugin(name);
        return plugin != null && plugin.isEnabled();
    }

    /** Loads a plug-in jar (or class folder) holding a plugin.yml; its depend entries must be loaded. */
    @Override
    public synchronized Plugin loadPlugin(File file) throws InvalidPluginException {
        PluginDescriptionFile description = loader.getPluginDescription(file);
        if (getPlugin(description.getName()) != null) {
            throw new InvalidPluginException("Ambiguous plugin name '" + description.getName() + "'");
        }
        // A missing depend entry gives InvalidPluginException in this stub, where Bukkit throws
        // UnknownDependencyException.
        for (String dependency : description.getDepend()) {
            if (getPlugin(dependency) == null) {
                throw new InvalidPluginException("Unknown dependency " + dependency
                        + ". Please download and install " + dependency + " to run this plugin.");
            }
        }
        Plugin plugin = loader.loadPlugin(file, description);
        plugins.put(description.getName().toLowerCase(Locale.ROOT), plugin);
        // onLoad runs here, unlike Bukkit's loadPlugin, which leaves calling it to the caller.
        plugin.onLoad();
        return plugin;
    }

    /** Takes a plug-in the server created itself (a stand-in, or one on the class path), then calls onLoad. */
    public synchronized Plugin addPlugin(Plugin plugin) throws InvalidPluginException {
        PluginDescriptionFile description = plugin.getDescription();
        if (getPlugin(description.getName()) != null) {
            throw new InvalidPluginException("Ambiguous plugin name '" + description.getName() + "'");
        }
        for (String dependency : description.getDepend()) {
            if (getPlugin(dependency) == null) {
                throw new InvalidPluginException("Unknown dependency " + dependency
                        + ". Please download and install " + dependency + " to run this plugin.");
            }
        }
        plugins.put(description.getName().toLowerCase(Locale.ROOT), plugin);
        plugin.onLoad();
        return plugin;
    }

    @Override
    public void enablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) {
            // The plugin.yml commands are not registered and a failure is not caught here, unlike
            // Bukkit, which registers them and logs loader errors.
            loader.enablePlugin(plugin);
        }
    }

    /** Disables the plug-in, then drops its tasks, services and listeners. */
    @Override
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) {
            return;
        }
        // Nothing is caught here, so a throw in one step skips the later ones, where Bukkit logs
        // each step's error and goes on.
        loader.disablePlugin(plugin);
        server.getScheduler().cancelTasks(plugin);
        server.getServicesManager().unregisterAll(plugin);
        HandlerList.unregisterAll(plugin);
    }

    /**
     * Calls the event's handlers in priority order. A synchronous event may only be called on
     * the main thread, an asynchronous one never on it.
     */
    @Override
    public void callEvent(Event event) {
        if (event.isAsynchronous()) {
            if (server.isPrimaryThread()) {
                throw new IllegalStateException(event.getEventName()
                        + " cannot be triggered asynchronously from primary server thread.");
            }
        } else if (!server.isPrimaryThread()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered synchronously.");
        }
        for (RegisteredListener registration : event.getHandlers().getRegisteredListeners()) {
            if (!registration.getPlugin().isEnabled()) {
                continue;
            }
            try {
                registration.callEvent(event);
            } catch (Throwable ex) {
                server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName()
                        + " to " + registration.getPlugin().getDescription().getFullName(), ex);
            }
        }
    }

    /** Registers every public or declared method marked {@link EventHandler} that takes one event. */
    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) {
            throw new IllegalPluginAccessException("Plugin attempted to register " + listener + " while not enabled");
        }
        Set<Method> methods = new LinkedHashSet<>();
        for (Method method : listener.getClass().getMethods()) {
            methods.add(method);
        }
        for (Method method : listener.getClass().getDeclaredMethods()) {
            methods.add(method);
        }
        for (Method method : methods) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.isBridge() || method.isSynthetic()) {
                continue;
            }
            Class<?> parameter = method.getParameterCount() == 1 ? method.getParameterTypes()[0] : null;
            if (parameter == null || !Event.class.isAssignableFrom(parameter)) {
                plugin.getLogger().severe(plugin.getDescription().getFullName()
                        + " attempted to register an invalid EventHandler method signature \""
                        + method.toGenericString() + "\" in " + listener.getClass());
                continue;
            }
            Class<? extends Event> eventClass = parameter.asSubclass(Event.class);
            method.setAccessible(true);
            EventExecutor executor = (target, event) -> {
                if (!eventClass.isAssignableFrom(event.getClass())) {
                    return;
                }
                try {
                    method.invoke(target, event);
                } catch (InvocationTargetException ex) {
                    throw new EventException(ex.getCause());
                } catch (Throwable t) {
                    throw new EventException(t);
                }
            };
            getEventListeners(eventClass).register(
                    new RegisteredListener(listener, executor, handler.priority(), plugin, handler.ignoreCancelled()));
        }
    }

    /** The HandlerList of the nearest class, from eventClass up, that declares getHandlerList(). */
    private static HandlerList getEventListeners(Class<? extends Event> eventClass) {
        Class<?> clazz = eventClass;
        while (clazz != null && Event.class.isAssignableFrom(clazz)) {
            try {
                Method method = clazz.getDeclaredMethod("getHandlerList");
                method.setAccessible(true);
                return (HandlerList) method.invoke(null);
            } catch (NoSuchMethodException e) {
                clazz = clazz.getSuperclass();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Error while registering listener for event type "
                        + eventClass, e);
            }
        }
        throw new IllegalStateException("Unable to find handler list for event " + eventClass.getName()
                + ". Static getHandlerList method required!");
    }
}
