package com.taltevex.data;

import com.taltevex.TalteVexPlugin;
import com.taltevex.core.LuckPermsHook;
import com.taltevex.core.McMmoHook;
import com.taltevex.core.PagingWindows;
import com.taltevex.core.PluginConfig;
import com.taltevex.core.ItemConverter;
import com.taltevex.core.TalteVexApiImpl;
import com.taltevex.core.StorageProviderRegistry;
import com.taltevex.core.JsonStorageProvider;
import com.taltevex.core.MySqlStorageProvider;
import com.taltevex.core.PostgreSqlStorageProvider;
import com.taltevex.core.AttributeHelper;
import com.taltevex.core.ColorCodeHtml;
import com.taltevex.core.BedrockPlayerResolver;
import com.taltevex.core.TaskScheduler;
import com.taltevex.api.CustomStatistic;
import com.taltevex.events.PlayerDataUpdatedEvent;
import com.taltevex.events.TalteVexStatusChangeEvent;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.taltevex.storage.Storage;
import com.taltevex.storage.StorageProvider;
import com.taltevex.store.Transaction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.Statistic;
import org.bukkit.advancement.Advancement;
import org.bukkit.advancement.AdvancementProgress;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;

/**
 * Central holder for web-inventory state: which players are enabled, their
 * per-feature flags and the cached {@link InventoryData}. Snapshots are
 * captured on the player's thread and serialized off it; persistence is
 * delegated to the configured {@link Storage} backend.
 */
public class DataManager {

    private final TalteVexPlugin plugin;
    private final TaskScheduler scheduler;
    private Storage storage;
    private final StorageProviderRegistry storageRegistry = new StorageProviderRegistry();

    private final Map<UUID, InventoryData> dataCache = new ConcurrentHashMap<>();
    private final Map<UUID, EnabledPlayerEntry> enabledPlayers = new ConcurrentHashMap<>();
    private final Map<String, UUID> usernameToUuid = new ConcurrentHashMap<>();

    private int saveTaskId = -1;

    // ---- Shared-DB network mode ----
    private final String serverName; // null = network mode off (single-server)
    private final Map<UUID, Long> localOnline = new ConcurrentHashMap<>(); // live players, uuid -> session
    private final AtomicLong sessionCounter = new AtomicLong(); // monotonic session id, one per join
    private final Set<UUID> dirty = ConcurrentHashMap.newKeySet(); // local rows not yet written to the DB
    // Newest updated_at accepted per player - the sync never lets an older
    // row overwrite newer local/remote state.
    private final Map<UUID, Long> rowVersions = new ConcurrentHashMap<>();
    private PagingWindows.PagingState syncCursor = new PagingWindows.PagingState(-1L); // keyset cursor for stable paginated row scans
    private int syncTaskId = -1;
    private int syncTicks;
    private volatile boolean closing;
    private static final int SYNC_BATCH = 500; // rows per sync page
    private static final int SYNC_MAX_PAGES = 10;         // per cycle (stays bounded)
    private static final long TOMBSTONE_TTL_MS = 24L * 60 * 60 * 1000;
    private static final long PURGE_EVERY_MS = 60L * 60 * 1000; // hourly tombstone purge

    // Serializes every disk/DB write of this player data against each other,
    // so the async save path, the repeating auto-save, the network sync and
    // a player disable can never race inside the storage backends
    private final Object storageWriteLock = new Object();

    // Snapshot ordering: async apply tasks can finish out of order - the OLD snapshot must never
    // overwrite the newer state (would cache a player who was disabled meanwhile)
    private final Map<UUID, Long> snapshotSeq = new ConcurrentHashMap<>();
    private final AtomicLong snapshotCounter = new AtomicLong();

    // Listener, pushed the freshly serialized InventoryData right after a snapshot is applied
    private volatile Consumer<InventoryData> updateListener;

    // Listener that fires whenever the set of enabled players or their
    // feature flags change
    private volatile Runnable visibilityListener;

    public DataManager(TalteVexPlugin plugin, TaskScheduler scheduler) {
        this.plugin = plugin;
        this.scheduler = scheduler;
        // Register all builtin storage providers
        storageRegistry.register(new MySqlStorageProvider());
        storageRegistry.register(new PostgreSqlStorageProvider());
        storageRegistry.register(new JsonStorageProvider());
        // Initialize default storage from config
        String dbType = plugin.getSettings().getDatabaseType();
        // create returns null for an unregistered type name, which triggers the JSON fallback
        // below.
        this.storage = storageRegistry.create(dbType, plugin);
        if (this.storage == null) {
            plugin.getLogger().warning("Unknown database.type '" + dbType + "', using JSON storage");
            this.storage = storageRegistry.create("json", plugin);
        }
        this.storage.init();
        // Verify the chosen database actually works before trusting it with player data
        if (!storage.isAvailable() && !"json".equalsIgnoreCase(dbType)) {
            plugin.getLogger().severe("Database '" + dbType + "' is unavailable - falling back to JSON storage."
                + " Data saved now will NOT be in the database. Fix the database settings and restart.");
            // The failing backend is shut down before the JSON one replaces it.
            storage.shutdown();
            this.storage = storageRegistry.create("json", plugin);
            this.storage.init();
        }
        // Network mode is only switched on once the storage confirms support
        this.serverName = resolveServerName();
    }

    /** Validate the network config and bind the storage to a server name. */
    private String resolveServerName() {
        PluginConfig s = plugin.getSettings();
        if (!s.isNetworkEnabled()) return null;
        if (!storage.supportsNetwork()) {
            plugin.getLogger().warning("network.enabled needs database.type mysql or postgresql - network mode is OFF");
            return null;
        }
        String name = s.getNetworkServerName();
        if (name.isEmpty()) {
            // Example: port 25565 gives "server-25565".
            name = "server-" + plugin.getServer().getPort();
            plugin.getLogger().warning("network.server-name is empty, using '" + name + "'. Give every server of the network its own name.");
        }
        // A longer name keeps its first 64 characters.
        if (name.length() > 64) name = name.substring(0, 64);
        storage.setNetworkServer(name);
        plugin.getLogger().info("Network mode on as '" + name + "' (sync every " + s.getNetworkSyncInterval() + "s)");
        return name;
    }

    /** True when the shared-DB network sync is active on this server. */
    public boolean isNetworkMode() {
        return serverName != null;
    }

    public String getServerName() {
        return serverName;
    }

    // ---- Loading & configuration ----

    public void loadAll() {
        try {
            // Network mode: read the row meta first, so the sync cursor starts
            // before any row is loaded
            Map<UUID, Storage.RowMeta> meta = isNetworkMode() ? loadRowMetaMap() : null;
            // Load enabled players list
            Collection<EnabledPlayerEntry> players = storage.loadEnabledPlayers();
            for (EnabledPlayerEntry entry : players) {
                // A malformed uuid skips that entry alone, so the rest of the roster still loads
                // and the next save does not write back only the entries read before it.
                UUID uuid;
                try {
                    uuid = UUID.fromString(entry.getUuid());
                } catch (IllegalArgumentException e) {
                    plugin.getLogger().warning("Skipping enabled player with malformed uuid: " + entry.getUuid());
                    continue;
                }
                enabledPlayers.put(uuid, entry);
                usernameToUuid.put(entry.getName().toLowerCase(), uuid);
            }

            // Load inventory data for all enabled players in one call, keyed by UUID
            Map<UUID, InventoryData> dataMap = storage.loadInventoryData(enabledPlayers.keySet());
            for (Map.Entry<UUID, InventoryData> e : dataMap.entrySet()) {
                cacheLoadedData(e.getKey(), e.getValue());
            }

            // Seed the per-row versions + online state from the startup meta scan
            if (meta != null) {
                for (Storage.RowMeta m : meta.values()) {
                    // Versions are seeded for every row in the meta scan, including players not on
                    // the enabled list. The online state is applied after cacheLoadedData, which
                    // reset every cached entry to offline.
                    rowVersions.put(m.uuid(), m.updatedAt());
                    InventoryData cached = dataCache.get(m.uuid());
                    if (cached != null) {
                        cached.setOnline(m.online());
                        cached.setServer(m.serverName());
                    }
                }
            }

            plugin.getLogger().info("Loaded " + enabledPlayers.size() + " enabled players");
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Failed to load enabled players: " + e.getMessage());
        }
    }

    /** Startup helper for network mode: mark this server's old sessions offline,
     *  then scan the whole meta set for the initial sync cursor + row versions.
     *  Paginated - a network can carry any number of player rows. */
    private Map<UUID, Storage.RowMeta> loadRowMetaMap() throws Exception {
        // This server restarted - whatever was online here before is gone
        storage.markServerOffline();
        Map<UUID, Storage.RowMeta> map = new HashMap<>();
        PagingWindows.PagingState paging = new PagingWindows.PagingState(-1L);
        do {
            // Startup pages hold 1000 rows. The loop ends once advanceSyncCursor reports that the
            // scan is no longer paging.
            List<Storage.RowMeta> page = storage.loadRowMeta(paging.getCursorTs(), paging.getCursorId(), 1000);
            for (Storage.RowMeta m : page) {
                if (m.uuid() != null) map.put(m.uuid(), m);
            }
            advanceSyncCursor(paging, page, 1000);
        } while (paging.isPaging());
        // start the sync cursor at the newest row seen by the whole scan
        syncCursor = new PagingWindows.PagingState(paging.getMaxSeen());
        return map;
    }

    private static void advanceSyncCursor(PagingWindows.PagingState paging, List<Storage.RowMeta> page,
                                          int requestedLimit) {
        // An empty page passes 0 and an empty id as the last position.
        Storage.RowMeta last = page.isEmpty() ? null : page.get(page.size() - 1);
        paging.update(page.size(), requestedLimit, last != null ? last.updatedAt() : 0L,
                last != null ? last.id() : "");
    }

    // Save enabled players list
    public void saveEnabledPlayers() {
        storage.saveEnabledPlayers(enabledPlayers.values());
    }

    /** Cache a loaded row: offline by default, indexed for the name lookup;
     *  null (missing file/row) caches nothing. */
    private void cacheLoadedData(UUID uuid, InventoryData data) {
        if (data == null) return;
        // Freshly loaded rows never start online. Network mode sets the real flag afterwards from
        // the row meta.
        data.setOnline(false);
        dataCache.put(uuid, data);
        // The name index uses the stored player name, lowercased. A null name is not indexed.
        if (data.getPlayerName() != null) usernameToUuid.put(data.getPlayerName().toLowerCase(), uuid);
    }

    // ---- Persistence helpers ----

    /** Persist a single player's cached data. */
    public void saveDataFor(UUID uuid) {
        synchronized (storageWriteLock) {
            InventoryData data = dataCache.get(uuid);
            // Nothing is written for a player with no cached data, or for one no longer on the
            // enabled list, e.g. after disablePlayer removed both.
            if (data == null || !enabledPlayers.containsKey(uuid)) return;
            // Shared-DB mode: this server owns the row only while the player is
            // local - never overwrite a newer row written by another server
            if (!PagingWindows.implies(isNetworkMode(), localOnline.containsKey(uuid))) return;
            try {
                storage.saveInventoryData(data);
            } catch (Exception e) {
                plugin.getLogger().log(Level.WARNING, "Failed to save data for " + uuid, e);
            }
        }
    }

    /** Persist all cached data + the enabled players list (auto-save). */
    public void saveAll() {
        if (isNetworkMode()) {
            // Only the players this server owns - others may already have moved on
            for (UUID uuid : localOnline.keySet()) {
                // Cleared before the save for the same reason as in runNetworkSync: a mark set
                // while the write runs survives.
                dirty.remove(uuid);
                saveDataFor(uuid);
            }
            // Network mode returns before saveEnabledPlayers, so the enabled-player list is not
            // written by this path.
            return;
        }
        for (UUID uuid : enabledPlayers.keySet()) {
            saveDataFor(uuid);
        }
        saveEnabledPlayers();
    }

    /**
     * Update per-feature flags for a player or create a new enabled entry.
     * For an existing entry a null flag leaves it unchanged; for a new entry
     * a null flag becomes false.
     */
    public void updateEnabledFeatures(Player player, Boolean inventory, Boolean enderchest, Boolean statistics, Boolean advancements) {
        UUID uuid = player.getUniqueId();
        EnabledPlayerEntry before = enabledPlayers.get(uuid);
        // Captured before the flags are applied. applyFeatureFlags mutates this same entry object,
        // so reading it afterwards would already show the new values and no change would ever be
        // detected.
        InventoryData.EnabledFeatures oldFeatures = before != null ? toFeatures(before) : null;
        boolean newPlayer = before == null;

        EnabledPlayerEntry entry = newPlayer ? createEnabledEntry(uuid, player.getName(), inventory, enderchest, statistics, advancements)
                                              : applyFeatureFlags(before, inventory, enderchest, statistics, advancements);

        enabledPlayers.put(uuid, entry);
        // Indexed by the current name, so a renamed player is found under the new name. The old
        // name is not removed here.
        usernameToUuid.put(player.getName().toLowerCase(), uuid);
        notifyVisibilityChanged();

        // Network mode: persist the fresh snapshot right away so other servers
        // see the change through the synced row
        queuePlayerSnapshot(player, null, isNetworkMode());
        saveEnabledEntryAsync(entry);

        // Discord webhook: announce a newly enabled player
        if (newPlayer && plugin.getDiscordWebhookNotifier() != null) plugin.getDiscordWebhookNotifier().notifyPlayerEnabled(player);

        InventoryData.EnabledFeatures newFeatures = toFeatures(entry);
        TalteVexStatusChangeEvent.ChangeType changeType = computeChangeType(newPlayer, oldFeatures, newFeatures);
        fireStatusChange(changeType, uuid, player.getName(), oldFeatures, newFeatures);
    }

    /** New enabled-player entry; a null flag becomes false. */
    private EnabledPlayerEntry createEnabledEntry(UUID uuid, String name, Boolean inventory, Boolean enderchest, Boolean statistics, Boolean advancements) {
        EnabledPlayerEntry entry = new EnabledPlayerEntry(uuid.toString(), name);
        entry.setInventoryEnabled(inventory != null && inventory);
        entry.setEnderChestEnabled(enderchest != null && enderchest);
        entry.setStatisticsEnabled(statistics != null && statistics);
        entry.setAdvancementsEnabled(advancements != null && advancements);
        return entry;
    }

    /** Apply only the flags that are non-null, leaving the rest untouched. */
    private EnabledPlayerEntry applyFeatureFlags(EnabledPlayerEntry entry, Boolean inventory, Boolean enderchest, Boolean statistics, Boolean advancements) {
        // Each flag is optional - only non-null values touch the entry
        applyIfPresent(inventory, entry::setInventoryEnabled);
        applyIfPresent(enderchest, entry::setEnderChestEnabled);
        applyIfPresent(statistics, entry::setStatisticsEnabled);
        applyIfPresent(advancements, entry::setAdvancementsEnabled);
        return entry;
    }

    /** Forward a non-null flag value to its setter. */
    private void applyIfPresent(Boolean flag, java.util.function.Consumer<Boolean> setter) {
        if (flag != null) setter.accept(flag);
    }

    /**
     * Persist the enabled-player entry off the caller's thread; the storage
     * also gets the whole current list of enabled players.
     */
    private void saveEnabledEntryAsync(EnabledPlayerEntry entry) {
        scheduler.runAsync(() -> {
            synchronized (storageWriteLock) {
                // Skip when the entry was replaced or removed while the task waited
                if (enabledPlayers.get(UUID.fromString(entry.getUuid())) != entry) return;
                try {
                    storage.saveEnabledPlayer(entry, new ArrayList<>(enabledPlayers.values()));
                } catch (Exception e) {
                    plugin.getLogger().log(Level.SEVERE, "Failed to save enabled player entry", e);
                }
            }
        });
    }

    /** ENABLED for a brand-new player, UPDATED when flags differ, null when nothing changed. */
    private TalteVexStatusChangeEvent.ChangeType computeChangeType(boolean newPlayer, InventoryData.EnabledFeatures oldFeatures, InventoryData.EnabledFeatures newFeatures) {
        if (newPlayer) return TalteVexStatusChangeEvent.ChangeType.ENABLED;
        if (featuresDiffer(oldFeatures, newFeatures)) return TalteVexStatusChangeEvent.ChangeType.UPDATED;
        return null;
    }

    /** Dispatch the status-change event on the global region (no-op for a null type). */
    private void fireStatusChange(TalteVexStatusChangeEvent.ChangeType type, UUID uuid, String name, InventoryData.EnabledFeatures oldFeatures, InventoryData.EnabledFeatures newFeatures) {
        // A null type means nothing changed, so no event fires.
        if (type == null) return;
        TalteVexStatusChangeEvent event = new TalteVexStatusChangeEvent(uuid.toString(), name, oldFeatures, newFeatures, type);
        scheduler.runGlobal(() -> plugin.getServer().getPluginManager().callEvent(event));
    }

    /**
     * Turn on the requested features for the player.
     * Only true values are passed to updateEnabledFeatures (false is ignored, not
     * written), so existing per-feature flags are never downgraded.
     */
    public void setFeatureFlags(Player player, boolean inventory, boolean enderchest, boolean statistics) {
        // Advancements are always passed as null, so this never changes that flag. A new player
        // gets it as false.
        updateEnabledFeatures(player,
                inventory ? true : null,
                enderchest ? true : null,
                statistics ? true : null,
                null);
    }

    /** Turn on every supported feature flag for this player. */
    public void enableAllFeatures(Player player) {
        updateEnabledFeatures(player, true, true, true, true);
    }

    /** Disable tracking for a player and wipe all of their stored data. */
    public void disablePlayer(Player player) {
        disablePlayer(player, true);
    }

    /** Disable a player as {@link #disablePlayer(Player)} does, without the webhook notice. */
    public void disableSilently(Player player) {
        disablePlayer(player, false);
    }

    private void disablePlayer(Player player, boolean notify) {
        UUID uuid = player.getUniqueId();
        EnabledPlayerEntry existing;
        // Atomic with applySnapshot, which checks the roster under this lock -
        // the purge below can never be undone by a late async write
        synchronized (this) {
            // All four removals sit in one block under the instance monitor, which applySnapshot
            // and applyRemoteRow also hold while touching these maps.
            existing = enabledPlayers.remove(uuid);
            dataCache.remove(uuid);
            snapshotSeq.remove(uuid); // per-UUID ordering state must not outlive the player
            dirty.remove(uuid); // never let the sync path write this player back
        }
        // Runs outside the monitor and before the early return, so the name index is cleared even
        // when the player was already disabled.
        usernameToUuid.remove(player.getName().toLowerCase());
        if (existing == null) return; // already disabled - skip re-saving and re-firing events
        notifyVisibilityChanged();

        // Persist removal AND wipe the stored inventory data, off the caller's thread
        scheduler.runAsync(() -> {
            synchronized (storageWriteLock) {
            // Re-check the roster inside the lock: a quick re-enable in the gap
            // must not be undone by the purge
            if (enabledPlayers.containsKey(uuid)) return;
            try {
                if (isNetworkMode()) {
                    // Network mode: tombstone the row so every server drops the player
                    storage.tombstonePlayer(uuid);
                } else {
                    storage.deleteInventoryData(uuid);
                    storage.deleteEnabledPlayer(uuid, new ArrayList<>(enabledPlayers.values()));
                }
            } catch (Exception e) {
                plugin.getLogger().log(Level.WARNING, "Failed to delete data for " + uuid, e);
            }
            }
        });

        // Discord webhook: announce the disabled player
        if (notify && plugin.getDiscordWebhookNotifier() != null) plugin.getDiscordWebhookNotifier().notifyPlayerDisabled(player);

        // existing is non-null past the early return, so the old flags are always present. The new
        // features are null for DISABLED.
        InventoryData.EnabledFeatures oldFeatures = toFeatures(existing);
        TalteVexStatusChangeEvent event = new TalteVexStatusChangeEvent(uuid.toString(), player.getName(), oldFeatures, null, TalteVexStatusChangeEvent.ChangeType.DISABLED);
        scheduler.runGlobal(() -> plugin.getServer().getPluginManager().callEvent(event));
    }

    // Convert a stored entry into the EnabledFeatures object used in API/events
    private InventoryData.EnabledFeatures toFeatures(EnabledPlayerEntry e) {
        if (e == null) return null;
        return new InventoryData.EnabledFeatures(e.isInventoryEnabled(), e.isEnderChestEnabled(), e.isStatisticsEnabled(), e.isAdvancementsEnabled());
    }

    /** True when any capability flag differs between the two sets (null-safe). */
    private boolean featuresDiffer(InventoryData.EnabledFeatures a, InventoryData.EnabledFeatures b) {
        if (a == null && b == null) return false;
        if (a == null || b == null) return true;
        return a.isInventory() != b.isInventory()
                || a.isEnderchest() != b.isEnderchest()
                || a.isStatistics() != b.isStatistics()
                || a.isAdvancements() != b.isAdvancements();
    }

    // ---- Per-player visibility ----

    /** Whether the player is on the enabled list and the visibility mode is not FORCE_DISABLED. */
    public boolean isEnabledFor(UUID uuid) {
        // FORCE_DISABLED overrides the roster, so a listed player reads as not enabled.
        return enabledPlayers.containsKey(uuid) && !"FORCE_DISABLED".equals(plugin.getSettings().getVisibilityMode());
    }

    /** Per-feature flag; false when the player isn't enabled at all. */
    public boolean isFeatureEnabled(UUID uuid, String feature) {
        // Per-feature flags; an unknown feature key returns true
        EnabledPlayerEntry entry = enabledPlayers.get(uuid);
        if (entry == null) return false;
        switch (feature.toLowerCase()) {
            case "inventory": return entry.isInventoryEnabled();
            case "enderchest": return entry.isEnderChestEnabled();
            case "statistics": return entry.isStatisticsEnabled();
            case "advancements": return entry.isAdvancementsEnabled();
            default: return true;
        }
    }

    /**
     * True when the player is excluded from web-inventory entirely. Two sources:
     * the opt-out permission (always - even "ops visible" doesn't override an
     * explicit opt-out), and the OP flag while ops are configured as hidden.
     */
    public boolean isHidden(Player player) {
        return player.hasPermission("dimictech.webinv.hide")
                || (player.isOp() && !plugin.getSettings().isOpsVisible());
    }

    /**
     * Apply the visibility mode to a player: hidden players are disabled;
     * FORCE_ENABLED enables all features, FORCE_DISABLED disables, PERMISSION
     * decides by the enable permission; any other mode changes nothing.
     */
    public void applyStatusMode(Player player) {
        // Hidden is checked first, so FORCE_ENABLED cannot enable a hidden player.
        if (isHidden(player)) { disablePlayer(player); return; }
        String mode = plugin.getSettings().getVisibilityMode();
        if ("FORCE_ENABLED".equals(mode)) enableAllFeatures(player);
        else if ("FORCE_DISABLED".equals(mode)) disablePlayer(player);
        else if ("PERMISSION".equals(mode)) {
            if (player.hasPermission("dimictech.webinv.enable")) enableAllFeatures(player);
            else disablePlayer(player);
        }
    }

    /** Whether data collection is allowed for this player under the current visibility mode. */
    public boolean isEnabledForPlayer(Player player) {
        // Mode-aware: in PERMISSION/FORCE_ENABLED, being "enabled" doesn't require an entry in the enabled players list
        String mode = plugin.getSettings().getVisibilityMode();
        if ("FORCE_ENABLED".equals(mode)) return true;
        if ("FORCE_DISABLED".equals(mode)) return false;
        if ("PERMISSION".equals(mode)) return player.hasPermission("dimictech.webinv.enable");
        // Outside the three named modes, only the enabled list counts.
        return isEnabledFor(player.getUniqueId()); // other modes: the enabled list decides
    }

    /** Queue a snapshot that keeps the current online flag and is not persisted. */
    public void refreshSnapshot(Player player) {
        queuePlayerSnapshot(player, null, false);
    }

    /** Listener that receives each freshly applied snapshot. */
    public void setUpdateListener(Consumer<InventoryData> listener) {
        this.updateListener = listener;
    }

    /** Listener invoked whenever the set of enabled players or their flags change. */
    public void setVisibilityListener(Runnable listener) {
        this.visibilityListener = listener;
    }

    /** Notify the registered visibility listener that the roster changed. */
    private void notifyVisibilityChanged() {
        Runnable l = visibilityListener;
        if (l != null) l.run();
    }

    /**
     * Queue a full data snapshot. The capture runs on the calling thread, which
     * must own the player; serialization and the optional save run async.
     *
     * @param onlineOverride online flag to store instead of what Bukkit reports
     *                       (null keeps Bukkit's value)
     * @param persist        persist the result immediately
     */
    public void queuePlayerSnapshot(Player player, Boolean onlineOverride, boolean persist) {
        // This check is mode-aware, so in PERMISSION and FORCE_ENABLED a player outside the
        // enabled list is still captured. applySnapshot then drops that snapshot unless the player
        // is on the list.
        if (!isEnabledForPlayer(player)) return;

        PlayerSnapshot snap = captureSnapshot(player);
        // Bukkit may still report online=true while the player is quitting
        if (onlineOverride != null) snap.online = onlineOverride;
        // This stays null when markOnline has not run for this join, and always in single-server
        // mode. With a null session the finally block in applySnapshot never removes the
        // local-online entry.
        snap.session = localOnline.get(snap.uuid); // null when join snapshots ran before markOnline
        snap.seq = snapshotCounter.incrementAndGet();
        // Recorded before the async task starts, so any snapshot queued earlier for this player is
        // already outdated when it reaches applySnapshot. The counter is shared by all players;
        // only the order per player matters.
        snapshotSeq.put(snap.uuid, snap.seq);

        scheduler.runAsync(() -> applySnapshot(snap, persist));
    }

    /** Capture an offline snapshot and apply + persist it on the calling thread. */
    public void saveOfflineSnapshot(Player player) {
        if (!isEnabledForPlayer(player)) return;

        PlayerSnapshot snap = captureSnapshot(player);
        snap.online = false;
        snap.session = localOnline.get(snap.uuid);
        snap.seq = snapshotCounter.incrementAndGet();
        snapshotSeq.put(snap.uuid, snap.seq);

        // Serialization and the storage write run on the calling thread here, not async.
        applySnapshot(snap, true);
    }

    /**
     * Copy the player's state into a plain snapshot: items are cloned, no
     * serialization happens here. Must run on the thread that owns the player.
     */
    private PlayerSnapshot captureSnapshot(Player player) {
        PlayerSnapshot s = new PlayerSnapshot();
        s.uuid = player.getUniqueId();
        s.playerName = player.getName();
        s.online = player.isOnline();

        // Inventory
        s.inventoryCopy = cloneItems(player.getInventory().getStorageContents());
        s.armorCopy = cloneItems(player.getInventory().getArmorContents());
        s.offhandCopy = player.getInventory().getItemInOffHand().clone();
        s.enderChestCopy = cloneItems(player.getEnderChest().getContents());

        // Stats
        s.health = player.getHealth();
        s.foodLevel = player.getFoodLevel();
        s.saturation = player.getSaturation();
        s.level = player.getLevel();
        s.exp = player.getExp();
        s.gameMode = player.getGameMode().name();

        // Extended stats
        s.maxHealth = maxHealthOf(player);
        s.armorValue = armorValueOf(player);
        s.stats = collectStatistics(player);

        // Group info from the permission hook
        PlayerChatInfo chat = collectGroupInfo(player);
        s.prefix = chat.prefix;
        s.suffix = chat.suffix;
        s.primaryGroup = chat.primaryGroup;
        s.prefixHtml = chat.prefixHtml;
        s.suffixHtml = chat.suffixHtml;

        // Advancements
        s.advancements = (!plugin.getSettings().isAdvancementsEnabled() || !isFeatureEnabled(player.getUniqueId(), "advancements"))
            ? Collections.emptyList() : collectAdvancements(player);

        // Potion effects
        s.potionEffects = collectPotionEffects(player);

        // Dynmap URL
        s.dynmapUrl = getDynmapUrl(player);

        // Custom statistics registered through the API
        s.customStatistics = collectCustomStatistics(player);

        // Bedrock players: flag + skin texture
        BedrockPlayerResolver br = plugin.getBedrockPlayerResolver();
        if (br != null && br.isBedrockPlayer(s.uuid)) {
            s.bedrock = true;
            s.skinTexture = br.getSkinId(player);
        }

        // mcMMO power level and skill levels, when the hook is active
        McMmoHook mcmmo = plugin.getSkillsIntegration();
        if (mcmmo != null && mcmmo.isHooked()) {
            s.mcmmoEnabled = true;
            s.mcmmoPowerLevel = mcmmo.getPowerLevel(player);
            s.mcmmoSkills = mcmmo.getSkillLevels(player);
        }

        return s;
    }

    private double maxHealthOf(Player player) {
        return com.taltevex.core.AttributeHelper.getMaxHealth(player);
    }

    private int armorValueOf(Player player) {
        // The cast truncates, e.g. 7.9 armor points become 7.
        return (int) com.taltevex.core.AttributeHelper.getArmor(player);
    }

    /** Statistic constants by name, resolved once; null where a constant is
     *  missing on this server version. */
    private static final String[] STAT_KEYS = {
        "play_one_minute", "deaths", "player_kills", "mob_kills",
        "walk_one_cm", "sprint_one_cm", "jump", "damage_dealt", "damage_taken"
    };
    // published as a complete array - readers never see a half-filled table
    private static volatile Statistic[] statTypes;

    /**
     * Two threads can both find the table empty and build it. Both produce the same contents, so
     * either write is fine.
     */
    private static Statistic[] resolveStatistics() {
        Statistic[] types = statTypes;
        if (types != null) return types;
        types = new Statistic[STAT_KEYS.length];
        for (int i = 0; i < STAT_KEYS.length; i++) {
            try {
                // Example: "play_one_minute" becomes PLAY_ONE_MINUTE. Locale.ROOT keeps the case
                // mapping independent of the server locale.
                types[i] = Statistic.valueOf(STAT_KEYS[i].toUpperCase(java.util.Locale.ROOT));
            } catch (RuntimeException | LinkageError ignored) {
                types[i] = null; // missing on this version - skipped at read time
            }
        }
        statTypes = types;
        return types;
    }

    /** Vanilla statistics by key; ones that can't be read are left out. */
    private Map<String, Integer> collectStatistics(Player player) {
        Map<String, Integer> stats = new HashMap<>();
        Statistic[] types = resolveStatistics();
        for (int i = 0; i < types.length; i++) {
            if (types[i] == null) continue;
            try {
                // A statistic that throws here is left out of the map rather than stored as 0.
                stats.put(STAT_KEYS[i], player.getStatistic(types[i]));
            } catch (RuntimeException | LinkageError ignored) {
                // this statistic can't be read - leave it out
            }
        }
        return stats;
    }

    /**
     * Prefix from the permission hook; suffix and primary group only when the
     * hook is the LuckPerms one. Also computes the HTML forms of prefix/suffix.
     */
    private PlayerChatInfo collectGroupInfo(Player player) {
        PlayerChatInfo info = new PlayerChatInfo();
        if (plugin.getPermissionHook() == null) return info;
        info.prefix = plugin.getPermissionHook().getPrefix(player);
        // Suffix/primary-group only come from the LuckPerms hook
        if (plugin.getPermissionHook() instanceof com.taltevex.core.LuckPermsHook) {
            com.taltevex.core.LuckPermsHook lp = (com.taltevex.core.LuckPermsHook) plugin.getPermissionHook();
            info.suffix = lp.getSuffix(player);
            info.primaryGroup = lp.getPrimaryGroup(player);
        }
        // HTML forms of prefix and suffix
        info.prefixHtml = com.taltevex.core.ColorCodeHtml.toHtml(info.prefix);
        info.suffixHtml = com.taltevex.core.ColorCodeHtml.toHtml(info.suffix);
        return info;
    }

    /** All advancements except recipes and roots, with their completion state.
     *  Any failure yields what was collected so far. */
    private List<InventoryData.AdvancementData> collectAdvancements(Player player) {
        List<InventoryData.AdvancementData> advancements = new ArrayList<>();
        try {
            java.util.Iterator<Advancement> it = Bukkit.advancementIterator();
            while (it.hasNext()) {
                Advancement adv = it.next();
                NamespacedKey key = adv.getKey();
                // Both checks look at the key path only, not the namespace; roots are "<category>/root".
                if (key.getKey().startsWith("recipes/") || key.getKey().endsWith("/root")) continue;
                AdvancementProgress progress = player.getAdvancementProgress(adv);
                // Description stays empty
                advancements.add(new InventoryData.AdvancementData(key.toString(),
                    ItemConverter.toDisplayName(key.getKey()), "", progress.isDone()));
            }
        } catch (Exception ignored) {}
        return advancements;
    }

    /** Active potion effects; duration in seconds. */
    private List<InventoryData.PotionEffectData> collectPotionEffects(Player player) {
        List<InventoryData.PotionEffectData> effects = new ArrayList<>();
        try {
            for (PotionEffect effect : player.getActivePotionEffects()) {
                effects.add(new InventoryData.PotionEffectData(effect.getType().getKey().getKey().toUpperCase(java.util.Locale.ROOT),
                    effect.getAmplifier(), effect.getDuration() / 20, effect.isAmbient()));
            }
        } catch (Exception ignored) {}
        return effects;
    }

    /** Values of the custom statistics registered through the API, clamped to
     *  at least 0; null when none are registered. */
    private Map<String, Long> collectCustomStatistics(Player player) {
        TalteVexApiImpl api = plugin.getApi();
        // Returns null, not an empty map, when nothing is registered; applySnapshot stores it
        // as-is.
        if (api == null || api.getRegisteredStatistics().isEmpty()) return null;
        Map<String, Long> values = new HashMap<>();
        for (CustomStatistic statistic : api.getRegisteredStatistics()) {
            try {
                // Negative values are stored as 0, e.g. -5 becomes 0. Throwable is caught so that
                // one failing statistic cannot stop the snapshot.
                values.put(statistic.getId(), Math.max(0L, statistic.getValue().applyAsLong(player)));
            } catch (Throwable e) {
                // a failing statistic is simply omitted
                plugin.getLogger().log(java.util.logging.Level.FINE,
                        "Statistic " + statistic.getId() + " failed", e);
            }
        }
        return values;
    }

    private String getDynmapUrl(Player player) {
        if (plugin.getDynmapHook() != null && plugin.getDynmapHook().isHooked()) {
            return plugin.getDynmapHook().buildMapLink(player, plugin.getSettings().getBaseUrl());
        }
        return null;
    }

    /** Group info of one player. */
    static final class PlayerChatInfo {
        String prefix, suffix, primaryGroup;
        String prefixHtml, suffixHtml; // prefix/suffix HTML, parsed once here
    }

    /**
     * Serialize a captured snapshot off the entity thread, cache it unless a
     * newer snapshot exists or the player was disabled meanwhile, optionally
     * persist it, then notify the update listener and fire the data event.
     */
    private void applySnapshot(PlayerSnapshot s, boolean persist) {
        try {
            InventoryData data = new InventoryData(s.uuid.toString(), s.playerName);
            data.setOnline(s.online);
            data.setServer(serverName); // null in single-server mode
            data.setHealth(s.health);
            data.setMaxHealth(s.maxHealth);
            data.setFoodLevel(s.foodLevel);
            data.setSaturation(s.saturation);
            data.setLevel(s.level);
            data.setExperience(s.exp);
            data.setGameMode(s.gameMode);
            data.setArmorValue(s.armorValue);
            data.setStatistics(s.stats);

            // Group info (prefix, suffix, primary group)
            data.setPrefix(s.prefix != null ? s.prefix : "");
            data.setSuffix(s.suffix != null ? s.suffix : "");
            data.setPrefixHtml(s.prefixHtml != null ? s.prefixHtml : "");
            data.setSuffixHtml(s.suffixHtml != null ? s.suffixHtml : "");
            data.setPrimaryGroup(s.primaryGroup != null ? s.primaryGroup : "");

            // Advancements
            data.setAdvancements(s.advancements);

            // Potion effects
            data.setPotionEffects(s.potionEffects);

            // Dynmap URL
            data.setDynmapUrl(s.dynmapUrl);

            // Bedrock: skin texture + flag - on a missing texture,
            // keep the previously known value
            data.setBedrock(s.bedrock);
            data.setCustomStatistics(s.customStatistics);
            String skinId = s.skinTexture;
            // Only Bedrock players fall back to the cached texture; for others a null texture
            // stays null.
            if (skinId == null && s.bedrock) {
                InventoryData existing = dataCache.get(s.uuid);
                skinId = existing != null ? existing.getSkinTexture() : null;
            }
            data.setSkinTexture(skinId);

            // mcMMO - fetched on the entity thread
            data.mcmmoEnabled = s.mcmmoEnabled;
            data.mcmmoPowerLevel = s.mcmmoPowerLevel;
            data.mcmmoSkills = s.mcmmoSkills;

            // Inventory: item serialization happens here, off the entity thread
            data.setInventory(ItemConverter.toItemDataList(s.inventoryCopy, plugin));
            data.setArmor(ItemConverter.toItemDataList(s.armorCopy, plugin));
            data.setOffhand(ItemConverter.toItemData(s.offhandCopy, plugin));
            data.setEnderChest(ItemConverter.toItemDataList(s.enderChestCopy, plugin));

            // An older snapshot must not overwrite the newer state, and a player
            // disabled since the capture must not get their data back
            synchronized (this) {
                Long latest = snapshotSeq.get(s.uuid);
                if ((latest != null && latest > s.seq) || !enabledPlayers.containsKey(s.uuid)) return;
                dataCache.put(s.uuid, data);
            }

            // Network mode: a live, non-persisted snapshot is written by the next sync round
            if (!persist && isNetworkMode() && s.online) dirty.add(s.uuid);

            if (persist) {
                // serialized against the other storage writes; re-check the roster inside the lock
                synchronized (storageWriteLock) {
                if (enabledPlayers.containsKey(s.uuid)) storage.saveInventoryData(data);
                }
            }

            Consumer<InventoryData> listener = updateListener;
            if (listener != null) {
                listener.accept(data);
            }

            // Event must be dispatched on the GLOBAL region
            scheduler.runGlobal(() -> plugin.getServer().getPluginManager()
                    .callEvent(new PlayerDataUpdatedEvent(s.uuid.toString(), s.playerName, data)));
        } catch (Exception e) {
            // Failures of a persisted snapshot log as warnings; routine refreshes log at FINE.
            plugin.getLogger().log(persist ? Level.WARNING : Level.FINE,
                    "Serialization/save error for " + s.playerName, e);
        } finally {
            // leave-snapshot done: drop the local-online entry - but only when
            // THIS session is still the current one (a rejoin gets a new session)
            if (persist && !s.online && s.session != null) {
                localOnline.remove(s.uuid, s.session);
                dirty.remove(s.uuid);
            }
        }
    }

    /** Deep-copy item stacks on the entity thread (ItemStack.clone()). */
    private ItemStack[] cloneItems(ItemStack[] items) {
        // A null array becomes an empty one, never null.
        if (items == null) return new ItemStack[0];
        ItemStack[] copy = new ItemStack[items.length];
        for (int i = 0; i < items.length; i++) {
            // Null slots stay null and the array keeps its length, so slot positions survive into
            // ItemConverter.
            copy[i] = items[i] != null ? items[i].clone() : null;
        }
        return copy;
    }

    /** Set the in-memory online flag of a cached player. */
    public void setOnlineFlag(UUID uuid, boolean online) {
        InventoryData data = dataCache.get(uuid);
        if (data != null) {
            data.setOnline(online);
        }
    }

    /**
     * Listener called with the player name when a row synced from another
     * server disables a player that was enabled here.
     */
    public void setRemoteDisableListener(Consumer<String> listener) {
        this.remoteDisableListener = listener;
    }
    private volatile Consumer<String> remoteDisableListener;

    // ---- Shared-DB network sync ----

    /** A local player joined: record a new local session and, for an enabled
     *  player, mark the cached data and the stored row online. */
    public void markOnline(Player player) {
        if (!isNetworkMode()) return;
        UUID uuid = player.getUniqueId();
        // Every join gets a new session number, replacing any earlier one for the same uuid.
        localOnline.put(uuid, sessionCounter.incrementAndGet());
        // The session is recorded before this return, so a player without an entry still has one
        // to remove on quit.
        if (!enabledPlayers.containsKey(uuid)) return;
        InventoryData cached = dataCache.get(uuid);
        if (cached != null) {
            cached.setOnline(true);
            cached.setServer(serverName);
        }
        // DB write off the calling thread
        scheduler.runAsync(() -> {
            try {
                storage.setOnline(uuid);
            } catch (Exception e) {
                plugin.getLogger().log(Level.WARNING, "Failed to mark " + player.getName() + " online", e);
            }
        });
    }

    /** A local player quits: queue a final offline snapshot that is persisted.
     *  In network mode a player without data collection just leaves the
     *  local-online set. */
    public void onPlayerQuit(Player player) {
        if (isEnabledForPlayer(player)) {
            // The snapshot is persisted and marked offline; applySnapshot drops the local-online
            // entry once it finishes.
            queuePlayerSnapshot(player, false, true);
        } else if (isNetworkMode()) {
            // There is no snapshot to release the entry here, so it is dropped directly.
            localOnline.remove(player.getUniqueId());
        }
    }

    /** Start the batched network sync; a no-op in single-server mode. */
    public void startSyncTask() {
        // Calling this again while the task is running does nothing.
        if (!isNetworkMode() || syncTaskId != -1) return;
        // At 20 ticks per second, a 30 s interval is 600 ticks for both the delay and the period.
        long ticks = plugin.getSettings().getNetworkSyncInterval() * 20L;
        syncTaskId = scheduler.runAsyncRepeating(this::runNetworkSync, ticks, ticks);
    }

    // Single-flight guard: a sync that runs longer than the interval must
    // skip its following invocations instead of piling up IO
    private final AtomicBoolean syncRunning = new AtomicBoolean();

    private void runNetworkSync() {
        // closing is checked first, so a tick after shutdown does nothing. compareAndSet lets one
        // sync run at a time; later ticks return instead of waiting.
        if (closing || !syncRunning.compareAndSet(false, true)) return;
        try {
            // 1) Push the local players changed since the last round
            for (Iterator<UUID> it = dirty.iterator(); it.hasNext();) {
                UUID uuid = it.next();
                // dirty is cleared BEFORE the write: an update mark set while
                // the write runs must survive for the next round, or the new
                // data would stay unpublished until the next change
                it.remove();
                saveDataFor(uuid);
            }
            // 2) Import the rows changed in the DB
            syncRemoteRows();
            // 3) Tombstone purge about once per PURGE_EVERY_MS
            long interval = plugin.getSettings().getNetworkSyncInterval() * 1000L;
            // Counts rounds until their total time reaches an hour. Example: a 30 s interval gives
            // 30000 ms per round, so the purge runs when syncTicks reaches 120. The product is
            // computed as a long, so the int counter cannot overflow it.
            if (++syncTicks * interval >= PURGE_EVERY_MS) {
                syncTicks = 0;
                storage.purgeTombstones(TOMBSTONE_TTL_MS);
            }
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Network sync failed: " + e.getMessage());
        } finally {
            syncRunning.set(false);
        }
    }

    /**
     * Read up to SYNC_MAX_PAGES pages of row meta after the sync cursor and
     * import the rows that are newer than what this server holds.
     */
    private void syncRemoteRows() throws Exception {
        // This is the field object itself, not a copy. advanceSyncCursor updates it in place, so
        // the position carries into the next round. One round reads at most 10 × 500 = 5000 row
        // metas.
        PagingWindows.PagingState paging = syncCursor;
        for (int page = 0; page < SYNC_MAX_PAGES; page++) {
            List<Storage.RowMeta> metas = storage.loadRowMeta(
                    paging.getCursorTs(), paging.getCursorId(), SYNC_BATCH);
            advanceSyncCursor(paging, metas, SYNC_BATCH);
            List<UUID> changed = new ArrayList<>();
            for (Storage.RowMeta m : metas) {
                if (m.uuid() == null) continue;
                if (PagingWindows.isAllowedWithOverride(localOnline.containsKey(m.uuid()),
                        m.updatedAt(), rowVersions.get(m.uuid()), m.disabled())) changed.add(m.uuid());
            }
            if (!changed.isEmpty()) {
                for (Storage.NetworkRow row : storage.loadNetworkRows(changed)) applyRemoteRow(row);
            }
            if (!paging.isPaging()) break; // caught up to the feed head
        }
    }

    private void applyRemoteRow(Storage.NetworkRow row) {
        UUID uuid = row.uuid();
        EnabledPlayerEntry removed = null;
        InventoryData fresh = null;
        synchronized (this) {
            // Re-checked under the same monitor as all local writes of this uuid
            if (!PagingWindows.isAllowedWithOverride(localOnline.containsKey(uuid), row.updatedAt(),
                    rowVersions.get(uuid), row.entry() == null)) return;
            // The accepted updated_at becomes the baseline that the next check for this player
            // compares against.
            rowVersions.put(uuid, row.updatedAt());
            if (row.entry() == null) {
                // Tombstone: the player was disabled on another server
                removed = enabledPlayers.remove(uuid);
                dataCache.remove(uuid);
                snapshotSeq.remove(uuid);
                dirty.remove(uuid);
            } else {
                // put returns the previous entry, which drives the name-index cleanup and the
                // feature comparison below.
                removed = enabledPlayers.put(uuid, row.entry());
                // A row without data keeps the cached object and only refreshes its online flag
                // and server name. With neither row data nor a cached object, nothing is cached
                // and no update listener fires.
                InventoryData d = row.data() != null ? row.data() : dataCache.get(uuid);
                if (d != null) {
                    d.setOnline(row.online());
                    d.setServer(row.serverName());
                    dataCache.put(uuid, d);
                    fresh = d;
                }
            }
        }
        if (removed != null && removed.getName() != null) {
            // The two-argument remove drops the name only if it still maps to this uuid, so
            // another player who now uses that name keeps the mapping.
            usernameToUuid.remove(removed.getName().toLowerCase(), uuid);
        }
        if (row.entry() == null) {
            if (removed != null) {
                notifyVisibilityChanged();
                Consumer<String> cb = remoteDisableListener;
                if (cb != null && removed.getName() != null) cb.accept(removed.getName());
            }
            return;
        }
        if (row.name() != null) usernameToUuid.put(row.name().toLowerCase(), uuid);
        if (removed == null || featuresDiffer(toFeatures(removed), toFeatures(row.entry()))) {
            notifyVisibilityChanged();
        }
        Consumer<InventoryData> listener = updateListener;
        if (fresh != null && listener != null) listener.accept(fresh);
    }

    public InventoryData getDataByName(String name) {
        // Lookups are case-insensitive because every write to the index lowercases the name.
        UUID uuid = usernameToUuid.get(name.toLowerCase());
        return uuid != null ? dataCache.get(uuid) : null;
    }

    public InventoryData getData(UUID uuid) {
        return dataCache.get(uuid);
    }

    /** Mapper used to deep-copy data for the view. */
    private static final ObjectMapper VIEW_MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * Returns a copy of the data object for display. The cached original never
     * changes; the copy gets empty blocks for every feature that is off in the
     * config or disabled for this player.
     */
    public InventoryData filterForView(InventoryData data) {
        if (data == null) return null;
        // The Jackson round-trip produces an independent copy, so the blanking below leaves the
        // cached object untouched. Unknown properties are ignored.
        InventoryData copy = VIEW_MAPPER.convertValue(data, InventoryData.class);
        // The stored uuid string must parse; a malformed one throws here.
        UUID uuid = UUID.fromString(data.getPlayerUuid());
        PluginConfig s = plugin.getSettings();
        // A block stays visible only when both the config switch and the player's own flag are on.
        boolean showInventory = s.isInventoryEnabled() && isFeatureEnabled(uuid, "inventory");
        boolean showEnderChest = s.isEnderchestEnabled() && isFeatureEnabled(uuid, "enderchest");
        boolean showStatistics = s.isStatisticsEnabled() && isFeatureEnabled(uuid, "statistics");
        boolean showAdvancements = s.isAdvancementsEnabled() && isFeatureEnabled(uuid, "advancements");
        if (!showInventory) {
            copy.setInventory(Collections.emptyList());
            copy.setArmor(Collections.emptyList());
            copy.setOffhand(null);
        }
        if (!showEnderChest) copy.setEnderChest(Collections.emptyList());
        // Turning statistics off blanks both the vanilla and the custom statistics.
        if (!showStatistics) { copy.setStatistics(Collections.emptyMap()); copy.setCustomStatistics(Collections.emptyMap()); }
        if (!showAdvancements) copy.setAdvancements(Collections.emptyList());
        copy.setEnabledFeatures(new InventoryData.EnabledFeatures(showInventory, showEnderChest, showStatistics, showAdvancements));
        return copy;
    }

    /** Cached data of all enabled players, as a new list. */
    public Collection<InventoryData> getAllEnabledPlayers() {
        List<InventoryData> list = new ArrayList<>();
        // In FORCE_DISABLED no player is listed
        if ("FORCE_DISABLED".equals(plugin.getSettings().getVisibilityMode())) return list;
        for (UUID uuid : enabledPlayers.keySet()) {
            InventoryData data = dataCache.get(uuid);
            if (data != null) list.add(data);
        }
        return list;
    }

    /**
     * Start the repeating auto-save task: each round queues a snapshot per
     * enabled online player on that player's own scheduler, then saves all.
     */
    public void startAutoSave(TaskScheduler scheduler, int intervalSeconds) {
        // Zero or a negative interval leaves auto-save off.
        if (intervalSeconds <= 0) return;
        // Same conversion as the sync task: 300 s becomes 6000 ticks.
        long interval = intervalSeconds * 20L;
        saveTaskId = scheduler.runAsyncRepeating(() -> {
            scheduleOnlineSaves(scheduler);
            saveAll();
        }, interval, interval);
        plugin.getLogger().info("Auto-save enabled every " + intervalSeconds + " seconds");
    }

    /** Hand the online snapshots to their owning scheduler contexts. */
    private void scheduleOnlineSaves(TaskScheduler scheduler) {
        for (Player p : plugin.getServer().getOnlinePlayers()) {
            if (isEnabledFor(p.getUniqueId())) {
                scheduler.runOnEntity(p, () -> {
                    // Checked again on the entity scheduler because the player may leave between
                    // the loop and the task running.
                    if (p.isOnline()) {
                        // Not persisted here. saveAll runs right after scheduling and may write
                        // before these async snapshots complete.
                        queuePlayerSnapshot(p, true, false);
                    }
                });
            }
        }
    }

    /** Cancel repeating tasks. */
    public void stopTasks(TaskScheduler scheduler) {
        if (saveTaskId != -1) {
            scheduler.cancelTask(saveTaskId);
            saveTaskId = -1;
        }
        if (syncTaskId != -1) {
            scheduler.cancelTask(syncTaskId);
            syncTaskId = -1;
        }
    }

    /**
     * Shutdown: stops the network sync from writing, marks this server's
     * players offline in network mode and closes the storage.
     */
    public void shutdown() {
        // A round that is already running is not stopped by this flag, which is checked only when
        // a round starts.
        closing = true; // a sync tick that fires after this must not write for us
        if (storage != null) {
            if (isNetworkMode()) {
                try {
                    storage.markServerOffline();
                } catch (Exception e) {
                    plugin.getLogger().log(Level.WARNING, "Failed to mark this server's players offline", e);
                }
            }
            storage.shutdown();
        }
    }

    public Storage getStorage() {
        return storage;
    }

    /** Register a custom storage provider. */
    public void registerStorage(StorageProvider provider) {
        storageRegistry.register(provider);
    }

    /**
     * Migrate all data from the current storage backend to the specified target storage backend.
     * @param targetType The technical name of the destination storage backend (e.g., "json", "mysql").
     * @return The number of players successfully migrated.
     */
    public int migrateTo(String targetType) {
        Storage target = storageRegistry.create(targetType, plugin);
        if (target == null) {
            plugin.getLogger().warning("Invalid target storage type: " + targetType);
            return 0;
        }

        try {
            target.init();
            if (!target.isAvailable()) {
                throw new IllegalStateException("Target storage is not available. Check database configuration.");
            }

            Collection<EnabledPlayerEntry> players = storage.loadEnabledPlayers();
            int migrated = 0;
            for (EnabledPlayerEntry entry : players) {
                try {
                    UUID uuid = UUID.fromString(entry.getUuid());
                    InventoryData data = storage.loadInventoryData(uuid);

                    // Migrate metadata first so the target storage knows about this player
                    target.saveEnabledPlayer(entry, players);

                    if (data != null) {
                        target.saveInventoryData(data);
                    }

                    // A player with no inventory data still counts as migrated.
                    migrated++;
                    plugin.getLogger().info("Migrated player: " + entry.getName());
                } catch (Exception e) {
                    plugin.getLogger().warning("Failed to migrate player " + entry.getName() + ": " + e.getMessage());
                }
            }

            // Final explicit save of all entries
            target.saveEnabledPlayers(players);

            plugin.getLogger().info("Migration complete. " + migrated + " players migrated to " + targetType);

            // Migrate transactions
            try {
                plugin.getLogger().info("Migrating transactions...");
                // At most 100000 transactions are requested from the source.
                List<Transaction> trxs = new ArrayList<>(storage.loadTransactions(100000));
                // Saved in reverse of the loaded order
                Collections.reverse(trxs);
                for (Transaction trx : trxs) {
                    target.saveTransaction(trx);
                }
                plugin.getLogger().info("Migrated " + trxs.size() + " transactions.");
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to migrate transactions: " + e.getMessage());
            }

            target.shutdown();
            return migrated;
        } finally {
            // Ensure target storage is shut down even on error
            target.shutdown();
        }
    }

    /** Plain copy of one player's state, captured on the entity thread and
     *  serialized off it in applySnapshot. */
    static final class PlayerSnapshot {
        UUID uuid;
        String playerName;
        boolean online;
        double health;
        double maxHealth;
        int foodLevel;
        float saturation;
        int armorValue;
        Map<String, Integer> stats;
        // Group info
        String prefix, suffix, primaryGroup;
        String prefixHtml, suffixHtml;
        // Advancements
        List<InventoryData.AdvancementData> advancements;
        // Potion effects
        List<InventoryData.PotionEffectData> potionEffects;
        // Dynmap URL
        String dynmapUrl;
        // Bedrock
        boolean bedrock;
        String skinTexture; // null = not Bedrock / none
        Map<String, Long> customStatistics; // null = no custom statistics registered
        int level;
        float exp;
        String gameMode;
        // mcMMO - fetched on the entity thread (read-only lookups)
        boolean mcmmoEnabled;
        int mcmmoPowerLevel;
        Map<String, Integer> mcmmoSkills;
        ItemStack[] inventoryCopy;
        ItemStack[] armorCopy;
        ItemStack offhandCopy;
        ItemStack[] enderChestCopy;
        long seq;
        Long session; // local session at snapshot time (null = none); the local-online
                      // entry is only dropped while this session is still current
    }

    /**
     * Wrapper holding the list of enabled players.
     */
    public static class EnabledPlayersFile {
        private List<EnabledPlayerEntry> players;
        public EnabledPlayersFile() {
        }

        public EnabledPlayersFile(List<EnabledPlayerEntry> players) {
            this.players = players;
        }

        public List<EnabledPlayerEntry> getPlayers() {
            return players;
        }

        public void setPlayers(List<EnabledPlayerEntry> players) {
            this.players = players;
        }
    }

    /**
     * One enabled player with its per-feature flags.
     */
    public static class EnabledPlayerEntry {
        private String uuid;
        private String name;
        /**
         * Both constructors leave all four flags on; createEnabledEntry sets each one explicitly.
         */
        private boolean inventoryEnabled = true;
        private boolean enderChestEnabled = true;
        private boolean statisticsEnabled = true;
        private boolean advancementsEnabled = true;

        public EnabledPlayerEntry() {
        }

        public EnabledPlayerEntry(String uuid, String name) {
            this.uuid = uuid;
            this.name = name;
        }

        public String getUuid() {
            return uuid;
        }

        public void setUuid(String uuid) {
            this.uuid = uuid;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public boolean isInventoryEnabled() {
            return inventoryEnabled;
        }

        public void setInventoryEnabled(boolean inventoryEnabled) {
            this.inventoryEnabled = inventoryEnabled;
        }

        public boolean isEnderChestEnabled() {
            return enderChestEnabled;
        }

        public void setEnderChestEnabled(boolean enderChestEnabled) {
            this.enderChestEnabled = enderChestEnabled;
        }

        public boolean isStatisticsEnabled() {
            return statisticsEnabled;
        }

        public void setStatisticsEnabled(boolean statisticsEnabled) {
            this.statisticsEnabled = statisticsEnabled;
        }

        public boolean isAdvancementsEnabled() {
            return advancementsEnabled;
        }

        public void setAdvancementsEnabled(boolean advancementsEnabled) {
            this.advancementsEnabled = advancementsEnabled;
        }
    }
}
