/*
 * Connects the Nexo plugin's item API to the item-provider interface through reflection. The
 * constructor caches the static id-to-builder and item-to-id lookups, an optional listing method,
 * and the builder's build method, and the other methods only invoke these handles. The provider
 * counts as available only when the plugin is enabled and the items class loaded, and every public
 * method checks this first. Failures produce null, false or an empty list, logged at levels that
 * vary by path.
 */
package com.taltevex.core;

import com.taltevex.providers.ItemProvider;
import com.taltevex.providers.ProviderItem;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.inventory.ItemStack;

public class NexoProvider implements ItemProvider {

    private final Logger logger;
    private final boolean enabled;

    private Class<?> itemsClass;
    private Method itemFromIdMethod;
    private Method idFromItemMethod;
    private Method buildMethod;

    /**
     * Stays null when none of the three candidate names exists, and getAvailableItems then returns
     * an empty list.
     */
    private Method listItemsMethod;

    public NexoProvider(Logger logger) {
        this.logger = logger;
        // The enabled state is read once at construction.
        this.enabled = Bukkit.getPluginManager().isPluginEnabled("Nexo");

        if (enabled) {
            try {
                itemsClass = Class.forName("com.nexomc.nexo.api.NexoItems");
                itemFromIdMethod = itemsClass.getMethod("itemFromId", String.class);
                idFromItemMethod = itemsClass.getMethod("idFromItem", ItemStack.class);

                Class<?> builderClass = Class.forName("com.nexomc.nexo.items.ItemBuilder");
                buildMethod = builderClass.getMethod("build");

                // Try several method names for listing items; stays null if none exists.
                try {
                    listItemsMethod = itemsClass.getMethod("entries");
                } catch (NoSuchMethodException e) {
                    try {
                        listItemsMethod = itemsClass.getMethod("getItems");
                    } catch (NoSuchMethodException e2) {
                        try {
                             listItemsMethod = itemsClass.getMethod("itemNames");
                        } catch (NoSuchMethodException e3) {
                            logger.fine("Nexo: Could not find method to list items");
                        }
                    }
                }

                logger.info("Nexo provider initialized.");
            } catch (ClassNotFoundException e) {
                logger.warning("Nexo plugin found but API classes not available. Version mismatch?");
            } catch (Exception e) {
                logger.log(Level.WARNING, "Failed to initialize Nexo reflection", e);
            }
        }
    }

    @Override
    public String getName() {
        return "NEXO";
    }

    @Override
    public boolean isAvailable() {
        // Also requires the items class to have loaded, so a failed class lookup makes the
        // provider report itself unavailable.
        return enabled && itemsClass != null;
    }

    @Override
    public ItemStack createItem(String itemId, String type, int amount) {
        if (!isAvailable() || itemFromIdMethod == null) return null;
        try {
            // The id is passed as given, so the lookup follows Nexo's own casing. The type is
            // ignored.
            Object itemBuilder = itemFromIdMethod.invoke(null, itemId);
            if (itemBuilder == null) {
                logger.log(Level.FINE, "Nexo item not found: {0}", itemId);
                return null;
            }

            // build() turns the builder returned by the lookup into an ItemStack.
            ItemStack item = (ItemStack) buildMethod.invoke(itemBuilder);
            if (item != null) {
                item.setAmount(amount);
            }
            return item;
        } catch (Exception e) {
            logger.log(Level.WARNING, "Failed to create Nexo item ''{0}'': {1}", new Object[]{itemId, e.getMessage()});
            return null;
        }
    }

    @Override
    public boolean isItem(ItemStack stack, String itemId, String type) {
        if (!isAvailable() || stack == null || idFromItemMethod == null) return false;
        try {
            String id = (String) idFromItemMethod.invoke(null, stack);
            // A stack that is not a Nexo item yields a null id and does not match. The comparison
            // is case-sensitive.
            return itemId.equals(id);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public List<ProviderItem> getAvailableItems() {
        List<ProviderItem> items = new ArrayList<>();
        if (!isAvailable()) return items;

        if (listItemsMethod == null) {
            return items;
        }

        try {
            Object result = listItemsMethod.invoke(null);
            // Accepts either a map keyed by id or an iterable of ids, depending on which listing
            // method was found. Any other return type gives an empty list.
            if (result instanceof Map) {
                 for (Object key : ((Map<?,?>) result).keySet()) {
                     // Map keys are taken to be String ids. No type is recorded for Nexo entries.
                     String id = (String) key;
                     items.add(new ProviderItem(id, null, toDisplayName(id)));
                 }
            } else if (result instanceof Iterable) {
                for (Object obj : (Iterable<?>) result) {
                     // Elements of the iterable that are not strings are skipped.
                     if (obj instanceof String) {
                         String id = (String) obj;
                         items.add(new ProviderItem(id, null, toDisplayName(id)));
                     }
                }
            }

            logger.log(Level.INFO, "NexoProvider: Found {0} items", items.size());
        } catch (Exception e) {
            logger.log(Level.WARNING, "Failed to load Nexo items list", e);
        }

        return items;
    }

    /**
     * Converts an id to title case. "ruby-sword_Hilt" becomes "ruby_sword_hilt", splits into three
     * parts, and gives "Ruby Sword Hilt". Empty parts from doubled separators are dropped, so
     * "a__b" gives "A B".
     */
    private String toDisplayName(String id) {
        if (id == null || id.isEmpty()) return id;
        String cleaned = id.toLowerCase().replace("-", "_");
        String[] parts = cleaned.split("_");
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            if (!p.isEmpty()) {
                if (sb.length() > 0) sb.append(" ");
                sb.append(Character.toUpperCase(p.charAt(0))).append(p.substring(1));
            }
        }
        return sb.toString();
    }
}
