// Stand-in server part: the stand-in plug-ins of stubs/, by their real plug-in names, each with the
// plugin.yml it would ship (name, main, version, and whatever else it declares). The server enables
// the ones asked for (--standins=A,B) before the plug-ins of plugins/.
package com.taltevex.stubs;

import java.util.Map;
import java.util.TreeMap;

public final class StandInPlugins {

    /**
     * Keys compare ignoring case, so description("luckperms") finds the LuckPerms entry, and
     * names() yields the names in that case-insensitive order (BlueMap, DiscordSRV, dynmap, …)
     * with the casing given here.
     */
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
        DESCRIPTIONS.put("ItemsAdder", """
                name: ItemsAdder
                main: com.taltevex.stubs.StandInItemsAdder
                version: stand-in
                commands:
                  iaitem:
                    usage: "Usage: /<command> <namespace:id> <material> [display name]"
                """);
        DESCRIPTIONS.put("MMOItems", """
                name: MMOItems
                main: net.Indyuce.mmoitems.MMOItems
                version: stand-in
                commands:
                  mmoitem:
                    usage: "Usage: /<command> <type> <id> <material> [display name]"
                """);
        DESCRIPTIONS.put("Oraxen", """
                name: Oraxen
                main: com.taltevex.stubs.StandInOraxen
                version: stand-in
                commands:
                  oraxenitem:
                    usage: "Usage: /<command> <id> <material> [display name]"
                """);
        DESCRIPTIONS.put("Nexo", """
                name: Nexo
                main: com.taltevex.stubs.StandInNexo
                version: stand-in
                commands:
                  nexoitem:
                    usage: "Usage: /<command> <id> <material> [display name]"
                """);
        DESCRIPTIONS.put("SkinsRestorer", """
                name: SkinsRestorer
                main: com.taltevex.stubs.StandInSkinsRestorer
                version: stand-in
                commands:
                  skin:
                    usage: "Usage: /<command> <name> <skin texture url>"
                """);
        DESCRIPTIONS.put("DiscordSRV", """
                name: DiscordSRV
                main: com.taltevex.stubs.StandInDiscordSrv
                version: stand-in
                commands:
                  discord:
                    usage: "Usage: /<command> link <name> <discord id> [avatar url]"
                """);
        DESCRIPTIONS.put("mcMMO", """
                name: mcMMO
                main: com.taltevex.stubs.StandInMcMmo
                version: stand-in
                commands:
                  mmoedit:
                    usage: "Usage: /<command> <name> <skill> <level>"
                """);
        DESCRIPTIONS.put("PermissionsEx", """
                name: PermissionsEx
                main: com.taltevex.stubs.StandInPermissionsEx
                version: stand-in
                commands:
                  pex:
                    usage: "Usage: /<command> group <group> prefix <text> | user <name> group add|remove|set <group>"
                """);
        DESCRIPTIONS.put("Essentials", """
                name: Essentials
                main: com.taltevex.stubs.StandInEssentials
                version: stand-in
                commands:
                  ess:
                    usage: "Usage: /<command> group <group> prefix <text>"
                  manuadd:
                    usage: "Usage: /<command> <name> <group>"
                  manudel:
                    usage: "Usage: /<command> <name> <group>"
                """);
        DESCRIPTIONS.put("EssentialsChat", """
                name: EssentialsChat
                main: com.taltevex.stubs.StandInEssentialsChat
                version: stand-in
                depend: [Essentials]
                """);
        DESCRIPTIONS.put("zPermissions", """
                name: zPermissions
                main: com.taltevex.stubs.StandInZPermissions
                version: stand-in
                commands:
                  zperm:
                    usage: "Usage: /<command> group <group> prefix <text> | user <name> group add|remove|set <group>"
                """);
        DESCRIPTIONS.put("UltraPermissions", """
                name: UltraPermissions
                main: com.taltevex.stubs.StandInUltraPermissions
                version: stand-in
                commands:
                  upc:
                    usage: "Usage: /<command> group <group> prefix <text> | user <name> group add|remove|set <group>"
                """);
        DESCRIPTIONS.put("PlaceholderAPI", """
                name: PlaceholderAPI
                main: com.taltevex.stubs.StandInPlaceholderApi
                version: stand-in
                commands:
                  papi:
                    usage: "Usage: /<command> parse <name> <text>"
                """);
        DESCRIPTIONS.put("BlueMap", """
                name: BlueMap
                main: com.taltevex.stubs.StandInBlueMap
                version: stand-in
                """);
        DESCRIPTIONS.put("Pl3xMap", """
                name: Pl3xMap
                main: com.taltevex.stubs.StandInPl3xMap
                version: stand-in
                """);
        DESCRIPTIONS.put("squaremap", """
                name: squaremap
                main: com.taltevex.stubs.StandInSquaremap
                version: stand-in
                """);
        DESCRIPTIONS.put("floodgate", """
                name: floodgate
                main: com.taltevex.stubs.StandInFloodgate
                version: stand-in
                commands:
                  bedrock:
                    usage: "Usage: /<command> <name> <xuid> [skin texture url]"
                  form:
                    usage: "Usage: /<command> <name> <button index> | toggles <t|f>,... | input <text>"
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
