package com.taltevex.economy;

import java.math.BigDecimal;
import java.util.UUID;

import org.bukkit.entity.Player;

/**
 * Amounts are BigDecimal throughout, so callers should not pass values rounded through double.
 */
public interface EconomyProvider {

    String getName();

    boolean isAvailable();

    BigDecimal getBalance(Player player);

    boolean has(Player player, BigDecimal amount);

    boolean withdraw(Player player, BigDecimal amount);

    boolean deposit(Player player, BigDecimal amount);

    /**
     * Returns false unless overridden, so an offline credit on a provider without offline support
     * reports failure.
     */
    default boolean depositOffline(UUID playerUuid, BigDecimal amount) {
        return false;
    }

    /**
     * Refund an amount to the player's economy account. By default this credits through
     * {@link #deposit(Player, BigDecimal)}.
     */
    default boolean refund(Player player, BigDecimal amount) {
        return deposit(player, amount);
    }

    /**
     * Offline counterpart of {@link #refund(Player, BigDecimal)}. By default this credits through
     * {@link #depositOffline(UUID, BigDecimal)}.
     */
    default boolean refundOffline(UUID playerUuid, BigDecimal amount) {
        // Without a depositOffline override this also returns false.
        return depositOffline(playerUuid, amount);
    }

    /**
     * Reverse a previously granted amount. Falls back to plain withdraw for providers without a
     * distinct reverse path.
     */
    default boolean reclaim(Player player, BigDecimal amount) {
        return withdraw(player, amount);
    }

    String format(BigDecimal amount);
}
