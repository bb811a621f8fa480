// Stand-in server part: the plug-in "LuckPerms" (--standins=LuckPerms). At enable it serves a
// StandInLuckPermsApi as net.luckperms.api.LuckPerms through the services manager and through
// LuckPermsProvider (whose register method is not public: it is called by reflection, as the API
// leaves it to the LuckPerms plug-in). A joining player's user is loaded before other plug-ins see
// the join. Console lines (command luckperms, aliases lp, perm, perms):
//   lp creategroup <group>
//   lp group <group> meta setprefix|setsuffix <priority> <text>
//   lp user <name> parent info | add <group> | addtemp <group> <duration, e.g. 30d or 1h30m>
//                        | remove <group> | removetemp <group>
package com.taltevex.stubs;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Locale;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.data.DataMutateResult;
import org.bukkit.command.CommandSender;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

public class StandInLuckPerms extends JavaPlugin implements Listener {

    /** One part of a duration: a number and a unit (weeks, days, hours, minutes, seconds). */
    private static final Pattern DURATION_PART = Pattern.compile("(\\d+)([wdhms])");

    private final StandInLuckPermsApi api = new StandInLuckPermsApi();

    @Override
    public void onEnable() {
        getServer().getServicesManager().register(LuckPerms.class, api, this, ServicePriority.Normal);
        provider("register", api);
        getServer().getPluginManager().registerEvents(this, this);
        getCommand("luckperms").setExecutor((sender, command, label, args) -> run(sender, args));
    }

    @Override
    public void onDisable() {
        provider("unregister");
    }

    /** LuckPermsProvider.register(api) or unregister(): package-private in the API. */
    private static void provider(String method, Object... args) {
        try {
            Method target = args.length == 0 ? LuckPermsProvider.class.getDeclaredMethod(method)
                    : LuckPermsProvider.class.getDeclaredMethod(method, LuckPerms.class);
            target.setAccessible(true);
            target.invoke(null, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not " + method + " the LuckPerms API", e);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(PlayerJoinEvent event) {
        api.user(event.getPlayer().getUniqueId(), event.getPlayer().getName());
    }

    private boolean run(CommandSender sender, String[] args) {
        if (args.length == 2 && args[0].equalsIgnoreCase("creategroup")) {
            String name = args[1].toLowerCase(Locale.ROOT);
            sender.sendMessage(api.createGroup(name) ? name + " was successfully created."
                    : name + " already exists!");
            return true;
        }
        if (args.length >= 6 && args[0].equalsIgnoreCase("group") && args[2].equalsIgnoreCase("meta")
                && args[3].toLowerCase(Locale.ROOT).matches("setprefix|setsuffix") && args[4].matches("\\d+")) {
            StandInLuckPermsApi.StandInGroup group = api.group(args[1]);
            if (group == null) {
                sender.sendMessage("A group named " + args[1] + " could not be found.");
                return true;
            }
            String text = String.join(" ", java.util.Arrays.copyOfRange(args, 5, args.length));
            if (text.length() >= 2 && text.startsWith("\"") && text.endsWith("\"")) {
                text = text.substring(1, text.length() - 1);
            }
            boolean prefix = args[3].equalsIgnoreCase("setprefix");
            api.setChatMeta(group, prefix, Integer.parseInt(args[4]), text);
            sender.sendMessage(group.getName() + " now has " + (prefix ? "prefix" : "suffix") + " '" + text
                    + "' at priority " + args[4] + ".");
            return true;
        }
        if (args.length >= 4 && args[0].equalsIgnoreCase("user") && args[2].equalsIgnoreCase("parent")) {
            return parent(sender, args[1], args[3].toLowerCase(Locale.ROOT), args);
        }
        return false;
    }

    private boolean parent(CommandSender sender, String name, String action, String[] args) {
        // Any name gets a user here, made with the parent "default" when new, under the UUID that
        // StandInPlayer.offlineUuid gives for the name, whereas LuckPerms answers that no user
        // could be found for a name it has never seen.
        StandInLuckPermsUser user = api.user(StandInPlayer.offlineUuid(name), name);
        if (action.equals("info") && args.length == 4) {
            StringJoiner parents = new StringJoiner(", ");
            for (StandInLuckPermsApi.Inheritance node : user.nodes()) {
                parents.add(node.getGroupName() + (node.hasExpiry() ? " (expires " + node.getExpiry() + ")" : ""));
            }
            sender.sendMessage(user.getUsername() + "'s parents: " + parents);
            return true;
        }
        int expected = action.equals("addtemp") ? 6 : 5;
        if (!action.matches("add|addtemp|remove|removetemp") || args.length != expected) {
            return false;
        }
        String groupName = args[4].toLowerCase(Locale.ROOT);
        if (action.startsWith("add") && api.group(groupName) == null) {
            sender.sendMessage("A group named " + groupName + " could not be found.");
            return true;
        }
        switch (action) {
            case "add" -> {
                DataMutateResult result = user.data().add(api.inheritance(groupName, null));
                sender.sendMessage(result.wasSuccessful() ? name + " now inherits permissions from " + groupName + "."
                        : name + " already inherits from " + groupName + ".");
            }
            case "addtemp" -> {
                Duration duration = parseDuration(args[5]);
                if (duration == null) {
                    sender.sendMessage("Invalid duration '" + args[5] + "'");
                    return true;
                }
                long expiry = System.currentTimeMillis() / 1000 + duration.getSeconds();
                user.data().add(api.inheritance(groupName, expiry));
                sender.sendMessage(name + " now inherits permissions from " + groupName + " for " + args[5] + ".");
            }
            case "remove" -> {
                DataMutateResult result = user.data().remove(api.inheritance(groupName, null));
                sender.sendMessage(result.wasSuccessful() ? name + " no longer inherits permissions from " + groupName + "."
                        : name + " does not inherit from " + groupName + ".");
            }
            default -> sender.sendMessage(user.removeTemporary(groupName)
                    ? name + " no longer temporarily inherits permissions from " + groupName + "."
                    : name + " does not temporarily inherit from " + groupName + ".");
        }
        return true;
    }

    /** "30d", "1h30m", ...; null when the text is not a sequence of number-unit parts. */
    static Duration parseDuration(String text) {
        // Only weeks, days, hours, minutes and seconds are read here, so "2mo" or "1y" gives null
        // and addtemp reports an invalid duration, whereas LuckPerms also takes months and years;
        // "1h30m" adds 3600 and 1800 seconds to give 5400.
        Matcher part = DURATION_PART.matcher(text.toLowerCase(Locale.ROOT));
        Duration total = Duration.ZERO;
        int end = 0;
        while (part.find() && part.start() == end) {
            long amount = Long.parseLong(part.group(1));
            total = total.plus(switch (part.group(2)) {
                case "w" -> Duration.ofDays(7 * amount);
                case "d" -> Duration.ofDays(amount);
                case "h" -> Duration.ofHours(amount);
                case "m" -> Duration.ofMinutes(amount);
                default -> Duration.ofSeconds(amount);
            });
            end = part.end();
        }
        return end > 0 && end == text.length() ? total : null;
    }
}
