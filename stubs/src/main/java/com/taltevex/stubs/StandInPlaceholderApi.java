// Stand-in server part: the plug-in "PlaceholderAPI" (--standins=PlaceholderAPI). Expansions
// (me.clip.placeholderapi.expansion.PlaceholderExpansion) register with it, one per lower-cased
// identifier. Console line (command papi):
//   papi parse <name> <text>   prints the text with each %identifier_params% of a registered
//                              expansion replaced by its value for that player; unknown ones stay
package com.taltevex.stubs;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.java.JavaPlugin;

public class StandInPlaceholderApi extends JavaPlugin {

    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_]+)_([^%]+)%");

    private final Map<String, PlaceholderExpansion> expansions = new ConcurrentHashMap<>();

    @Override
    public void onEnable() {
        getCommand("papi").setExecutor((sender, command, label, args) -> {
            if (args.length < 3 || !args[0].equalsIgnoreCase("parse")) {
                return false;
            }
            OfflinePlayer player = getServer().getOfflinePlayer(StandInPlayer.offlineUuid(args[1]));
            sender.sendMessage(parse(player, StandInCustomItems.rest(args, 2)));
            return true;
        });
    }

    /** False when the identifier is taken. */
    public boolean register(PlaceholderExpansion expansion) {
        return expansions.putIfAbsent(expansion.getIdentifier().toLowerCase(Locale.ROOT), expansion) == null;
    }

    /** The text with each placeholder of a registered expansion that has a value (not null) replaced by it. */
    public String parse(OfflinePlayer player, String text) {
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            PlaceholderExpansion expansion = expansions.get(matcher.group(1).toLowerCase(Locale.ROOT));
            String value = expansion == null ? null : expansion.onRequest(player, matcher.group(2));
            matcher.appendReplacement(out, Matcher.quoteReplacement(value == null ? matcher.group() : value));
        }
        matcher.appendTail(out);
        return out.toString();
    }
}
