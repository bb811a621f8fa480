// Stand-in of the Bukkit API for the stand-in server.
package org.bukkit.plugin;

/** A provider of a service, registered by a plug-in at a priority. */
public class RegisteredServiceProvider<T> implements Comparable<RegisteredServiceProvider<?>> {

    private final Plugin plugin;
    private final T provider;
    private final ServicePriority priority;

    public RegisteredServiceProvider(Class<T> service, T provider, ServicePriority priority, Plugin plugin) {
        this.plugin = plugin;
        this.provider = provider;
        this.priority = priority;
    }

    public Plugin getPlugin() {
        return plugin;
    }

    public T getProvider() {
        return provider;
    }

    public ServicePriority getPriority() {
        return priority;
    }

    /** Higher priority first. */
    @Override
    public int compareTo(RegisteredServiceProvider<?> other) {
        return other.getPriority().ordinal() - priority.ordinal();
    }
}
