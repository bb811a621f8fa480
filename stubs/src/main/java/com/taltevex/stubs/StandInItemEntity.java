// Stand-in server part: an item lying in the world, as /give drops it at a player's feet for the
// player to pick up.
package com.taltevex.stubs;

import java.util.Map;
import java.util.UUID;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public class StandInItemEntity implements Item {

    private final StandInServer server;
    private final UUID id = UUID.randomUUID();
    private final ItemStack stack;
    private final Location location;
    private volatile boolean valid = true;

    public StandInItemEntity(StandInServer server, ItemStack stack, Location location) {
        this.server = server;
        this.stack = stack;
        this.location = location;
    }

    /** Gone from the world once picked up. */
    void remove() {
        valid = false;
    }

    @Override
    public ItemStack getItemStack() {
        return stack;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public World getWorld() {
        return server.getWorld();
    }

    @Override
    public boolean isValid() {
        return valid;
    }

    @Override
    public EntityScheduler getScheduler() {
        return server.getRegionScheduler().getEntityScheduler(this);
    }

    /** Entities that are no players drop messages. */
    @Override
    public void sendMessage(String message) {
    }

    @Override
    public String getName() {
        return "Item";
    }

    @Override
    public boolean isOp() {
        return false;
    }

    @Override
    public boolean isPermissionSet(String name) {
        return server.getPermissions().isPermissionSet(false, Map.of(), name);
    }

    @Override
    public boolean hasPermission(String name) {
        return server.getPermissions().hasPermission(false, Map.of(), name);
    }
}
