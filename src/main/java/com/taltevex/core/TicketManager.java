/*
 * Keeps support tickets in memory in two concurrent maps, one from ticket id to ticket and one
 * from player UUID to that player's ticket ids, and writes the whole ticket list to tickets.json
 * after each change. The constructor loads the file once and then schedules a repeating async pass
 * that closes stale resolved tickets. Creating, replying and status changes all mutate state under
 * this instance's lock, save, and only after leaving the lock send a webhook notice and fire a
 * lifecycle event. If an unreadable file cannot be moved aside, every later save is refused.
 */
package com.taltevex.core;

import com.taltevex.TalteVexPlugin;
import com.taltevex.events.TicketCreatedEvent;
import com.taltevex.events.TicketReplyEvent;
import com.taltevex.events.TicketStatusChangeEvent;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.taltevex.tickets.Ticket;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.bukkit.event.Event;

public class TicketManager {

    private final TalteVexPlugin plugin;
    private final ObjectMapper objectMapper;
    private final File ticketsFile;
    /**
     * Ticket id to ticket; saveTickets serialises exactly these values.
     */
    private final Map<String, Ticket> tickets = new ConcurrentHashMap<>();
    /**
     * Index from player UUID to ticket ids, filled on create and load; getPlayerTickets skips ids
     * with no entry in tickets.
     */
    private final Map<String, Set<String>> playerTickets = new ConcurrentHashMap<>();

    public static final int MAX_SUBJECT_LENGTH = 100;
    public static final int MAX_MESSAGE_LENGTH = 4000;
    public static final int MAX_MESSAGES_PER_TICKET = 200;

    public static final Set<String> CATEGORIES = Set.of("General", "Store", "Bug", "Report", "Other");

    /** Set if tickets.json could not be parsed nor moved aside; saving is then refused so it is not overwritten. */
    private volatile boolean loadFailed;

    public TicketManager(TalteVexPlugin plugin) {
        this.plugin = plugin;
        this.objectMapper = new ObjectMapper();
        // Indented output makes tickets.json multi-line and readable.
        this.objectMapper.enable(SerializationFeature.INDENT_OUTPUT);
        this.ticketsFile = new File(plugin.getDataFolder(), "tickets.json");
        // Loading before scheduling means the first auto-close pass already sees the stored
        // tickets.
        loadTickets();
        // First run after a delay of 1200 scheduler units, then every 72000, sixty times the
        // delay.
        plugin.getScheduler().runAsyncRepeating(this::autoCloseResolvedTickets,
                20L * 60L, 20L * 60L * 60L);
    }

    /**
     * Read from config on each call, with 3 as the default cap.
     */
    public int getMaxOpenPerPlayer() {
        return plugin.getConfig().getInt("tickets.max-per-player", 3);
    }

    /** Open + in-progress tickets — the ones that count toward the per-player cap. */
    public long countActiveTickets(String playerUuid) {
        // Resolved and closed tickets do not count, so a player at the cap can open a new one once
        // one is resolved.
        return getPlayerTickets(playerUuid).stream()
                .filter(t -> t.getStatus() == Ticket.TicketStatus.OPEN
                        || t.getStatus() == Ticket.TicketStatus.IN_PROGRESS)
                .count();
    }

    private void autoCloseResolvedTickets() {
        int days = plugin.getConfig().getInt("tickets.auto-close-days", 7);
        // Zero or a negative value turns auto-close off.
        if (days <= 0) return;
        // The long factors keep the product from overflowing int; with 7 days the cutoff is now
        // minus 604,800,000 ms.
        long cutoff = System.currentTimeMillis() - days * 24L * 60L * 60L * 1000L;
        // Iterates a snapshot of the values; each matching ticket goes through setTicketStatus, so
        // each close saves the file and fires its own status event.
        for (Ticket ticket : new ArrayList<>(tickets.values())) {
            if (ticket.getStatus() == Ticket.TicketStatus.RESOLVED
                    && ticket.getUpdatedAt() < cutoff) {
                setTicketStatus(ticket.getId(), Ticket.TicketStatus.CLOSED);
            }
        }
    }

    /** Fires a ticket lifecycle event through the plugin's scheduler. */
    private void fireEvent(Event event) {
        // callEvent runs on whatever thread runGlobal uses, not on the caller's thread.
        plugin.getScheduler().runGlobal(() -> plugin.getServer().getPluginManager().callEvent(event));
    }

    // The open-ticket cap is checked under the same lock as the insert, so concurrent
    // create calls cannot both pass the count and exceed the per-player limit.
    public Ticket createTicket(String playerUuid, String playerName, String subject, String category, String message) {
        // Built before taking the lock; when the cap is reached it is simply dropped and null is
        // returned.
        Ticket ticket = new Ticket(playerUuid, playerName, subject, category, message);

        synchronized (this) {
            if (countActiveTickets(playerUuid) >= getMaxOpenPerPlayer()) {
                return null;
            }
            tickets.put(ticket.getId(), ticket);
            // The id set is concurrent because getPlayerTickets streams it without holding the
            // lock.
            playerTickets.computeIfAbsent(playerUuid, k -> ConcurrentHashMap.newKeySet()).add(ticket.getId());
            saveTickets();
        }

        // Logging, webhook and event run after the lock is released so slow listeners do not block
        // other ticket writes.
        plugin.getLogger().info("New ticket created: " + ticket.getId() + " by " + playerName);
        plugin.getDiscordWebhookNotifier().notifyTicketCreated(playerName, computeTicketNumber(ticket.getId()), subject);
        fireEvent(new TicketCreatedEvent(ticket.getId(), playerUuid, playerName, subject, category));
        return ticket;
    }

    private int computeTicketNumber(String ticketId) {
        try {
            // The remainder lies between -9999 and 9999, so abs gives 0 to 9999; a hashCode of
            // -123456 gives -3456 and then 3456. Different ids can share a number. A null id
            // throws in hashCode and yields 0.
            return Math.abs(ticketId.hashCode() % 10000);
        } catch (Exception e) {
            return 0;
        }
    }

    public Ticket getTicket(String ticketId) {
        return tickets.get(ticketId);
    }

    /**
     * Newest-updated first; an unknown player gets an empty immutable list.
     */
    public List<Ticket> getPlayerTickets(String playerUuid) {
        Set<String> ticketIds = playerTickets.get(playerUuid);
        if (ticketIds == null || ticketIds.isEmpty()) {
            return Collections.emptyList();
        }
        return ticketIds.stream()
                .map(tickets::get)
                .filter(Objects::nonNull)
                .sorted((a, b) -> Long.compare(b.getUpdatedAt(), a.getUpdatedAt()))
                .collect(Collectors.toList());
    }

    public List<Ticket> getTicketsByStatus(Ticket.TicketStatus status) {
        // A null status selects every ticket.
        return tickets.values().stream()
                .filter(t -> status == null || t.getStatus() == status)
                .sorted((a, b) -> {
                    // Higher priority ordinal sorts first; ties fall back to the most recently
                    // updated ticket.
                    int priCompare = b.getPriority().ordinal() - a.getPriority().ordinal();
                    if (priCompare != 0) return priCompare;
                    return Long.compare(b.getUpdatedAt(), a.getUpdatedAt());
                })
                .collect(Collectors.toList());
    }

    /**
     * Each count is a separate pass over a live concurrent map, so under concurrent writes the
     * parts need not add up to total.
     */
    public Map<String, Integer> getStats() {
        Map<String, Integer> stats = new HashMap<>();
        stats.put("total", tickets.size());
        stats.put("open", (int) tickets.values().stream().filter(t -> t.getStatus() == Ticket.TicketStatus.OPEN).count());
        stats.put("inProgress", (int) tickets.values().stream().filter(t -> t.getStatus() == Ticket.TicketStatus.IN_PROGRESS).count());
        stats.put("resolved", (int) tickets.values().stream().filter(t -> t.getStatus() == Ticket.TicketStatus.RESOLVED).count());
        stats.put("closed", (int) tickets.values().stream().filter(t -> t.getStatus() == Ticket.TicketStatus.CLOSED).count());
        return stats;
    }

    public boolean addReply(String ticketId, String author, String authorUuid, String content, boolean isStaff) {
        Ticket ticket = tickets.get(ticketId);
        if (ticket == null) {
            return false;
        }

        // The replies-per-ticket cap is checked under the same lock as the append, so
        // concurrent replies cannot push a ticket past MAX_MESSAGES_PER_TICKET.
        Ticket.TicketStatus prevStatus;
        synchronized (this) {
            // A null message list counts as zero messages.
            if (ticket.getMessages() != null && ticket.getMessages().size() >= MAX_MESSAGES_PER_TICKET) {
                return false;
            }
            // Captured inside the lock so the later comparison sees the status from before this
            // reply.
            prevStatus = ticket.getStatus();
            ticket.addMessage(author, authorUuid, content, isStaff);
            // The first staff reply on an open ticket moves it to in progress, which also triggers
            // the status-change event below.
            if (isStaff && ticket.getStatus() == Ticket.TicketStatus.OPEN) {
                ticket.setStatus(Ticket.TicketStatus.IN_PROGRESS);
            }
            saveTickets();
        }

        plugin.getDiscordWebhookNotifier().notifyTicketReply(author, computeTicketNumber(ticketId), isStaff);
        fireEvent(new TicketReplyEvent(ticketId, ticket.getPlayerUuid(), ticket.getPlayerName(),
                author, authorUuid, content, isStaff));
        if (prevStatus != ticket.getStatus()) {
            fireEvent(new TicketStatusChangeEvent(ticketId, ticket.getPlayerUuid(), ticket.getPlayerName(),
                    prevStatus, ticket.getStatus()));
        }
        return true;
    }

    /**
     * Saves and logs even when the status is unchanged; only the event is skipped in that case.
     */
    public boolean setTicketStatus(String ticketId, Ticket.TicketStatus status) {
        Ticket ticket = tickets.get(ticketId);
        if (ticket == null) {
            return false;
        }

        Ticket.TicketStatus prevStatus;
        synchronized (this) {
            prevStatus = ticket.getStatus();
            ticket.setStatus(status);
            saveTickets();
        }
        plugin.getLogger().info("Ticket " + ticketId + " status changed to " + status);

        // Sent whenever RESOLVED is set, including when the ticket was already resolved.
        if (status == Ticket.TicketStatus.RESOLVED) {
            plugin.getDiscordWebhookNotifier().notifyTicketResolved(ticket.getPlayerName(), computeTicketNumber(ticketId));
        }
        if (prevStatus != status) {
            fireEvent(new TicketStatusChangeEvent(ticketId, ticket.getPlayerUuid(), ticket.getPlayerName(),
                    prevStatus, status));
        }
        return true;
    }

    /**
     * A missing file leaves the maps as they are; at construction that means empty.
     */
    public void loadTickets() {
        if (!ticketsFile.exists()) {
            return;
        }
        try {
            // The maps are cleared only after a successful parse, so a failed parse leaves current
            // data in memory.
            List<Ticket> loaded = objectMapper.readValue(ticketsFile, new TypeReference<List<Ticket>>() {});
            tickets.clear();
            playerTickets.clear();

            // If two entries share an id, the later one replaces the earlier in tickets, while the
            // id set keeps one copy.
            for (Ticket ticket : loaded) {
                tickets.put(ticket.getId(), ticket);
                playerTickets.computeIfAbsent(ticket.getPlayerUuid(), k -> ConcurrentHashMap.newKeySet())
                        .add(ticket.getId());
            }

            plugin.getLogger().info("Loaded " + tickets.size() + " tickets");
        } catch (IOException e) {
            // Move the corrupt file aside; if that fails, refuse to save (saveTickets checks
            // loadFailed) so the unparsed tickets are not overwritten.
            File backup = new File(ticketsFile.getParentFile(),
                    "tickets.corrupt-" + System.currentTimeMillis() + ".json");
            // renameTo reports failure by returning false rather than throwing.
            boolean moved = ticketsFile.renameTo(backup);
            plugin.getLogger().log(Level.SEVERE, "Failed to load tickets"
                    + (moved ? "; corrupt file moved to " + backup.getName() : "; saving disabled to protect it"), e);
            // After a successful move, saving stays allowed and the next save writes a fresh file
            // from memory.
            loadFailed = !moved;
        }
    }

    /**
     * Shares the instance lock with create, reply and status changes, so a save never interleaves
     * with those edits.
     */
    public synchronized void saveTickets() {
        if (loadFailed) {
            plugin.getLogger().severe("Not saving tickets: tickets.json could not be loaded (see earlier error)");
            return;
        }
        try {
            // Serialises a copy of all ticket values as one JSON array, replacing the file's whole
            // contents.
            FileUtils.writeString(ticketsFile.toPath(), objectMapper.writeValueAsString(new ArrayList<>(tickets.values())));
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to save tickets", e);
        }
    }

    public boolean isEnabled() {
        // Delegates to the plugin settings; nothing else in this class checks it.
        return plugin.getSettings().isTicketsEnabled();
    }
}
