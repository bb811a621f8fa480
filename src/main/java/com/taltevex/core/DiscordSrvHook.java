/*
 * Bridges to the DiscordSRV plugin purely through reflection, so the code compiles and runs
 * without it. The constructor checks for the plugin once and caches the needed methods.
 * getDiscordId maps a Minecraft UUID to the linked Discord ID through the account link manager.
 * getAvatarUrl resolves that ID on the caller's thread, then fetches the Discord user's avatar URL
 * on a background thread. Every failure path yields null instead of throwing.
 */
package com.taltevex.core;

import com.taltevex.TalteVexPlugin;

import java.lang.reflect.Method;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public class DiscordSrvHook {
    private final TalteVexPlugin plugin;
    private final boolean enabled;
    private final Plugin discordSrv;
    
    // Cached reflection methods for DiscordSRV
    private Method accountLinkMethod;
    private Method discordIdMethod;
    private Method jdaMethod;
    
    public DiscordSrvHook(TalteVexPlugin plugin) {
        this.plugin = plugin;
        this.discordSrv = Bukkit.getPluginManager().getPlugin("DiscordSRV");
        // Fixed at construction, so DiscordSRV being enabled or disabled later does not change
        // this hook's state.
        this.enabled = discordSrv != null && discordSrv.isEnabled();
        
        if (enabled) {
            plugin.getLogger().info("Hooks: DiscordSRV found and enabled.");
            // If a lookup fails partway, the fields set before it keep their values and the rest
            // stay null: a missing getJda still lets IDs resolve, but avatars then come back null.
            initReflection();
        }
    }

    private void initReflection() {
        try {
            Class<?> clazz = discordSrv.getClass();
            this.accountLinkMethod = clazz.getMethod("getAccountLinkManager");
            // Looked up on the declared return type of getAccountLinkManager rather than on a live
            // manager instance.
            this.discordIdMethod = accountLinkMethod.getReturnType().getMethod("getDiscordId", UUID.class);
            this.jdaMethod = clazz.getMethod("getJda");
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Failed to initialize DiscordSRV reflection", e);
        }
    }

    public String getDiscordId(UUID uuid) {
        // A null discordIdMethod with a non-null accountLinkMethod makes the invoke below throw
        // NullPointerException, which the catch turns into null.
        if (!enabled || accountLinkMethod == null) return null;
        try {
            Object manager = accountLinkMethod.invoke(discordSrv);
            if (manager == null) return null;
            Object discordId = discordIdMethod.invoke(manager, uuid);
            return discordId != null ? discordId.toString() : null;
        } catch (Exception e) {
            // Logged at FINE, so it stays hidden at default log levels; an unlinked player reaches
            // the null return without logging anything.
            plugin.getLogger().log(Level.FINE, "Error fetching Discord ID", e);
        }
        return null;
    }

    public CompletableFuture<String> getAvatarUrl(UUID uuid) {
        if (!enabled) return CompletableFuture.completedFuture(null);
        
        // The ID lookup runs synchronously; only the Discord request below is moved off this
        // thread.
        String discordId = getDiscordId(uuid);
        if (discordId == null) return CompletableFuture.completedFuture(null);

        // supplyAsync without an executor runs on the common ForkJoinPool, and complete() blocks
        // that pool thread until Discord answers.
        return CompletableFuture.supplyAsync(() -> {
            try {
                if (jdaMethod == null) return null;
                Object jda = jdaMethod.invoke(discordSrv);
                if (jda == null) return null;
                
                Class<?> jdaClass = jda.getClass();
                // Resolved on the runtime class on every call, unlike the cached DiscordSRV
                // methods.
                Method retrieveUserById = jdaClass.getMethod("retrieveUserById", String.class);
                Object retrieveUser = retrieveUserById.invoke(jda, discordId);
                
                if (retrieveUser == null) return null;
                
                Method completeMethod = retrieveUser.getClass().getMethod("complete");
                Object completedUser = completeMethod.invoke(retrieveUser);
                
                if (completedUser == null) return null;
                
                Method getAvatarUrlMethod = completedUser.getClass().getMethod("getAvatarUrl");
                Object avatarUrl = getAvatarUrlMethod.invoke(completedUser);
                
                return avatarUrl != null ? avatarUrl.toString() : null;
            } catch (Exception e) {
                // Errors are swallowed, so the future completes with null rather than
                // exceptionally.
                return null;
            }
        });
    }

    public boolean isEnabled() {
        return enabled;
    }
}
