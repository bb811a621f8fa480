/*
 * Wraps the Economy service that Vault registers with Bukkit's services manager. Only isAvailable
 * retries the lookup; every other method uses whatever service is currently held, so a
 * late-registering economy is seen only after isAvailable has run. Amounts go to Vault as double,
 * and withdrawals and deposits refuse null, zero or negative amounts before calling it.
 */
package com.taltevex.core;

import com.taltevex.economy.EconomyProvider;

import java.math.BigDecimal;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * {@link EconomyProvider} backed by the Vault economy hook.
 *
 * <p>The provider resolves the service lazily. An economy that registers
 * after construction is picked up on the next {@link #isAvailable()} call.
 * Balances cross the Vault boundary as the {@code double} Vault itself uses
 * and are returned as {@link BigDecimal}.
 */
public class VaultEconomyProvider implements EconomyProvider {

    /**
     * volatile because isAvailable may set it while other threads read it.
     */
    private volatile Economy economy;

    public VaultEconomyProvider() {
        hookEconomyService();
    }

    private void hookEconomyService() {
        // Only the presence of a plugin named "Vault" is checked, not whether it is enabled.
        if (Bukkit.getPluginManager().getPlugin("Vault") == null) return;
        RegisteredServiceProvider<Economy> registration =
            Bukkit.getServicesManager().getRegistration(Economy.class);
        if (registration != null) economy = registration.getProvider();
    }

    @Override
    public String getName() {
        return "Vault";
    }

    @Override
    public boolean isAvailable() {
        if (economy == null) hookEconomyService();
        return economy != null;
    }

    @Override
    public BigDecimal getBalance(Player player) {
        if (economy == null) return BigDecimal.ZERO;
        // BigDecimal.valueOf uses the double's shortest decimal form, so a balance of 10.1 comes
        // back as 10.1 rather than a long binary expansion.
        return BigDecimal.valueOf(economy.getBalance(player));
    }

    @Override
    public boolean has(Player player, BigDecimal amount) {
        if (economy == null) return false;
        return economy.has(player, amount.doubleValue());
    }

    @Override
    public boolean withdraw(Player player, BigDecimal amount) {
        if (economy == null || amount == null || amount.signum() <= 0) return false;
        return economy.withdrawPlayer(player, amount.doubleValue()).transactionSuccess();
    }

    @Override
    public boolean deposit(Player player, BigDecimal amount) {
        if (economy == null || amount == null || amount.signum() <= 0) return false;
        return economy.depositPlayer(player, amount.doubleValue()).transactionSuccess();
    }

    @Override
    public boolean depositOffline(UUID playerId, BigDecimal amount) {
        if (economy == null || amount == null || amount.signum() <= 0) return false;
        // The UUID is resolved to an OfflinePlayer so the deposit works without the player being
        // online.
        OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(playerId);
        return economy.depositPlayer(offlinePlayer, amount.doubleValue()).transactionSuccess();
    }

    @Override
    public String format(BigDecimal amount) {
        // Without a service the amount is shown with two decimals, rounding half up, so 3.456
        // becomes "$3.46".
        if (economy == null) return String.format("$%.2f", amount);
        return economy.format(amount.doubleValue());
    }
}
