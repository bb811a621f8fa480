// Stand-in of the Bukkit API for the stand-in server.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

/**
 * The handlers of one event class, by priority. Every list is also kept in a global list so a
 * plug-in's or listener's handlers can be dropped everywhere at once.
 */
public class HandlerList {

    private static final List<HandlerList> ALL_LISTS = new ArrayList<>();

    private final Map<EventPriority, List<RegisteredListener>> handlerSlots = new EnumMap<>(EventPriority.class);
    private volatile RegisteredListener[] handlers;

    public HandlerList() {
        for (EventPriority priority : EventPriority.values()) {
            handlerSlots.put(priority, new ArrayList<>());
        }
        synchronized (ALL_LISTS) {
            ALL_LISTS.add(this);
        }
    }

    public synchronized void register(RegisteredListener listener) {
        List<RegisteredListener> slot = handlerSlots.get(listener.getPriority());
        if (slot.contains(listener)) {
            throw new IllegalStateException("This listener is already registered to priority "
                    + listener.getPriority());
        }
        handlers = null;
        slot.add(listener);
    }

    public synchronized void unregister(Plugin plugin) {
        for (List<RegisteredListener> slot : handlerSlots.values()) {
            if (slot.removeIf(registered -> registered.getPlugin().equals(plugin))) {
                handlers = null;
            }
        }
    }

    public synchronized void unregister(Listener listener) {
        for (List<RegisteredListener> slot : handlerSlots.values()) {
            if (slot.removeIf(registered -> registered.getListener().equals(listener))) {
                handlers = null;
            }
        }
    }

    /** Handlers in call order (LOWEST to MONITOR). */
    public RegisteredListener[] getRegisteredListeners() {
        RegisteredListener[] baked = handlers;
        if (baked == null) {
            synchronized (this) {
                List<RegisteredListener> entries = new ArrayList<>();
                for (List<RegisteredListener> slot : handlerSlots.values()) {
                    entries.addAll(slot);
                }
                baked = entries.toArray(new RegisteredListener[0]);
                handlers = baked;
            }
        }
        return baked;
    }

    public static void unregisterAll(Plugin plugin) {
        synchronized (ALL_LISTS) {
            for (HandlerList list : ALL_LISTS) {
                list.unregister(plugin);
            }
        }
    }

    public static void unregisterAll(Listener listener) {
        synchronized (ALL_LISTS) {
            for (HandlerList list : ALL_LISTS) {
                list.unregister(listener);
            }
        }
    }
}
