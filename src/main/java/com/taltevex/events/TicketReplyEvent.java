/*
 * A synchronous Bukkit event for a reply on a ticket, keeping the ticket owner apart from the
 * reply's author and flagging whether an admin wrote it.
 */
package com.taltevex.events;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class TicketReplyEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    private final String ticketId;
    /**
     * UUID and name of the player who owns the ticket, which can differ from the author fields
     * below when someone else replies.
     */
    private final String playerUuid;
    private final String playerName;
    /**
     * Author is a display name and authorUuid its separate identifier; both are stored as given,
     * with no check that they match.
     */
    private final String author;
    private final String authorUuid;
    private final String content;
    /**
     * Supplied by the caller; the event does not derive it from the author fields.
     */
    private final boolean adminReply;

    public TicketReplyEvent(String ticketId, String playerUuid, String playerName,
                            String author, String authorUuid, String content, boolean adminReply) {
        this.ticketId = ticketId;
        this.playerUuid = playerUuid;
        this.playerName = playerName;
        this.author = author;
        this.authorUuid = authorUuid;
        this.content = content;
        this.adminReply = adminReply;
    }

    public String getTicketId() { return ticketId; }
    public String getPlayerUuid() { return playerUuid; }
    public String getPlayerName() { return playerName; }
    public String getAuthor() { return author; }
    public String getAuthorUuid() { return authorUuid; }
    public String getContent() { return content; }
    public boolean isAdminReply() { return adminReply; }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
