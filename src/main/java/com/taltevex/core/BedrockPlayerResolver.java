/*
 * Decides whether a player joined through a Bedrock bridge and resolves their skin texture ID.
 * Floodgate is called by reflection when it is enabled; otherwise a UUID with zero high bits and
 * positive low bits marks a Bedrock player. The Bedrock flag and skin ID are cached per UUID until
 * clearCache drops them. fetchGeyserSkin turns a numeric Geyser skin ID into a hex texture ID over
 * HTTP, keeping hits forever and misses for ten minutes, and lets concurrent callers share one
 * request. Forms go through the reflected sendForm only when canSendForms holds.
 */
package com.taltevex.core;

import com.taltevex.TalteVexPlugin;

import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Detects Geyser/Floodgate players and resolves their skin ID.
 *
 * <p>Floodgate runtime detection is reflective so TalteVex can be used
 * without a Floodgate API dependency. Without Floodgate, Bedrock players are
 * recognised from the shape of their UUID only.
 */
public class BedrockPlayerResolver {

    /**
     * Only lowercase hex of 32 to 128 characters counts as a skin ID, so an uppercase ID is
     * rejected.
     */
    private static final Pattern HEX_ID_PATTERN = Pattern.compile("^[0-9a-f]{32,128}$");
    /**
     * Finds the first texture_id string field anywhere in the response body; group 1 is the hex
     * value, bounded like HEX_ID_PATTERN.
     */
    private static final Pattern TEXTURE_ID_PATTERN = Pattern.compile("\"texture_id\"\\s*:\\s*\"([0-9a-f]{32,128})\"");
    /**
     * Ten minutes, that is 600,000 ms, the window during which a failed Geyser lookup is not
     * retried.
     */
    private static final long CACHE_TTL_MS = 10 * 60_000L;

    private final TalteVexPlugin plugin;
    /**
     * The reflective handles below stay null when Floodgate is missing; every use checks
     * floodgateApi first, so a half-filled set after a failed hook is never called.
     */
    private Object floodgateApi;
    private Method isFloodgatePlayerMethod;
    private Method getFloodgatePlayerMethod;
    private Method getXuidMethod;
    private Method sendFormMethod;
    /**
     * Per-UUID Bedrock decision, kept until clearCache removes it.
     */
    private final Map<UUID, Boolean> bedrockCache = new ConcurrentHashMap<>();
    private final Map<UUID, String> skinCache = new ConcurrentHashMap<>();
    private final Map<String, String> geyserSkinIds = new ConcurrentHashMap<>();
    /**
     * Time of the last failed lookup per Geyser ID, read against CACHE_TTL_MS.
     */
    private final Map<String, Long> missTimes = new ConcurrentHashMap<>();
    /**
     * In-flight lookups, so that callers asking for the same ID at once share one HTTP request.
     */
    private final Map<String, CompletableFuture<String>> pendingLookups = new ConcurrentHashMap<>();
    /**
     * Created lazily by getHttpClient; volatile so the double-checked lock sees a fully built
     * client.
     */
    private volatile HttpClient httpClient;

    public BedrockPlayerResolver(TalteVexPlugin plugin) {
        this.plugin = plugin;
        Plugin floodgate = Bukkit.getPluginManager().getPlugin("floodgate");
        if (floodgate != null && floodgate.isEnabled()) {
            try {
                // Loaded by name so the plugin needs no compile-time Floodgate dependency.
                Class<?> apiClass = Class.forName("org.geysermc.floodgate.api.FloodgateApi");
                floodgateApi = apiClass.getMethod("getInstance").invoke(null);
                isFloodgatePlayerMethod = apiClass.getMethod("isFloodgatePlayer", UUID.class);
                getFloodgatePlayerMethod = apiClass.getMethod("getPlayer", UUID.class);
                Class<?> playerClass = Class.forName("org.geysermc.floodgate.api.player.FloodgatePlayer");
                getXuidMethod = playerClass.getMethod("getXuid");
                try {
                    // sendForm takes a Cumulus Form; if Cumulus is absent, the lookup fails with a
                    // reflective exception and only forms are switched off.
                    sendFormMethod = apiClass.getMethod("sendForm", UUID.class,
                            Class.forName("org.geysermc.cumulus.form.Form"));
                } catch (ReflectiveOperationException ignored) {
                    sendFormMethod = null;
                }
                plugin.getLogger().info("Hooks: Floodgate found, Bedrock players are recognised"
                        + (sendFormMethod != null ? " (forms available)" : ""));
            } catch (Throwable ignored) {
                floodgateApi = null;
                plugin.getLogger().info("Floodgate found but its API is incompatible; using UUID detection only");
            }
        }
    }

    public boolean hasFloodgate() {
        return floodgateApi != null;
    }

    /**
     * Sending forms needs the Floodgate API and Cumulus. Optional: every
     * feature that reaches Bedrock players without forms keeps working
     * without them.
     */
    public boolean canSendForms() {
        return floodgateApi != null && sendFormMethod != null;
    }

    /** Floodgate-style UUIDs carry the numeric ID in the low bits with zero high bits. */
    static String floodgateIdFromUuid(UUID uuid) {
        // Example: a UUID with high bits 0 and low bits 12345 gives "12345"; low bits of zero or
        // less, or any nonzero high bits, give null.
        if (uuid == null) return null;
        return uuid.getMostSignificantBits() == 0L && uuid.getLeastSignificantBits() > 0L
                ? Long.toString(uuid.getLeastSignificantBits()) : null;
    }

    public boolean isBedrockPlayer(UUID uuid) {
        if (uuid == null) return false;
        // computeIfAbsent stores the answer, so Floodgate is asked at most once per UUID until
        // clearCache.
        return bedrockCache.computeIfAbsent(uuid, id -> {
            if (floodgateApi != null) {
                try {
                    return (Boolean) isFloodgatePlayerMethod.invoke(floodgateApi, id);
                } catch (Exception ignored) {
                }
            }
            // Also reached when the reflective call throws, so a Floodgate error degrades to the
            // UUID-shape test.
            return floodgateIdFromUuid(id) != null;
        });
    }

    public String getXuid(UUID uuid) {
        String compatibilityId = floodgateIdFromUuid(uuid);
        // A UUID-derived ID wins without calling Floodgate; without Floodgate, any other UUID
        // yields null.
        if (compatibilityId != null || floodgateApi == null) return compatibilityId;
        try {
            Object player = getFloodgatePlayerMethod.invoke(floodgateApi, uuid);
            // Floodgate returns no player for UUIDs it does not know; the XUID object is turned
            // into text with String.valueOf.
            return player == null ? null : String.valueOf(getXuidMethod.invoke(player));
        } catch (Exception e) {
            return null;
        }
    }

    public String getSkinId(Player player) {
        UUID uuid = player.getUniqueId();
        // Only non-null IDs are cached, so a player whose skin could not be read is retried on
        // every call.
        String cached = skinCache.get(uuid);
        if (cached != null) return cached;
        try {
            URL skin = player.getPlayerProfile().getTextures().getSkin();
            String skinId = skin == null ? null : extractSkinId(skin.toString());
            if (skinId != null) skinCache.put(uuid, skinId);
            return skinId;
        } catch (Throwable e) {
            return null;
        }
    }

    public void clearCache(UUID uuid) {
        skinCache.remove(uuid);
        bedrockCache.remove(uuid);
    }

    static String extractSkinId(String textureUrl) {
        if (textureUrl == null) return null;
        int slash = textureUrl.lastIndexOf('/');
        // Takes the text after the last slash, or the whole string when there is none; a URL
        // ending in 64 lowercase hex characters yields those 64, and a trailing slash leaves an
        // empty candidate that fails the pattern.
        String candidate = slash >= 0 ? textureUrl.substring(slash + 1) : textureUrl;
        return HEX_ID_PATTERN.matcher(candidate).matches() ? candidate : null;
    }

    /**
     * Looks up the hexadecimal texture ID behind a Geyser numeric skin ID
     * through Geyser's public lookup API, asynchronously. Known IDs are
     * cached for the process lifetime; misses are cached for ten minutes.
     */
    public CompletableFuture<String> fetchGeyserSkin(String geyserSkinId) {
        // Only digit strings of at most 20 characters reach the HTTP request, which keeps the
        // request path to a bare number.
        if (geyserSkinId == null || !geyserSkinId.chars().allMatch(Character::isDigit)
                || geyserSkinId.length() > 20) {
            return CompletableFuture.completedFuture(null);
        }
        // Checks run in a fixed order: known hit, then recent miss, then an in-flight request, and
        // only then a new request.
        String known = geyserSkinIds.get(geyserSkinId);
        if (known != null) return CompletableFuture.completedFuture(known);
        Long missedAt = missTimes.get(geyserSkinId);
        if (missedAt != null && System.currentTimeMillis() - missedAt < CACHE_TTL_MS) {
            return CompletableFuture.completedFuture(null);
        }
        CompletableFuture<String> pending = pendingLookups.get(geyserSkinId);
        // A finished future still in the map is treated as absent, so a new lookup starts.
        if (pending != null && !pending.isDone()) return pending;

        // The request times out after 4 seconds, on top of the client's 3-second connect timeout.
        CompletableFuture<String> lookup = getHttpClient().sendAsync(
                HttpRequest.newBuilder(URI.create("https://api.geysermc.org/v2/skin/" + geyserSkinId))
                        .timeout(Duration.ofSeconds(4))
                        .header("User-Agent", "TalteVex")
                        .GET()
                        .build(),
                HttpResponse.BodyHandlers.ofString()
        ).handle((response, error) -> {
            String skinId = null;
            // A non-200 status without an exception counts as a miss and is not logged.
            if (error == null && response.statusCode() == 200) {
                Matcher matcher = TEXTURE_ID_PATTERN.matcher(response.body());
                skinId = matcher.find() ? matcher.group(1) : null;
            } else if (error != null) {
                plugin.getLogger().log(Level.FINE, "Geyser skin lookup failed", error);
            }
            // A hit is stored for the process lifetime and clears any earlier miss time; any other
            // outcome stamps a new miss time.
            if (skinId != null) {
                geyserSkinIds.put(geyserSkinId, skinId);
                missTimes.remove(geyserSkinId);
            } else {
                missTimes.put(geyserSkinId, System.currentTimeMillis());
            }
            // Removed inside the handler so later callers go through the caches instead of this
            // future.
            pendingLookups.remove(geyserSkinId);
            return skinId;
        });
        // Registered only after the chain is built; an entry that has already completed is skipped
        // by the isDone check above.
        pendingLookups.put(geyserSkinId, lookup);
        return lookup;
    }

    private HttpClient getHttpClient() {
        // Double-checked locking: the volatile read avoids the lock once the client exists, and
        // the second check inside the lock stops two threads from each building a client.
        HttpClient current = httpClient;
        if (current == null) {
            synchronized (this) {
                if (httpClient == null) {
                    httpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(3)).build();
                }
                current = httpClient;
            }
        }
        return current;
    }

    /**
     * Sends a Cumulus form to a Bedrock player. The form is passed as an
     * opaque {@link Object}. Returns true when Floodgate accepted the form.
     */
    public boolean sendForm(UUID uuid, Object form) {
        // Without Floodgate or Cumulus this returns false without trying.
        if (!canSendForms()) return false;
        try {
            // Only a Boolean.TRUE result counts as accepted; null or any other return gives false,
            // and exceptions are logged at FINE level.
            return Boolean.TRUE.equals(sendFormMethod.invoke(floodgateApi, uuid, form));
        } catch (Exception e) {
            plugin.getLogger().log(Level.FINE, "Could not send Bedrock form", e);
            return false;
        }
    }
}
