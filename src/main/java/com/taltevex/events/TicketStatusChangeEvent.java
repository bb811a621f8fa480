/*
 * A synchronous Bukkit event reporting that a ticket's status moved from one Ticket.TicketStatus
 * value to another, with the ticket id and the owner's UUID and name.
 */
package com.taltevex.events;

import com.taltevex.tickets.Ticket;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class TicketStatusChangeEvent extends Event {

    /**
     * Static and shared by every instance, since Bukkit needs one handler list per event class;
     * getHandlers and getHandlerList both return it.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final String ticketId;
    private final String playerUuid;
    private final String playerName;
    /**
     * The two statuses are stored without comparison, so the event can be built with equal old and
     * new values; listeners wanting only real changes should compare them.
     */
    private final Ticket.TicketStatus oldStatus;
    private final Ticket.TicketStatus newStatus;

    public TicketStatusChangeEvent(String ticketId, String playerUuid, String playerName,
                                   Ticket.TicketStatus oldStatus, Ticket.TicketStatus newStatus) {
        this.ticketId = ticketId;
        this.playerUuid = playerUuid;
        this.playerName = playerName;
        this.oldStatus = oldStatus;
        this.newStatus = newStatus;
    }

    public String getTicketId() { return ticketId; }
    public String getPlayerUuid() { return playerUuid; }
    public String getPlayerName() { return playerName; }
    public Ticket.TicketStatus getOldStatus() { return oldStatus; }
    public Ticket.TicketStatus getNewStatus() { return newStatus; }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
