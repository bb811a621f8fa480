/*
 * Mutable description of one store item: display fields, buy and sell prices, stock against a
 * maximum, commands and an enabled flag, plus three checks derived from price and stock.
 */
package com.taltevex.core;

import java.util.ArrayList;
import java.util.List;

public class StoreItem {

    private String name;
    private String material;
    private String category;
    private String description;
    private String image;
    private double buyPrice;
    private double sellPrice;
    private int stock;
    private int maxStock;
    private List<String> commands;
    private boolean enabled;

    /**
     * Defaults are no commands, enabled and maxStock 100. Stock and both prices stay 0, so such an
     * item is out of stock and can be neither bought nor sold until they are set.
     */
    public StoreItem() {
        this.commands = new ArrayList<>();
        this.enabled = true;
        this.maxStock = 100;
    }

    public StoreItem(String name, String material, String category, String description, String image,
                     double buyPrice, double sellPrice, int stock, int maxStock, List<String> commands, boolean enabled) {
        this.name = name;
        this.material = material;
        this.category = category;
        this.description = description;
        this.image = image;
        this.buyPrice = buyPrice;
        this.sellPrice = sellPrice;
        this.stock = stock;
        this.maxStock = maxStock;
        // A null list becomes empty here, while setCommands stores whatever it is given.
        this.commands = commands != null ? commands : new ArrayList<>();
        this.enabled = enabled;
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getMaterial() { return material; }
    public void setMaterial(String material) { this.material = material; }

    public String getCategory() { return category; }
    public void setCategory(String category) { this.category = category; }

    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }

    public String getImage() { return image; }
    public void setImage(String image) { this.image = image; }

    public double getBuyPrice() { return buyPrice; }
    public void setBuyPrice(double buyPrice) { this.buyPrice = buyPrice; }

    public double getSellPrice() { return sellPrice; }
    public void setSellPrice(double sellPrice) { this.sellPrice = sellPrice; }

    public int getStock() { return stock; }
    public void setStock(int stock) { this.stock = stock; }

    public int getMaxStock() { return maxStock; }
    public void setMaxStock(int maxStock) { this.maxStock = maxStock; }

    /**
     * Returns the stored list itself, so changes through it alter this item.
     */
    public List<String> getCommands() { return commands; }
    public void setCommands(List<String> commands) { this.commands = commands; }

    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    public boolean isOutOfStock() {
        // Negative stock also counts as out of stock; maxStock is not checked here.
        return stock <= 0;
    }

    public boolean canBuy() {
        // A price of 0 or below disables buying; canSell applies the same rule to sellPrice.
        return buyPrice > 0;
    }

    public boolean canSell() {
        return sellPrice > 0;
    }
}
