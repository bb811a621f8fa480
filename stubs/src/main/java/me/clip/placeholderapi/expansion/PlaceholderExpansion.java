// Stand-in of the PlaceholderAPI API for the stand-in server.
package me.clip.placeholderapi.expansion;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.OfflinePlayer;

/**
 * A set of placeholders %identifier_params%; registered expansions are kept by lower-cased
 * identifier (one per identifier).
 */
public abstract class PlaceholderExpansion {

    private static final Map<String, PlaceholderExpansion> REGISTERED = new ConcurrentHashMap<>();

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

    /** False when it may not register or its identifier is taken. */
    public boolean register() {
        return canRegister() && REGISTERED.putIfAbsent(getIdentifier().toLowerCase(Locale.ROOT), this) == null;
    }
}
