/*
 * Sends Discord embed messages about admin activity. Each notify method first checks the master
 * switch `webhooks.enabled` (off by default) and that event's toggle. It then hands a title,
 * description, colour and optional fields to queueWebhook. queueWebhook checks the configured URL
 * on the calling thread and schedules postWebhook asynchronously. postWebhook builds the JSON
 * payload and posts it with one shared HttpClient, and only logs failures. The configuration is
 * read again on every call.
 */
package com.taltevex.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.taltevex.TalteVexPlugin;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.Map;

public class WebhookNotifier {

    private final TalteVexPlugin plugin;
    /**
     * Static, so every instance shares one client and its connection pool. The 5-second limit here
     * covers connecting only. Each request sets its own 5-second response timeout in postWebhook.
     */
    private static final HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .build();
    
    /**
     * Each key becomes part of a config path, for example EVENT_PRICE_CHANGE is read from
     * `webhooks.events.price_change`.
     */
    public static final String EVENT_LOGIN = "login";
    public static final String EVENT_SECURITY = "security";
    public static final String EVENT_ITEM_ADD = "item_add";
    public static final String EVENT_ITEM_REMOVE = "item_remove";
    public static final String EVENT_PRICE_CHANGE = "price_change";
    public static final String EVENT_CATEGORY_ADD = "category_add";
    public static final String EVENT_CATEGORY_REMOVE = "category_remove";
    public static final String EVENT_2FA = "2fa";

    public WebhookNotifier(TalteVexPlugin plugin) {
        this.plugin = plugin;
    }

    public boolean isEnabled() {
        return plugin.getConfig().getBoolean("webhooks.enabled", false);
    }

    private String getWebhookUrl() {
        return plugin.getConfig().getString("webhooks.url", "");
    }

    /**
     * A missing key counts as true, so every event type is sent unless its toggle is set to false.
     */
    private boolean isEventEnabled(String eventType) {
        return plugin.getConfig().getBoolean("webhooks.events." + eventType, true);
    }

    // ==================== Admin Events ====================

    public void notifyLogin(String adminName, String authType, String ip) {
        if (!isEnabled() || !isEventEnabled(EVENT_LOGIN)) return;
        // Map.of rejects null values, so authType must not be null. maskIp never returns null.
        queueWebhook(
            "\ud83d\udd10 Admin Login",
            String.format("**%s** logged into admin dashboard", adminName),
            0x22C55E, // green
            Map.of("Auth Type", authType, "IP Address", maskIp(ip))
        );
    }

    public void notifySecurity(String title, String message, String ip) {
        if (!isEnabled() || !isEventEnabled(EVENT_SECURITY)) return;
        queueWebhook(
            "\u26a0\ufe0f " + title,
            message,
            0xEF4444, // red
            Map.of("IP Address", maskIp(ip))
        );
    }

    public void notifyItemAdded(String adminName, String itemName, String category, double buyPrice, double sellPrice) {
        if (!isEnabled() || !isEventEnabled(EVENT_ITEM_ADD)) return;
        queueWebhook(
            "\ud83d\udce6 Item Added",
            String.format("**%s** added **%s** to the store", adminName, itemName),
            0x3B82F6, // blue
            Map.of(
                "Category", category,
                "Buy Price", String.format("$%.2f", buyPrice),
                "Sell Price", String.format("$%.2f", sellPrice)
            )
        );
    }

    public void notifyItemRemoved(String adminName, String itemName) {
        if (!isEnabled() || !isEventEnabled(EVENT_ITEM_REMOVE)) return;
        queueWebhook(
            "\ud83d\uddd1\ufe0f Item Removed",
            String.format("**%s** removed **%s** from the store", adminName, itemName),
            0xF59E0B, // amber
            null
        );
    }

    public void notifyCategoryAdded(String adminName, String name, String id) {
        if (!isEnabled() || !isEventEnabled(EVENT_CATEGORY_ADD)) return;
        queueWebhook(
            "\ud83d\udcc1 Category Added",
            String.format("**%s** added category **%s** (%s)", adminName, name, id),
            0x10B981, // green
            null
        );
    }

    public void notifyCategoryRemoved(String adminName, String id) {
        if (!isEnabled() || !isEventEnabled(EVENT_CATEGORY_REMOVE)) return;
        queueWebhook(
            "\ud83d\uddd1\ufe0f Category Removed",
            String.format("**%s** removed category **%s**", adminName, id),
            0xF59E0B, // amber
            null
        );
    }

    public void notifyPriceChanged(String adminName, String itemName, double oldBuy, double newBuy, double oldSell, double newSell) {
        if (!isEnabled() || !isEventEnabled(EVENT_PRICE_CHANGE)) return;
        
        // The LinkedHashMap keeps Buy Price ahead of Sell Price in the embed. If neither price
        // changed, the map stays empty and buildPayload leaves out the fields array, but the
        // message is still sent.
        Map<String, String> fields = new java.util.LinkedHashMap<>();
        if (oldBuy != newBuy) {
            fields.put("Buy Price", String.format("$%.2f \u2192 $%.2f", oldBuy, newBuy));
        }
        if (oldSell != newSell) {
            fields.put("Sell Price", String.format("$%.2f \u2192 $%.2f", oldSell, newSell));
        }
        
        queueWebhook(
            "\ud83d\udcb0 Price Changed",
            String.format("**%s** changed prices for **%s**", adminName, itemName),
            0xA855F7, // purple
            fields
        );
    }

    public void notifyTwoFactorChanged(String adminName, boolean enabled) {
        if (!isEnabled() || !isEventEnabled(EVENT_2FA)) return;
        queueWebhook(
            enabled ? "\ud83d\udd12 2FA Enabled" : "\ud83d\udd13 2FA Disabled",
            String.format("**%s** %s two-factor authentication", adminName, enabled ? "enabled" : "disabled"),
            enabled ? 0x22C55E : 0xEF4444,
            null
        );
    }

    // ==================== Webhook Sending ====================

    /** Queues a webhook message to be sent asynchronously. */
    public void queueWebhook(String title, String description, int color, Map<String, String> fields) {
        // A null result means the URL is empty or failed the prefix check, and nothing is
        // scheduled. Because this runs for every event, a bad URL logs a warning on each
        // notification.
        String url = validateUrl(getWebhookUrl());
        if (url == null) return;

        plugin.getScheduler().runAsync(() -> postWebhook(url, title, description, color, fields));
    }

    /**
     * Only URLs pointing at Discord's webhook API are accepted.
     */
    private String validateUrl(String raw) {
        // The empty check runs before trimming. A whitespace-only URL therefore reaches the prefix
        // test, fails it, and logs the warning instead of being skipped silently.
        if (raw.isEmpty()) return null;
        String url = raw.trim();
        if (!url.startsWith("https://discord.com/api/webhooks/")
                && !url.startsWith("https://discordapp.com/api/webhooks/")) {
            plugin.getLogger().warning("[AdminWebhook] Invalid webhook URL! Must be a Discord webhook URL starting with https://discord.com/api/webhooks/");
            return null;
        }
        return url;
    }

    private void postWebhook(String url, String title, String description, int color, Map<String, String> fields) {
        try {
            String json = buildPayload(title, description, color, fields);

            // URI.create throws IllegalArgumentException on a malformed URL that still has a valid
            // prefix. The generic catch below then logs it.
            HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofSeconds(5))
                    .header("User-Agent", "TalteVex/1.0")
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8))
                    .build();

            // Blocks the async worker until a response arrives or the 5-second request timeout
            // expires. On timeout, HttpTimeoutException goes to the generic catch.
            HttpResponse<String> response = httpClient.send(req, HttpResponse.BodyHandlers.ofString());
            int code = response.statusCode();

            // Any status outside 200–299 is logged with its code only. The message is not retried,
            // and the response body is ignored.
            if (code < 200 || code >= 300) {
                plugin.getLogger().warning("[AdminWebhook] Failed to send webhook: HTTP " + code);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag cleared by the caught exception, so the scheduler's
            // thread can still see that it was interrupted.
            Thread.currentThread().interrupt();
            plugin.getLogger().warning("[AdminWebhook] Webhook sending interrupted");
        } catch (Exception e) {
            plugin.getLogger().warning("[AdminWebhook] Error sending webhook: " + e.getMessage());
        }
    }

    private String buildPayload(String title, String description, int color, Map<String, String> fields) {
        JsonObject embed = new JsonObject();
        embed.addProperty("title", title);
        embed.addProperty("description", description);
        embed.addProperty("color", color);
        // ISO_INSTANT formats the current moment in UTC with a trailing Z.
        embed.addProperty("timestamp", DateTimeFormatter.ISO_INSTANT.format(Instant.now()));

        if (fields != null && !fields.isEmpty()) {
            JsonArray embedFields = new JsonArray();
            for (Map.Entry<String, String> entry : fields.entrySet()) {
                JsonObject field = new JsonObject();
                field.addProperty("name", entry.getKey());
                // A null or empty value is sent as "-". For example, an item added with an empty
                // category shows "Category: -".
                field.addProperty("value", entry.getValue() != null && !entry.getValue().isEmpty() ? entry.getValue() : "-");
                // Inline fields let several short fields share one row of the embed.
                field.addProperty("inline", true);
                embedFields.add(field);
            }
            embed.add("fields", embedFields);
        }

        JsonObject footer = new JsonObject();
        footer.addProperty("text", "TalteVex Admin");
        embed.add("footer", footer);

        JsonArray embeds = new JsonArray();
        embeds.add(embed);

        JsonObject root = new JsonObject();
        root.add("embeds", embeds);

        // Prevent Discord from pinging anyone mentioned in the message
        JsonObject allowedMentions = new JsonObject();
        allowedMentions.add("parse", new JsonArray());
        root.add("allowed_mentions", allowedMentions);

        return root.toString();
    }

    private String maskIp(String ip) {
        // Mask the last octet, or the last group of an IPv6 address
        if (ip == null || ip.isEmpty()) return "Unknown";
        int lastDot = Math.max(ip.lastIndexOf('.'), ip.lastIndexOf(':'));
        if (lastDot > 0) {
            return ip.substring(0, lastDot + 1) + "***";
        }
        // Reached when there is no separator, or only one at index 0, so a string like "localhost"
        // is returned unmasked.
        return ip;
    }
}
