// Stand-in of the Bukkit API for the stand-in server: a modest set of common materials.
package org.bukkit;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public enum Material implements Keyed {
    AIR(64, 0, true),
    STONE(64, 0, true),
    GRANITE(64, 0, true),
    DIRT(64, 0, true),
    GRASS_BLOCK(64, 0, true),
    COBBLESTONE(64, 0, true),
    SAND(64, 0, true),
    GRAVEL(64, 0, true),
    OAK_LOG(64, 0, true),
    OAK_PLANKS(64, 0, true),
    GLASS(64, 0, true),
    OBSIDIAN(64, 0, true),
    TNT(64, 0, true),
    CHEST(64, 0, true),
    ENDER_CHEST(64, 0, true),
    SHULKER_BOX(1, 0, true),
    CRAFTING_TABLE(64, 0, true),
    FURNACE(64, 0, true),
    TORCH(64, 0, true),
    BARRIER(64, 0, true),
    BEACON(64, 0, true),
    IRON_BLOCK(64, 0, true),
    GOLD_BLOCK(64, 0, true),
    DIAMOND_BLOCK(64, 0, true),
    EMERALD_BLOCK(64, 0, true),
    WATER(64, 0, false),
    LAVA(64, 0, false),
    COAL(64, 0, true),
    IRON_INGOT(64, 0, true),
    GOLD_INGOT(64, 0, true),
    DIAMOND(64, 0, true),
    EMERALD(64, 0, true),
    NETHERITE_INGOT(64, 0, true),
    REDSTONE(64, 0, true),
    LAPIS_LAZULI(64, 0, true),
    STICK(64, 0, true),
    STRING(64, 0, true),
    BONE(64, 0, true),
    PAPER(64, 0, true),
    BOOK(64, 0, true),
    ENCHANTED_BOOK(1, 0, true),
    NAME_TAG(64, 0, true),
    SADDLE(1, 0, true),
    COMPASS(64, 0, true),
    CLOCK(64, 0, true),
    ARROW(64, 0, true),
    BOW(1, 384, true),
    SHIELD(1, 336, true),
    FISHING_ROD(1, 64, true),
    TRIDENT(1, 250, true),
    SHEARS(1, 238, true),
    FLINT_AND_STEEL(1, 64, true),
    WOODEN_SWORD(1, 59, true),
    STONE_SWORD(1, 131, true),
    IRON_SWORD(1, 250, true),
    GOLDEN_SWORD(1, 32, true),
    DIAMOND_SWORD(1, 1561, true),
    NETHERITE_SWORD(1, 2031, true),
    WOODEN_PICKAXE(1, 59, true),
    STONE_PICKAXE(1, 131, true),
    IRON_PICKAXE(1, 250, true),
    DIAMOND_PICKAXE(1, 1561, true),
    NETHERITE_PICKAXE(1, 2031, true),
    IRON_AXE(1, 250, true),
    DIAMOND_AXE(1, 1561, true),
    IRON_SHOVEL(1, 250, true),
    DIAMOND_SHOVEL(1, 1561, true),
    LEATHER_HELMET(1, 55, true),
    LEATHER_CHESTPLATE(1, 80, true),
    LEATHER_LEGGINGS(1, 75, true),
    LEATHER_BOOTS(1, 65, true),
    IRON_HELMET(1, 165, true),
    IRON_CHESTPLATE(1, 240, true),
    IRON_LEGGINGS(1, 225, true),
    IRON_BOOTS(1, 195, true),
    DIAMOND_HELMET(1, 363, true),
    DIAMOND_CHESTPLATE(1, 528, true),
    DIAMOND_LEGGINGS(1, 495, true),
    DIAMOND_BOOTS(1, 429, true),
    NETHERITE_HELMET(1, 407, true),
    NETHERITE_CHESTPLATE(1, 592, true),
    NETHERITE_LEGGINGS(1, 555, true),
    NETHERITE_BOOTS(1, 481, true),
    ELYTRA(1, 432, true),
    TOTEM_OF_UNDYING(1, 0, true),
    APPLE(64, 0, true),
    BREAD(64, 0, true),
    CARROT(64, 0, true),
    COOKED_BEEF(64, 0, true),
    GOLDEN_APPLE(64, 0, true),
    ENCHANTED_GOLDEN_APPLE(64, 0, true),
    POTION(1, 0, true),
    SPLASH_POTION(1, 0, true),
    LINGERING_POTION(1, 0, true),
    EXPERIENCE_BOTTLE(64, 0, true),
    ENDER_PEARL(16, 0, true),
    SNOWBALL(16, 0, true),
    EGG(16, 0, true),
    BUCKET(16, 0, true),
    WATER_BUCKET(1, 0, true),
    FIREWORK_ROCKET(64, 0, true),
    PLAYER_HEAD(64, 0, true);

    private static final Map<String, Material> BY_NAME = new HashMap<>();

    static {
        for (Material material : values()) {
            BY_NAME.put(material.name(), material);
        }
    }

    private final int maxStack;
    private final short durability;
    private final boolean item;
    private final NamespacedKey key;

    Material(int maxStack, int durability, boolean item) {
        this.maxStack = maxStack;
        this.durability = (short) durability;
        this.item = item;
        this.key = NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    public int getMaxStackSize() {
        return maxStack;
    }

    public short getMaxDurability() {
        return durability;
    }

    public boolean isItem() {
        return item;
    }

    public boolean isAir() {
        return this == AIR;
    }

    public boolean isLegacy() {
        return name().startsWith("LEGACY_");
    }

    /** Exact constant name, or null. */
    public static Material getMaterial(String name) {
        // Names outside this stub's short list of constants give null here, where Bukkit would
        // return the matching material.
        return BY_NAME.get(name);
    }

    /** Looser lookup: "minecraft:" prefix dropped, case ignored, spaces become "_". */
    public static Material matchMaterial(String name) {
        if (name == null) {
            throw new IllegalArgumentException("Name cannot be null");
        }
        String filtered = name;
        if (filtered.startsWith(NamespacedKey.MINECRAFT + ":")) {
            filtered = filtered.substring(NamespacedKey.MINECRAFT.length() + 1);
        }
        filtered = filtered.toUpperCase(Locale.ROOT).replaceAll("\\s+", "_").replaceAll("\\W", "");
        return BY_NAME.get(filtered);
    }
}
