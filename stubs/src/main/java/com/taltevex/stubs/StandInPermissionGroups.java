// Stand-in server part: what the stand-ins of the permission plug-ins PermissionsEx, Essentials
// (with EssentialsChat), zPermissions and UltraPermissions share: groups with a chat prefix, and
// each player's groups in order, in memory, by lower-cased name. A player's first group is the
// primary one; the player's prefix is that of the first of the player's groups that has one.
// Console lines, under each plug-in's own command <cmd>:
//   <cmd> group <group> prefix <text>                 creates the group when missing, sets its prefix
//   <cmd> user <name> group add|remove|set <group>    set makes the group the player's primary one
package com.taltevex.stubs;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.bukkit.command.CommandSender;

public final class StandInPermissionGroups {

    /** Prefix by group ("" for none). */
    private final Map<String, String> prefixes = new TreeMap<>();
    /** Each player's groups, in order, with the time each expires (epoch millis, 0 for never). */
    private final Map<String, LinkedHashMap<String, Long>> members = new TreeMap<>();

    /** Every group, by name. */
    public synchronized List<String> groups() {
        return new ArrayList<>(prefixes.keySet());
    }

    /** The player's groups that have not expired, primary first. */
    public synchronized List<String> groupsOf(String player) {
        LinkedHashMap<String, Long> groups = members.get(key(player));
        if (groups == null) {
            return new ArrayList<>();
        }
        long now = System.currentTimeMillis();
        for (Iterator<Long> expiries = groups.values().iterator(); expiries.hasNext(); ) {
            long expiry = expiries.next();
            if (expiry != 0 && expiry <= now) {
                expiries.remove();
            }
        }
        return new ArrayList<>(groups.keySet());
    }

    public boolean inGroup(String player, String group) {
        return groupsOf(player).contains(key(group));
    }

    /** The player's first group, or null when the player has none. */
    public String primaryGroup(String player) {
        List<String> groups = groupsOf(player);
        return groups.isEmpty() ? null : groups.get(0);
    }

    /** The prefix of the first of the player's groups that has one, or null. */
    public synchronized String prefix(String player) {
        for (String group : groupsOf(player)) {
            String prefix = prefixes.get(group);
            if (!prefix.isEmpty()) {
                return prefix;
            }
        }
        return null;
    }

    /** Puts the player in the group (made when missing) after the player's other groups; expiry in epoch millis, 0 for never. */
    public synchronized void add(String player, String group, long expiry) {
        prefixes.putIfAbsent(key(group), "");
        members.computeIfAbsent(key(player), name -> new LinkedHashMap<>()).put(key(group), expiry);
    }

    public synchronized void remove(String player, String group) {
        LinkedHashMap<String, Long> groups = members.get(key(player));
        if (groups != null) {
            groups.remove(key(group));
        }
    }

    /** Makes the group (made when missing) the player's first one, keeping the player's other groups. */
    public synchronized void setPrimary(String player, String group) {
        LinkedHashMap<String, Long> groups = new LinkedHashMap<>();
        groups.put(key(group), 0L);
        LinkedHashMap<String, Long> old = members.get(key(player));
        if (old != null) {
            old.forEach(groups::putIfAbsent);
        }
        prefixes.putIfAbsent(key(group), "");
        members.put(key(player), groups);
    }

    /** The console lines above (the words after the command); false for any other. */
    public boolean command(CommandSender sender, String[] args) {
        if (args.length >= 4 && args[0].equalsIgnoreCase("group") && args[2].equalsIgnoreCase("prefix")) {
            String prefix = StandInCustomItems.rest(args, 3);
            synchronized (this) {
                prefixes.put(key(args[1]), prefix);
            }
            sender.sendMessage("Group " + key(args[1]) + " now has prefix '" + prefix + "'");
            return true;
        }
        if (args.length == 5 && args[0].equalsIgnoreCase("user") && args[2].equalsIgnoreCase("group")) {
            switch (args[3].toLowerCase(Locale.ROOT)) {
                case "add" -> add(args[1], args[4], 0);
                case "remove" -> remove(args[1], args[4]);
                case "set" -> setPrimary(args[1], args[4]);
                default -> {
                    return false;
                }
            }
            sender.sendMessage(args[1] + "'s groups: " + String.join(", ", groupsOf(args[1])));
            return true;
        }
        return false;
    }

    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }
}
