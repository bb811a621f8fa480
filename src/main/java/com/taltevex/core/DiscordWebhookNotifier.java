/*
 * Sends Discord webhook messages when a player enables or disables the plugin and when a ticket is
 * created, replied to or resolved. Each public notify method checks the global webhook switch, its
 * own event switch and a non-empty URL. It then builds a single-embed JSON payload through
 * buildWebhookPayload and hands it to postWebhook, which posts it on a scheduler thread. The
 * HttpClient is built once and shared by every post.
 */
package com.taltevex.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.taltevex.TalteVexPlugin;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.Instant;

import org.bukkit.entity.Player;

public class DiscordWebhookNotifier {

    private final TalteVexPlugin plugin;
    private final HttpClient httpClient;

    public DiscordWebhookNotifier(TalteVexPlugin plugin) {
        this.plugin = plugin;
        // HTTP/2 is preferred, and the JDK client falls back to HTTP/1.1 when the server does not
        // offer it; this 10 second limit applies only to opening the connection.
        this.httpClient = HttpClient.newBuilder()
            .version(HttpClient.Version.HTTP_2)
            .connectTimeout(Duration.ofSeconds(10))
            .build();
    }

    public void notifyPlayerEnabled(Player player) {
        PluginConfig settings = plugin.getSettings();
        if (!settings.isWebhooksEnabled() || !settings.isWebhookEventEnable()) return;
        if (settings.getWebhookUrl().isEmpty()) return;

        String payload = buildPlayerEmbed(player, "TalteVex Enabled", 0x00FF00,
            player.getName() + " has enabled TalteVex!");
        postWebhook(settings.getWebhookUrl(), payload);
    }

    public void notifyPlayerDisabled(Player player) {
        PluginConfig settings = plugin.getSettings();
        if (!settings.isWebhooksEnabled() || !settings.isWebhookEventDisable()) return;
        if (settings.getWebhookUrl().isEmpty()) return;

        String payload = buildPlayerEmbed(player, "TalteVex Disabled", 0xFF0000,
            player.getName() + " has disabled TalteVex.");
        postWebhook(settings.getWebhookUrl(), payload);
    }

    private String buildPlayerEmbed(Player player, String title, int color, String description) {
        return buildWebhookPayload("TalteVex", player.getName(), title, color, description, "TalteVex Plugin");
    }

    /**
     * The username and footer tell player and ticket messages apart, and one avatar URL serves as
     * both the embed thumbnail and the sender avatar. Title and description are cut to 256 and
     * 4000 characters, and the timestamp is the time the payload is built, not when it is sent.
     */
    private String buildWebhookPayload(String username, String playerName, String title,
                                       int color, String description, String footer) {
        // Only a name of 1 to 32 letters, digits, underscores or dots is placed into the URL path.
        // Null, or any other name, such as one with a slash or a space, gets the fixed fallback
        // name instead.
        String avatarUrl = "https://mineskin.eu/helm/"
            + (playerName != null && playerName.matches("[A-Za-z0-9_.]{1,32}") ? playerName : "MHF_Question")
            + "/100.png";

        JsonObject embed = new JsonObject();
        embed.addProperty("title", truncate(title, 256));
        embed.addProperty("description", truncate(description, 4000));
        embed.addProperty("color", color);

        JsonObject thumbnail = new JsonObject();
        thumbnail.addProperty("url", avatarUrl);
        embed.add("thumbnail", thumbnail);

        JsonObject footerObj = new JsonObject();
        footerObj.addProperty("text", footer);
        embed.add("footer", footerObj);

        embed.addProperty("timestamp", Instant.now().toString());

        JsonArray embeds = new JsonArray();
        embeds.add(embed);

        JsonObject payload = new JsonObject();
        payload.addProperty("username", username);
        payload.addProperty("avatar_url", avatarUrl);
        payload.add("embeds", embeds);

        // An empty parse list tells Discord not to turn any mention text in the message into a
        // ping.
        JsonObject allowedMentions = new JsonObject();
        allowedMentions.add("parse", new JsonArray());
        payload.add("allowed_mentions", allowedMentions);

        return payload.toString();
    }

    /**
     * The result never exceeds max: a 300-character title with max 256 becomes its first 255
     * characters plus one ellipsis character. Null becomes an empty string, and max must be at
     * least 1 for substring to accept the bound.
     */
    private static String truncate(String s, int max) {
        if (s == null) return "";
        return s.length() <= max ? s : s.substring(0, max - 1) + "\u2026";
    }

    private void postWebhook(String url, String payload) {
        // Runs off the calling thread. The catch covers request building, such as a malformed URL
        // rejected by URI.create, and through join a send that fails or times out.
        plugin.getScheduler().runAsync(() -> {
            try {
                HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .timeout(Duration.ofSeconds(10))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(payload))
                    .build();

                httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                    .thenAccept(response -> {
                        // Only a 2xx status counts as delivered; the response body is read but not
                        // logged.
                        if (response.statusCode() < 200 || response.statusCode() > 299) {
                            plugin.getLogger().warning("Failed to send webhook: HTTP " + response.statusCode());
                        }
                    }).join();
            } catch (Exception e) {
                plugin.getLogger().warning("Error sending webhook: " + e.getMessage());
            }
        });
    }

    public void notifyTicketCreated(String playerName, int ticketId, String message) {
        PluginConfig settings = plugin.getSettings();
        if (!settings.isWebhooksEnabled() || !settings.isWebhookTicketCreated()) return;
        if (settings.getWebhookUrl().isEmpty()) return;

        // The ticket text is escaped so markdown characters in it show as typed rather than
        // changing the embed's formatting.
        String payload = buildTicketEmbed(playerName, "\ud83c\udfab New Ticket Created", 0x5865F2,
            "**Ticket #" + ticketId + "**\n" + escapeMarkdown(message));
        postWebhook(settings.getWebhookUrl(), payload);
    }

    public void notifyTicketReply(String playerName, int ticketId, boolean isStaff) {
        PluginConfig settings = plugin.getSettings();
        if (!settings.isWebhooksEnabled() || !settings.isWebhookTicketReply()) return;
        if (settings.getWebhookUrl().isEmpty()) return;

        String title = isStaff ? "\uD83D\uDCAC Staff Reply" : "\uD83D\uDCAC Player Reply";
        int color = isStaff ? 0x57F287 : 0xFEE75C;

        String payload = buildTicketEmbed(playerName, title, color,
            "**Ticket #" + ticketId + "** received a new reply from " + escapeMarkdown(playerName));
        postWebhook(settings.getWebhookUrl(), payload);
    }

    public void notifyTicketResolved(String playerName, int ticketId) {
        PluginConfig settings = plugin.getSettings();
        if (!settings.isWebhooksEnabled() || !settings.isWebhookTicketResolved()) return;
        if (settings.getWebhookUrl().isEmpty()) return;

        String payload = buildTicketEmbed(playerName, "\u2705 Ticket Resolved", 0x57F287,
            String.format("**Ticket #%d** has been resolved", ticketId));
        postWebhook(settings.getWebhookUrl(), payload);
    }

    private String buildTicketEmbed(String playerName, String title, int color, String description) {
        return buildWebhookPayload("TalteVex Support", playerName, title, color, description, "TalteVex Tickets");
    }

    /**
     * Puts a backslash before each backslash, asterisk, underscore, tilde, backtick, pipe,
     * greater-than sign, square bracket and parenthesis, so "a_b*" becomes "a\_b\*"; null becomes
     * an empty string.
     */
    private static String escapeMarkdown(String text) {
        if (text == null) return "";
        return text.replaceAll("([\\\\*_~`|>\\[\\]()])", "\\\\$1");
    }
}
