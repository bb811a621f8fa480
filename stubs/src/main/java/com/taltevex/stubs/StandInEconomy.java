// Stand-in server part: the economy the Vault stand-in serves (an economy plug-in's part), with
// balances kept in memory by player UUID.
package com.taltevex.stubs;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import org.bukkit.OfflinePlayer;

/** Balances start at 0; a withdrawal never takes a balance below zero; negative amounts are refused. */
public class StandInEconomy implements Economy {

    /**
     * Vault's Economy also declares player-name, per-world and bank methods; only the
     * OfflinePlayer balance, has, withdraw and deposit calls and format are backed here, by this
     * in-memory map.
     */
    private final Map<UUID, Double> balances = new ConcurrentHashMap<>();

    /** Sets the balance of the player with that UUID. */
    public void setBalance(UUID playerId, double amount) {
        balances.put(playerId, amount);
    }

    @Override
    public String format(double amount) {
        return String.format(Locale.ROOT, "$%.2f", amount);
    }

    @Override
    public double getBalance(OfflinePlayer player) {
        return balances.getOrDefault(player.getUniqueId(), 0.0);
    }

    @Override
    public boolean has(OfflinePlayer player, double amount) {
        return getBalance(player) >= amount;
    }

    @Override
    public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        if (amount < 0) {
            return new EconomyResponse(0, getBalance(player), EconomyResponse.ResponseType.FAILURE,
                    "Cannot withdraw negative funds");
        }
        boolean[] taken = new boolean[1];
        double balance = balances.compute(player.getUniqueId(), (id, current) -> {
            double value = current == null ? 0.0 : current;
            if (value < amount) {
                return value;
            }
            taken[0] = true;
            return value - amount;
        });
        return taken[0]
                ? new EconomyResponse(amount, balance, EconomyResponse.ResponseType.SUCCESS, null)
                : new EconomyResponse(0, balance, EconomyResponse.ResponseType.FAILURE, "Insufficient funds");
    }

    @Override
    public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        if (amount < 0) {
            return new EconomyResponse(0, getBalance(player), EconomyResponse.ResponseType.FAILURE,
                    "Cannot deposit negative funds");
        }
        double balance = balances.merge(player.getUniqueId(), amount, Double::sum);
        return new EconomyResponse(amount, balance, EconomyResponse.ResponseType.SUCCESS, null);
    }
}
