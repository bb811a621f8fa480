// Stand-in of the Bukkit API for the stand-in server.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

public interface Entity extends CommandSender {

    UUID getUniqueId();

    Location getLocation();

    World getWorld();

    boolean isValid();

    EntityScheduler getScheduler();
}
