/*
 * Exposes the server's built-in materials as an item provider that is always available. Ids are
 * material names matched without case by uppercasing, and the type argument is ignored throughout.
 * The listing covers every item material that is neither air nor legacy, each with a title-cased
 * display name.
 */
package com.taltevex.core;

import com.taltevex.providers.ItemProvider;
import com.taltevex.providers.ProviderItem;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

public class VanillaProvider implements ItemProvider {

    @Override
    public String getName() {
        return "VANILLA";
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public ItemStack createItem(String itemId, String type, int amount) {
        // Uppercased so "diamond_sword" resolves to DIAMOND_SWORD. Unknown names give null rather
        // than an exception, and the type is ignored.
        Material material = Material.getMaterial(itemId.toUpperCase());
        if (material == null) return null;
        return new ItemStack(material, amount);
    }

    @Override
    public boolean isItem(ItemStack stack, String itemId, String type) {
        if (stack == null) return false;
        Material material = Material.getMaterial(itemId.toUpperCase());
        // An unknown id gives a null material, which never equals a stack's type, so the result is
        // false.
        return stack.getType() == material;
    }

    @Override
    public List<ProviderItem> getAvailableItems() {
        List<ProviderItem> items = new ArrayList<>();
        for (Material material : Material.values()) {
            // Leaves out block-only materials, air variants and legacy entries.
            if (material.isItem() && !material.isAir() && !isLegacyMaterial(material)) {
                items.add(new ProviderItem(
                        material.name(),
                        null,
                        toDisplayName(material.name())
                ));
            }
        }
        return items;
    }

    private static boolean isLegacyMaterial(Material material) {
        return material.isLegacy();
    }

    private String toDisplayName(String id) {
        return MaterialNames.toTitleCase(id);
    }
}
