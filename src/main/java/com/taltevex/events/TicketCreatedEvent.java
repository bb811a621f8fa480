/*
 * A synchronous Bukkit event announcing a new ticket with its id, the owner's UUID and name,
 * subject and category, all kept as strings exactly as passed in.
 */
package com.taltevex.events;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class TicketCreatedEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    /**
     * Only the id is carried, not the Ticket object, so listeners get just these few fields.
     */
    private final String ticketId;
    private final String playerUuid;
    private final String playerName;
    private final String subject;
    private final String category;

    /**
     * Uses the default Event constructor, so Bukkit treats the event as synchronous and expects it
     * on the primary server thread.
     */
    public TicketCreatedEvent(String ticketId, String playerUuid, String playerName,
                              String subject, String category) {
        this.ticketId = ticketId;
        this.playerUuid = playerUuid;
        this.playerName = playerName;
        this.subject = subject;
        this.category = category;
    }

    public String getTicketId() { return ticketId; }
    public String getPlayerUuid() { return playerUuid; }
    public String getPlayerName() { return playerName; }
    public String getSubject() { return subject; }
    public String getCategory() { return category; }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
