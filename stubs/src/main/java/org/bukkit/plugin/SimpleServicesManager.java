// Stand-in of the Bukkit API for the stand-in server.
package org.bukkit.plugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Providers by service class, highest priority first; the first one is the one served. */
public class SimpleServicesManager implements ServicesManager {

    private final Map<Class<?>, List<RegisteredServiceProvider<?>>> providers = new HashMap<>();

    @Override
    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        synchronized (providers) {
            List<RegisteredServiceProvider<?>> registered = providers.computeIfAbsent(service, k -> new ArrayList<>());
            // No ServiceRegisterEvent is called here, unlike Bukkit; unregistering likewise calls
            // no ServiceUnregisterEvent.
            registered.add(new RegisteredServiceProvider<>(service, provider, priority, plugin));
            Collections.sort(registered);
        }
    }

    @Override
    public void unregisterAll(Plugin plugin) {
        synchronized (providers) {
            providers.values().forEach(list -> list.removeIf(registered -> registered.getPlugin().equals(plugin)));
            providers.values().removeIf(List::isEmpty);
        }
    }

    @Override
    public void unregister(Class<?> service, Object provider) {
        synchronized (providers) {
            List<RegisteredServiceProvider<?>> registered = providers.get(service);
            if (registered != null) {
                registered.removeIf(r -> r.getProvider() == provider);
                if (registered.isEmpty()) {
                    providers.remove(service);
                }
            }
        }
    }

    @Override
    public <T> T load(Class<T> service) {
        RegisteredServiceProvider<T> registration = getRegistration(service);
        return registration == null ? null : registration.getProvider();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        synchronized (providers) {
            List<RegisteredServiceProvider<?>> registered = providers.get(service);
            return registered == null || registered.isEmpty() ? null : (RegisteredServiceProvider<T>) registered.get(0);
        }
    }
}
