/*
 * Adapts the LuckPerms API to the plugin's permission-hook contract, so the plugin can read
 * prefixes, suffixes and group membership and can grant, revoke or set groups. The constructor
 * looks up the LuckPerms service at once. If the service is absent or the lookup throws, luckPerms
 * stays null, and each query and change method then returns null, false or an empty list. Each
 * write fetches the user with a short blocking retry, changes its in-memory data, then saves it on
 * an async task. A recalculation listener, held in a static field shared across instances, pushes
 * each permission change into the data manager's per-player snapshot.
 */
package com.taltevex.core;

import com.taltevex.TalteVexPlugin;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.stream.Collectors;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.event.EventSubscription;
import net.luckperms.api.event.user.UserDataRecalculateEvent;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.user.User;
import net.luckperms.api.node.types.InheritanceNode;

import org.bukkit.Bukkit;
import org.bukkit.plugin.RegisteredServiceProvider;

public class LuckPermsHook extends AbstractPermissionHook {

    private static final String ACTION_ADD_GROUP = "addGroup";
    private static final String USER_NOT_FOUND = "User not found";
    private LuckPerms luckPerms;
    private final TalteVexPlugin plugin;

    /**
     * Static so that a newer hook instance can close the listener of an older one, which leaves
     * one recalculation listener registered however many hooks are built; volatile so that the
     * swap is seen across threads.
     */
    private static volatile EventSubscription<UserDataRecalculateEvent> userDataSubscription;

    public LuckPermsHook(TalteVexPlugin plugin) {
        super(plugin.getLogger());
        this.plugin = plugin;
        // Hooking runs during construction, so isAvailable already reflects the result when the
        // registry checks it.
        hookLuckPerms();
    }

    private void hookLuckPerms() {
        try {
            // A null registration leaves luckPerms null, which every guard below treats as "not
            // hooked".
            RegisteredServiceProvider<LuckPerms> provider = Bukkit.getServicesManager().getRegistration(LuckPerms.class);
            if (provider != null) {
                luckPerms = provider.getProvider();

                // Drop a subscription left over from an earlier hook instance
                var old = userDataSubscription;
                if (old != null) {
                    old.close();
                }

                userDataSubscription = luckPerms.getEventBus()
                        .subscribe(plugin, UserDataRecalculateEvent.class, this::onUserDataRecalculate);
                logger.info("Hooked into LuckPerms! Live updates enabled.");
            }
        } catch (NoClassDefFoundError | Exception e) {
            luckPerms = null;
            logger.warning("Failed to hook LuckPerms: " + e.getMessage());
        }
    }

    /**
     * Returns early when the data manager is missing or the user is not an online player. The
     * refresh runs on the player's own scheduler and checks online and enabled state again,
     * because either can change between scheduling and running.
     */
    private void onUserDataRecalculate(UserDataRecalculateEvent event) {
        var dataManager = plugin != null ? plugin.getDataManager() : null;
        if (dataManager == null) return;

        org.bukkit.entity.Player player = Bukkit.getPlayer(event.getUser().getUniqueId());
        if (player == null) return;

        plugin.getScheduler().runOnEntity(player, () -> {
            if (player.isOnline() && plugin.getDataManager().isEnabledForPlayer(player)) {
                plugin.getDataManager().refreshSnapshot(player);
            }
        });
    }

    @Override
    public String getPrefix(org.bukkit.entity.Player player) {
        if (luckPerms == null) return null;
        try {
            // getUser only returns users LuckPerms has already loaded, so an unloaded player
            // yields null here rather than a storage lookup.
            User user = luckPerms.getUserManager().getUser(player.getUniqueId());
            if (user == null) return null;

            String prefix = user.getCachedData().getMetaData().getPrefix();

            if (prefix != null && !prefix.isEmpty()) {
                return prefix;
            }

            // Falls back to the primary group name with its first letter capitalised, for example
            // "vip" becomes "[Vip]"; the "default" group gets no fallback. An empty group name
            // makes charAt throw, which the catch turns into null.
            String primaryGroup = user.getPrimaryGroup();
            if (primaryGroup != null && !primaryGroup.equals("default")) {
                return "[" + Character.toUpperCase(primaryGroup.charAt(0)) + primaryGroup.substring(1) + "]";
            }

            // At this point prefix is null or empty and is returned unchanged.
            return prefix;
        } catch (Exception ignored) {
            return null;
        }
    }

    @Override
    public String getSuffix(org.bukkit.entity.Player player) {
        if (luckPerms == null) return null;
        try {
            User user = luckPerms.getUserManager().getUser(player.getUniqueId());
            if (user == null) return null;

            return user.getCachedData().getMetaData().getSuffix();
        } catch (Exception ignored) {
            return null;
        }
    }

    @Override
    public String getPrimaryGroup(org.bukkit.entity.Player player) {
        if (luckPerms == null) return null;
        try {
            User user = luckPerms.getUserManager().getUser(player.getUniqueId());
            if (user == null) return null;
            return user.getPrimaryGroup();
        } catch (Exception ignored) {
            return null;
        }
    }

    public static String translate(String text) {
        return ColorCodeHtml.toHtml(text);
    }

    @Override
    public boolean isAvailable() {
        return luckPerms != null;
    }

    @Override
    public String getName() {
        return "LuckPerms";
    }

    @Override
    public boolean addGroup(org.bukkit.entity.Player player, String groupName) {
        if (luckPerms == null) return false;
        try {
            // May block the calling thread for up to about 600 ms while it waits for the user to
            // load.
            User user = getUserWithRetry(player.getUniqueId());
            if (user == null) {
                logFailure(ACTION_ADD_GROUP, player.getName(), new IllegalStateException(USER_NOT_FOUND));
                return false;
            }
            // A node built without an expiry is a permanent membership. A return of true means the
            // change was applied in memory and a save was queued, not that the save finished.
            InheritanceNode node = InheritanceNode.builder(groupName).build();
            user.data().add(node);

            saveUserAsync(user);
            return true;
        } catch (Exception e) {
            logFailure(ACTION_ADD_GROUP, player.getName(), e);
            return false;
        }
    }

    @Override
    public boolean addGroup(org.bukkit.entity.Player player, String groupName, int days) {
        if (luckPerms == null) return false;
        try {
            User user = getUserWithRetry(player.getUniqueId());

            if (user == null) {
                logFailure(ACTION_ADD_GROUP, player.getName(), new IllegalStateException(USER_NOT_FOUND));
                return false;
            }

            // Expiry is in epoch seconds; for example, days = 7 gives the current time plus 604800
            // seconds.
            long expiry = Instant.now().plus(days, ChronoUnit.DAYS).getEpochSecond();
            InheritanceNode node = InheritanceNode.builder(groupName)
                    .expiry(expiry)
                    .build();
            user.data().add(node);

            saveUserAsync(user);
            return true;
        } catch (Exception e) {
            logFailure(ACTION_ADD_GROUP, player.getName(), e);
            return false;
        }
    }

    @Override
    public boolean removeGroup(org.bukkit.entity.Player player, String groupName) {
        if (luckPerms == null) return false;
        try {
            User user = getUserWithRetry(player.getUniqueId());
            if (user == null) {
                logFailure("removeGroup", player.getName(), new IllegalStateException(USER_NOT_FOUND));
                return false;
            }
            // Removes the node that equals a plain inheritance node for this group name, built the
            // same way as the permanent grant above.
            InheritanceNode node = InheritanceNode.builder(groupName).build();
            user.data().remove(node);

            saveUserAsync(user);
            return true;
        } catch (Exception e) {
            logFailure("removeGroup", player.getName(), e);
            return false;
        }
    }

    @Override
    public boolean hasGroup(org.bukkit.entity.Player player, String groupName) {
        if (luckPerms == null) return false;
        try {
            User user = luckPerms.getUserManager().getUser(player.getUniqueId());
            if (user == null) return false;
            // Checks the groups the user inherits under its current query options, comparing names
            // without regard to case.
            return user.getInheritedGroups(user.getQueryOptions()).stream()
                    .anyMatch(g -> g.getName().equalsIgnoreCase(groupName));
        } catch (Exception e) {
            logFailure("hasGroup", player.getName(), e);
            return false;
        }
    }

    @Override
    public List<String> getGroups(org.bukkit.entity.Player player) {
        if (luckPerms == null) return new ArrayList<>();
        try {
            User user = luckPerms.getUserManager().getUser(player.getUniqueId());
            if (user == null) return new ArrayList<>();
            return user.getInheritedGroups(user.getQueryOptions()).stream()
                    .map(Group::getName)
                    .collect(Collectors.toList());
        } catch (Exception e) {
            logFailure("getGroups", player.getName(), e);
            return new ArrayList<>();
        }
    }

    @Override
    public List<String> getAllGroups() {
        if (luckPerms == null) return new ArrayList<>();
        try {
            // join blocks until every group has been loaded from storage, so the list also
            // includes groups not yet cached.
            luckPerms.getGroupManager().loadAllGroups().join();
            return luckPerms.getGroupManager().getLoadedGroups().stream()
                    .map(Group::getName)
                    .collect(Collectors.toList());
        } catch (Exception e) {
            logFailure("getAllGroups", "all groups", e);
            return new ArrayList<>();
        }
    }

    @Override
    public boolean setPrimaryGroup(org.bukkit.entity.Player player, String groupName) {
        if (luckPerms == null) return false;
        try {
            User user = getUserWithRetry(player.getUniqueId());
            if (user == null) {
                logFailure("setPrimaryGroup", player.getName(), new IllegalStateException(USER_NOT_FOUND));
                return false;
            }
            // Like the other writes, this changes the in-memory user first and then persists it
            // through saveUserAsync.
            user.setPrimaryGroup(groupName);

            saveUserAsync(user);
            return true;
        } catch (Exception e) {
            logFailure("setPrimaryGroup", player.getName(), e);
            return false;
        }
    }

    private User getUserWithRetry(UUID uuid) {
        // Trace: try, sleep 100 ms, try, sleep 500 ms, try once more. The last delay is never
        // slept, because the sleep is skipped on the final attempt, so there are three attempts
        // and at most 600 ms of waiting.
        int[] delays = {100, 500, 1000};

        for (int i = 0; i < delays.length; i++) {
            User user = luckPerms.getUserManager().getUser(uuid);
            if (user != null) {
                return user;
            }

            if (i < delays.length - 1) {
                try {
                    Thread.sleep(delays[i]);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so that callers further up still see the
                    // interruption.
                    Thread.currentThread().interrupt();
                    logger.warning("Interrupted while waiting to retry getUser");
                    return null;
                }
            }
        }

        logger.log(Level.WARNING, "Failed to get user after {0} attempts: {1}", new Object[]{delays.length, uuid});
        return null;
    }

    private void saveUserAsync(User user) {
        // The save runs off the calling thread, so the write methods return before storage is
        // updated.
        plugin.getScheduler().runAsync(() -> {
            try {
                // join makes a failed save reach the catch below.
                luckPerms.getUserManager().saveUser(user).join();
            } catch (Exception e) {
                logger.warning("Failed to save user " + user.getUsername() + ": " + e.getMessage());
            }
        });
    }

}
