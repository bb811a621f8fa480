package com.taltevex.tickets;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * One support ticket with its conversation. Kept by TicketManager, stored in tickets.json and
 * returned as JSON by the web API, both through Jackson (getters out, fields in).
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, setterVisibility = JsonAutoDetect.Visibility.NONE)
public class Ticket {

    public enum TicketStatus {
        OPEN,
        IN_PROGRESS,
        RESOLVED,
        CLOSED
    }

    /**
     * Ordered from lowest to highest; staff lists show higher priorities first.
     */
    public enum TicketPriority {
        LOW,
        NORMAL,
        HIGH
    }

    /** One message of the conversation; staff replies carry no author UUID. */
    public static class TicketMessage {
        private String author;
        private String authorUuid;
        private String content;
        private boolean staff;
        /** Epoch millis. */
        private long timestamp;

        /** For Jackson. */
        private TicketMessage() {
        }

        public TicketMessage(String author, String authorUuid, String content, boolean staff) {
            this.author = author;
            this.authorUuid = authorUuid;
            this.content = content;
            this.staff = staff;
            this.timestamp = System.currentTimeMillis();
        }

        public String getAuthor() { return author; }
        public String getAuthorUuid() { return authorUuid; }
        public String getContent() { return content; }
        public boolean isStaff() { return staff; }
        public long getTimestamp() { return timestamp; }
    }

    private String id;
    private String playerUuid;
    private String playerName;
    private String subject;
    private String category;
    private TicketStatus status;
    private TicketPriority priority;
    /** Epoch millis. */
    private long createdAt;
    /** Epoch millis of the last reply or status change. */
    private long updatedAt;
    private List<TicketMessage> messages = new ArrayList<>();

    /** For Jackson. */
    private Ticket() {
    }

    /**
     * A new open ticket of normal priority; the player's message becomes the first message.
     */
    public Ticket(String playerUuid, String playerName, String subject, String category, String message) {
        this.id = UUID.randomUUID().toString();
        this.playerUuid = playerUuid;
        this.playerName = playerName;
        this.subject = subject;
        this.category = category;
        this.status = TicketStatus.OPEN;
        this.priority = TicketPriority.NORMAL;
        this.createdAt = System.currentTimeMillis();
        this.updatedAt = createdAt;
        messages.add(new TicketMessage(playerName, playerUuid, message, false));
    }

    public String getId() { return id; }
    public String getPlayerUuid() { return playerUuid; }
    public String getPlayerName() { return playerName; }
    public String getSubject() { return subject; }
    public String getCategory() { return category; }
    public TicketStatus getStatus() { return status; }
    public TicketPriority getPriority() { return priority; }
    public long getCreatedAt() { return createdAt; }
    public long getUpdatedAt() { return updatedAt; }
    public List<TicketMessage> getMessages() { return messages; }

    /** Also marks the ticket as updated now. */
    public void setStatus(TicketStatus status) {
        this.status = status;
        this.updatedAt = System.currentTimeMillis();
    }

    /** Appends a message and marks the ticket as updated now. */
    public void addMessage(String author, String authorUuid, String content, boolean staff) {
        messages.add(new TicketMessage(author, authorUuid, content, staff));
        this.updatedAt = System.currentTimeMillis();
    }
}
