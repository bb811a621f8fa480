/*
 * A synchronous Bukkit event carrying the UUID, name and authentication type of an admin login,
 * all held as plain strings that are stored as given and never checked.
 */
package com.taltevex.events;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class AdminLoginEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    private final String playerUuid;
    private final String playerName;
    private final String authType;

    public AdminLoginEvent(String playerUuid, String playerName, String authType) {
        this.playerUuid = playerUuid;
        this.playerName = playerName;
        this.authType = authType;
    }

    public String getPlayerUuid() { return playerUuid; }
    public String getPlayerName() { return playerName; }
    public String getAuthType() { return authType; }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    /**
     * Bukkit finds this static method by reflection when registering listeners, so it must return
     * the same list as getHandlers.
     */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
