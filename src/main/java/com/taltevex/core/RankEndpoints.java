/*
 * Javalin handlers for the rank store: a public listing with per-player ownership flags, purchase
 * by an online player, admin create/update/delete of rank definitions, a permission-group listing,
 * and viewing or clearing recorded rank errors. Ranks are held as StoreItem with fields reused:
 * name is the rank id, material the display name, category the description, description the
 * permission, buy and sell price the in-game and real prices, and stock the duration. Admin
 * handlers check the store, then requireAdmin; create and update build the item through buildRank,
 * and successful changes end with an audit log line.
 */
package com.taltevex.core;

import com.taltevex.TalteVexPlugin;
import com.taltevex.hooks.PermissionHook;
import io.javalin.http.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.regex.Pattern;

import org.bukkit.entity.Player;

public class RankEndpoints {

    private static final String ERROR_KEY = "error";
    /**
     * Lower-case letters, digits, underscore and hyphen, 1 to 32 characters; createRank
     * lower-cases before matching, while purchaseRank matches the id exactly as sent, so "VIP"
     * fails there.
     */
    private static final Pattern RANK_ID_PATTERN =
            Pattern.compile("^[a-z0-9_-]{1,32}$");
    /**
     * The cap applies to every text field passed through trimOrDefault, not only display names.
     */
    private static final int MAX_DISPLAY_NAME_LENGTH = 200;
    /**
     * At most this many sanitized commands are kept; later entries in the request are ignored.
     */
    private static final int MAX_COMMANDS = 20;

    private final TalteVexPlugin plugin;
    private final WebRequestGuard requests;
    private final AdminApi auth;

    public RankEndpoints(TalteVexPlugin plugin, WebRequestGuard requests, AdminApi auth) {
        this.plugin = plugin;
        this.requests = requests;
        this.auth = auth;
    }

    /**
     * On a null result the 404 is already written, so callers only return. Passing requireEnabled
     * false lets admins manage ranks while the store is switched off.
     */
    private RankManager getRankStore(Context ctx, boolean requireEnabled) {
        RankManager rankManager = plugin.getRankManager();
        if (rankManager == null || (requireEnabled && !rankManager.isEnabled())) {
            ctx.status(404).json(Map.of(ERROR_KEY, "Rank store is disabled"));
            return null;
        }
        return rankManager;
    }

    /**
     * A malformed or empty body becomes a RankRequest with all fields null instead of an error, so
     * purchase reports an invalid rank, create rejects the missing id, and update keeps every
     * stored value.
     */
    private RankRequest readRankRequest(Context ctx) {
        try {
            RankRequest body = ctx.bodyAsClass(RankRequest.class);
            return body != null ? body : new RankRequest();
        } catch (RuntimeException e) {
            return new RankRequest();
        }
    }


    public void listRanks(Context ctx) {
        RankManager ranks = getRankStore(ctx, true);
        if (ranks == null) return;

        // The session is optional: anonymous visitors get the list without owned flags.
        UUID playerUuid = plugin.getLinkCodeManager() != null
                ? plugin.getLinkCodeManager().resolveSession(WebRequestGuard.extractToken(ctx)) : null;
        Player player = playerUuid != null ? plugin.getServer().getPlayer(playerUuid) : null;

        List<Map<String, Object>> rankList = new ArrayList<>();
        for (StoreItem item : ranks.getEnabledRanks()) {
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("id", item.getName());
            r.put("displayName", item.getMaterial());
            r.put("description", item.getCategory());
            r.put("icon", item.getImage());
            r.put("priceIngame", item.getBuyPrice());
            r.put("priceReal", item.getSellPrice());
            r.put("duration", item.getStock());
            // The stock-state flag of the StoreItem is exposed as permanent.
            r.put("permanent", item.isOutOfStock());
            rankList.add(r);
        }

        if (player == null) {
            ctx.json(Map.of("enabled", true, "ranks", rankList));
            return;
        }

        // Ownership is checked through the scheduler in the player's entity context; handle sends
        // rankList even when that check errors, so the list is still returned with whatever owned
        // fields were set.
        ctx.future(() -> plugin.getScheduler().callOnEntity(player, () -> {
            for (Map<String, Object> rank : rankList) {
                rank.put("owned", ranks.hasRank(player, (String) rank.get("id")));
            }
            return rankList;
        }).handle((list, error) -> {
            ctx.json(Map.of("enabled", true, "ranks", rankList));
            return null;
        }));
    }

    public void purchaseRank(Context ctx) {
        RankManager ranks = getRankStore(ctx, true);
        // The account is only resolved when the store exists; otherwise getRankStore has already
        // answered 404 and the null id ends the handler.
        UUID playerUuid = ranks != null ? requests.resolveAccountId(ctx) : null;
        if (playerUuid == null) return;

        Player player = plugin.getServer().getPlayer(playerUuid);
        if (player == null || !player.isOnline()) {
            ctx.status(400).json(Map.of(ERROR_KEY, "You must be online in-game to purchase ranks"));
            return;
        }

        String rankId = readRankRequest(ctx).rankId;
        if (rankId == null || !RANK_ID_PATTERN.matcher(rankId).matches()) {
            ctx.status(400).json(Map.of(ERROR_KEY, "Invalid rank"));
            return;
        }

        // A failed future is logged and answered 500; a completed result picks 200 or 400 from
        // result.success and passes its message through.
        ctx.future(() -> ranks.purchaseRank(player, rankId).handle((result, error) -> {
            if (error != null) {
                plugin.getLogger().log(Level.WARNING, "Rank purchase failed", error);
                ctx.status(500).json(Map.of(ERROR_KEY, "Purchase failed, please try again"));
                return null;
            }
            Map<String, Object> response = new LinkedHashMap<>();
            response.put("success", result.success);
            response.put("message", result.message);
            ctx.status(result.success ? 200 : 400).json(response);
            return null;
        }));
    }

    private boolean requireAdmin(Context ctx) {
        // A true super_admin attribute on the request is accepted without asking AdminApi.
        if (Boolean.TRUE.equals(ctx.attribute("super_admin")) || auth.isAuthenticated(ctx)) {
            return true;
        }
        ctx.status(401).json(Map.of(ERROR_KEY, "Admin authentication required"));
        return false;
    }

    private boolean commandsEditable() {
        // Defaults to false, so command lists sent from the web are ignored unless this config key
        // is enabled.
        return plugin.getConfig().getBoolean("ranks.web-editable-commands", false);
    }

    /**
     * Unlike the public listing, this includes disabled ranks, the permission, commands and
     * whether commands can be edited.
     */
    public void listRanksAdmin(Context ctx) {
        RankManager ranks = getRankStore(ctx, false);
        if (ranks == null || !requireAdmin(ctx)) return;

        List<Map<String, Object>> rankList = new ArrayList<>();
        for (StoreItem item : ranks.getRanks()) {
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("id", item.getName());
            r.put("displayName", item.getMaterial());
            r.put("description", item.getCategory());
            r.put("permission", item.getDescription());
            r.put("icon", item.getImage());
            r.put("priceIngame", item.getBuyPrice());
            r.put("priceReal", item.getSellPrice());
            r.put("duration", item.getStock());
            r.put("enabled", item.isEnabled());
            r.put("commands", item.getCommands());
            rankList.add(r);
        }

        Map<String, Object> response = new LinkedHashMap<>();
        response.put("enabled", ranks.isEnabled());
        response.put("commandsEditable", commandsEditable());
        response.put("ranks", rankList);
        ctx.json(response);
    }

    public void createRank(Context ctx) {
        RankManager ranks = getRankStore(ctx, false);
        if (ranks == null || !requireAdmin(ctx)) return;

        RankRequest body = readRankRequest(ctx);
        // The id is trimmed and lower-cased before validation, so " VIP " is created as "vip".
        String rankId = body.id != null ? body.id.trim().toLowerCase(Locale.ROOT) : null;
        if (rankId == null || !RANK_ID_PATTERN.matcher(rankId).matches()) {
            ctx.status(400).json(Map.of(ERROR_KEY, "Rank ID must be 1-32 characters: a-z, 0-9, _ or -"));
            return;
        }

        StoreItem item = buildRank(rankId, body, null);
        if (item == null) {
            ctx.status(400).json(Map.of(ERROR_KEY, "Invalid rank data"));
            return;
        }
        // A false result from addRank is reported as a 409 conflict.
        if (!ranks.addRank(item)) {
            ctx.status(409).json(Map.of(ERROR_KEY, "Rank already exists"));
            return;
        }

        auditLog(ctx, "Created rank " + rankId);
        ctx.status(201).json(Map.of("success", true, "message", "Rank created"));
    }

    public void updateRank(Context ctx) {
        RankManager ranks = getRankStore(ctx, false);
        if (ranks == null || !requireAdmin(ctx)) return;

        // The path id is not matched against RANK_ID_PATTERN; the lookup alone decides whether it
        // exists.
        String rankId = ctx.pathParam("id");
        StoreItem existing = ranks.getRank(rankId);
        if (existing == null) {
            ctx.status(404).json(Map.of(ERROR_KEY, "Rank not found"));
            return;
        }
        // The stored rank is passed in so fields the request leaves out keep their current values.
        StoreItem item = buildRank(rankId, readRankRequest(ctx), existing);
        if (item == null) {
            ctx.status(400).json(Map.of(ERROR_KEY, "Invalid rank data"));
            return;
        }
        // A false result from updateRank also answers 404.
        if (!ranks.updateRank(rankId, item)) {
            ctx.status(404).json(Map.of(ERROR_KEY, "Rank not found"));
            return;
        }

        auditLog(ctx, "Updated rank " + rankId);
        ctx.json(Map.of("success", true, "message", "Rank updated"));
    }

    public void deleteRank(Context ctx) {
        RankManager ranks = getRankStore(ctx, false);
        if (ranks == null || !requireAdmin(ctx)) return;

        String rankId = ctx.pathParam("id");
        if (!ranks.removeRank(rankId)) {
            ctx.status(404).json(Map.of(ERROR_KEY, "Rank not found"));
            return;
        }
        auditLog(ctx, "Deleted rank " + rankId);
        ctx.json(Map.of("success", true, "message", "Rank deleted"));
    }

    /**
     * Each field takes the request value when non-null, else the stored one, else a default:
     * display name is the id, description empty, permission "group." plus the id, icon DIAMOND,
     * prices and duration 0. For example a new rank "vip" with only priceReal 4.99 gets display
     * name "vip", permission "group.vip", in-game price 0, duration 0 and enabled true. Returns
     * null for non-finite or negative numbers.
     */
    private StoreItem buildRank(String rankId, RankRequest body, StoreItem existing) {
        StoreItem item = new StoreItem();
        item.setName(rankId);
        item.setMaterial(trimOrDefault(body.displayName, existing != null ? existing.getMaterial() : rankId));
        item.setCategory(trimOrDefault(body.description, existing != null ? existing.getCategory() : ""));
        item.setDescription(trimOrDefault(body.permission, existing != null ? existing.getDescription() : "group." + rankId));
        item.setImage(trimOrDefault(body.icon, existing != null ? existing.getImage() : "DIAMOND"));

        double priceIngame = body.priceIngame != null ? body.priceIngame
                : (existing != null ? existing.getBuyPrice() : 0);
        double priceReal = body.priceReal != null ? body.priceReal
                : (existing != null ? existing.getSellPrice() : 0);
        int duration = body.duration != null ? body.duration
                : (existing != null ? existing.getStock() : 0);

        if (!Double.isFinite(priceIngame) || !Double.isFinite(priceReal) ||
                priceIngame < 0 || priceReal < 0 || duration < 0) {
            return null;
        }
        item.setBuyPrice(priceIngame);
        item.setSellPrice(priceReal);
        item.setStock(duration);
        // Without an enabled value a new rank starts enabled and an update keeps the stored flag.
        item.setEnabled(body.enabled != null ? body.enabled : existing == null || existing.isEnabled());

        // Stored commands survive unless editing is allowed and the request sends a list; an empty
        // list then clears them.
        List<String> commands = existing != null ? existing.getCommands() : new ArrayList<>();
        if (commandsEditable() && body.commands != null) {
            List<String> sanitized = new ArrayList<>();
            for (String command : body.commands) {
                // Null entries become empty and are dropped, one leading slash is stripped, and
                // entries that are empty, over 256 characters or contain a newline are dropped.
                // For example ["/give @p diamond", "", "say hi"] keeps "give @p diamond" and "say
                // hi".
                String trimmed = command != null ? command.trim() : "";
                if (trimmed.startsWith("/")) trimmed = trimmed.substring(1);
                if (!trimmed.isEmpty() && trimmed.length() <= 256 && !trimmed.contains("\n")) {
                    sanitized.add(trimmed);
                }
                if (sanitized.size() >= MAX_COMMANDS) break;
            }
            commands = sanitized;
        }
        // Copied so the new item does not share a list object with the existing rank.
        item.setCommands(new ArrayList<>(commands));
        return item;
    }

    /**
     * The fallback is returned untrimmed and uncapped; a supplied value is trimmed and cut to 200
     * characters, and a blank string yields "" rather than the fallback.
     */
    private static String trimOrDefault(String value, String fallback) {
        if (value == null) return fallback;
        String trimmed = value.trim();
        return trimmed.length() > MAX_DISPLAY_NAME_LENGTH ? trimmed.substring(0, MAX_DISPLAY_NAME_LENGTH) : trimmed;
    }

    /**
     * Needs admin access but not the rank store. Without an available hook the answer is plugin
     * "none" with no groups; each group name serves as both id and name.
     */
    public void getPermissionGroups(Context ctx) {
        if (!requireAdmin(ctx)) return;

        PermissionHook hook = plugin.getPermissionHook();
        if (hook == null || !hook.isAvailable()) {
            ctx.json(Map.of("plugin", "none", "groups", List.of()));
            return;
        }

        List<Map<String, String>> groupList = new ArrayList<>();
        List<String> groups = hook.getAllGroups();
        if (groups != null) {
            for (String group : groups) {
                groupList.add(Map.of("id", group, "name", group));
            }
        }
        ctx.json(Map.of("plugin", hook.getName(), "groups", groupList));
    }

    /**
     * Rank errors are held as PendingLink records keyed by error id: uuid and name identify the
     * player, serverId holds the rank id, token the error text and createdAt the timestamp.
     */
    public void listRankErrors(Context ctx) {
        RankManager ranks = getRankStore(ctx, false);
        if (ranks == null || !requireAdmin(ctx)) return;

        List<Map<String, Object>> errors = new ArrayList<>();
        for (Map.Entry<String, PendingLink> entry :
                ranks.getRankErrors().entrySet()) {
            PendingLink e = entry.getValue();
            Map<String, Object> err = new LinkedHashMap<>();
            err.put("id", entry.getKey());
            err.put("playerUuid", e.getUuid().toString());
            err.put("playerName", e.getName());
            err.put("rankId", e.getServerId());
            err.put("error", e.getToken());
            err.put("timestamp", e.getCreatedAt());
            errors.add(err);
        }
        ctx.json(errors);
    }

    public void clearRankErrors(Context ctx) {
        RankManager ranks = getRankStore(ctx, false);
        if (ranks == null || !requireAdmin(ctx)) return;

        // pathParamMap is read so one handler can serve routes with and without an id; with no id
        // every error is cleared.
        String errorId = ctx.pathParamMap().get("id");
        if (errorId != null) {
            if (!ranks.removeRankError(errorId)) {
                ctx.status(404).json(Map.of(ERROR_KEY, "Rank error not found"));
                return;
            }
            auditLog(ctx, "Cleared rank error " + errorId);
        } else {
            ranks.clearRankErrors();
            auditLog(ctx, "Cleared all rank errors");
        }
        ctx.json(Map.of("success", true));
    }

    private void auditLog(Context ctx, String action) {
        // On unless admin.audit-log is set false; each line records the action and the client IP
        // from WebRequestGuard.
        if (plugin.getConfig().getBoolean("admin.audit-log", true)) {
            plugin.getLogger().info("[Admin Audit] " + action + " (from " + requests.clientIp(ctx) + ")");
        }
    }

    /**
     * Shared by purchase, which reads rankId, and by admin create and update; boxed types let null
     * mean "not supplied" so buildRank can fall back to stored or default values.
     */
    public static class RankRequest {
        public String rankId;
        public String provider;
        public String id;
        public String displayName;
        public String description;
        public String permission;
        public String icon;
        public Double priceIngame;
        public Double priceReal;
        public Integer duration;
        public Boolean enabled;
        public List<String> commands;
    }
}
