/*
 * Exposes ItemsAdder custom items through the ItemProvider contract by calling the CustomStack API
 * reflectively, with the lookups resolved in the constructor only when that plugin is enabled.
 * createItem resolves an id to a copied stack with the requested amount, isItem maps a stack back
 * to its namespaced id, and getAvailableItems lists registry ids with readable names. Each
 * operation checks the Method fields it needs and returns null, false or an empty list when they
 * are missing.
 */
package com.taltevex.core;

import com.taltevex.providers.ItemProvider;
import com.taltevex.providers.ProviderItem;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.inventory.ItemStack;

public class ItemsAdderProvider implements ItemProvider {

    /**
     * This reflects plugin enablement only, not reflection success, so isAvailable can be true
     * while some Method fields are still null.
     */
    private final boolean available;
    private final Logger logger;
    private Class<?> customStackClass;
    private Method getInstanceMethod;
    private Method getItemStackMethod;
    private Method byItemStackMethod;
    private Method getNamespacedIdMethod;

    public ItemsAdderProvider(Logger logger) {
        this.logger = logger;
        this.available = Bukkit.getPluginManager().isPluginEnabled("ItemsAdder");
        if (available) {
            try {
                customStackClass = Class.forName("dev.lone.itemsadder.api.CustomStack");
                getInstanceMethod = customStackClass.getMethod("getInstance", String.class);
                getItemStackMethod = customStackClass.getMethod("getItemStack");
                byItemStackMethod = customStackClass.getMethod("byItemStack", ItemStack.class);
                getNamespacedIdMethod = customStackClass.getMethod("getNamespacedID");
                this.logger.info("ItemsAdder provider initialized.");
            } catch (Exception e) {
                this.logger.log(Level.WARNING, "Failed to initialize ItemsAdder reflection", e);
            }
        }
    }

    @Override
    public String getName() {
        return "ITEMSADDER";
    }

    @Override
    public boolean isAvailable() {
        return available;
    }

    @Override
    public ItemStack createItem(String itemId, String type, int amount) {
        if (!available || getInstanceMethod == null) return null;
        try {
            // These are static calls, hence the null receiver. A null itemId throws inside this
            // try and ends as a warning and a null return.
            Object customStack = getInstanceMethod.invoke(null, itemId);
            // toLowerCase here uses the default locale. 11 is the length of "itemsadder:", so
            // "itemsadder:ruby" is retried as "ruby".
            if (customStack == null && itemId.toLowerCase().startsWith("itemsadder:")) {
                // Fallback: retry without the "itemsadder:" prefix
                String shortId = itemId.substring(11);
                customStack = getInstanceMethod.invoke(null, shortId);
            }
            if (customStack == null) {
                logger.log(Level.WARNING, "ItemsAdderProvider: createItem failed for ID: {0} (getInstance returned null)", itemId);
                return null;
            }
            // The clone makes setAmount act on a copy rather than on the object getItemStack
            // returned.
            ItemStack item = ((ItemStack) getItemStackMethod.invoke(customStack)).clone();
            item.setAmount(amount);
            return item;
        } catch (Exception e) {
            logger.warning("Failed to create ItemsAdder item: " + itemId);
            return null;
        }
    }

    @Override
    public boolean isItem(ItemStack item, String itemId, String type) {
        if (!available || item == null || byItemStackMethod == null) return false;
        try {
            Object customStack = byItemStackMethod.invoke(null, item);
            if (customStack == null) return false;
            // type is ignored. The match is an exact, case-sensitive comparison with the
            // namespaced ID, and a null itemId ends in false through the catch.
            String id = (String) getNamespacedIdMethod.invoke(customStack);
            return itemId.equals(id);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public List<ProviderItem> getAvailableItems() {
        List<ProviderItem> items = new ArrayList<>();
        if (!available || customStackClass == null) return items;
        try {
            // This method is looked up on each call rather than cached. If it is absent, the catch
            // logs a warning and the list comes back empty.
            Method getIdsMethod = customStackClass.getMethod("getNamespacedIdsInRegistry");
            @SuppressWarnings("unchecked")
            Set<String> ids = (Set<String>) getIdsMethod.invoke(null);
            if (ids != null) {
                for (String id : ids) {
                    // No type is recorded, matching isItem, which ignores type.
                    items.add(new ProviderItem(id, null, toDisplayName(id)));
                }
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Failed to load ItemsAdder items", e);
        }
        return items;
    }

    /**
     * Only the part after the first colon is used, and the whole id when there is no colon. For
     * example, "pack:ruby_sword" becomes "Ruby Sword", and "a:b:c" becomes "B".
     */
    private String toDisplayName(String namespacedId) {
        String[] parts = namespacedId.split(":");
        String raw = parts.length > 1 ? parts[1] : parts[0];
        String[] words = raw.toLowerCase(Locale.ROOT).split("_");
        StringBuilder sb = new StringBuilder();
        for (String word : words) {
            // Consecutive or leading underscores leave empty words, which are skipped.
            if (word.isEmpty()) continue;
            if (sb.length() > 0) sb.append(" ");
            sb.append(Character.toUpperCase(word.charAt(0)))
              .append(word.substring(1));
        }
        return sb.toString();
    }
}
