package com.taltevex.core;

import com.taltevex.hooks.PermissionHook;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.entity.Player;

/**
 * Shared skeleton for the per-plugin permission hooks.
 *
 * <p>It carries the logger and the failure log, plus defaults that mean
 * "unsupported": {@link #getSuffix} and {@link #getPrimaryGroup} answer
 * {@code null}, the group mutation methods {@code false}, and the group queries
 * empty. {@link #hasGroup} works on top of {@link #getGroups}. A hook overrides
 * what its provider can deliver; the rest keeps the defaults.</p>
 */
public abstract class AbstractPermissionHook implements PermissionHook {

    protected final Logger logger;

    public AbstractPermissionHook(Logger logger) {
        this.logger = logger;
    }

    /**
     * Log a provider failure with the hook that failed and what it was doing.
     */
    protected void logFailure(String operation, String target, Exception e) {
        // Only the exception message is logged, not the stack trace. The array fills {0} to {3} in
        // order.
        logger.log(Level.SEVERE, "PermissionHook[{0}] {1} failed for {2}: {3}",
                new Object[]{getName(), operation, target, e.getMessage()});
    }

    @Override
    public String getSuffix(Player player) {
        return null;
    }

    @Override
    public String getPrimaryGroup(Player player) {
        return null;
    }

    @Override
    public boolean hasGroup(Player player, String group) {
        List<String> groups = getGroups(player);
        // A null group list counts as no groups, and names match regardless of case.
        return groups != null && groups.stream().anyMatch(g -> g.equalsIgnoreCase(group));
    }

    @Override
    public boolean addGroup(Player player, String group) {
        // A hook that overrides only the three-argument form also covers this one, receiving a
        // duration of 0.
        return addGroup(player, group, 0);
    }

    @Override
    public boolean addGroup(Player player, String group, int days) {
        return false;
    }

    @Override
    public boolean removeGroup(Player player, String group) {
        return false;
    }

    @Override
    public boolean setPrimaryGroup(Player player, String group) {
        return false;
    }

    @Override
    public List<String> getGroups(Player player) {
        // A new list is returned on every call, so callers may modify it.
        return new ArrayList<>();
    }

    @Override
    public List<String> getAllGroups() {
        return new ArrayList<>();
    }
}
