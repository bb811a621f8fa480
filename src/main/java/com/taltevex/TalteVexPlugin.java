/*
 * Starts and stops a server plugin that shares player inventories and related services with a web
 * front end. onEnable builds the services in a fixed order: scheduler, config, hooks, economy and
 * payments, item providers, the public API, player data with its listeners, leaderboards, logs,
 * command and event listeners, then modules, and finally already-online players. The fields act as
 * the plugin's service registry, read by other classes through getters and partly filled by others
 * through setters. reloadSettings compares settings from before and after a reload to decide what
 * to reapply and whether to restart the web server. The web server is swapped on async threads
 * under webLock; onDisable unregisters, stops and saves in a set order before cancelling all
 * scheduled tasks.
 */
package com.taltevex;

import com.taltevex.core.TalteVexCommand;
import com.taltevex.core.PermissionHookRegistry;
import com.taltevex.core.McMmoHook;
import com.taltevex.core.MapHook;
import com.taltevex.core.SkinsRestorerHook;
import com.taltevex.core.PlaceholderHook;
import com.taltevex.core.TalteVexApiImpl;
import com.taltevex.core.MmoItemsProvider;
import com.taltevex.core.NexoProvider;
import com.taltevex.core.OraxenProvider;
import com.taltevex.core.VanillaProvider;
import com.taltevex.core.AdminAuthService;
import com.taltevex.core.WebhookNotifier;
import com.taltevex.core.EconomyManager;
import com.taltevex.core.PriceHistory;
import com.taltevex.core.RankManager;
import com.taltevex.core.LinkCodeManager;
import com.taltevex.core.PassiveHook;
import com.taltevex.core.TransactionLog;
import com.taltevex.core.TwoFactorAuth;
import com.taltevex.core.TicketManager;
import com.taltevex.core.ApiKeyStore;
import com.taltevex.core.WebServer;
import com.taltevex.core.DiscordWebhookNotifier;
import com.taltevex.core.PlayerDataJoinListener;
import com.taltevex.core.PlayerQuitListener;
import com.taltevex.core.PlayerSessionListener;
import com.taltevex.core.AdminModule;
import com.taltevex.core.ModuleManager;
import com.taltevex.core.RanksModule;
import com.taltevex.core.PluginConfig;
import com.taltevex.core.DynmapHook;
import com.taltevex.core.BedrockPlayerResolver;
import com.taltevex.core.LeaderboardManager;
import com.taltevex.core.DiscordSrvHook;
import com.taltevex.core.StoreModule;
import com.taltevex.core.TicketModule;
import com.taltevex.core.WebServerModule;
import com.taltevex.core.PaymentManager;
import com.taltevex.core.BukkitTaskScheduler;
import com.taltevex.core.FoliaScheduler;
import com.taltevex.core.ServerPlatform;
import com.taltevex.core.TaskScheduler;
import com.taltevex.core.ItemsAdderProvider;
import com.taltevex.api.TalteVexApi;
import com.taltevex.data.DataManager;
import com.taltevex.data.InventoryData;
import com.taltevex.hooks.PermissionHook;
import org.bstats.bukkit.Metrics;
import com.taltevex.providers.ItemProvider;
import com.taltevex.store.StoreManager;
import com.taltevex.web.routes.RouteRegistrar;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;
import java.util.logging.Level;

import org.bukkit.entity.Player;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Holds every shared service as a field, so most getters may return null when the matching feature
 * is off or not yet installed.
 */
public class TalteVexPlugin extends JavaPlugin {

    /**
     * Keyed by provider name; a later provider with the same name replaces the earlier one, and
     * lookups with a null name use the "VANILLA" entry.
     */
    private final Map<String, ItemProvider> itemProviders = new HashMap<>();

    /**
     * Chosen before anything else in onEnable because DataManager, async loading and per-player
     * tasks all run through it.
     */
    private TaskScheduler scheduler;
    private PluginConfig config;
    private DataManager dataManager;
    /**
     * Volatile because reloadSettings replaces or nulls it while the data manager's visibility
     * listener and web threads may read it.
     */
    private volatile LeaderboardManager leaderboardManager;
    private PermissionHook permissionHook;
    private PermissionHookRegistry permissionHookManager;
    private DiscordSrvHook discordSrvHook;
    private SkinsRestorerHook skinsRestorerHook;
    private DynmapHook dynmapHook;
    private McMmoHook skillsIntegration;
    private volatile BedrockPlayerResolver bedrockPlayerResolver;
    private ApiKeyStore apiKeyStore;
    private PassiveHook taskManager;
    private DiscordWebhookNotifier discordWebhookNotifier;

    private StoreManager storeManager;
    private EconomyManager economyManager;
    private LinkCodeManager linkCodeManager;
    private TransactionLog transactionLog;
    private PriceHistory priceHistory;
    private MapHook mapIntegration;
    private PaymentManager paymentManager;
    private TicketManager ticketManager;
    private RankManager rankManager;
    private AdminAuthService adminAuthService;
    private TwoFactorAuth twoFactorAuth;
    private WebhookNotifier webhookNotifier;
    /**
     * Replaced on an async thread by restartWebServer, so readers copy it into a local before
     * checking and using it.
     */
    private volatile WebServer webServer;
    private ModuleManager moduleManager;
    /**
     * The plugin's own list of route registrars; getRoutes hands out copies, so callers cannot
     * change it directly.
     */
    private final List<RouteRegistrar> routeRegistrars = new CopyOnWriteArrayList<>();
    /**
     * Serializes restart and stop so a stop cannot run while a new server is being created, and
     * two restarts cannot overlap.
     */
    private final Object webLock = new Object();

    /**
     * Nulled in onDisable, which makes the leaderboard data source report no custom metrics from
     * then on.
     */
    TalteVexApiImpl api;
    // Set once the web server has been stopped for good; blocks further restarts.
    private volatile boolean stopped;

    @Override
    public void onEnable() {
        detectScheduler();

        // Built before anything that reads settings; reloadSettings later reloads this same object
        // in place.
        config = new PluginConfig(this);

        apiKeyStore = new ApiKeyStore(this);
        discordWebhookNotifier = new DiscordWebhookNotifier(this);

        initPermissionHooks();

        // Checked once at enable time: if PlaceholderAPI is enabled later, no placeholder hook is
        // registered.
        if (getServer().getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            new PlaceholderHook(this).register();
        }

        discordSrvHook = new DiscordSrvHook(this);
        skinsRestorerHook = new SkinsRestorerHook(this);
        bedrockPlayerResolver = new BedrockPlayerResolver(this);
        dynmapHook = new DynmapHook();

        // Needs config, since each integration is created only when its setting is on.
        setupIntegrations();

        economyManager = new EconomyManager(this);
        paymentManager = new PaymentManager(this);

        registerItemProviders();

        api = new TalteVexApiImpl(this);
        // The API is offered to other plugins through the services manager and also listens to
        // server events itself.
        getServer().getServicesManager().register(TalteVexApi.class, api, this, ServicePriority.Normal);
        getServer().getPluginManager().registerEvents(api, this);

        dataManager = new DataManager(this, scheduler);
        // Inventory updates go straight to web socket clients; with no running server they are
        // dropped.
        dataManager.setUpdateListener(this::pushInventoryUpdate);
        dataManager.setVisibilityListener(() -> {
            // leaderboardManager is volatile and null when leaderboards are off or not yet built, so
            // it is read once and checked.
            LeaderboardManager leaderboards = leaderboardManager;
            if (leaderboards != null) {
                leaderboards.invalidate();
            }
        });
        // Listeners are wired before loadAll; the leaderboard manager is built only after loading,
        // and until then the visibility listener finds it null and does nothing.
        dataManager.setRemoteDisableListener(this::notifyWeb);
        dataManager.loadAll();
        initLeaderboardManager();

        transactionLog = new TransactionLog(this);
        priceHistory = new PriceHistory(this);
        taskManager = new PassiveHook(this);
        // Loaded off the main thread; onDisable unloads it.
        scheduler.runAsync(() -> taskManager.load());

        int saveInterval = config.getSaveInterval();
        // An interval of zero or less turns periodic autosave off, while the sync task is started
        // in every case.
        if (saveInterval > 0) {
            dataManager.startAutoSave(scheduler, saveInterval);
        }
        dataManager.startSyncTask();

        TalteVexCommand command = new TalteVexCommand(this);
        // The command must be declared as winv in the plugin descriptor, since getCommand returns
        // null for names it does not know.
        getCommand("winv").setExecutor(command);
        getCommand("winv").setTabCompleter(command);

        getServer().getPluginManager().registerEvents(new PlayerQuitListener(this), this);
        getServer().getPluginManager().registerEvents(new PlayerDataJoinListener(this), this);
        getServer().getPluginManager().registerEvents(new PlayerSessionListener(this), this);

        // storeManager, linkCodeManager, adminAuthService, twoFactorAuth, webhookNotifier,
        // ticketManager, rankManager and webServer are set only through the setters below, so they
        // stay null until something calls them.
        moduleManager = new ModuleManager(this);
        moduleManager.register(new StoreModule(this));
        moduleManager.register(new AdminModule(this));
        moduleManager.register(new TicketModule(this));
        moduleManager.register(new RanksModule(this));
        moduleManager.register(new WebServerModule(this));
        moduleManager.enableAll();

        // Players already online at enable time, for example after a plugin reload, get no join
        // event, so they are marked online and snapshotted here.
        loadOnlinePlayers();

        getLogger().info("TalteVex v" + getDescription().getVersion() + " enabled!");
        getLogger().info("Running on " + ServerPlatform.getName());
        getLogger().info("Need help? Join our Discord: https://discord.gg/example");
        startMetrics();
    }

    /**
     * Integrations are only ever created, here or in reloadSettings; turning a setting off later
     * leaves an existing instance in place.
     */
    private void setupIntegrations() {
        if (config.isSkillsEnabled()) {
            skillsIntegration = new McMmoHook();
            getLogger().info("mcMMO/Skills integration enabled");
        }
        if (config.isMapsEnabled()) {
            mapIntegration = new MapHook(this);
            getLogger().info("Map integration enabled");
        }
    }

    private void registerItemProviders() {
        // Vanilla is registered first and is the fallback for getItemProvider(null).
        registerItemProvider(new VanillaProvider());

        registerItemProvider(new MmoItemsProvider(getLogger()));
        registerItemProvider(new ItemsAdderProvider(getLogger()));
        registerItemProvider(new OraxenProvider(getLogger()));
        registerItemProvider(new NexoProvider(getLogger()));
    }

    /**
     * Every online player is marked online, but a snapshot is queued only for those enabled, and
     * it runs on that player's own entity thread as the regionized scheduler requires.
     */
    private void loadOnlinePlayers() {
        for (Player player : getServer().getOnlinePlayers()) {
            dataManager.markOnline(player);
            if (!dataManager.isEnabledForPlayer(player)) {
                continue;
            }
            scheduler.runOnEntity(player, () -> dataManager.queuePlayerSnapshot(player, true, false));
        }
    }

    private void startMetrics() {
        // Metrics start only when the bStats setting is on, and after everything else so a failure
        // here cannot block the rest of enable.
        if (!config.isBstatsEnabled()) {
            return;
        }
        new Metrics(this, 28726);
        getLogger().info("bStats metrics enabled.");
    }

    @Override
    public void onDisable() {
        // Unregistering first stops other plugins from reaching the API while the rest shuts down.
        if (api != null) {
            getServer().getServicesManager().unregister(TalteVexApi.class, api);
            api = null;
        }

        if (moduleManager != null) {
            moduleManager.disableAll();
        }

        if (paymentManager != null) {
            paymentManager.shutdown();
        }

        // Background autosave and sync tasks are stopped before the final save so they cannot run
        // alongside it.
        if (dataManager != null && scheduler != null) {
            dataManager.stopTasks(scheduler);
        }

        if (dataManager != null) {
            // An offline snapshot is written only when the current thread is that player's entity
            // thread; a failure for one player is logged and the loop moves on to the next.
            for (Player player : getServer().getOnlinePlayers()) {
                try {
                    if (scheduler.isEntityThread(player)) {
                        dataManager.saveOfflineSnapshot(player);
                    }
                } catch (RuntimeException e) {
                    getLogger().log(Level.WARNING, "Final save failed for " + player.getName(), e);
                }
            }
            // After the per-player snapshots, all data is saved, the transaction log is closed,
            // and only then is the data manager shut down.
            dataManager.saveAll();

            if (getTransactionLog() != null) {
                getTransactionLog().close();
            }
            dataManager.shutdown();
        }

        if (taskManager != null) {
            taskManager.unload();
        }

        if (scheduler != null) {
            // Cancelled last so nothing above is cut off while still scheduling work.
            scheduler.cancelAll();
        }

        getLogger().info("TalteVex disabled!");
    }

    /**
     * Folia needs region- and entity-based scheduling; every other platform uses the Bukkit
     * scheduler.
     */
    private void detectScheduler() {
        if (ServerPlatform.isFolia()) {
            getLogger().info("Folia detected - using regionized scheduler");
            scheduler = new FoliaScheduler(this);
        } else {
            scheduler = new BukkitTaskScheduler(this);
        }
    }

    /**
     * Old port and maps setting are read before config.reload so they can be compared with the new
     * values afterwards.
     */
    public void reloadSettings() {
        int oldWebPort = config.getWebPort();
        boolean mapsEnabled = config.isMapsEnabled();
        // Snapshot of the visibility settings, compared after the reload
        String visibilityKey = config.getVisibilityMode() + "/" + config.isOpsVisible();
        config.reload();
        // Each dependent service rereads its settings; payments are reloaded without a null check
        // because onEnable always creates the payment manager.
        apiKeyStore.reload();
        if (adminAuthService != null) {
            adminAuthService.reloadCaptchaVerifier();
        }
        if (storeManager != null) {
            storeManager.reload();
        }
        paymentManager.loadConfig();
        int newWebPort = config.getWebPort();

        refreshPermissionHook();
        // Rebuilds the leaderboard manager with the new categories, size and refresh, or nulls it
        // if leaderboards were turned off, discarding any cached boards either way.
        initLeaderboardManager();
        if (economyManager != null) {
            economyManager.reloadEconomy();
        }

        if (!visibilityKey.equals(config.getVisibilityMode() + "/" + config.isOpsVisible())) {
            // On each player's entity thread, players who had it enabled are switched off without
            // notice, then each status is reapplied; cached leaderboards are dropped.
            for (Player player : getServer().getOnlinePlayers()) {
                scheduler.runOnEntity(player, () -> {
                    if (dataManager.isEnabledForPlayer(player)) {
                        dataManager.disableSilently(player);
                    }
                    dataManager.applyStatusMode(player);
                });
            }
            if (leaderboardManager != null) {
                leaderboardManager.invalidate();
            }
        }

        // syncModules runs only when a module manager exists; its boolean result counts as a
        // change that needs a web restart.
        boolean modulesChanged = moduleManager != null && moduleManager.syncModules();
        boolean mapsChanged = mapsEnabled != config.isMapsEnabled();
        // A newly enabled maps or skills setting creates the missing integration; mapsChanged
        // still forces a web restart in both directions.
        if (config.isMapsEnabled() && mapIntegration == null) {
            mapIntegration = new MapHook(this);
        }
        if (config.isSkillsEnabled() && skillsIntegration == null) {
            skillsIntegration = new McMmoHook();
        }

        // For example, a port change from 8080 to 8081, a module or maps toggle, or no server
        // currently running each trigger a restart; with none of these the running server is kept.
        if (oldWebPort != newWebPort
                || webServer == null
                || modulesChanged
                || mapsChanged) {
            getLogger().info("Restarting web server due to configuration change...");
            restartWebServer();
        }
    }

    /**
     * Runs async under webLock and does nothing once stopWebServer has run or the plugin is
     * disabled. The old server is stopped before the new one is built, so two never run at once;
     * the field is assigned before create so readers already see the new instance.
     */
    public void restartWebServer() {
        scheduler.runAsync(() -> {
            synchronized (webLock) {
                if (stopped || !isEnabled()) {
                    return;
                }
                WebServer current = webServer;
                if (current != null) {
                    current.stop();
                }
                WebServer newServer = new WebServer(this);
                webServer = newServer;
                newServer.create();
            }
        });
    }

    /**
     * Runs on the calling thread and waits for any restart holding the lock; the stopped flag
     * makes every later restart a no-op.
     */
    public void stopWebServer() {
        synchronized (webLock) {
            stopped = true;
            WebServer current = webServer;
            if (current != null) {
                current.stop();
            }
            webServer = null;
        }
    }

    /**
     * Writes nothing to disk: it only pushes the player's current data to web clients on an async
     * thread, and does nothing when the player has no loaded data.
     */
    public void savePlayerInventory(Player player) {
        InventoryData data = dataManager.getData(player.getUniqueId());
        if (data != null) {
            scheduler.runAsync(() -> {
                pushInventoryUpdate(data);
            });
        }
    }

    private void pushInventoryUpdate(InventoryData data) {
        // Read once, so a concurrent restart cannot null the field between the check and the
        // broadcast.
        WebServer current = webServer;
        if (current != null && current.getInventoryWebSocket() != null) {
            current.getInventoryWebSocket().broadcastInventory(data);
        }
    }

    public void notifyWeb(String name) {
        // Read once, as in pushInventoryUpdate: a restart on another thread may clear the field.
        WebServer current = webServer;
        if (current == null || current.getInventoryWebSocket() == null) {
            return;
        }
        // The task uses the server captured here, even if a restart has replaced the field by the
        // time it runs.
        scheduler.runAsync(() -> current.getInventoryWebSocket().broadcastPlayerDisabled(name));
    }

    public TaskScheduler getScheduler() {
        return scheduler;
    }

    public PluginConfig getSettings() {
        return config;
    }

    /**
     * Null when leaderboards are off, and also before the first build during enable.
     */
    public LeaderboardManager getLeaderboardManager() {
        return leaderboardManager;
    }

    /**
     * When leaderboards are disabled the manager is set to null, so getLeaderboardManager callers
     * must handle null.
     */
    private void initLeaderboardManager() {
        if (!config.isLeaderboardsEnabled()) {
            leaderboardManager = null;
            return;
        }

        // Copied into locals for the anonymous source; settings points to the same config object
        // that reload updates in place, so the source always reads current values.
        DataManager dataManager = this.dataManager;
        PluginConfig settings = this.config;
        leaderboardManager = new LeaderboardManager(new LeaderboardManager.DataSource() {
            @Override
            public Iterable<InventoryData> players() {
                return dataManager.getAllEnabledPlayers();
            }

            @Override
            public boolean sharesStatistics(InventoryData data) {
                // A player counts only when statistics are on globally and the per-player
                // "statistics" feature is on; the stored UUID string must be well formed, or
                // UUID.fromString throws IllegalArgumentException.
                return settings.isStatisticsEnabled()
                        && dataManager.isFeatureEnabled(UUID.fromString(data.getPlayerUuid()), "statistics");
            }

            @Override
            public boolean skillsEnabled() {
                return settings.isSkillsEnabled();
            }

            @Override
            public Collection<LeaderboardManager.Metric> customMetrics() {
                // api is read at each call, so after onDisable clears it the custom metrics become
                // an empty list.
                return api != null ? api.getLeaderboardStatistics() : List.of();
            }
        }, LeaderboardManager.parseCategories(settings.getLeaderboardCategories()),
                settings.getLeaderboardSize(), settings.getLeaderboardRefresh());
    }

    public TalteVexApiImpl getApi() {
        return api;
    }

    public DataManager getDataManager() {
        return dataManager;
    }

    public WebServer getWebServer() {
        return webServer;
    }

    public PermissionHook getPermissionHook() {
        return permissionHook;
    }

    public SkinsRestorerHook getSkinsRestorerHook() {
        return skinsRestorerHook;
    }

    public DiscordSrvHook getDiscordSrvHook() {
        return discordSrvHook;
    }

    public ApiKeyStore getApiKeyStore() {
        return apiKeyStore;
    }

    public StoreManager getStoreManager() {
        return storeManager;
    }

    public DynmapHook getDynmapHook() {
        return dynmapHook;
    }

    public BedrockPlayerResolver getBedrockPlayerResolver() {
        return bedrockPlayerResolver;
    }

    public McMmoHook getSkillsIntegration() {
        return skillsIntegration;
    }

    public PassiveHook getTaskManager() {
        return taskManager;
    }

    public DiscordWebhookNotifier getDiscordWebhookNotifier() {
        return discordWebhookNotifier;
    }

    public void registerItemProvider(ItemProvider provider) {
        // Providers that are null or have no name are ignored; unavailable providers are still
        // stored, just not logged.
        if (provider == null || provider.getName() == null) {
            return;
        }
        itemProviders.put(provider.getName(), provider);
        if (provider.isAvailable() && !provider.getName().equals("VANILLA")) {
            getLogger().info("Registered item provider: " + provider.getName());
        }
    }

    /**
     * Registrars are deduplicated by equals; if a server is running, the registrar is also handed
     * to it at once.
     */
    public void addRoute(RouteRegistrar registrar) {
        if (registrar == null) {
            return;
        }
        if (!routeRegistrars.contains(registrar)) {
            routeRegistrars.add(registrar);
        }
        if (webServer != null) {
            webServer.addRouteRegistrar(registrar);
        }
    }

    public void removeRoute(RouteRegistrar registrar) {
        if (registrar == null) {
            return;
        }
        // Only the stored list changes here; the running server is not called.
        routeRegistrars.remove(registrar);
    }

    public List<RouteRegistrar> getRoutes() {
        // A copy, so callers can iterate while registrars are added or removed concurrently.
        return new ArrayList<>(routeRegistrars);
    }

    /**
     * The registry is created lazily in case this is called before onEnable, and the active hook
     * is reselected and logged after each registration.
     */
    public void registerPermissionHook(String key, String displayName, Supplier<PermissionHook> supplier) {
        if (permissionHookManager == null) {
            permissionHookManager = new PermissionHookRegistry(this);
        }
        permissionHookManager.register(key, displayName, supplier);
        refreshPermissionHook();
    }

    public void registerPermissionHook(String key, PermissionHook hook) {
        if (hook == null) {
            return;
        }
        // Null hooks are ignored; the hook's own name becomes its display name and the supplier
        // always returns that same instance.
        registerPermissionHook(key, hook.getName(), () -> hook);
    }

    public Set<String> getItemProviderNames() {
        return new HashSet<>(itemProviders.keySet());
    }

    public ItemProvider getItemProvider(String name) {
        // Unknown names return null; only a null name falls back to the vanilla provider.
        return itemProviders.get(name != null ? name : "VANILLA");
    }

    public EconomyManager getEconomyManager() {
        return economyManager;
    }

    public LinkCodeManager getLinkCodeManager() {
        return linkCodeManager;
    }

    public AdminAuthService getAdminAuthService() {
        return adminAuthService;
    }

    public TransactionLog getTransactionLog() {
        return transactionLog;
    }

    public TwoFactorAuth getTwoFactorAuth() {
        return twoFactorAuth;
    }

    public WebhookNotifier getWebhookNotifier() {
        return webhookNotifier;
    }

    public PriceHistory getPriceHistory() {
        return priceHistory;
    }

    public MapHook getMapIntegration() {
        return mapIntegration;
    }

    public PaymentManager getPaymentManager() {
        return paymentManager;
    }

    public TicketManager getTicketManager() {
        return ticketManager;
    }

    public RankManager getRankManager() {
        return rankManager;
    }

    public void setStoreManager(StoreManager storeManagerValue) {
        storeManager = storeManagerValue;
    }

    public void setLinkCodeManager(LinkCodeManager linkCodeManagerValue) {
        linkCodeManager = linkCodeManagerValue;
    }

    public void setAdminAuthService(AdminAuthService adminAuthServiceValue) {
        adminAuthService = adminAuthServiceValue;
    }

    public void setTwoFactorAuth(TwoFactorAuth twoFactorAuthValue) {
        twoFactorAuth = twoFactorAuthValue;
    }

    public void setWebhookNotifier(WebhookNotifier webhookNotifierValue) {
        webhookNotifier = webhookNotifierValue;
    }

    public void setTicketManager(TicketManager ticketManagerValue) {
        ticketManager = ticketManagerValue;
    }

    public void setRankManager(RankManager rankManagerValue) {
        rankManager = rankManagerValue;
    }

    public void setWebServer(WebServer webServerValue) {
        // Assigns directly without taking webLock or checking the stopped flag.
        webServer = webServerValue;
    }

    private void initPermissionHooks() {
        permissionHookManager = new PermissionHookRegistry(this);
        refreshPermissionHook();
    }

    /**
     * Reselects from the registry on enable, on reload and after each registration, logging the
     * result every time.
     */
    private void refreshPermissionHook() {
        if (permissionHookManager == null) {
            permissionHook = null;
        } else {
            permissionHook = permissionHookManager.getHook();
        }

        if (permissionHook != null) {
            getLogger().info("Using permission hook: " + permissionHook.getName());
        } else {
            getLogger().info("No permission hook available.");
        }
    }
}
