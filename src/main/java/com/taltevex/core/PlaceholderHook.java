/*
 * Registers PlaceholderAPI placeholders under the "webinv" identifier and answers each request
 * from the plugin's managers. onRequest tries the request kinds in a fixed order. Leaderboard
 * placeholders come first, and the top_ ones work without a player. Then come a null-player guard,
 * the web link, the visibility flags from the data manager, live stats of online players and open
 * tickets. An unrecognised request returns null, which PlaceholderAPI treats as not handled.
 */
package com.taltevex.core;

import com.taltevex.TalteVexPlugin;

import java.util.Locale;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public class PlaceholderHook extends PlaceholderExpansion {

    private final TalteVexPlugin plugin;

    public PlaceholderHook(TalteVexPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getIdentifier() {
        return "webinv";
    }

    @Override
    public String getAuthor() {
        // The authors list is rendered with List.toString, so two authors appear as "[A, B]".
        return plugin.getDescription().getAuthors().toString();
    }

    @Override
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        // Returning true keeps the expansion registered when PlaceholderAPI reloads its
        // expansions.
        return true;
    }

    @Override
    public synchronized boolean canRegister() {
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer player, String params) {
        // Runs before the null-player check because top_ placeholders need no player; rank_ ones
        // handle a null player themselves.
        String leaderboardValue = resolveLeaderboard(player, params);
        if (leaderboardValue != null) {
            return leaderboardValue;
        }

        if (player == null) {
            return "";
        }

        if (matchesIgnoreCase(params, "url") || matchesIgnoreCase(params, "link")) {
            return resolveServerUrl(player);
        }

        if (matchesIgnoreCase(params, "enabled")) {
            return plugin.getDataManager().isEnabledFor(player.getUniqueId()) ? "Yes" : "No";
        }

        if (matchesIgnoreCase(params, "status")) {
            return plugin.getDataManager().isEnabledFor(player.getUniqueId()) ? "Visible" : "Hidden";
        }

        String statValue = resolvePlayerStat(player, params);
        if (statValue != null) {
            return statValue;
        }

        if (matchesIgnoreCase(params, "tickets_open")) {
            // Open and in-progress tickets; 0 while tickets are off.
            TicketManager tickets = plugin.getTicketManager();
            return tickets == null ? "0" : String.valueOf(tickets.countActiveTickets(player.getUniqueId().toString()));
        }

        return null;
    }

    private String resolveLeaderboard(OfflinePlayer player, String params) {
        // Lowercasing with the root locale makes prefixes, board ids and field names
        // case-insensitive. "rank_" is five characters and "top_" four, which the substrings below
        // skip.
        String lower = params.toLowerCase(Locale.ROOT);
        boolean rank = lower.startsWith("rank_");
        boolean top = lower.startsWith("top_");
        if (!rank && !top) {
            return null;
        }

        LeaderboardManager leaderboards = plugin.getLeaderboardManager();
        if (leaderboards == null) {
            return "";
        }

        if (rank) {
            String boardId = lower.substring(5);
            var board = leaderboards.getBoardById(boardId);
            if (board == null) {
                return "-";
            }
            if (player == null) {
                return "-";
            }

            String uuid = player.getUniqueId().toString();
            for (var entry : board.entries()) {
                if (entry.uuid().equals(uuid)) {
                    return String.valueOf(entry.rank());
                }
            }
            return "-";
        }

        // Format: top_<board>_<position>_<field>
        String tail = lower.substring(4);
        // The position and field are split from the right, so board ids may contain underscores:
        // "top_kills_weekly_3_name" gives board "kills_weekly", position 3 and field "name". A
        // secondLast of 0 or -1 means the board id would be empty or a part is missing, and the
        // request is left unhandled.
        int last = tail.lastIndexOf('_');
        int secondLast = last > 0 ? tail.lastIndexOf('_', last - 1) : -1;
        if (secondLast <= 0) {
            return null;
        }

        String field = tail.substring(last + 1);
        String rankToken = tail.substring(secondLast + 1, last);
        int rankIndex;
        try {
            rankIndex = Integer.parseInt(rankToken);
        } catch (NumberFormatException e) {
            return null;
        }

        String boardId = tail.substring(0, secondLast);
        var board = leaderboards.getBoardById(boardId);
        // An unknown board or a position outside 1..size gives "-", or "0" for the raw field.
        if (board == null || rankIndex < 1 || rankIndex > board.entries().size()) {
            return field.equals("raw") ? "0" : "-";
        }

        // List position N-1 is taken as rank N.
        var entry = board.entries().get(rankIndex - 1);
        return switch (field) {
            case "name" -> entry.name();
            case "value" -> LeaderboardManager.formatValue(board.unit(), entry.value());
            case "raw" -> String.valueOf(entry.value());
            default -> null;
        };
    }

    private boolean matchesIgnoreCase(String value, String other) {
        return value.equalsIgnoreCase(other);
    }

    private String resolvePlayerStat(OfflinePlayer player, String params) {
        // Offline players fall through to the ticket check instead of getting a stat.
        if (!player.isOnline() || player.getPlayer() == null) {
            return null;
        }

        Player online = player.getPlayer();
        return switch (params.toLowerCase()) {
            case "health" -> String.format("%.1f", online.getHealth());
            case "max_health" -> String.format("%.1f",
                    AttributeHelper.getAttributeValue(online, AttributeHelper.MAX_HEALTH_ATTRIBUTE, 0.0));
            case "food" -> String.valueOf(online.getFoodLevel());
            case "armor" -> String.format("%.1f", AttributeHelper.getArmor(online));
            case "level" -> String.valueOf(online.getLevel());
            // getExp is progress toward the next level as a fraction, so 0.375 is shown as
            // "37.50%".
            case "exp" -> String.format("%.2f", online.getExp() * 100.0F) + "%";
            default -> null;
        };
    }

    private String resolveServerUrl(OfflinePlayer player) {
        String url = plugin.getSettings().getBaseUrl();
        if (url == null || url.isEmpty()) {
            // Without a configured base URL the link points at localhost on the configured web
            // port. The player name is then appended as the player query parameter.
            url = "http://localhost:" + plugin.getSettings().getWebPort();
        }
        return url + "/?player=" + player.getName();
    }
}
