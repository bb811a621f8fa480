// Stand-in of the Bukkit API for the stand-in server.
package org.bukkit.entity;

import java.net.InetSocketAddress;

import org.bukkit.OfflinePlayer;
import org.bukkit.advancement.Advancement;
import org.bukkit.advancement.AdvancementProgress;

public interface Player extends HumanEntity, OfflinePlayer {

    InetSocketAddress getAddress();

    boolean performCommand(String command);

    int getLevel();

    float getExp();

    AdvancementProgress getAdvancementProgress(Advancement advancement);
}
