/*
 * Connects the Oraxen plugin's item API to the item-provider interface through reflection. The
 * constructor caches the static id-to-builder and item-to-id lookups and the builder's build
 * method, and createItem and isItem invoke them. getAvailableItems resolves the item map on each
 * call and turns its string keys into entries with title-cased display names. Any reflection
 * failure ends in null, false, or an empty or partial list.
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

public class OraxenProvider implements ItemProvider {

    private final Logger logger;
    private final boolean enabled;

    /**
     * Stays null if the class failed to load. getAvailableItems checks it because isAvailable
     * reports only the plugin's enabled state.
     */
    private Class<?> itemsClass;
    private Method getItemByIdMethod;
    private Method buildMethod;
    private Method getIdByItemMethod;

    public OraxenProvider(Logger logger) {
        this.logger = logger;
        // The enabled state is read once at construction.
        this.enabled = Bukkit.getPluginManager().isPluginEnabled("Oraxen");

        if (enabled) {
            try {
                itemsClass = Class.forName("io.th0rgal.oraxen.api.OraxenItems");
                getItemByIdMethod = itemsClass.getMethod("getItemById", String.class);
                getIdByItemMethod = itemsClass.getMethod("getIdByItem", ItemStack.class);

                Class<?> builderClass = Class.forName("io.th0rgal.oraxen.items.ItemBuilder");
                buildMethod = builderClass.getMethod("build");

                logger.info("Oraxen provider initialized.");
            } catch (Exception e) {
                logger.log(Level.WARNING, "Failed to initialize Oraxen reflection", e);
            }
        }
    }

    @Override
    public String getName() {
        return "ORAXEN";
    }

    @Override
    public boolean isAvailable() {
        return enabled;
    }

    @Override
    public ItemStack createItem(String itemId, String type, int amount) {
        if (!enabled || getItemByIdMethod == null) return null;
        try {
            // A static call, so the invocation target is null. An unknown id gives a null builder
            // and no item.
            Object itemBuilder = getItemByIdMethod.invoke(null, itemId);
            if (itemBuilder == null) return null;

            ItemStack item = (ItemStack) buildMethod.invoke(itemBuilder);
            item.setAmount(amount);
            return item;
        } catch (Exception e) {
            logger.warning("Failed to create Oraxen item: " + itemId);
            return null;
        }
    }

    @Override
    public boolean isItem(ItemStack stack, String itemId, String type) {
        if (!enabled || stack == null || getIdByItemMethod == null) return false;
        try {
            String id = (String) getIdByItemMethod.invoke(null, stack);
            // A stack that is not an Oraxen item yields a null id and does not match. The
            // comparison is case-sensitive.
            return itemId.equals(id);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public List<ProviderItem> getAvailableItems() {
        ArrayList<ProviderItem> items = new ArrayList<>();
        logger.log(Level.INFO, "OraxenProvider: getAvailableItems called. Available: {0}", enabled);
        if (!enabled || itemsClass == null) return items;

        try {
            // getMap is resolved on every listing call, and a warning is logged each time it is
            // missing.
            Method getMapMethod = findGetMapMethod();
            if (getMapMethod == null) {
                 return items;
            }

            Map<?, ?> itemMap = (Map<?, ?>) getMapMethod.invoke(null);
            // Logs the map's size, or "null" when the call returned no map.
            logger.log(Level.INFO, "OraxenProvider: Found map with size: {0}", (itemMap != null ? itemMap.size() : "null"));

            addMapItems(items, itemMap);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Failed to load Oraxen items", e);
        }
        return items;
    }

    private Method findGetMapMethod() {
        try {
            return itemsClass.getMethod("getMap");
        } catch (NoSuchMethodException e) {
            logger.warning("OraxenProvider: getMap method not found.");
            return null;
        }
    }

    private void addMapItems(ArrayList<ProviderItem> items, Map<?, ?> itemMap) {
        if (itemMap == null) {
            return;
        }
        for (Object key : itemMap.keySet()) {
            // The pattern match skips keys that are not strings. Each entry is stored with a null
            // type.
            if (key instanceof String id) {
                String displayName = toDisplayName(id);
                items.add(new ProviderItem(id, null, displayName));
            }
        }
    }

    private String toDisplayName(String id) {
        // Uses the same title-casing helper as the vanilla provider.
        return MaterialNames.toTitleCase(id);
    }
}
