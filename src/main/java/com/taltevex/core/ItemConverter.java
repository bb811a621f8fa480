/*
 * Converts Bukkit item stacks into ItemData records. toItemDataList maps each inventory slot, in
 * order, through toItemData. toItemData resolves an identifier: an ItemsAdder namespaced id, else
 * an MMOItems "type:id", else the Bukkit material name. It then copies the amount and the meta
 * fields, and only afterwards falls back to stack-level enchantments. Both item plugins are
 * reached purely by reflection, so any lookup failure leaves the plain material name in place.
 * toDisplayName is a separate formatter that turns such identifiers into readable words.
 */
package com.taltevex.core;

import com.taltevex.TalteVexPlugin;
import com.taltevex.data.ItemData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.potion.PotionType;

/**
 * Translates Bukkit item stacks into the {@link ItemData} model.
 */
public class ItemConverter {

    private ItemConverter() {
        // Utility class
    }

    /**
     * Keeps only the text after the last slash, splits it on underscores and title-cases each
     * piece, so "blocks/DIAMOND_SWORD" becomes "Diamond Sword". Empty pieces from doubled or edge
     * underscores are skipped, and the space added after the last word is trimmed.
     */
    public static String toDisplayName(String material) {
        String name = material;
        if (name.contains("/")) {
            name = name.substring(name.lastIndexOf("/") + 1);
        }

        String[] words = name.split("_");
        StringBuilder display = new StringBuilder();
        for (String word : words) {
            if (word.isEmpty()) {
                continue;
            }
            display.append(Character.toUpperCase(word.charAt(0)))
                    .append(word.substring(1).toLowerCase())
                    .append(" ");
        }
        return display.toString().trim();
    }

    public static List<ItemData> toItemDataList(ItemStack[] inventory, TalteVexPlugin plugin) {
        List<ItemData> items = new ArrayList<>();
        // The inventory array must be non-null. Null and air slots become null entries, so the
        // result keeps the input's length and slot indices.
        for (ItemStack stack : inventory) {
            items.add(toItemData(stack, plugin));
        }
        return items;
    }

    public static ItemData toItemData(ItemStack stack, TalteVexPlugin plugin) {
        if (stack == null || stack.getType() == Material.AIR) {
            return null;
        }

        ItemData data = new ItemData();
        resolveMaterial(data, stack, plugin);
        data.setAmount(stack.getAmount());

        if (stack.hasItemMeta()) {
            applyItemMeta(data, stack, stack.getItemMeta());
        }

        // Must run after applyItemMeta, because it only fills in enchantments when the meta step
        // left none.
        applyStackEnchantments(data, stack);
        return data;
    }

    private static void resolveMaterial(ItemData data, ItemStack stack, TalteVexPlugin plugin) {
        String customId = findCustomItemId(stack, plugin);
        data.setMaterial(customId != null ? customId : stack.getType().name());
    }

    private static void applyItemMeta(ItemData data, ItemStack stack, ItemMeta meta) {
        applyDisplayName(data, meta);
        applyLore(data, meta);
        applyEnchantments(data, meta);
        applyDurability(data, stack, meta);
        applyCustomModelData(data, meta);
        applySkullOwner(data, meta);
        applyPotionMeta(data, meta);
    }

    private static void applyDisplayName(ItemData data, ItemMeta meta) {
        if (meta.hasDisplayName()) {
            data.setDisplayName(meta.getDisplayName());
        }
    }

    private static void applyLore(ItemData data, ItemMeta meta) {
        if (meta.hasLore()) {
            data.setLore(meta.getLore());
        }
    }

    private static void applyEnchantments(ItemData data, ItemMeta meta) {
        if (meta.hasEnchants()) {
            data.setEnchantments(enchantmentMap(meta.getEnchants()));
        }
    }

    private static void applyDurability(ItemData data, ItemStack stack, ItemMeta meta) {
        if (!(meta instanceof Damageable damageable)) {
            return;
        }

        // getMaxDurability is 0 for materials that cannot wear out, so such items record no
        // durability even when their meta is Damageable.
        short maxDurability = stack.getType().getMaxDurability();
        if (maxDurability <= 0) {
            return;
        }

        data.setMaxDurability(maxDurability);
        // Stores remaining uses rather than damage: a maximum of 1561 with damage 100 records
        // 1461.
        data.setDurability(maxDurability - damageable.getDamage());
    }

    private static void applyCustomModelData(ItemData data, ItemMeta meta) {
        if (meta.hasCustomModelData()) {
            data.setCustomModelData(meta.getCustomModelData());
        }
    }

    private static void applySkullOwner(ItemData data, ItemMeta meta) {
        if (!(meta instanceof SkullMeta skullMeta)) {
            return;
        }

        // An owner flag whose owning player cannot be resolved stores an explicit null name.
        if (skullMeta.hasOwner()) {
            data.setSkullOwner(skullMeta.getOwningPlayer() != null
                    ? skullMeta.getOwningPlayer().getName()
                    : null);
        }
    }

    private static void applyPotionMeta(ItemData data, ItemMeta meta) {
        if (!(meta instanceof PotionMeta potionMeta)) {
            return;
        }

        PotionType potionType = potionMeta.getBasePotionType();
        if (potionType != null) {
            data.setPotionType(potionType.name());
        }

        if (potionMeta.hasColor()) {
            // The color is stored as a packed RGB integer; pure red becomes 16711680.
            data.setPotionColor(potionMeta.getColor().asRGB());
        }
    }

    private static void applyStackEnchantments(ItemData data, ItemStack stack) {
        if (stack.getEnchantments().isEmpty()) {
            return;
        }

        // Meta enchantments take precedence. This path only fills in when none were recorded from
        // the meta, for example on a stack without item meta.
        if (data.getEnchantments() != null && !data.getEnchantments().isEmpty()) {
            return;
        }

        data.setEnchantments(enchantmentMap(stack.getEnchantments()));
    }

    private static Map<String, Integer> enchantmentMap(Map<Enchantment, Integer> enchantments) {
        Map<String, Integer> data = new HashMap<>();
        for (Map.Entry<Enchantment, Integer> entry : enchantments.entrySet()) {
            // Keeps only the key part of each enchantment's namespaced key, such as "sharpness",
            // with the namespace dropped. Levels are copied unchanged.
            data.put(entry.getKey().getKey().getKey(), entry.getValue());
        }
        return data;
    }

    /**
     * ItemsAdder is tried before MMOItems, so an item recognised by both gets the ItemsAdder id.
     * The broad catch turns any runtime failure in either lookup into null, and resolveMaterial
     * then uses the material name.
     */
    private static String findCustomItemId(ItemStack item, TalteVexPlugin plugin) {
        if (item == null || plugin == null) {
            return null;
        }

        try {
            String itemsAdderId = itemsAdderId(item);
            if (itemsAdderId != null) {
                return itemsAdderId;
            }

            return findMmoItemId(item);
        } catch (Exception e) {
            return null;
        }
    }

    private static String itemsAdderId(ItemStack item) {
        // Reflection is skipped entirely unless the plugin is loaded and enabled.
        if (!Bukkit.getPluginManager().isPluginEnabled("ItemsAdder")) {
            return null;
        }

        try {
            Class<?> customStackClass = Class.forName("dev.lone.itemsadder.api.CustomStack");
            Object customStack = customStackClass.getMethod("byItemStack", ItemStack.class)
                    .invoke(null, item);
            if (customStack == null) {
                return null;
            }

            String id = (String) customStackClass.getMethod("getNamespacedID").invoke(customStack);
            // An empty id counts as absent. A found id is lowercased.
            return id == null || id.isEmpty() ? null : id.toLowerCase();
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    private static String findMmoItemId(ItemStack item) {
        if (!Bukkit.getPluginManager().isPluginEnabled("MMOItems")) {
            return null;
        }

        try {
            Class<?> nbtItemClass = getNbtItemClass();
            Object nbtItem = getNbtItem(nbtItemClass, item);
            // Items without an MMOItems type keep their vanilla material name.
            if (nbtItem == null || !hasMmoType(nbtItemClass, nbtItem)) {
                return null;
            }

            String type = getMmoType(nbtItemClass, nbtItem);
            String id = getMmoItemId(nbtItemClass, nbtItem);
            if (!isNonEmpty(type) || !isNonEmpty(id)) {
                return null;
            }

            // Both parts are lowercased and joined with a colon: type "SWORD" and id "FIRE_BLADE"
            // give "sword:fire_blade".
            return type.toLowerCase() + ":" + id.toLowerCase();
        } catch (Exception e) {
            return null;
        }
    }

    private static Class<?> getNbtItemClass() throws ClassNotFoundException {
        // Looks in the newer library package first and the older MMOItems package second. If
        // neither class exists, the ClassNotFoundException reaches findMmoItemId and yields null.
        try {
            return Class.forName("io.lumine.mythic.lib.api.item.NBTItem");
        } catch (ClassNotFoundException e) {
            return Class.forName("net.Indyuce.mmoitems.api.item.NBTItem");
        }
    }

    private static Object getNbtItem(Class<?> nbtItemClass, ItemStack item)
            throws ReflectiveOperationException {
        return nbtItemClass.getMethod("get", ItemStack.class).invoke(null, item);
    }

    private static boolean hasMmoType(Class<?> nbtItemClass, Object nbtItem)
            throws ReflectiveOperationException {
        return (Boolean) nbtItemClass.getMethod("hasType").invoke(nbtItem);
    }

    private static String getMmoType(Class<?> nbtItemClass, Object nbtItem)
            throws ReflectiveOperationException {
        return (String) nbtItemClass.getMethod("getType").invoke(nbtItem);
    }

    private static String getMmoItemId(Class<?> nbtItemClass, Object nbtItem)
            throws ReflectiveOperationException {
        return (String) nbtItemClass.getMethod("getString", String.class)
                .invoke(nbtItem, "MMOITEMS_ITEM_ID");
    }

    private static boolean isNonEmpty(String value) {
        return value != null && !value.isEmpty();
    }
}
