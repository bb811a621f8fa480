// Stand-in of the Vault API for the stand-in server.
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

/** An economy served through the ServicesManager by an economy plug-in. */
public interface Economy {

    String format(double amount);

    double getBalance(OfflinePlayer player);

    boolean has(OfflinePlayer player, double amount);

    EconomyResponse withdrawPlayer(OfflinePlayer player, double amount);

    EconomyResponse depositPlayer(OfflinePlayer player, double amount);
}
