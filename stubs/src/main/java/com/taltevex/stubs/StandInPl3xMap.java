// Stand-in server part: the plug-in "Pl3xMap" (a web map). The plug-in only checks that it is
// enabled; the map itself is not served.
package com.taltevex.stubs;

import org.bukkit.plugin.java.JavaPlugin;

public class StandInPl3xMap extends JavaPlugin {
}
