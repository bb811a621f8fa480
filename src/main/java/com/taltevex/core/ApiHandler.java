/*
 * Serves the web dashboard's JSON endpoints. Each public method takes a Javalin Context and reads
 * path or query parameters. It then looks up cached player data through the DataManager held since
 * construction and writes either one of the nested response objects or a WebServer.ErrorResponse
 * with a 4xx status. The nested static classes are plain response shapes serialised through their
 * getters. getPlayer is the only endpoint that runs asynchronously, chaining Discord, skin and
 * Bedrock lookups before it builds a PlayerSummary. searchItems walks every enabled player's
 * stored items under one shared result cap, and getConfig gathers settings from several plugin
 * managers into one ConfigResponse.
 */
package com.taltevex.core;

import com.taltevex.TalteVexPlugin;
import com.taltevex.data.DataManager;
import com.taltevex.data.InventoryData;
import com.taltevex.data.ItemData;
import com.fasterxml.jackson.annotation.JsonInclude;
import io.javalin.http.Context;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

/**
 * Holds only the plugin and its DataManager as state, and each handler reads settings and managers
 * from them afresh on every request.
 */
public class ApiHandler {
    
    /**
     * Name of the path parameter that holds the player name, shared by getPlayer, getInventory and
     * getEnderChest.
     */
    private static final String USERNAME_PARAM = "username";
    /**
     * Sent with 404 by all three per-player lookups whenever getDataByName returns null.
     */
    private static final String NOT_FOUND_MESSAGE = "Player not found or has not enabled web inventory";

    private final TalteVexPlugin plugin;

    private final DataManager dataManager;
    
    public ApiHandler(TalteVexPlugin plugin) {
        this.plugin = plugin;
        // Captured once here, so the handler keeps using this DataManager instance for its whole
        // lifetime.
        this.dataManager = plugin.getDataManager();
    }
    
    /**
     * Returns the plugin's status, version and the current time.
     */
    public void getStatus(Context ctx) {
        // The timestamp is the server's wall-clock time in epoch milliseconds at the moment of the
        // request.
        ctx.json(new StatusResponse(
            "ok",
            plugin.getDescription().getVersion(),
            System.currentTimeMillis(),
            plugin.getTaskManager().isAvailable()
        ));
    }

    /**
     * Lists the players visible to the client, optionally filtered to online-only or by a substring query, and returns
     * basic summary data.
     */
    public void searchPlayers(Context ctx) {
        // Only the word true, in any letter case, turns the online filter on; a missing parameter
        // or any other value includes offline players too.
        boolean onlineOnly = "true".equalsIgnoreCase(ctx.queryParam("online"));
        String query = ctx.queryParam("q");
        // An absent q means no name filter, but a present q must be non-blank and at most 32
        // characters; for example, q= or a q made only of spaces is rejected with 400 instead of
        // matching everyone.
        if (query != null && (query.isBlank() || query.length() > 32)) {
            ctx.status(400).json(new WebServer.ErrorResponse("Query parameter 'q' must be 1-32 characters"));
            return;
        }
        // Lowercased once with Locale.ROOT, so the per-player contains check is case-insensitive
        // and does not depend on the server's default locale.
        String lowerQuery = query != null ? query.toLowerCase(java.util.Locale.ROOT) : null;
        // parseBoundedInt returns null both for a missing parameter and for a bad one, so the next
        // check re-reads the raw values to tell the two apart.
        Integer limit = parseBoundedInt(ctx.queryParam("limit"), 1, 1000);
        Integer offset = parseBoundedInt(ctx.queryParam("offset"), 0, Integer.MAX_VALUE);
        // For example, limit=0, limit=abc or offset=-1 fail here with 400, while leaving both out
        // keeps limit and offset null and skips paging entirely.
        if ((ctx.queryParam("limit") != null && limit == null) || (ctx.queryParam("offset") != null && offset == null)) {
            ctx.status(400).json(new WebServer.ErrorResponse("limit must be 1-1000 and offset 0 or more"));
            return;
        }
        // Entries without a player name are dropped first because the query filter and the later
        // case-insensitive sort both call getPlayerName on each entry.
        java.util.List<InventoryData> matches = dataManager.getAllEnabledPlayers().stream()
                .filter(d -> d.getPlayerName() != null)
                .filter(d -> !onlineOnly || d.isOnline())
                .filter(d -> lowerQuery == null || d.getPlayerName().toLowerCase(java.util.Locale.ROOT).contains(lowerQuery))
                .collect(java.util.stream.Collectors.toList());
        // total counts every match before paging, so clients can work out page counts from it
        // while players holds only the current slice.
        int total = matches.size();
        // Sorting happens only when paging is requested, which gives pages a stable name order;
        // without limit or offset the list keeps the stream's order.
        if (limit != null || offset != null) {
            matches.sort(Comparator.comparing(
                InventoryData::getPlayerName,
                String.CASE_INSENSITIVE_ORDER
            ));
            // Both bounds are clamped to total so subList cannot go out of range. With 5 matches,
            // offset=10 and limit=3 give from=5 and to=5, an empty page; offset=2 alone gives
            // from=2 and to=min(5, 1002)=5.
            int from = Math.min(total, offset != null ? offset : 0);
            int to = Math.min(total, from + (limit != null ? limit : 1000));
            matches = matches.subList(from, to);
        }
        // List entries leave the Discord id, avatar and skin URL null, so none of the per-player
        // hook lookups done by getPlayer happen here; the Bedrock flag, cached skin and server
        // come straight from the cached data.
        List<PlayerSummary> players = matches.stream()
            .map(d -> new PlayerSummary(
                d.getPlayerName(),
                d.getPlayerUuid(),
                d.isOnline(),
                d.getLastUpdated(),
                null,
                null,
                null
            ).applyBedrockInfo(d.isBedrock(), d.getSkinTexture()).withServer(d.getServer()))
            .collect(Collectors.toList());
        ctx.json(new PlayerListResponse(players, total));
    }

    /**
     * Returns the parsed value only when it lies within min and max inclusive. Null stands for
     * missing, non-numeric, beyond int range or out of bounds: with bounds 1-1000, " 50 " gives 50
     * after trimming, while "1001" gives null.
     */
    private static Integer parseBoundedInt(String raw, int min, int max) {
        if (raw == null) return null;
        try {
            int value = Integer.parseInt(raw.trim());
            return value >= min && value <= max ? value : null;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }
    
    /**
     * Returns a single player's summary (online status, Discord id, avatar and skin URL) or 404 if the player is
     * unknown to TalteVex.
     */
    public void getPlayer(Context ctx) {
        String username = ctx.pathParam(USERNAME_PARAM);
        
        // The same name lookup and 404 reply are repeated in getInventory and getEnderChest.
        InventoryData data = dataManager.getDataByName(username);
        if (data == null) {
            ctx.status(404).json(new WebServer.ErrorResponse(NOT_FOUND_MESSAGE));
            return;
        }
        
        // ctx.future gives Javalin a supplier of the CompletableFuture; the response is written by
        // the final thenAccept once the chain completes, not when this method returns.
        ctx.future(() -> {
            // supplyAsync runs the two blocking hook lookups on the common ForkJoinPool instead of
            // the request thread. The array carries discordId at index 0 and the skin URL at index
            // 1, and resolveSkinUrls may fill index 1 in later.
            return CompletableFuture.supplyAsync(() -> {
                String discordId = plugin.getDiscordSrvHook().getDiscordId(java.util.UUID.fromString(data.getPlayerUuid()));
                String skinTexture = plugin.getSkinsRestorerHook().getSkinUrl(java.util.UUID.fromString(data.getPlayerUuid()));
                return new String[] {discordId, skinTexture};
            }).thenCompose(result -> resolveSkinUrls(data, result)).thenCompose(result -> {
                String discordId = result[0];
                String skinTexture = result[1];

                // The avatar lookup happens only for players with a linked Discord id; otherwise
                // avatarUrl stays null and the summary is completed at once.
                if (discordId != null) {
                    return plugin.getDiscordSrvHook().getAvatarUrl(java.util.UUID.fromString(data.getPlayerUuid()))
                        .thenApply(avatarUrl -> new PlayerSummary(
                            data.getPlayerName(),
                            data.getPlayerUuid(),
                            data.isOnline(),
                            data.getLastUpdated(),
                            discordId,
                            avatarUrl,
                            skinTexture
                        ));
                }

                return CompletableFuture.completedFuture(new PlayerSummary(
                    data.getPlayerName(),
                    data.getPlayerUuid(),
                    data.isOnline(),
                    data.getLastUpdated(),
                    null,
                    null,
                    skinTexture
                ));
            }).thenApply(summary -> summary.applyBedrockInfo(data.isBedrock(), data.getSkinTexture()).withServer(data.getServer())).thenAccept(result -> ctx.json(result));
        });
    }

    /**
     * Fills in a Bedrock player's skin texture URL, fetching it and caching it on the player data when it is not yet
     * known; passes the input through unchanged for Java players or when no source is available.
     */
    private java.util.concurrent.CompletableFuture<String[]> resolveSkinUrls(InventoryData data, String[] result) {
        // May be null, in which case Bedrock players get no fetched skin from this method.
        var geyser = this.plugin.getBedrockPlayerResolver();

        // Returns the array untouched when the skin hook already supplied a URL, when the player
        // is not a Bedrock player, or when no Bedrock resolver is present.
        if (result[1] != null || !data.isBedrock() || geyser == null) {
            return CompletableFuture.completedFuture(result);
        }

        // A texture id cached on the player data by an earlier fetch is turned into a URL without
        // another lookup.
        if (data.getSkinTexture() != null) {
            result[1] = TEXTURE_URL_PREFIX + data.getSkinTexture();
            return CompletableFuture.completedFuture(result);
        }

        String xuid = geyser.getXuid(java.util.UUID.fromString(data.getPlayerUuid()));

        // On success the texture id is stored on the shared InventoryData, so later calls take the
        // cached branch above and searchPlayers exposes it through applyBedrockInfo. A null id
        // leaves both the data and result[1] unchanged.
        return geyser.fetchGeyserSkin(xuid).thenApply(textureId -> {
            if (textureId != null) {
                data.setSkinTexture(textureId);
                result[1] = TEXTURE_URL_PREFIX + textureId;
            }

            return result;
        });
    }

    /**
     * Texture ids are appended directly to this prefix to form the skin URL sent to clients.
     */
    private static final String TEXTURE_URL_PREFIX = "https://textures.minecraft.net/texture/";
    /**
     * Compared as exact strings, so a language must arrive from PluginConfig.normalizeLanguage in
     * exactly this form, such as pt-BR with an uppercase region, to be kept.
     */
    private static final Set<String> SUPPORTED_LANGUAGES = Set.of("en", "sr", "de", "es", "pt-BR", "ru");
    /**
     * Cap on item hits per search, checked before each player, before each list item and before
     * the offhand slot, so a response never holds more than 200 hits.
     */
    private static final int MAX_SEARCH_RESULTS = 200;

    /**
     * Returns a player's cached inventory data as filtered for viewing.
     */
    public void getInventory(Context ctx) {
        String username = ctx.pathParam(USERNAME_PARAM);

        InventoryData data = dataManager.getDataByName(username);
        if (data == null) {
            ctx.status(404).json(new WebServer.ErrorResponse(NOT_FOUND_MESSAGE));
            return;
        }

        // filterForView decides which parts of the data are returned; unlike getEnderChest, this
        // method applies no feature checks of its own.
        ctx.json(this.dataManager.filterForView(data));
    }

    /**
     * Returns a player's cached ender chest contents, gated by the server-wide ender chest setting and the player's
     * own opt-out choice.
     */
    public void getEnderChest(Context ctx) {
        String username = ctx.pathParam(USERNAME_PARAM);

        InventoryData data = dataManager.getDataByName(username);
        if (data == null) {
            ctx.status(404).json(new WebServer.ErrorResponse(NOT_FOUND_MESSAGE));
            return;
        }

        // Parsed before the checks because isFeatureEnabled looks up the player's own setting by
        // UUID rather than by name.
        java.util.UUID playerUuid = java.util.UUID.fromString(data.getPlayerUuid());
        // The server-wide switch is checked before the player's setting, so when the feature is
        // off on the server every caller gets the server message, even for players who also opted
        // out.
        if (!this.plugin.getSettings().isEnderchestEnabled()) {
            ctx.status(403).json(new WebServer.ErrorResponse("Ender Chest feature is disabled on this server."));
            return;
        }
        if (!this.dataManager.isFeatureEnabled(playerUuid, "enderchest")) {
            ctx.status(403).json(new WebServer.ErrorResponse("This player has disabled ender chest visibility."));
            return;
        }

        ctx.json(new EnderChestResponse(data.getPlayerName(), data.getPlayerUuid(), data.isOnline(), data.getLastUpdated(), data.getEnderChest()));
    }

    /**
     * Builds the list of custom statistic definitions, sorted by display name.
     */
    private java.util.List<java.util.Map<String, String>> buildStatistics() {
        // Without an API there is no statistic registry, and the config response then gets an
        // empty list rather than null.
        var api = this.plugin.getApi();

        if (api == null) {
            return List.of();
        }

        var list = new java.util.ArrayList<java.util.Map<String, String>>();
        for (var statistic : api.getRegisteredStatistics()) {
            // Each entry is an immutable map with id, name and unit keys, so each registered
            // statistic must supply non-null values for all three because Map.of rejects nulls.
            list.add(Map.of("id", statistic.getId(), "name", statistic.getDisplayName(), "unit", statistic.getUnit().id()));
        }

        // Sorted by display name ignoring case, so the client sees the same order whatever order
        // the statistics were registered in.
        list.sort(Comparator.comparing(m -> m.get("name"), String.CASE_INSENSITIVE_ORDER));
        return list;
    }

    /**
     * Returns the dashboard's client-side configuration: enabled components, language, branding and theme, optional
     * modules, UI toggles and the statistics list.
     */
    public void getConfig(Context ctx) {
        PluginConfig settings = this.plugin.getSettings();
        // The task manager drives three separate parts of the response: isEnabled decides the
        // theme, isSupported becomes isPremium, and isAvailable decides whether Branding is
        // attached.
        var hook = this.plugin.getTaskManager();
        ThemeConfig theme = null;

        // theme stays null unless the task manager is enabled, so no customization values are sent
        // otherwise.
        if (hook.isEnabled()) {
            var c = settings.getCustomization();
            theme = new ThemeConfig(c.theme, c.removeBranding, c.footerText, c.getThemeColors(), c.logoUrl, c.faviconUrl, c.customCss, c.customJs);
        }

        var components = new ComponentsConfig(settings.isInventoryEnabled(), settings.isEnderchestEnabled(), settings.isStatisticsEnabled(), settings.isAdvancementsEnabled());

        // The store module is reported as on only when the setting is on and a store manager
        // exists with trading available. The leaderboards flag depends only on a leaderboard
        // manager existing, which is the same test that decides the 404 in getLeaderboards.
        ctx.json(new ConfigResponse(
            components, normalizeLanguage(settings.getLanguage()), hook.isSupported(),
            hook.isAvailable() ? new Branding() : null, theme,
            new ModulesConfig(settings.isMapsEnabled(),
                settings.isStoreEnabled() && this.plugin.getStoreManager() != null && this.plugin.getStoreManager().isTradingAvailable(),
                settings.isTicketsEnabled(), settings.isRanksEnabled(), settings.isSkillsEnabled(), this.plugin.getLeaderboardManager() != null),
            settings.getWebUiToggles(), buildStatistics()
        ));
    }

    /**
     * Maps a resolved language code to one of the languages the dashboard supports, falling back to English.
     */
    private String normalizeLanguage(String resolved) {
        // PluginConfig.normalizeLanguage shapes the code first, and any result outside
        // SUPPORTED_LANGUAGES is reported as en; for example, a result of fr would reach the
        // dashboard as en.
        String language = PluginConfig.normalizeLanguage(resolved);
        return SUPPORTED_LANGUAGES.contains(language) ? language : "en";
    }

    /**
     * Returns the leaderboards snapshot, or 404 when leaderboards are disabled on the server.
     */
    public void getLeaderboards(Context ctx) {
        // A null manager is what marks leaderboards as disabled here and in getConfig's modules
        // flag.
        var leaderboards = this.plugin.getLeaderboardManager();

        if (leaderboards == null) {
            ctx.status(404).json(new WebServer.ErrorResponse("Leaderboards are disabled"));
            return;
        }

        // Let clients reuse the response for up to 10 seconds.
        ctx.header("Cache-Control", "public, max-age=10");
        // The board values are copied into a new list, so the JSON holds a snapshot of the map's
        // values as they were at this moment.
        ctx.json(Map.of(
            "size", leaderboards.getSize(),
            "refreshSeconds", this.plugin.getSettings().getLeaderboardRefresh(),
            "boards", new java.util.ArrayList<>(leaderboards.getBoards().values())
        ));
    }

    /**
     * Searches every queryable player's cached inventory, armor, offhand and ender chest for items whose material or
     * display name matches the query, capped at a maximum number of results.
     */
    public void searchItems(Context ctx) {
        String query = ctx.queryParam("q");
        // The lower bound applies to the trimmed text but the upper bound to the raw text, so "a "
        // is rejected while 64 characters that include spaces still pass.
        if (query == null || query.trim().length() < 2 || query.length() > 64) {
            ctx.status(400).json(new WebServer.ErrorResponse("Query parameter 'q' must be 2-64 characters"));
            return;
        }

        // Uppercased with Locale.ROOT and trimmed to match how matchesItem uppercases material and
        // display names; for example, " dia " becomes DIA, which matches a material such as
        // DIAMOND_SWORD.
        String normalizedQuery = query.toUpperCase(Locale.ROOT).trim();
        java.util.List<ItemSearchHit> results = new java.util.ArrayList<>();
        PluginConfig settings = this.plugin.getSettings();

        // Players are visited in the order getAllEnabledPlayers returns them, so once the cap is
        // reached all hits come from the earlier players.
        for (InventoryData data : this.dataManager.getAllEnabledPlayers()) {
            if (results.size() >= MAX_SEARCH_RESULTS) {
                break;
            }

            java.util.UUID playerUuid = java.util.UUID.fromString(data.getPlayerUuid());

            // Inventory, armor and offhand are searched only when both the server setting and the
            // player's own inventory setting are on; the ender chest has its own pair of checks
            // below.
            if (settings.isInventoryEnabled() && this.dataManager.isFeatureEnabled(playerUuid, "inventory")) {
                collectMatches(data, data.getInventory(), "Inventory", normalizedQuery, results);
                collectMatches(data, data.getArmor(), "Armor", normalizedQuery, results);
                // The offhand is a single item rather than a list, so it repeats collectMatches'
                // null, match and cap checks inline.
                if (data.getOffhand() != null && matchesItem(data.getOffhand(), normalizedQuery) && results.size() < MAX_SEARCH_RESULTS) {
                    results.add(new ItemSearchHit(data.getPlayerName(), data.getPlayerUuid(), data.isOnline(), "Offhand", data.getOffhand()));
                }
            }

            if (settings.isEnderchestEnabled() && this.dataManager.isFeatureEnabled(playerUuid, "enderchest")) {
                collectMatches(data, data.getEnderChest(), "Ender Chest", normalizedQuery, results);
            }
        }

        // count equals the list size, at most MAX_SEARCH_RESULTS, and does not show whether
        // further matches were left out because of the cap.
        ctx.json(new ItemSearchResponse(results, results.size()));
    }

    /**
     * Appends all non-null items in {@code items} that match the query to {@code results}, tagging them with their
     * storage location, up to the global search result cap.
     */
    private void collectMatches(InventoryData data, java.util.List<ItemData> items, String location, String query, java.util.List<ItemSearchHit> results) {
        // A null list, such as a player with no stored armor or ender chest, adds nothing.
        if (items == null) return;

        for (ItemData item : items) {
            // Checked before every item, so the search stops partway through a player's list as
            // soon as the shared cap is reached.
            if (results.size() >= MAX_SEARCH_RESULTS) return;
            if (item != null && matchesItem(item, query)) {
                results.add(new ItemSearchHit(data.getPlayerName(), data.getPlayerUuid(), data.isOnline(), location, item));
            }
        }
    }

    /**
     * Tests whether an item's material or display name contains the already-uppercased query as a substring.
     */
    private boolean matchesItem(ItemData item, String query) {
        // The material is tested first and the display name only if the material does not match; a
        // null field is skipped instead of failing the test.
        if (item.getMaterial() != null && item.getMaterial().toUpperCase(Locale.ROOT).contains(query)) {
            return true;
        }

        return item.getDisplayName() != null && item.getDisplayName().toUpperCase(Locale.ROOT).contains(query);
    }
    
    /**
     * Response of getStatus, serialised through its getters.
     */
    public static class StatusResponse {
        private final String status;
        private final String version;
        private final long timestamp;
        private final Branding branding;
        
        /**
         * Branding is attached only when hasCustomization is true. getStatus passes the task
         * manager's availability here.
         */
        public StatusResponse(String status, String version, long timestamp, boolean hasCustomization) {
            this.status = status;
            this.version = version;
            this.timestamp = timestamp;
            this.branding = hasCustomization ? new Branding() : null;
        }
        
        public String getStatus() {
            return status;
        }
        
        public String getVersion() {
            return version;
        }
        
        public long getTimestamp() {
            return timestamp;
        }
        
        public Branding getBranding() {
            return branding;
        }
    }
    
    /**
     * Fixed branding block: the text is constant and url is always null, so callers only choose
     * whether to include it at all.
     */
    public static class Branding {
        private final String text = "Powered by TalteVex";
        private final String url = null;
        
        public String getText() {
            return text;
        }
        
        public String getUrl() {
            return url;
        }
    }
    
    /**
     * total is the match count before paging and can exceed the size of players.
     */
    public static class PlayerListResponse {
        private final List<PlayerSummary> players;
        private final int total;
        
        public PlayerListResponse(List<PlayerSummary> players, int total) {
            this.players = players;
            this.total = total;
        }
        
        public List<PlayerSummary> getPlayers() {
            return players;
        }
        
        public int getTotal() {
            return total;
        }
    }
    
    /**
     * Shared by searchPlayers and getPlayer. The final fields are set at construction, while
     * bedrock, skin and server are filled in afterwards through the package-private methods that
     * return this for chaining.
     */
    public static class PlayerSummary {
        private final String name;
        private final String uuid;
        private final boolean online;
        private final long lastUpdated;
        private final String discordId;
        private final String avatarUrl;
        private final String skinUrl;

        /**
         * Set by applyBedrockInfo; unlike skinUrl, skin holds the raw cached texture id, not a
         * URL.
         */
        private boolean bedrock;
        private String skin;

        public PlayerSummary(String name, String uuid, boolean online, long lastUpdated, String discordId, String avatarUrl, String skinUrl) {
            this.name = name;
            this.uuid = uuid;
            this.online = online;
            this.lastUpdated = lastUpdated;
            this.discordId = discordId;
            this.avatarUrl = avatarUrl;
            this.skinUrl = skinUrl;
        }
        
        public String getName() { return name; }
        public String getUuid() { return uuid; }
        public boolean isOnline() { return online; }
        public long getLastUpdated() { return lastUpdated; }
        public String getDiscordId() { return discordId; }
        public String getAvatarUrl() { return avatarUrl; }
        public String getSkinUrl() { return skinUrl; }

        /**
         * Records whether the player is a Bedrock player and, for Bedrock players only, their cached skin texture.
         */
        PlayerSummary applyBedrockInfo(boolean bedrock, String skinTexture) {
            this.bedrock = bedrock;
            // For non-Bedrock players skin is set to null even when a texture id is cached.
            this.skin = bedrock ? skinTexture : null;
            return this;
        }

        public boolean isBedrock() { return bedrock; }

        /**
         * The server this player is on, or null; left out of the response when null.
         */
        private String server;

        /**
         * Returns this so the call can follow applyBedrockInfo in a single chained expression.
         */
        PlayerSummary withServer(String server) {
            this.server = server;
            return this;
        }

        /**
         * NON_NULL on this getter leaves the server key out of the JSON when no server has been
         * set.
         */
        @JsonInclude(JsonInclude.Include.NON_NULL)
        public String getServer() { return server; }

        public String getSkin() { return skin; }
    }
    
    /**
     * Response of getEnderChest, sending the player's name, UUID, online status and update time
     * along with the raw ender chest list.
     */
    public static class EnderChestResponse {
        private final String playerName;
        private final String playerUuid;
        private final boolean online;
        private final long lastUpdated;
        private final List<ItemData> enderChest;
        
        public EnderChestResponse(String playerName, String playerUuid, boolean online, long lastUpdated, List<ItemData> enderChest) {
            this.playerName = playerName;
            this.playerUuid = playerUuid;
            this.online = online;
            this.lastUpdated = lastUpdated;
            this.enderChest = enderChest;
        }
        
        public String getPlayerName() { return playerName; }
        public String getPlayerUuid() { return playerUuid; }
        public boolean isOnline() { return online; }
        public long getLastUpdated() { return lastUpdated; }
        public List<ItemData> getEnderChest() { return enderChest; }
    }
    
    /**
     * Top-level payload of getConfig; theme and branding may be null depending on the task
     * manager's state.
     */
    public static class ConfigResponse {
        private final ComponentsConfig components;
        private final String language;
        private final boolean isPremium;
        private final Branding branding;
        private final ThemeConfig theme;
        private final ModulesConfig modules;
        private final java.util.Map<String, Boolean> ui;
        private final java.util.List<java.util.Map<String, String>> statistics;

        public ConfigResponse(ComponentsConfig components, String language, boolean isPremium, Branding branding, ThemeConfig theme,
                              ModulesConfig modules, java.util.Map<String, Boolean> ui, java.util.List<java.util.Map<String, String>> statistics) {
            this.components = components;
            this.language = language;
            this.isPremium = isPremium;
            this.branding = branding;
            this.theme = theme;
            this.modules = modules;
            this.ui = ui;
            this.statistics = statistics;
        }

        public ComponentsConfig getComponents() { return components; }
        public String getLanguage() { return language; }
        /**
         * Under Jackson's default bean naming, getIsPremium yields an isPremium property and
         * isPremium a premium property, so both names carry the same value.
         */
        public boolean getIsPremium() { return isPremium; }
        public boolean isPremium() { return isPremium; }
        public Branding getBranding() { return branding; }
        public ThemeConfig getTheme() { return theme; }
        public ModulesConfig getModules() { return modules; }
        public java.util.Map<String, Boolean> getUi() { return ui; }
        public java.util.List<java.util.Map<String, String>> getStatistics() { return statistics; }
    }

    /**
     * Optional dashboard modules; getConfig derives store and leaderboards from manager state and
     * copies the rest straight from settings.
     */
    public static class ModulesConfig {
        private final boolean map;
        private final boolean store;
        private final boolean tickets;
        private final boolean ranks;
        private final boolean skills;
        private final boolean leaderboards;

        public ModulesConfig(boolean map, boolean store, boolean tickets, boolean ranks, boolean skills, boolean leaderboards) {
            this.map = map;
            this.store = store;
            this.tickets = tickets;
            this.ranks = ranks;
            this.skills = skills;
            this.leaderboards = leaderboards;
        }

        public boolean isMap() { return map; }
        public boolean isStore() { return store; }
        public boolean isTickets() { return tickets; }
        public boolean isRanks() { return ranks; }
        public boolean isSkills() { return skills; }
        public boolean isLeaderboards() { return leaderboards; }
    }

    /**
     * Customization values, sent only when the task manager is enabled; customCss and customJs are
     * boolean flags copied from the customization settings, not the style or script content.
     */
    public static class ThemeConfig {
        private final String name;
        private final boolean removeBranding;
        private final String footerText;
        private final java.util.Map<String, String> colors;
        private final String logoUrl;
        private final String faviconUrl;
        private final boolean customCss;
        private final boolean customJs;

        public ThemeConfig(String name, boolean removeBranding, String footerText, java.util.Map<String, String> colors, String logoUrl,
                           String faviconUrl, boolean customCss, boolean customJs) {
            this.name = name;
            this.removeBranding = removeBranding;
            this.footerText = footerText;
            this.colors = colors;
            this.logoUrl = logoUrl;
            this.faviconUrl = faviconUrl;
            this.customCss = customCss;
            this.customJs = customJs;
        }

        public String getName() { return name; }
        public boolean isRemoveBranding() { return removeBranding; }
        public String getFooterText() { return footerText; }
        public java.util.Map<String, String> getColors() { return colors; }
        public String getLogoUrl() { return logoUrl; }
        public String getFaviconUrl() { return faviconUrl; }
        public boolean isCustomCss() { return customCss; }
        public boolean isCustomJs() { return customJs; }
    }
    
    /**
     * Views switched on server-wide; getEnderChest and searchItems also check each player's own
     * setting separately.
     */
    public static class ComponentsConfig {
        private final boolean inventory;
        private final boolean enderchest;
        private final boolean statistics;
        private final boolean advancements;
        
        public ComponentsConfig(boolean inventory, boolean enderchest, boolean statistics, boolean advancements) {
            this.inventory = inventory;
            this.enderchest = enderchest;
            this.statistics = statistics;
            this.advancements = advancements;
        }
        
        public boolean isInventory() { return inventory; }
        public boolean isEnderchest() { return enderchest; }
        public boolean isStatistics() { return statistics; }
        public boolean isAdvancements() { return advancements; }
    }

    /**
     * One item hit from searchItems; location is one of Inventory, Armor, Offhand or Ender Chest,
     * as set by that method.
     */
    public static class ItemSearchHit {
        private final String playerName;
        private final String playerUuid;
        private final boolean online;
        private final String location;
        private final ItemData item;

        public ItemSearchHit(String playerName, String playerUuid, boolean online, String location, ItemData item) {
            this.playerName = playerName;
            this.playerUuid = playerUuid;
            this.online = online;
            this.location = location;
            this.item = item;
        }

        public String getPlayerName() { return playerName; }
        public String getPlayerUuid() { return playerUuid; }
        public boolean isOnline() { return online; }
        public String getLocation() { return location; }
        public ItemData getItem() { return item; }
    }

    /**
     * searchItems passes results.size() as count, so the two always agree.
     */
    public static class ItemSearchResponse {
        private final List<ItemSearchHit> results;
        private final int count;

        public ItemSearchResponse(List<ItemSearchHit> results, int count) {
            this.results = results;
            this.count = count;
        }

        public List<ItemSearchHit> getResults() { return results; }
        public int getCount() { return count; }
    }
}
