package com.taltevex.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;
import java.util.Map;

/**
 * One item stack as shown on the web: filled from a Bukkit item stack by
 * {@link com.taltevex.core.ItemConverter} and stored inside {@link InventoryData}.
 * Properties that an item does not have stay null and are left out of the JSON.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ItemData {
    /** Bukkit material name, or a custom item id (ItemsAdder / MMOItems). */
    private String material;
    private int amount;
    private String displayName;
    private List<String> lore;
    /** Enchantment key (without namespace) to level. */
    private Map<String, Integer> enchantments;
    /** Remaining durability; both durability fields stay 0 for items without durability. */
    private int durability;
    private int maxDurability;
    private Integer customModelData;
    private String skullOwner;
    private String potionType;
    /** Packed RGB colour of a potion, e.g. 0xFF0000 for pure red. */
    private Integer potionColor;

    public ItemData() {
    }

    public String getMaterial() {
        return material;
    }

    public void setMaterial(String material) {
        this.material = material;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public List<String> getLore() {
        return lore;
    }

    public void setLore(List<String> lore) {
        this.lore = lore;
    }

    public Map<String, Integer> getEnchantments() {
        return enchantments;
    }

    public void setEnchantments(Map<String, Integer> enchantments) {
        this.enchantments = enchantments;
    }

    public int getDurability() {
        return durability;
    }

    public void setDurability(int durability) {
        this.durability = durability;
    }

    public int getMaxDurability() {
        return maxDurability;
    }

    public void setMaxDurability(int maxDurability) {
        this.maxDurability = maxDurability;
    }

    public Integer getCustomModelData() {
        return customModelData;
    }

    public void setCustomModelData(Integer customModelData) {
        this.customModelData = customModelData;
    }

    public String getSkullOwner() {
        return skullOwner;
    }

    public void setSkullOwner(String skullOwner) {
        this.skullOwner = skullOwner;
    }

    public String getPotionType() {
        return potionType;
    }

    public void setPotionType(String potionType) {
        this.potionType = potionType;
    }

    public Integer getPotionColor() {
        return potionColor;
    }

    public void setPotionColor(Integer potionColor) {
        this.potionColor = potionColor;
    }
}
