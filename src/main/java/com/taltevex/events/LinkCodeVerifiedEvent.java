/*
 * A synchronous Bukkit event reporting that a player's link code was verified, storing the player
 * UUID, name and code strings exactly as passed.
 */
package com.taltevex.events;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class LinkCodeVerifiedEvent extends Event {

    /**
     * One list shared by every instance, where Bukkit keeps the listeners registered for this
     * event type.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final String playerUuid;
    private final String playerName;
    private final String code;

    public LinkCodeVerifiedEvent(String playerUuid, String playerName, String code) {
        this.playerUuid = playerUuid;
        this.playerName = playerName;
        this.code = code;
    }

    public String getPlayerUuid() { return playerUuid; }
    public String getPlayerName() { return playerName; }
    public String getCode() { return code; }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
