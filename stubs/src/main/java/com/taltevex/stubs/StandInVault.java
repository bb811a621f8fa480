// Stand-in server part: the plug-in "Vault" with an economy plug-in behind it. At enable it serves
// a StandInEconomy as net.milkbowl.vault.economy.Economy through the services manager; the
// console line `money <name> <amount>` sets a player's balance.
package com.taltevex.stubs;

import net.milkbowl.vault.economy.Economy;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

public class StandInVault extends JavaPlugin {

    private final StandInEconomy economy = new StandInEconomy();

    @Override
    public void onEnable() {
        getServer().getServicesManager().register(Economy.class, economy, this, ServicePriority.Normal);
        getCommand("money").setExecutor((sender, command, label, args) -> {
            if (args.length != 2) {
                return false;
            }
            double amount;
            try {
                amount = Double.parseDouble(args[1]);
            } catch (NumberFormatException e) {
                sender.sendMessage("Invalid amount '" + args[1] + "'");
                return true;
            }
            economy.setBalance(StandInPlayer.offlineUuid(args[0]), amount);
            sender.sendMessage("Set the balance of " + args[0] + " to " + economy.format(amount));
            return true;
        });
    }
}
