package com.taltevex.core;

import com.taltevex.TalteVexPlugin;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Typed view of config.yml. Every getter reads the loaded file with its own default, so a key
 * missing from the server's copy behaves as the shipped config.yml.
 */
public class PluginConfig {

    /** An '&' colour or format code, as written in the messages section. */
    private static final Pattern COLOR_CODE = Pattern.compile("&([0-9a-fk-orA-FK-OR])");

    private static final List<String> DEFAULT_ECONOMY_ORDER = List.of("Vault", "PlayerPoints");
    private static final List<String> DEFAULT_PERMISSION_ORDER =
            List.of("LUCKPERMS", "PERMISSIONSEX", "ESSENTIALSX", "ZPERMISSIONS", "ULTRAPERMISSIONS");

    private final TalteVexPlugin plugin;
    private volatile FileConfiguration config;
    private volatile Customization customization;

    /** Writes the bundled config.yml when the data folder has none, then reads it. */
    public PluginConfig(TalteVexPlugin plugin) {
        this.plugin = plugin;
        plugin.saveDefaultConfig();
        load();
    }

    /** Reads config.yml from disk again. */
    public void reload() {
        plugin.reloadConfig();
        load();
    }

    private void load() {
        this.config = plugin.getConfig();
        this.customization = new Customization(config);
    }

    /**
     * Lower-cases a language code and maps it onto the dashboard's form: "pt", "pt_br" and
     * "PT-BR" give "pt-BR", a region elsewhere is dropped ("de_DE" gives "de"), blank gives "en".
     */
    public static String normalizeLanguage(String language) {
        if (language == null || language.isBlank()) return "en";
        String code = language.trim().replace('_', '-').toLowerCase(Locale.ROOT);
        if (code.equals("pt") || code.startsWith("pt-")) return "pt-BR";
        int dash = code.indexOf('-');
        return dash > 0 ? code.substring(0, dash) : code;
    }

    /** A message from the messages section with its '&' codes turned into '§' codes; the key itself when missing. */
    public String getMessage(String key) {
        // Without an explicit default, a key missing from the file is read from the jar's config.yml.
        String text = Objects.requireNonNullElse(config.getString("messages." + key), key);
        return COLOR_CODE.matcher(text).replaceAll(m -> "\u00a7" + m.group(1).toLowerCase(Locale.ROOT));
    }

    // ---- Web server ----

    public int getWebPort() {
        return config.getInt("web.port", 8090);
    }

    /** Bind address; 0.0.0.0 listens on every interface. */
    public String getWebAddress() {
        return config.getString("web.address", "0.0.0.0");
    }

    /** Public address of the web pages; empty when not set. */
    public String getBaseUrl() {
        return config.getString("web.base-url", "");
    }

    /** Whether the bundled web pages are served. */
    public boolean isEmbeddedMode() {
        return config.getBoolean("web.embedded", true);
    }

    public boolean isHttpsEnabled() {
        return config.getBoolean("web.https.enabled", false);
    }

    /** Keystore file, relative to the plug-in folder. */
    public String getKeystorePath() {
        return config.getString("web.https.keystore", "keystore.p12");
    }

    public String getKeystorePassword() {
        return config.getString("web.https.keystore-password", "");
    }

    public boolean isCorsEnabled() {
        return config.getBoolean("web.cors.enabled", false);
    }

    /** Allowed origins; an empty list allows any origin. */
    public List<String> getCorsOrigins() {
        return config.getStringList("web.cors.origins");
    }

    /** Proxy addresses or CIDR ranges whose forwarding headers are believed. */
    public List<String> getTrustedProxies() {
        return config.getStringList("web.trusted-proxies");
    }

    public int getWebsocketMaxConnections() {
        return config.getInt("web.websocket.max-connections-per-ip", 5);
    }

    public boolean isRateLimitEnabled() {
        return config.getBoolean("web.rate-limit.enabled", true);
    }

    /** Requests per minute per client, all paths. */
    public int getRateLimitGlobal() {
        return config.getInt("web.rate-limit.global", 300);
    }

    /** Requests per minute per client under /api/. */
    public int getRateLimitApi() {
        return config.getInt("web.rate-limit.api", 120);
    }

    /** Login and other sensitive requests per minute per client. */
    public int getRateLimitAuth() {
        return config.getInt("web.rate-limit.auth", 10);
    }

    /** WebSocket messages per minute per client. */
    public int getRateLimitWebsocket() {
        return config.getInt("web.rate-limit.websocket", 60);
    }

    /** Dashboard language as written in the config. */
    public String getLanguage() {
        return config.getString("language", "en");
    }

    public Customization getCustomization() {
        return customization;
    }

    /** The web.ui switches, name to on/off. */
    public Map<String, Boolean> getWebUiToggles() {
        ConfigurationSection section = config.getConfigurationSection("web.ui");
        if (section == null) return Collections.emptyMap();
        Map<String, Boolean> toggles = new LinkedHashMap<>();
        for (String key : section.getKeys(false)) {
            toggles.put(key, section.getBoolean(key));
        }
        return toggles;
    }

    /** File name in textures/custom for a material and custom model data, or null. */
    public String getCustomModelTexture(String material, int modelData) {
        return config.getString("textures.custom-models." + material.toLowerCase(Locale.ROOT) + "_" + modelData, null);
    }

    // ---- API ----

    /** Old single API key; empty when not set. */
    public String getApiSecretKey() {
        return config.getString("api.secret-key", "");
    }

    /** Requests per minute per API key. */
    public int getApiRateLimit() {
        return config.getInt("api.rate-limit", 600);
    }

    // ---- Visibility and features ----

    /** OPTIONAL, FORCE_ENABLED, FORCE_DISABLED or PERMISSION, upper case. */
    public String getVisibilityMode() {
        return config.getString("visibility.mode", "OPTIONAL").toUpperCase(Locale.ROOT);
    }

    public boolean isOpsVisible() {
        return config.getBoolean("visibility.ops-visible", true);
    }

    public boolean isInventoryEnabled() {
        return config.getBoolean("features.inventory", true);
    }

    public boolean isEnderchestEnabled() {
        return config.getBoolean("features.enderchest", true);
    }

    public boolean isStatisticsEnabled() {
        return config.getBoolean("features.statistics", true);
    }

    public boolean isAdvancementsEnabled() {
        return config.getBoolean("features.advancements", true);
    }

    // ---- Modules ----

    public boolean isMapsEnabled() {
        return config.getBoolean("maps.enabled", true);
    }

    /** Map address that overrides the detected one; empty or "auto" keeps detection. */
    public String getMapsUrl() {
        return config.getString("maps.url", "");
    }

    public boolean isSkillsEnabled() {
        return config.getBoolean("skills.enabled", true);
    }

    public boolean isStoreEnabled() {
        return config.getBoolean("store.enabled", true);
    }

    public boolean isTicketsEnabled() {
        return config.getBoolean("tickets.enabled", true);
    }

    public boolean isRanksEnabled() {
        return config.getBoolean("ranks.enabled", true);
    }

    public boolean isLeaderboardsEnabled() {
        return config.getBoolean("leaderboards.enabled", true);
    }

    public boolean isBstatsEnabled() {
        return config.getBoolean("bstats.enabled", true);
    }

    // ---- Leaderboards ----

    /** Board ids; an empty list means every board. */
    public List<String> getLeaderboardCategories() {
        return config.getStringList("leaderboards.categories");
    }

    public int getLeaderboardSize() {
        return config.getInt("leaderboards.size", 10);
    }

    /** Seconds between rebuilds of the boards. */
    public int getLeaderboardRefresh() {
        return config.getInt("leaderboards.refresh-seconds", 60);
    }

    // ---- Storage ----

    /** Autosave interval in seconds; zero or less turns autosave off. */
    public int getSaveInterval() {
        return config.getInt("save-interval", 300);
    }

    /** json, mysql or postgresql. */
    public String getDatabaseType() {
        return config.getString("database.type", "json");
    }

    public String getDatabaseHost() {
        return config.getString("database.host", "localhost");
    }

    public int getDatabasePort() {
        return config.getInt("database.port", 3306);
    }

    public String getDatabaseName() {
        return config.getString("database.name", "taltevex");
    }

    public String getDatabaseUsername() {
        return config.getString("database.username", "root");
    }

    public String getDatabasePassword() {
        return config.getString("database.password", "");
    }

    public boolean isDatabaseSsl() {
        return config.getBoolean("database.ssl", false);
    }

    // ---- Network ----

    public boolean isNetworkEnabled() {
        return config.getBoolean("network.enabled", false);
    }

    /** This server's name in the network; empty when not set. */
    public String getNetworkServerName() {
        return config.getString("network.server-name", "");
    }

    /** Seconds between network syncs. */
    public int getNetworkSyncInterval() {
        return config.getInt("network.sync-interval", 30);
    }

    // ---- Hooks ----

    /** Economy providers tried in order when store.economy.type is AUTO. */
    public List<String> getEconomyOrder() {
        List<String> order = config.getStringList("store.economy.order");
        return order.isEmpty() ? DEFAULT_ECONOMY_ORDER : order;
    }

    /** Permission plug-ins tried in order. */
    public List<String> getPermissionOrder() {
        List<String> order = config.getStringList("permissions.order");
        return order.isEmpty() ? DEFAULT_PERMISSION_ORDER : order;
    }

    // ---- Admin captcha ----

    public boolean isCaptchaEnabled() {
        return config.getBoolean("admin.security.captcha.enabled", false);
    }

    /** TURNSTILE or RECAPTCHA. */
    public String getCaptchaType() {
        return config.getString("admin.security.captcha.type", "TURNSTILE");
    }

    public String getCaptchaSiteKey() {
        return config.getString("admin.security.captcha.site-key", "");
    }

    public String getCaptchaSecretKey() {
        return config.getString("admin.security.captcha.secret-key", "");
    }

    // ---- Webhooks ----

    public boolean isWebhooksEnabled() {
        return config.getBoolean("webhooks.enabled", false);
    }

    /** Never null; empty when not set. */
    public String getWebhookUrl() {
        return config.getString("webhooks.url", "");
    }

    public boolean isWebhookEventEnable() {
        return config.getBoolean("webhooks.events.player_enable", true);
    }

    public boolean isWebhookEventDisable() {
        return config.getBoolean("webhooks.events.player_disable", true);
    }

    public boolean isWebhookTicketCreated() {
        return config.getBoolean("webhooks.events.ticket_created", true);
    }

    public boolean isWebhookTicketReply() {
        return config.getBoolean("webhooks.events.ticket_reply", true);
    }

    public boolean isWebhookTicketResolved() {
        return config.getBoolean("webhooks.events.ticket_resolved", true);
    }

    /** Look of the web pages, from the customization section. */
    public static class Customization {
        public final String theme;
        public final boolean removeBranding;
        public final String footerText;
        public final String logoUrl;
        public final String faviconUrl;
        public final boolean customCss;
        public final boolean customJs;
        private final Map<String, String> themeColors = new LinkedHashMap<>();

        Customization(FileConfiguration config) {
            this.theme = config.getString("customization.theme", "default");
            this.removeBranding = config.getBoolean("customization.remove-branding", false);
            this.footerText = config.getString("customization.footer-text", "");
            this.logoUrl = config.getString("customization.logo-url", "");
            this.faviconUrl = config.getString("customization.favicon-url", "");
            this.customCss = config.getBoolean("customization.custom-css", false);
            this.customJs = config.getBoolean("customization.custom-js", false);
            ConfigurationSection colors = config.getConfigurationSection("customization.colors");
            if (colors != null) {
                for (String key : colors.getKeys(false)) {
                    themeColors.put(key, colors.getString(key));
                }
            }
        }

        /** Colour name to CSS value. */
        public Map<String, String> getThemeColors() {
            return themeColors;
        }
    }
}
