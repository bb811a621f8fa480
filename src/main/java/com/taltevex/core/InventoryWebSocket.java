/*
 * Streams per-player inventory snapshots to WebSocket clients. A connection names one player, or
 * "*" for every player, in its path. onConnect applies the premium, per-IP and API-key checks;
 * after that, clients subscribe, unsubscribe and ping through small JSON messages. The broadcast
 * methods push to a player's subscribers plus all wildcard sessions, and each wildcard session's
 * key is re-checked on every broadcast. The concurrent maps and sets are shared by the socket
 * callbacks and the broadcast callers, and removeSession undoes what onConnect recorded.
 */
package com.taltevex.core;

import com.taltevex.TalteVexPlugin;
import com.taltevex.data.DataManager;
import com.taltevex.data.InventoryData;
import com.fasterxml.jackson.databind.ObjectMapper;
import io.javalin.websocket.WsCloseContext;
import io.javalin.websocket.WsConfig;
import io.javalin.websocket.WsConnectContext;
import io.javalin.websocket.WsContext;
import io.javalin.websocket.WsErrorContext;
import io.javalin.websocket.WsMessageContext;

import java.io.EOFException;
import java.nio.channels.ClosedChannelException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.regex.Pattern;

/**
 * Live inventory updates over WebSocket. Subscribing to all players ({@code *})
 * requires a developer API key with the live scope.
 */
public class InventoryWebSocket implements Consumer<WsConfig> {

    /**
     * Used both for the snapshot sent when a subscription starts and for every later change, so
     * clients handle one event type.
     */
    private static final String UPDATE_EVENT = "inventory_update";

    private static final Pattern PLAYER_NAME_PATTERN = Pattern.compile("^[a-z0-9_.*]{1,32}$");
    /**
     * Counts every player set the session is in, including the one taken from the connect path.
     */
    private static final int MAX_SUBSCRIPTIONS_PER_SESSION = 10;

    private final TalteVexPlugin plugin;
    private final DataManager dataManager;
    private final ObjectMapper mapper;

    private final WebRequestGuard requestGuard;
    private final int maxConnectionsPerIp;
    private final Map<String, AtomicInteger> connectionCounts = new ConcurrentHashMap<>();

    /**
     * Maps a lowercased player name to the sessions following that player; wildcard sessions
     * appear here only if they also subscribe by message.
     */
    private final Map<String, Set<WsContext>> subscriptions = new ConcurrentHashMap<>();
    private final Set<WsContext> sessions = ConcurrentHashMap.newKeySet();
    private final Set<WsContext> wildcardSessions = ConcurrentHashMap.newKeySet();

    /**
     * Stored on the session at connect so later checks can find the key again by its hash without
     * keeping the raw key.
     */
    private static final String API_KEY_HASH_ATTR = "webinv.apiKeyHash";
    private static final String API_KEY_FROM_URL_ATTR = "webinv.apiKeyFromUrl";

    public InventoryWebSocket(TalteVexPlugin plugin, WebRequestGuard requestGuard, int maxConnectionsPerIp) {
        this.plugin = plugin;
        this.dataManager = plugin.getDataManager();
        this.mapper = new ObjectMapper();
        this.requestGuard = requestGuard;
        this.maxConnectionsPerIp = maxConnectionsPerIp;
    }

    public void registerHandlers(WsConfig ws) {
        ws.onConnect(this::onConnect);
        ws.onMessage(this::onMessage);
        ws.onClose(this::onClose);
        ws.onError(this::onError);
    }

    /**
     * The X-API-Key header wins; the api_key query parameter is read only when the header is
     * absent, and that origin is recorded because isLiveAllowed is stricter for it. A key without
     * the live scope fails before anything is stored on the session.
     */
    private boolean authenticate(WsConnectContext ctx) {
        ApiKeyStore apiKeys = plugin.getApiKeyStore();
        if (apiKeys == null) {
            return false;
        }

        String apiKey = ctx.header("X-API-Key");
        boolean fromUrl = apiKey == null;
        if (fromUrl) {
            apiKey = ctx.queryParam("api_key");
        }

        ApiKeyStore.ApiKey info = apiKeys.findKey(apiKey);
        if (info == null || !info.hasScope(ApiKeyStore.Scope.LIVE)) {
            return false;
        }

        ctx.attribute(API_KEY_HASH_ATTR, ApiKeyStore.sha256Hex(apiKey));
        ctx.attribute(API_KEY_FROM_URL_ATTR, fromUrl);
        return isLiveAllowed(info, fromUrl);
    }

    // Keys passed in the URL are only accepted when their sole scope is live.
    private static boolean isLiveAllowed(ApiKeyStore.ApiKey info, boolean fromUrl) {
        return info != null
            && info.hasScope(ApiKeyStore.Scope.LIVE)
            && (!fromUrl || info.scopes().equals(EnumSet.of(ApiKeyStore.Scope.LIVE)));
    }

    private void onConnect(WsConnectContext ctx) {
        // Checked before the connection is counted, so rejected non-premium clients never touch
        // the per-IP counts. Codes 4000 to 4999 are the application range of the WebSocket
        // standard, and 1008 is its policy-violation code.
        if (!plugin.getTaskManager().isPremium()) {
            sendError(ctx, "Live updates are not available on this server");
            ctx.session.close(4003, "Premium license required");
            return;
        }

        String ip = getClientIp(ctx);
        AtomicInteger counter = connectionCounts.computeIfAbsent(ip, k -> new AtomicInteger(0));
        // The count is raised first and rolled back on failure, so concurrent connects cannot both
        // slip under the limit. With a limit of 3, a fourth connection raises the count to 4, sees
        // that it is above 3 and lowers it back to 3.
        if (counter.incrementAndGet() > maxConnectionsPerIp) {
            counter.decrementAndGet();
            sendError(ctx, "Too many connections from your IP address");
            ctx.session.close(1008, "Too many connections");
            return;
        }
        // From here on, removeSession releases the slot when the close handler runs, including for
        // the rejections below; the flag keeps the release to a single one even if both the close
        // and error handlers fire.
        ctx.attribute("webinv.counted", new AtomicBoolean(true));

        String playerParam = ctx.pathParam("username").toLowerCase(Locale.ROOT);
        boolean wildcard = playerParam.equals("*");

        if (wildcard && !authenticate(ctx)) {
            sendError(ctx, "Subscribing to all players needs a Developer API key with the live scope");
            ctx.session.close(4001, "API key with live scope required");
            return;
        }

        if (!wildcard && !PLAYER_NAME_PATTERN.matcher(playerParam).matches()) {
            sendError(ctx, "Invalid player name");
            ctx.session.close(1008, "Invalid player name");
            return;
        }

        // An accepted session with no traffic for five minutes is closed, so a client that wants
        // to stay connected must send something, such as a ping, within that time.
        ctx.session.setIdleTimeout(Duration.ofMinutes(5));

        sessions.add(ctx);
        if (wildcard) {
            wildcardSessions.add(ctx);
        }

        if (!wildcard) {
            subscriptions.computeIfAbsent(playerParam, k -> ConcurrentHashMap.newKeySet()).add(ctx);

            // The initial snapshot goes only to this session and passes through filterForView, the
            // same step the broadcasts use.
            InventoryData data = dataManager.filterForView(dataManager.getDataByName(playerParam));
            if (data != null) {
                sendInventory(ctx, UPDATE_EVENT, data);
            } else {
                sendError(ctx, "Player not found or has not enabled web inventory");
            }
        }

        plugin.getLogger().fine("WebSocket connected: " + playerParam + " from " + ip);
    }

    private void onMessage(WsMessageContext ctx) {
        // Anything over 1024 characters is refused before parsing or rate-limit accounting and is
        // reported with the same rate-limit error.
        if (ctx.message().length() > 1024) {
            sendError(ctx, "Rate limit exceeded");
            return;
        }

        // The rate key is per client address, not per session, so several connections from one
        // address share the allowance from getRateLimitWebsocket.
        if (!requestGuard.allowKey("ws:" + getClientIp(ctx), plugin.getSettings().getRateLimitWebsocket())) {
            sendError(ctx, "Rate limit exceeded");
            return;
        }

        try {
            // Any parse failure lands in the catch below. That includes unknown JSON fields, which
            // Jackson rejects by default, and a missing type, since switching on a null string
            // throws.
            ClientMessage msg = mapper.readValue(ctx.message(), ClientMessage.class);

            switch (msg.getType()) {
                case "subscribe" -> subscribe(ctx, msg.getPlayer());
                case "unsubscribe" -> unsubscribe(ctx, msg.getPlayer());
                case "ping" -> sendPong(ctx);
                default -> sendError(ctx, "Unknown message type: " + msg.getType());
            }
        } catch (Exception e) {
            sendError(ctx, "Invalid message format");
        }
    }

    private void onClose(WsCloseContext ctx) {
        removeSession(ctx);
        plugin.getLogger().fine("WebSocket disconnected");
    }

    private String getClientIp(WsContext ctx) {
        // The address is resolved once and cached on the session, so connecting and removal count
        // against the same key.
        String cached = ctx.attribute("webinv.clientIp");
        if (cached != null) {
            return cached;
        }

        String ip = ClientIpResolver.toPrefix64(requestGuard.resolveWsClientIp(ctx));
        ctx.attribute("webinv.clientIp", ip);
        return ip;
    }

    private void onError(WsErrorContext ctx) {
        Throwable error = ctx.error();
        String className = error != null ? error.getClass().getName() : "";

        // Client disconnects and idle timeouts arrive here as errors. The name checks match
        // library exception classes such as an EofException from any package, and these cases are
        // logged at fine level rather than as warnings.
        boolean normalClose = error instanceof ClosedChannelException
            || error instanceof EOFException
            || className.contains("EofException")
            || className.contains("TimeoutException");

        if (normalClose) {
            plugin.getLogger().log(Level.FINE, "WebSocket connection closed");
        } else {
            plugin.getLogger().log(Level.WARNING, "WebSocket error", error);
        }
        removeSession(ctx);
    }

    /**
     * Each step tolerates a session that was never fully registered or was already removed, so a
     * second call from onClose or onError has no further effect.
     */
    private void removeSession(WsContext ctx) {
        sessions.remove(ctx);
        wildcardSessions.remove(ctx);

        AtomicBoolean counted = ctx.attribute("webinv.counted");
        // compareAndSet makes the decrement happen at most once per session, and returning null
        // from computeIfPresent deletes the address entry when its count reaches zero.
        if (counted != null && counted.compareAndSet(true, false)) {
            String ip = getClientIp(ctx);
            connectionCounts.computeIfPresent(ip, (k, c) -> {
                int n = c.decrementAndGet();
                return n <= 0 ? null : c;
            });
        }

        // Scans every player entry, removing this session and dropping sets left empty, including
        // sets emptied earlier by unsubscribe.
        subscriptions.entrySet().removeIf(e -> {
            e.getValue().remove(ctx);
            return e.getValue().isEmpty();
        });
    }

    private void subscribe(WsContext ctx, String player) {
        if (player == null || player.isEmpty()) {
            sendError(ctx, "Player name required");
            return;
        }

        String playerLower = player.toLowerCase(Locale.ROOT);

        if (!PLAYER_NAME_PATTERN.matcher(playerLower).matches()) {
            sendError(ctx, "Invalid player name");
            return;
        }

        // Counted by scanning all player sets, so the cost grows with the number of followed
        // players. At the limit of 10, even a repeat subscribe to a player already followed is
        // refused.
        long currentSubs = subscriptions.values().stream()
            .filter(set -> set.contains(ctx))
            .count();
        if (currentSubs >= MAX_SUBSCRIPTIONS_PER_SESSION) {
            sendError(ctx, "Too many subscriptions");
            return;
        }

        subscriptions.computeIfAbsent(playerLower, k -> ConcurrentHashMap.newKeySet()).add(ctx);

        // Unlike onConnect, an unknown or hidden player gets no error here; the subscription is
        // kept, and the first broadcast for that name will reach it.
        InventoryData data = dataManager.filterForView(dataManager.getDataByName(playerLower));
        if (data != null) {
            sendInventory(ctx, UPDATE_EVENT, data);
        }
    }

    /**
     * Missing names and players not followed are ignored silently; an emptied set stays in the map
     * until the next removeSession sweep.
     */
    private void unsubscribe(WsContext ctx, String player) {
        if (player == null || player.isEmpty()) return;

        String playerLower = player.toLowerCase(Locale.ROOT);
        Set<WsContext> subs = subscriptions.get(playerLower);
        if (subs != null) subs.remove(ctx);
    }

    public void broadcastInventory(InventoryData data) {
        if (data == null || data.getPlayerName() == null) return;

        String playerLower = data.getPlayerName().toLowerCase(Locale.ROOT);
        Set<WsContext> subs = subscriptions.get(playerLower);
        // Both checks come before filtering, so an update nobody listens to costs no filterForView
        // call.
        boolean hasSubs = subs != null && !subs.isEmpty();
        boolean hasWildcard = !wildcardSessions.isEmpty();
        if (!hasSubs && !hasWildcard) return;

        InventoryData filtered = dataManager.filterForView(data);

        // Wildcard sessions come first, and the set drops a session that is both wildcard and
        // subscribed by name, so it gets one copy. Building this list may also close sessions
        // whose key is no longer valid.
        Set<WsContext> recipients = new LinkedHashSet<>(getActiveWildcardSessions());
        if (hasSubs) {
            recipients.addAll(subs);
        }

        for (WsContext ctx : recipients) {
            try {
                if (ctx.session.isOpen()) {
                    sendInventory(ctx, UPDATE_EVENT, filtered);
                }
            } catch (Exception e) {
                plugin.getLogger().log(Level.FINE, "Failed to send WebSocket update", e);
            }
        }
    }

    public void broadcastPlayerDisabled(String playerName) {
        String playerLower = playerName.toLowerCase(Locale.ROOT);
        Set<WsContext> subs = subscriptions.get(playerLower);
        Set<WsContext> recipients = new LinkedHashSet<>(getActiveWildcardSessions());
        if (subs != null) {
            recipients.addAll(subs);
        }
        if (recipients.isEmpty()) return;

        // The message carries the name as passed, not lowercased, and no data; the lookup above
        // uses the lowercased name.
        ServerMessage msg = new ServerMessage();
        msg.setType("player_disabled");
        msg.setPlayer(playerName);
        msg.setTimestamp(System.currentTimeMillis());

        for (WsContext ctx : recipients) {
            try {
                if (ctx.session.isOpen()) {
                    ctx.send(mapper.writeValueAsString(msg));
                }
            } catch (Exception e) {
                plugin.getLogger().log(Level.FINE, "Failed to send WebSocket update", e);
            }
        }
    }

    // Re-checks wildcard sessions against the current API keys and closes those no longer allowed.
    private List<WsContext> getActiveWildcardSessions() {
        // Losing premium closes every wildcard session, and so does a key that was deleted,
        // changed in scope or now fails the URL rule. Removing from the concurrent set while
        // iterating over it is allowed, and close errors are ignored because the session is
        // dropped either way.
        if (wildcardSessions.isEmpty()) return List.of();

        ApiKeyStore apiKeys = plugin.getApiKeyStore();
        boolean liveAllowed = plugin.getTaskManager().isPremium();
        List<WsContext> active = new ArrayList<>(wildcardSessions.size());
        for (WsContext ctx : wildcardSessions) {
            ApiKeyStore.ApiKey info = apiKeys != null
                ? apiKeys.findByHash(ctx.attribute(API_KEY_HASH_ATTR))
                : null;
            if (liveAllowed && isLiveAllowed(info, Boolean.TRUE.equals(ctx.attribute(API_KEY_FROM_URL_ATTR)))) {
                active.add(ctx);
            } else {
                wildcardSessions.remove(ctx);
                try {
                    ctx.session.close(4001, "API key revoked");
                } catch (Exception ignored) {
                }
            }
        }
        return active;
    }

    /**
     * Jackson writes every field, so unset ones such as error appear as null in the JSON.
     */
    private void sendInventory(WsContext ctx, String type, InventoryData data) {
        try {
            ServerMessage msg = new ServerMessage();
            msg.setType(type);
            msg.setPlayer(data.getPlayerName());
            msg.setTimestamp(System.currentTimeMillis());
            msg.setData(data);

            ctx.send(mapper.writeValueAsString(msg));
        } catch (Exception e) {
            plugin.getLogger().log(Level.FINE, "Failed to send WebSocket message", e);
        }
    }

    private void sendError(WsContext ctx, String error) {
        try {
            ServerMessage msg = new ServerMessage();
            msg.setType("error");
            msg.setError(error);
            msg.setTimestamp(System.currentTimeMillis());
            ctx.send(mapper.writeValueAsString(msg));
        } catch (Exception e) {
            plugin.getLogger().log(Level.FINE, "Failed to send WebSocket error", e);
        }
    }

    private void sendPong(WsContext ctx) {
        try {
            ServerMessage msg = new ServerMessage();
            msg.setType("pong");
            msg.setTimestamp(System.currentTimeMillis());
            ctx.send(mapper.writeValueAsString(msg));
        } catch (Exception e) {
            plugin.getLogger().log(Level.FINE, "Failed to send pong", e);
        }
    }

    @Override
    public void accept(WsConfig wsConfig) {
        registerHandlers(wsConfig);
    }

    public static class ClientMessage {
        private String type;
        private String player;

        public String getType() { return type; }
        public void setType(String type) { this.type = type; }
        public String getPlayer() { return player; }
        public void setPlayer(String player) { this.player = player; }
    }

    /**
     * One outgoing shape for inventory, error, pong and player_disabled messages; fields a type
     * does not use stay null.
     */
    public static class ServerMessage {
        private String type;
        private String player;
        private long timestamp;
        private InventoryData data;
        private String error;

        public String getType() { return type; }
        public void setType(String type) { this.type = type; }
        public String getPlayer() { return player; }
        public void setPlayer(String player) { this.player = player; }
        public long getTimestamp() { return timestamp; }
        public void setTimestamp(long timestamp) { this.timestamp = timestamp; }
        public InventoryData getData() { return data; }
        public void setData(InventoryData data) { this.data = data; }
        public String getError() { return error; }
        public void setError(String error) { this.error = error; }
    }
}
