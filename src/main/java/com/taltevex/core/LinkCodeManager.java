/*
 * Links an in-game player to a web client through a short code and then a long-lived token.
 * createLinkCode stores a six-digit code with a fresh identifier for the web side. redeemCode,
 * called for a player, consumes the code, mints a token for the player's UUID and parks it under
 * the code. redeemSession then swaps code plus identifier for that token once, while
 * resolveSession and revokeSession look tokens up or drop them. A repeating background purge,
 * cancelled by stop, clears expired entries from the concurrent maps.
 */
package com.taltevex.core;

import com.taltevex.TalteVexPlugin;
import com.taltevex.events.LinkCodeVerifiedEvent;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

/**
 * Manages one-time verification codes (6-digit) and session tokens.
 * Codes expire after CODE_TTL_MS, sessions are long-lived.
 */
public class LinkCodeManager {
    private final TalteVexPlugin plugin;
    private final Map<String, PendingLinkCode> pendingCodes = new ConcurrentHashMap<>();
    private final Map<String, SessionToken> sessions = new ConcurrentHashMap<>();
    private final Map<String, LinkedAccount> linkedAccounts = new ConcurrentHashMap<>();
    /**
     * Reverse index so each player holds one live token; entries are removed only while they still
     * point at the token being dropped.
     */
    private final Map<UUID, String> uuidToSessionId = new ConcurrentHashMap<>();

    private static final long CODE_TTL_MS = 5 * 60 * 1000; // 5 minutes for pending codes
    private static final int MAX_PENDING_CODES = 10_000;
    /**
     * An account expires after seven idle days or thirty days from creation, whichever comes
     * first, so even daily use ends at day thirty.
     */
    private static final long SESSION_IDLE_TTL_MS = 7L * 24 * 60 * 60 * 1000;
    private static final long SESSION_MAX_AGE_MS = 30L * 24 * 60 * 60 * 1000;
    private final SecureRandom random = new SecureRandom();
    private int cleanupTaskId = -1;

    /**
     * 20L * 60 ticks is 1200 ticks, 60 seconds at the server's 20 ticks per second; the first
     * purge also waits that long.
     */
    public LinkCodeManager(TalteVexPlugin plugin) {
        this.plugin = plugin;
        // Cleanup task every 60 seconds
        this.cleanupTaskId = plugin.getScheduler()
            .runAsyncRepeating(this::purgeExpired, 20L * 60, 20L * 60);
    }

    /**
     * Generates a new link code - rejects when the pending-code store is full instead of evicting others.
     */
    public LinkCodeResult createLinkCode() {
        // The store refuses new codes rather than evicting old ones, so room only returns through
        // redemption or the purge.
        if (pendingCodes.size() >= MAX_PENDING_CODES) {
            throw new IllegalStateException("Too many pending link codes, try again shortly");
        }

        String sessionId = generateToken();
        // Regenerate on the rare collision.
        for (int attempt = 0; attempt < 20; attempt++) {
            // %06d zero-pads, so 42 becomes "000042"; there are 1,000,000 possible codes.
            String code = String.format("%06d", random.nextInt(1_000_000));
            // putIfAbsent checks and inserts in one step, so two concurrent callers can never
            // receive the same live code.
            if (pendingCodes.putIfAbsent(code,
                new PendingLinkCode(System.currentTimeMillis(), sessionId)) == null) {
                return new LinkCodeResult(code, sessionId);
            }
        }
        throw new IllegalStateException("Could not allocate a link code");
    }

    /**
     * Redeems a code for a player, creates a session.
     * Returns true if successful.
     */
    public boolean redeemCode(Player player, String code) {
        if (code == null) return false;
        // Removing before the age check consumes the code even when it has expired, so each code
        // gets a single attempt.
        PendingLinkCode pending = pendingCodes.remove(code);
        if (pending == null) return false;

        long now = System.currentTimeMillis();
        if (now - pending.createdAt > CODE_TTL_MS) return false;

        String realToken = generateToken();
        // A player linking again replaces the earlier token, which the next line drops so only the
        // newest one resolves.
        String oldToken = uuidToSessionId.put(player.getUniqueId(), realToken);
        if (oldToken != null) linkedAccounts.remove(oldToken);
        linkedAccounts.put(realToken, new LinkedAccount(player.getUniqueId()));
        // SessionToken's constructor stores its first argument as sessionId and its second as
        // token, so the new token sits in sessionId and the identifier from createLinkCode sits in
        // token, which redeemSession checks the caller against.
        sessions.put(code, new SessionToken(realToken, pending.sessionId)); // park only the real token for exchange

        plugin.getServer().getPluginManager().callEvent(new LinkCodeVerifiedEvent(
            player.getUniqueId().toString(), player.getName(), code));

        plugin.getLogger().info("Account linked: " + player.getName() + " -> session created");
        return true;
    }

    /**
     * Called by web frontend: exchange verified code -> session ID.
     */
    public String redeemSession(String code, String token) {
        if (code == null || token == null) return null;
        SessionToken session = sessions.get(code);
        if (session == null) return null;
        // The caller must present the identifier createLinkCode returned; MessageDigest.isEqual
        // compares without stopping at the first differing byte.
        if (!MessageDigest.isEqual(session.token.getBytes(StandardCharsets.UTF_8),
                token.getBytes(StandardCharsets.UTF_8))) return null;

        // One-time exchange: only the first caller removing this exact entry gets the session.
        return sessions.remove(code, session) ? session.sessionId : null;
    }

    /**
     * Get UUID linked to session. Returns null if invalid.
     */
    public UUID resolveSession(String sessionId) {
        // Generated tokens are 64 characters, so empty input or anything over 128 characters is
        // rejected before the lookup.
        if (sessionId == null || sessionId.isEmpty() || sessionId.length() > 128) return null;
        LinkedAccount account = linkedAccounts.get(sessionId);
        if (account == null) return null;
        long now = System.currentTimeMillis();
        if (account.isExpired(now)) {
            revokeSession(sessionId);
            return null;
        }
        // Each successful lookup moves lastSeen forward, sliding the seven-day idle window; the
        // thirty-day cap is unaffected.
        account.lastSeen = now;
        return account.uuid;
    }

    public void revokeSession(String sessionId) {
        if (sessionId == null) return;
        LinkedAccount removed = linkedAccounts.remove(sessionId);
        // The two-argument remove leaves the UUID mapping alone if the player has since linked a
        // newer token.
        if (removed != null) uuidToSessionId.remove(removed.uuid, sessionId);
    }

    /**
     * 32 random bytes, each written as two lowercase hex digits, give a 64-character token.
     */
    private String generateToken() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    private void purgeExpired() {
        long now = System.currentTimeMillis();
        pendingCodes.entrySet().removeIf(e -> now - e.getValue().createdAt > CODE_TTL_MS);
        // A parked entry's createdAt is set when redeemCode parks it, so unexchanged entries
        // vanish five minutes after in-game redemption.
        sessions.entrySet().removeIf(e -> now - e.getValue().createdAt > CODE_TTL_MS);
        linkedAccounts.entrySet().removeIf(entry -> {
            if (!entry.getValue().isExpired(now)) return false;
            uuidToSessionId.remove(entry.getValue().uuid, entry.getKey());
            return true;
        });
    }

    public void stop() {
        if (cleanupTaskId != -1) { plugin.getScheduler().cancelTask(cleanupTaskId); cleanupTaskId = -1; }
    }

    // ---- Data classes ----

    public record LinkCodeResult(String code, String sessionId) {}

    static class PendingLinkCode {
        final long createdAt;
        final String sessionId;
        PendingLinkCode(long createdAt, String sessionId) {
            this.createdAt = createdAt;
            this.sessionId = sessionId;
        }
    }

    static class SessionToken {
        final String sessionId;
        final String token;
        final long createdAt;
        SessionToken(String sessionId, String token) {
            this.sessionId = sessionId;
            this.token = token;
            this.createdAt = System.currentTimeMillis();
        }
    }

    static class LinkedAccount {
        final UUID uuid;
        final long createdAt = System.currentTimeMillis();
        volatile long lastSeen = createdAt;
        LinkedAccount(UUID uuid) { this.uuid = uuid; }
        boolean isExpired(long now) {
            return now - lastSeen > SESSION_IDLE_TTL_MS || now - createdAt > SESSION_MAX_AGE_MS;
        }
    }
}
