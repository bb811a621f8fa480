/*
 * Serves the HTTP endpoints of a web store that acts for an in-game player, using Javalin contexts
 * and Bukkit player lookups. A client first gets a numeric code and a session id from
 * createLinkCode, then redeems both in verifyLinkCode for a session token. Later requests carry
 * that token, which the link manager resolves to a player UUID. Balance reads and buy or sell
 * operations run through the plugin scheduler bound to that player, and the JSON response is
 * written once that future completes. The catalog is built from the store manager's categories and
 * items, drops categories with no items and is sorted by category order.
 */
package com.taltevex.core;

import com.taltevex.TalteVexPlugin;
import com.taltevex.economy.EconomyProvider;
import io.javalin.http.Context;
import com.taltevex.store.StoreManager;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class StoreController {

    private static final String MATERIAL_REQUIRED_MESSAGE = "Material is required";

    private final TalteVexPlugin plugin;

    /**
     * Read once in the constructor and may be null; createLinkCode and getCatalog check it before
     * use.
     */
    private final StoreManager storeManager;

    private final LinkCodeManager linkManager;

    public StoreController(TalteVexPlugin plugin) {
        this.plugin       = plugin;
        this.storeManager = plugin.getStoreManager();
        this.linkManager  = plugin.getLinkCodeManager();
    }

    public void createLinkCode(Context ctx) {
        // Linking is allowed while the store is up or tickets are enabled
        boolean available = (storeManager != null && storeManager.isTradingAvailable())
                || plugin.getSettings().isTicketsEnabled();
        if (!available) {
            ctx.status(503).json(new ErrorResponse("Store is not available"));
            return;
        }
        // Assigned in the try block so that a failure can return early and the success path can
        // use the value afterwards.
        final com.taltevex.core.LinkCodeManager.LinkCodeResult result;
        try {
            result = linkManager.createLinkCode();
        } catch (IllegalStateException e) {
            // An IllegalStateException from createLinkCode is reported as a temporary 503 telling
            // the client to retry; any other exception propagates.
            ctx.status(503).json(new ErrorResponse("Too many pending codes, try again shortly"));
            return;
        }
        // The session id is sent in the field named claim, and the client must send it back with
        // the code to verifyLinkCode.
        ctx.json(new PendingCodeResponse(result.code(), result.sessionId()));
    }

    public void verifyLinkCode(Context ctx) {
        // Body parse errors are swallowed, so malformed JSON gets the same 400 as a missing code
        // or claim.
        VerifyRequest body = null;
        try {
            body = ctx.bodyAsClass(VerifyRequest.class);
        } catch (RuntimeException ignored) {}
        if (body == null || body.code == null || body.code.isEmpty() || body.claim == null) {
            ctx.status(400).json(new ErrorResponse("Code is required"));
            return;
        }
        // Keeps only digits, so "123-456" becomes "123456"; a code with no digits passes the empty
        // check above and reaches redeemSession as an empty string.
        String cleanCode = body.code.replaceAll("[^0-9]", "");
        String token = linkManager.redeemSession(cleanCode, body.claim);
        // A failed redemption still answers with status 200, with verified false and a null token.
        if (token != null) {
            ctx.json(new VerifyResponse(true, token));
        } else {
            ctx.json(new VerifyResponse(false, null));
        }
    }

    /**
     * Never answers with an error status: an unknown token gives authenticated false, and an
     * offline linked player gives name and UUID with balance 0, formatted "-" and online false.
     */
    public void getAccountInfo(Context ctx) {
        String token = getSessionToken(ctx);
        UUID uuid = linkManager.resolveSession(token);
        if (uuid == null) {
            ctx.json(new PlayerInfoResponse(false, null, null, 0, "0", null));
            return;
        }

        Player player = Bukkit.getPlayer(uuid);
        if (player == null || !player.isOnline()) {
            String playerName = Bukkit.getOfflinePlayer(uuid).getName();
            PlayerInfoResponse info = new PlayerInfoResponse(true, playerName, uuid.toString(), 0, "-", null);
            info.online = false;
            ctx.json(info);
            return;
        }

        // ctx.future lets Javalin wait for the future; the economy is read inside callOnEntity for
        // the player, and handle writes either the info or an unauthenticated body when the call
        // fails.
        ctx.future(() -> plugin.getScheduler().callOnEntity(player, () -> {
            EconomyProvider eco = plugin.getEconomyManager().getActiveProvider();
            // With no active economy provider the balance is zero, formatted as "0", with provider
            // "None".
            BigDecimal balance = eco != null ? eco.getBalance(player) : BigDecimal.ZERO;
            String formatted   = eco != null ? eco.format(balance) : "0";
            String providerName = eco != null ? eco.getName() : "None";
            return new PlayerInfoResponse(
                    true, player.getName(), uuid.toString(),
                    balance.doubleValue(), formatted,
                    providerName
            );
        }).handle((result, ex) -> {
            if (ex != null) {
                ctx.json(new PlayerInfoResponse(false, null, null, 0, "0", null));
            } else {
                ctx.json(result);
            }
            return null;
        }));
    }

    public void getBalance(Context ctx) {
        Player player = requireOnlinePlayer(ctx);
        // requireOnlinePlayer has already written the 401 or 400 response, so this handler only
        // returns.
        if (player == null) return;

        ctx.future(() -> plugin.getScheduler().callOnEntity(player, () -> {
            EconomyProvider eco = plugin.getEconomyManager().getActiveProvider();
            BigDecimal balance = eco != null ? eco.getBalance(player) : BigDecimal.ZERO;
            String formatted   = eco != null ? eco.format(balance) : "0";
            String providerName = eco != null ? eco.getName() : "None";
            return new BalanceResponse(balance.doubleValue(), formatted, providerName);
        }).handle((result, ex) -> {
            if (ex != null) {
                // Unlike getAccountInfo, a failed balance read is reported as a 503 error.
                ctx.status(503).json(new ErrorResponse("Balance unavailable, please try again"));
            } else {
                ctx.json(result);
            }
            return null;
        }));
    }

    public void getCatalog(Context ctx) {
        if (storeManager == null || !storeManager.isTradingAvailable()) {
            ctx.status(503).json(new ErrorResponse("Store is not available"));
            return;
        }

        // The active provider may be null; formatPrice then falls back to a plain dollar format.
        List<CategoryView> categories = buildCategories(
                storeManager.getCategories(),
                storeManager.getItems(),
            plugin.getEconomyManager().getActiveProvider()
        );
        // Ascending by order; List.sort is stable, so categories with equal order keep the
        // iteration order of the category map.
        categories.sort(Comparator.comparingInt(category -> category.order));
        ctx.json(new CategoryListResponse(categories));
    }

    /**
     * Scans the whole item list once per category, so the cost is categories times items; a
     * category whose scan finds no items is left out of the result.
     */
    private List<CategoryView> buildCategories(
            Map<String, StoreManager.StoreCategory> categoriesMap,
            List<StoreManager.StoreItem> allItems,
            EconomyProvider economy
    ) {
        List<CategoryView> categoryViews = new ArrayList<>();
        for (StoreManager.StoreCategory category : categoriesMap.values()) {
            List<ItemView> itemViews = buildItems(category.id, allItems, economy);
            if (itemViews.isEmpty()) {
                continue;
            }

            categoryViews.add(new CategoryView(category.id, category.name, category.icon, category.order, itemViews));
        }
        return categoryViews;
    }

    private List<ItemView> buildItems(String categoryId, List<StoreManager.StoreItem> allItems, EconomyProvider economy) {
        List<ItemView> items = new ArrayList<>();
        for (StoreManager.StoreItem item : allItems) {
            // Each item's category must be non-null, since equals is called on it.
            if (!item.category.equals(categoryId)) {
                continue;
            }

            items.add(buildItem(item, economy));
        }
        return items;
    }

    /**
     * The display name falls back to a name derived from the material when none is configured.
     */
    private ItemView buildItem(StoreManager.StoreItem item, EconomyProvider economy) {
        String formattedBuy = formatPrice(economy, item.buyPrice);
        String formattedSell = formatPrice(economy, item.sellPrice);
        String icon = resolveIcon(item);
        String name = item.displayName != null ? item.displayName : formatMaterialName(item.material);

        ItemView view = new ItemView(
            item.material,
            name,
            item.buyPrice,
            item.sellPrice,
            formattedBuy,
            formattedSell,
            item.maxStack,
            item.lore,
            icon,
            item.customModelData
        );
        view.stock = item.stock;
        view.priceReal = item.priceReal;
        // Real-money purchase is offered only when the flag is set and the price is positive; a
        // flag of true with priceReal 0 gives false.
        view.allowRealMoney = item.allowRealMoney && item.priceReal > 0;
        return view;
    }

    /**
     * Without an economy the amount uses String.format with the default locale, so 12.5 becomes
     * "$12.50", or "$12,50" in locales with a decimal comma.
     */
    private String formatPrice(EconomyProvider economy, double amount) {
        if (economy != null) {
            return economy.format(BigDecimal.valueOf(amount));
        }
        return String.format("$%.2f", amount);
    }

    /**
     * A null or "VANILLA" provider, in any letter case, uses the configured icon; any other
     * provider uses mmoId, falling back to the material id.
     */
    private String resolveIcon(StoreManager.StoreItem item) {
        if (item.provider == null || item.provider.equalsIgnoreCase("VANILLA")) {
            return item.icon;
        }
        return item.mmoId != null ? item.mmoId : item.material;
    }

    public void buy(Context ctx) {
        Player player = requireOnlinePlayer(ctx);
        if (player == null) return;

        BuyRequest body = ctx.bodyAsClass(BuyRequest.class);
        if (body.material == null || body.material.isEmpty()) {
            ctx.status(400).json(new ErrorResponse(MATERIAL_REQUIRED_MESSAGE));
            return;
        }

        // A missing, zero or negative amount becomes 1; for example -5 gives 1.
        int amount = body.amount > 0 ? body.amount : 1;
        // The lambda captures material and amount and is only invoked later on the player's
        // scheduler.
        runTransaction(ctx, player, "Buy", () -> storeManager.buyItem(player, body.material, amount));
    }

    public void sell(Context ctx) {
        Player player = requireOnlinePlayer(ctx);
        if (player == null) return;

        SellRequest body = ctx.bodyAsClass(SellRequest.class);
        if (body.material == null || body.material.isEmpty()) {
            ctx.status(400).json(new ErrorResponse(MATERIAL_REQUIRED_MESSAGE));
            return;
        }

        int amount = body.amount > 0 ? body.amount : 1;
        runTransaction(ctx, player, "Sell", () -> storeManager.sellItem(player, body.material, amount));
    }

    /**
     * Runs the store operation on the player's scheduler and reads the balance afterwards, so
     * newBalance reflects the completed trade. A result with success false becomes a 400 carrying
     * its message; an exception is logged with the label and answered with 500.
     */
    private void runTransaction(Context ctx, Player player, String label, Callable<StoreManager.OperationResult> operation) {
        ctx.future(() -> plugin.getScheduler().callOnEntity(player, () -> {
            StoreManager.OperationResult result = operation.call();
            if (!result.success) {
                // A failed operation reports balance 0 and a null formatted balance instead of
                // reading the economy.
                return new TransactionResponse(false, result.message, 0, null);
            }

            EconomyProvider eco = plugin.getEconomyManager().getActiveProvider();
            BigDecimal balance = eco != null ? eco.getBalance(player) : BigDecimal.ZERO;
            String formatted = eco != null ? eco.format(balance) : "0";
            return new TransactionResponse(true, result.message,
                    balance.doubleValue(), formatted);
        }).handle((result, ex) -> {
            if (ex != null) {
                plugin.getLogger().log(Level.WARNING, label + " transaction failed", ex);
                ctx.status(500).json(new ErrorResponse("Transaction failed, please try again"));
            } else if (!result.success) {
                ctx.status(400).json(result);
            } else {
                ctx.json(result);
            }
            return null;
        }));
    }

    /**
     * Revokes the token if one was sent and answers "Logged out" whether or not a token was
     * present.
     */
    public void logout(Context ctx) {
        String token = getSessionToken(ctx);
        if (token != null) {
            linkManager.revokeSession(token);
        }
        ctx.json(new MessageResponse("Logged out"));
    }

    private String getSessionToken(Context ctx) {
        return WebRequestGuard.extractToken(ctx);
    }

    /**
     * On failure this writes the response itself (401 without a resolvable session, 400 when the
     * player is not online) and returns null, so callers must return without writing again.
     */
    private Player requireOnlinePlayer(Context ctx) {
        String token = getSessionToken(ctx);
        UUID uuid = linkManager.resolveSession(token);
        if (uuid == null) {
            ctx.status(401).json(new ErrorResponse("Not authenticated. Please link your account."));
            return null;
        }

        Player player = Bukkit.getPlayer(uuid);
        if (player == null || !player.isOnline()) {
            ctx.status(400).json(new ErrorResponse("You must be online in-game to use the store."));
            return null;
        }
        return player;
    }

    private String formatMaterialName(String material) {
        return MaterialNames.toDisplayName(material);
    }

    /**
     * Holds the digits shown to the user and the session id returned as claim by createLinkCode.
     */
    public static class VerifyRequest {
        public String code;
        public String claim;
    }

    public static class VerifyResponse {
        public final boolean verified;
        public final String token;
        public VerifyResponse(boolean verified, String token) {
            this.verified = verified;
            this.token = token;
        }
    }

    public static class PendingCodeResponse {
        public final String code;
        public final String claim;
        /**
         * Fixed at 300 in every response; it is not read from the link manager.
         */
        public final int expiresIn = 300;

        public PendingCodeResponse(String code, String claim) {
            this.code = code;
            this.claim = claim;
        }
    }

    public static class PlayerInfoResponse {
        public final boolean authenticated;
        public final String  playerName;
        public final String  playerUuid;
        public final double  balance;
        public final String  formattedBalance;
        public final String  economyProvider;

        /**
         * Only the offline branch of getAccountInfo sets this to false, so unauthenticated
         * responses still report true.
         */
        public boolean online = true;

        public PlayerInfoResponse(boolean authenticated, String playerName, String playerUuid,
                                  double balance, String formattedBalance, String economyProvider) {
            this.authenticated    = authenticated;
            this.playerName       = playerName;
            this.playerUuid       = playerUuid;
            this.balance          = balance;
            this.formattedBalance = formattedBalance;
            this.economyProvider  = economyProvider;
        }
    }

    public static class BalanceResponse {
        public final double balance;
        public final String formatted;
        public final String economyProvider;

        public BalanceResponse(double balance, String formatted, String economyProvider) {
            this.balance = balance;
            this.formatted = formatted;
            this.economyProvider = economyProvider;
        }
    }

    public static class CategoryListResponse {
        public final List<CategoryView> categories;

        public CategoryListResponse(List<CategoryView> categories) {
            this.categories = categories;
        }
    }

    public static class CategoryView {
        public final String id;
        public final String name;
        public final String icon;
        public final int order;
        public final List<ItemView> items;

        public CategoryView(String id, String name, String icon, int order, List<ItemView> items) {
            this.id = id;
            this.name = name;
            this.icon = icon;
            this.order = order;
            this.items = items;
        }
    }

    public static class ItemView {
        public final String material;
        public final String name;
        public final double buyPrice;
        public final double sellPrice;
        public final String formattedBuyPrice;
        public final String formattedSellPrice;
        public final int maxStack;
        public final List<String> lore;
        public final String icon;
        public final int customModelData;
        /**
         * Starts at -1 and is overwritten by buildItem with the item's stock value.
         */
        public int stock = -1;
        public double priceReal;
        public boolean allowRealMoney;

        public ItemView(String material, String name, double buyPrice, double sellPrice,
                        String formattedBuyPrice, String formattedSellPrice,
                        int maxStack, List<String> lore, String icon, int customModelData) {
            this.material = material;
            this.name = name;
            this.buyPrice = buyPrice;
            this.sellPrice = sellPrice;
            this.formattedBuyPrice = formattedBuyPrice;
            this.formattedSellPrice = formattedSellPrice;
            this.maxStack = maxStack;
            // A null lore becomes an empty list, so the JSON shows an empty array rather than
            // null.
            this.lore = lore != null ? lore : new ArrayList<>();
            this.icon = icon;
            this.customModelData = customModelData;
        }
    }

    public static class BuyRequest {
        public String material;
        public int amount;
        public String provider;
    }

    public static class SellRequest {
        public String material;
        public int amount;
    }

    /**
     * Used both for successful trades and, with a 400 status, for store operations that report
     * failure.
     */
    public static class TransactionResponse {
        public final boolean success;
        public final String message;
        public final double newBalance;
        public final String formattedNewBalance;

        public TransactionResponse(boolean success, String message,
                                   double newBalance, String formattedNewBalance) {
            this.success = success;
            this.message = message;
            this.newBalance = newBalance;
            this.formattedNewBalance = formattedNewBalance;
        }
    }

    public static class MessageResponse {
        public final String message;

        public MessageResponse(String message) {
            this.message = message;
        }
    }

    /**
     * Every error status from these handlers uses this single-field body.
     */
    public static class ErrorResponse {
        public final String error;

        public ErrorResponse(String error) {
            this.error = error;
        }
    }
}
