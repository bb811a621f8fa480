// Stand-in of the server's item meta for the stand-in server: name, lore, model data,
// enchantments and damage (every meta is Damageable, as on the real server). The setters are
// for the stand-in server and tests that build items.
package com.taltevex.stubs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.Damageable;

/**
 * Keeps only the name, lore, model data, enchantments and damage. The server's meta also carries
 * item flags, attribute modifiers, unbreakable and more, which this stub neither stores nor weighs
 * in isEmpty, equals or hashCode.
 */
public class StandInItemMeta implements Damageable {

    private String displayName;
    private List<String> lore;
    private Integer customModelData;
    private Map<Enchantment, Integer> enchantments = new LinkedHashMap<>();
    private int damage;

    @Override
    public boolean hasDisplayName() {
        return displayName != null && !displayName.isEmpty();
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String name) {
        this.displayName = name;
    }

    @Override
    public boolean hasLore() {
        return lore != null && !lore.isEmpty();
    }

    @Override
    public List<String> getLore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    public void setLore(List<String> lore) {
        this.lore = lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public boolean hasCustomModelData() {
        return customModelData != null;
    }

    @Override
    public int getCustomModelData() {
        if (customModelData == null) {
            throw new IllegalStateException("We don't have CustomModelData! Check hasCustomModelData first!");
        }
        return customModelData;
    }

    public void setCustomModelData(Integer data) {
        this.customModelData = data;
    }

    @Override
    public boolean hasEnchants() {
        return !enchantments.isEmpty();
    }

    @Override
    public Map<Enchantment, Integer> getEnchants() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(enchantments));
    }

    @Override
    public boolean addEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction) {
        if (ench == null) {
            throw new IllegalArgumentException("Enchantment cannot be null");
        }
        if (ignoreLevelRestriction || level >= ench.getStartLevel() && level <= ench.getMaxLevel()) {
            Integer old = enchantments.put(ench, level);
            return old == null || old != level;
        }
        return false;
    }

    @Override
    public int getDamage() {
        return damage;
    }

    /** Nothing set. */
    public boolean isEmpty() {
        return displayName == null && lore == null && customModelData == null && enchantments.isEmpty() && damage == 0;
    }

    /** Copies the values every meta has into another meta. */
    public void copyCommonTo(StandInItemMeta other) {
        other.displayName = displayName;
        other.lore = lore == null ? null : new ArrayList<>(lore);
        other.customModelData = customModelData;
        other.enchantments = new LinkedHashMap<>(enchantments);
        other.damage = damage;
    }

    @Override
    public StandInItemMeta clone() {
        try {
            StandInItemMeta clone = (StandInItemMeta) super.clone();
            clone.lore = lore == null ? null : new ArrayList<>(lore);
            clone.enchantments = new LinkedHashMap<>(enchantments);
            return clone;
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && o instanceof StandInItemMeta other
                && Objects.equals(displayName, other.displayName) && Objects.equals(lore, other.lore)
                && Objects.equals(customModelData, other.customModelData)
                && enchantments.equals(other.enchantments) && damage == other.damage;
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass(), displayName, lore, customModelData, enchantments, damage);
    }
}
