// Stand-in of the PlaceholderAPI API for the stand-in server.
package me.clip.placeholderapi.expansion;

import com.taltevex.stubs.StandInPlaceholderApi;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

/**
 * A set of placeholders %identifier_params%; registered expansions are kept by the PlaceholderAPI
 * stand-in plug-in (StandInPlaceholderApi), one per lower-cased identifier.
 */
public abstract class PlaceholderExpansion {

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() {
        return false;
    }

    public boolean canRegister() {
        return true;
    }

    /** The value of one placeholder, or null when unknown. */
    public String onRequest(OfflinePlayer player, String params) {
        return null;
    }

    /** False when it may not register, PlaceholderAPI is not enabled or its identifier is taken. */
    public boolean register() {
        return canRegister() && Bukkit.getPluginManager().getPlugin("PlaceholderAPI") instanceof StandInPlaceholderApi api
                && api.isEnabled() && api.register(this);
    }
}
