// Stand-in server part: the game's registered values (enchantments, attributes, advancements) by key.
// The values are made once per JVM, since Registry.ENCHANTMENT/ATTRIBUTE keep the first ones served.
package com.taltevex.stubs;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.advancement.Advancement;
import org.bukkit.attribute.Attribute;
import org.bukkit.enchantments.Enchantment;

public final class StandInRegistry<T extends Keyed> implements Registry<T> {

    public static final StandInRegistry<Enchantment> ENCHANTMENTS = new StandInRegistry<>();
    public static final StandInRegistry<Attribute> ATTRIBUTES = new StandInRegistry<>();
    /** The vanilla advancements a player can see; none is done by a stand-in player. */
    public static final List<Advancement> ADVANCEMENTS;

    static {
        Object[][] enchantments = {
            {"protection", 4}, {"fire_protection", 4}, {"feather_falling", 4}, {"blast_protection", 4},
            {"projectile_protection", 4}, {"respiration", 3}, {"aqua_affinity", 1}, {"thorns", 3},
            {"depth_strider", 3}, {"frost_walker", 2}, {"binding_curse", 1}, {"soul_speed", 3},
            {"swift_sneak", 3}, {"sharpness", 5}, {"smite", 5}, {"bane_of_arthropods", 5},
            {"knockback", 2}, {"fire_aspect", 2}, {"looting", 3}, {"sweeping_edge", 3},
            {"efficiency", 5}, {"silk_touch", 1}, {"unbreaking", 3}, {"fortune", 3}, {"power", 5},
            {"punch", 2}, {"flame", 1}, {"infinity", 1}, {"luck_of_the_sea", 3}, {"lure", 3},
            {"loyalty", 3}, {"impaling", 5}, {"riptide", 3}, {"channeling", 1}, {"multishot", 1},
            {"quick_charge", 3}, {"piercing", 4}, {"density", 5}, {"breach", 4}, {"wind_burst", 3},
            {"mending", 1}, {"vanishing_curse", 1},
        };
        for (Object[] e : enchantments) {
            NamespacedKey key = NamespacedKey.minecraft((String) e[0]);
            ENCHANTMENTS.values.put(key, new StandInEnchantment(key, (Integer) e[1]));
        }
        // A player's base values (1.21.3+ keys, without "generic.").
        Object[][] attributes = {
            {"max_health", 20.0}, {"armor", 0.0}, {"armor_toughness", 0.0}, {"attack_damage", 1.0},
            {"attack_speed", 4.0}, {"movement_speed", 0.1}, {"knockback_resistance", 0.0}, {"luck", 0.0},
            {"max_absorption", 0.0}, {"scale", 1.0}, {"step_height", 0.6}, {"gravity", 0.08},
            {"jump_strength", 0.42}, {"block_interaction_range", 4.5}, {"entity_interaction_range", 3.0},
        };
        // Only these fifteen attributes are registered, which is fewer than the game defines. The
        // number stored with each is a player's base value, and the server's Attribute has no such
        // value.
        for (Object[] a : attributes) {
            NamespacedKey key = NamespacedKey.minecraft((String) a[0]);
            ATTRIBUTES.values.put(key, new StandInAttribute(key, (Double) a[1]));
        }
        // The server has far more vanilla advancements, but only these twenty are listed here, and
        // each one carries nothing but its key.
        String[] advancements = {
            "story/root", "story/mine_stone", "story/upgrade_tools", "story/smelt_iron",
            "story/obtain_armor", "story/lava_bucket", "story/iron_tools", "story/deflect_arrow",
            "story/form_obsidian", "story/mine_diamond", "story/enter_the_nether", "story/enchant_item",
            "nether/root", "end/root", "adventure/root", "adventure/kill_a_mob", "husbandry/root",
            "husbandry/plant_seed", "recipes/root", "recipes/misc/bread",
        };
        Advancement[] list = new Advancement[advancements.length];
        for (int i = 0; i < advancements.length; i++) {
            NamespacedKey key = NamespacedKey.minecraft(advancements[i]);
            list[i] = () -> key;
        }
        ADVANCEMENTS = List.of(list);
    }

    private final Map<NamespacedKey, T> values = new LinkedHashMap<>();

    private StandInRegistry() {
    }

    @Override
    public T get(NamespacedKey key) {
        return values.get(key);
    }

    @Override
    public Iterator<T> iterator() {
        return Collections.unmodifiableCollection(values.values()).iterator();
    }

    /** A vanilla enchantment: key and highest level; every one starts at level 1. */
    public static final class StandInEnchantment extends Enchantment {

        private final NamespacedKey key;
        private final int maxLevel;

        StandInEnchantment(NamespacedKey key, int maxLevel) {
            this.key = key;
            this.maxLevel = maxLevel;
        }

        @Override
        public NamespacedKey getKey() {
            return key;
        }

        @Override
        public int getMaxLevel() {
            return maxLevel;
        }

        @Override
        public int getStartLevel() {
            return 1;
        }

        @Override
        public String toString() {
            return "Enchantment[" + key + "]";
        }
    }

    /** An attribute with the value a player has of it. */
    public static final class StandInAttribute implements Attribute {

        private final NamespacedKey key;
        private final double playerValue;

        StandInAttribute(NamespacedKey key, double playerValue) {
            this.key = key;
            this.playerValue = playerValue;
        }

        @Override
        public NamespacedKey getKey() {
            return key;
        }

        public double getPlayerValue() {
            return playerValue;
        }

        @Override
        public String toString() {
            return "Attribute[" + key + "]";
        }
    }
}
