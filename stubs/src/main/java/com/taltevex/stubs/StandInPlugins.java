// Stand-in server part: the stand-in plug-ins of stubs/, by their real plug-in names, each with the
// plugin.yml it would ship (name, main, version, and whatever else it declares). The server enables
// the ones asked for (--standins=A,B) before the plug-ins of plugins/.
package com.taltevex.stubs;

import java.util.Map;
import java.util.TreeMap;

public final class StandInPlugins {

    private static final Map<String, String> DESCRIPTIONS = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    static {
        DESCRIPTIONS.put("PlayerPoints", """
                name: PlayerPoints
                main: org.black_ixx.playerpoints.PlayerPoints
                version: stand-in
                commands:
                  points:
                    usage: "Usage: /<command> <name> <amount>"
                """);
        DESCRIPTIONS.put("LuckPerms", """
                name: LuckPerms
                main: com.taltevex.stubs.StandInLuckPerms
                version: stand-in
                commands:
                  luckperms:
                    aliases: [lp, perm, perms]
                    usage: "Usage: /<command> creategroup <group> | group <group> meta setprefix|setsuffix <priority> <text> | user <name> parent info|add|addtemp|remove|removetemp [group] [duration]"
                """);
        DESCRIPTIONS.put("Vault", """
                name: Vault
                main: com.taltevex.stubs.StandInVault
                version: stand-in
                commands:
                  money:
                    usage: "Usage: /<command> <name> <amount>"
                """);
        DESCRIPTIONS.put("dynmap", """
                name: dynmap
                main: com.taltevex.stubs.StandInDynmap
                version: stand-in
                """);
    }

    private StandInPlugins() {
    }

    /** The plugin.yml text of the stand-in of that name (case ignored), or null. */
    public static String description(String name) {
        return DESCRIPTIONS.get(name);
    }

    public static Iterable<String> names() {
        return DESCRIPTIONS.keySet();
    }
}
