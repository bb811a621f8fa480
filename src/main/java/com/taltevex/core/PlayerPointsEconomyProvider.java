/*
 * Connects the generic decimal economy to PlayerPoints' whole-number balances through a
 * points-per-unit ratio. Charges and refunds round up to the next point, while payouts and
 * reclaims round down. With ratio 100 and amount 1.234, withdraw takes 124 points and deposit
 * gives 123. Amounts that are null, negative, too large for an int or round to zero points are
 * rejected. The API handle is taken once at construction.
 */
package com.taltevex.core;

import com.taltevex.economy.EconomyProvider;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;
import java.util.UUID;

import org.black_ixx.playerpoints.PlayerPoints;
import org.black_ixx.playerpoints.PlayerPointsAPI;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * {@link EconomyProvider} backed by the PlayerPoints hook.
 *
 * <p>PlayerPoints is integral, so the generic {@link EconomyProvider}
 * amounts are converted through a configurable points-per-economy-unit ratio
 * (default 100: 1.00 displayed unit = 100 stored points).
 *
 * <p>Withdrawals and refunds round up; deposits and reclaims round down.
 * Transaction methods return {@code false} when PlayerPoints is absent.
 */
public class PlayerPointsEconomyProvider implements EconomyProvider {

    /** Default number of points per economy unit. */
    public static final int POINTS_PER_UNIT = 100;

    /**
     * volatile so a ratio set from one thread is seen by conversions on another.
     */
    private volatile int ratio = POINTS_PER_UNIT;

    /**
     * Overrides how many points make up one whole economy unit. Values below
     * 1 are clamped to 1.
     */
    public void setRatio(int pointsPerUnit) {
        this.ratio = Math.max(1, pointsPerUnit);
    }

    /**
     * Null when PlayerPoints was not enabled at construction; it is never looked up again.
     */
    private PlayerPointsAPI api;

    public PlayerPointsEconomyProvider() {
        hookPlayerPoints();
    }

    private void hookPlayerPoints() {
        if (!Bukkit.getPluginManager().isPluginEnabled("PlayerPoints")) return;
        api = PlayerPoints.getInstance().getAPI();
    }

    @Override
    public String getName() {
        return "PlayerPoints";
    }

    @Override
    public boolean isAvailable() {
        return api != null;
    }

    @Override
    public BigDecimal getBalance(Player player) {
        if (api == null) return BigDecimal.ZERO;
        // Points divided by the ratio to two decimals, rounding half up: 1234 points at ratio 100
        // gives 12.34, and 10 points at ratio 3 gives 3.33.
        return BigDecimal.valueOf(api.look(player.getUniqueId()))
            .divide(BigDecimal.valueOf(ratio), 2, RoundingMode.HALF_UP);
    }

    static int ceilPoints(BigDecimal units, int ratio) {
        return toPoints(units, ratio, RoundingMode.CEILING);
    }

    static int floorPoints(BigDecimal units, int ratio) {
        return toPoints(units, ratio, RoundingMode.FLOOR);
    }

    private int ceilAmount(BigDecimal units) {
        return ceilPoints(units, ratio);
    }

    private int floorAmount(BigDecimal units) {
        return floorPoints(units, ratio);
    }

    /** Converts units to points; -1 for null, negative or out-of-range amounts. */
    private static int toPoints(BigDecimal units, int ratio, RoundingMode rounding) {
        // -1 marks an invalid amount; callers test it with needed >= 0 or points > 0.
        if (units == null || units.signum() < 0) return -1;
        try {
            // intValueExact throws once the points exceed int range, for example 30,000,000 units
            // at ratio 100 is 3,000,000,000, so the result is -1.
            return units.multiply(BigDecimal.valueOf(ratio))
                .setScale(0, rounding).intValueExact();
        } catch (ArithmeticException ignored) {
            return -1;
        }
    }

    @Override
    public boolean has(Player player, BigDecimal amount) {
        if (api == null) return false;
        // Rounding up makes has agree with withdraw, and an amount of zero needs 0 points, so it
        // passes.
        int needed = ceilAmount(amount);
        return needed >= 0 && api.look(player.getUniqueId()) >= needed;
    }

    @Override
    public boolean withdraw(Player player, BigDecimal amount) {
        if (api == null) return false;
        int points = ceilAmount(amount);
        // At ratio 100, withdrawing 0.001 still takes 1 point, while a zero amount is refused.
        return points > 0 && api.take(player.getUniqueId(), points);
    }

    @Override
    public boolean deposit(Player player, BigDecimal amount) {
        if (api == null) return false;
        // Rounding down means 0.009 at ratio 100 becomes 0 points and the deposit returns false.
        int points = floorAmount(amount);
        return points > 0 && api.give(player.getUniqueId(), points);
    }

    @Override
    public boolean depositOffline(UUID playerId, BigDecimal amount) {
        if (api == null) return false;
        int points = floorAmount(amount);
        return points > 0 && api.give(playerId, points);
    }

    @Override
    public boolean refund(Player player, BigDecimal amount) {
        if (api == null) return false;
        int points = ceilAmount(amount);
        // Refunds round up like withdrawals, so a refund returns at least the points a matching
        // withdraw took.
        return points > 0 && api.give(player.getUniqueId(), points);
    }

    @Override
    public boolean refundOffline(UUID playerId, BigDecimal amount) {
        if (api == null) return false;
        int points = ceilAmount(amount);
        return points > 0 && api.give(playerId, points);
    }

    @Override
    public boolean reclaim(Player player, BigDecimal amount) {
        if (api == null) return false;
        int points = floorAmount(amount);
        // Rounds down, unlike withdraw, so a reclaim never takes more than the matching deposit
        // gave.
        return points > 0 && api.take(player.getUniqueId(), points);
    }

    @Override
    public String format(BigDecimal amount) {
        return formatPoints(amount, ratio);
    }

    static String formatPoints(BigDecimal amount, int ratio) {
        if (amount == null) return "0 Points";
        // Rounds half up and uses Locale.ROOT grouping: 123.45 units at ratio 100 shows "12,345
        // Points", and only exactly 1 point uses the singular.
        long points = amount.multiply(BigDecimal.valueOf(ratio))
            .setScale(0, RoundingMode.HALF_UP).longValue();
        return String.format(Locale.ROOT, "%,d %s", points, points == 1L ? "Point" : "Points");
    }
}
