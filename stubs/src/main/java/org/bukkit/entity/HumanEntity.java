// Stand-in of the Bukkit API for the stand-in server.
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity extends LivingEntity {

    PlayerInventory getInventory();

    Inventory getEnderChest();

    GameMode getGameMode();

    float getSaturation();

    int getFoodLevel();
}
