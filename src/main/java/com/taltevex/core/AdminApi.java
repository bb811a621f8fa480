/*
 * Serves the admin dashboard's JSON endpoints over Javalin contexts. Each public handler checks
 * access, then calls the plugin's auth service, store manager, transaction log, price history,
 * two-factor and webhook components, and writes a JSON body with a status code. Access checks run
 * in a fixed order: the admin feature must be enabled, then the client IP must pass the allow-list
 * together with WebRequestGuard's direct-client verdict, and protected handlers then go through
 * requireAuth. Item writes resolve a provider-specific ID, and for non-vanilla providers they
 * build a sample item on the plugin scheduler to read its model data, icon material and lore
 * before saving.
 */
package com.taltevex.core;

import com.taltevex.TalteVexPlugin;
import io.javalin.http.Context;
import com.taltevex.providers.ItemProvider;
import com.taltevex.providers.ProviderItem;
import com.taltevex.store.StoreManager;
import com.taltevex.store.Transaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.bukkit.inventory.ItemStack;

/**
 * Admin dashboard API handlers: authentication, item and category management,
 * transactions, stats and 2FA management.
 */
public class AdminApi {

    /**
     * Shared 503 text for handlers that check isEnabled before anything else: login,
     * completeTwoFactor, getCaptchaConfig and createClaimCode.
     */
    private static final String ADMIN_DISABLED_MESSAGE = "Admin dashboard is disabled";
    private static final String USER_AGENT_HEADER = "User-Agent";
    private static final String ITEMS_KEY = "items";
    private static final String STATS_KEY = "stats";
    private static final String MATERIAL_KEY = "material";
    private static final String VANILLA_PROVIDER = "VANILLA";
    /**
     * Shared zero-length result from fetchProviderItem meaning "no item"; syncWithProvider checks
     * for length 0 and maps it to SyncResult.empty(), so the three-slot layout is never read from
     * it.
     */
    private static final Object[] EMPTY_RESULT = new Object[0];

    private final TalteVexPlugin plugin;
    private final AdminAuthService auth;
    private final WebRequestGuard requestGuard;

    public AdminApi(TalteVexPlugin plugin, WebRequestGuard requestGuard) {
        this.plugin = plugin;
        // The auth service is read once, here; isEnabled treats a null service as "admin
        // disabled", so any handler that calls isEnabled first never dereferences a null field.
        this.auth = plugin.getAdminAuthService();
        this.requestGuard = requestGuard;
    }

    /**
     * Both conditions must hold: the feature is enabled, and the auth service accepts the client
     * IP given the guard's direct-client flag for this request. isEnabled runs first, so auth is
     * never null when isAdminIpAllowed is called.
     */
    public boolean isAccessAllowed(Context ctx) {
        return isEnabled()
                && auth.isAdminIpAllowed(getClientIp(ctx), requestGuard.isDirectClient(ctx));
    }

    /**
     * Backs the 503 checks and the first half of isAccessAllowed.
     */
    public boolean isEnabled() {
        return auth != null && auth.isAdminEnabled();
    }

    // ==================== Authentication ====================

    /**
     * Logs in with the admin password.
     * Body: { "password": "...", "captchaToken": "..." }
     */
    public void login(Context ctx) {
        // The 503 is sent before the body is parsed, so a disabled dashboard never reads login
        // input.
        if (!isEnabled()) {
            ctx.status(503).json(errorBody(ADMIN_DISABLED_MESSAGE));
            return;
        }

        // The IP is resolved once and reused for the allow-list check, captcha verification and
        // the login call, so all three see the same address.
        String ip = getClientIp(ctx);
        if (!auth.isAdminIpAllowed(ip, requestGuard.isDirectClient(ctx))) {
            ctx.status(403).json(errorBody("Access denied from this IP"));
            return;
        }

        LoginRequest body = ctx.bodyAsClass(LoginRequest.class);

        // Verify Captcha if enabled
        if (plugin.getSettings().isCaptchaEnabled()) {
            // With captcha enabled, a missing or empty token is refused before any verifier call.
            // A present token is checked against the IP only when the auth service supplies a
            // verifier.
            if (body.captchaToken == null || body.captchaToken.isEmpty()) {
                ctx.status(400).json(errorBody("Captcha verification failed (missing token)"));
                return;
            }
            if (auth.getCaptchaVerifier() != null) {
                if (!auth.getCaptchaVerifier().verify(body.captchaToken, ip)) {
                    ctx.status(400).json(errorBody("Captcha verification failed. Please try again."));
                    return;
                }
            }
        }

        // Three outcomes follow. A full login returns the session token and username. A 2FA
        // challenge returns requires2FA with a temporary token and no session token. Anything else
        // becomes a 401 carrying the service's error text. A missing or empty password falls
        // through to the 400 below.
        if (body.password != null && !body.password.isEmpty()) {
            String userAgent = ctx.header(USER_AGENT_HEADER);
            AdminAuthService.LoginResult result = auth.loginWithPassword(body.password, ip, userAgent, requestGuard
                    .isDirectClient(ctx));
            if (result.success) {
                ctx.json(new AuthResponse(true, result.token, result.username, false, null));
            } else if (result.twoFactorRequired) {
                ctx.json(new AuthResponse(false, null, null, true, result.twoFactorToken));
            } else {
                ctx.status(401).json(errorBody(result.error));
            }
            return;
        }

        ctx.status(400).json(errorBody("Password required"));
    }

    /**
     * Body: { "tempToken": "...", "code": "123456" }
     * Completes a pending 2FA login challenge.
     */
    public void completeTwoFactor(Context ctx) {
        // Runs the enabled check and then isAccessAllowed, so a disabled dashboard answers 503
        // rather than 403.
        if (!isEnabled()) {
            ctx.status(503).json(errorBody(ADMIN_DISABLED_MESSAGE));
            return;
        }
        if (!isAccessAllowed(ctx)) {
            ctx.status(403).json(errorBody("Access denied from this IP"));
            return;
        }

        String ip = getClientIp(ctx);
        TwoFactorRequest body = ctx.bodyAsClass(TwoFactorRequest.class);
        // Both fields must be present. The code's length or format is not checked here and is left
        // to submitTwoFactorCode.
        if (body.tempToken == null || body.code == null) {
            ctx.status(400).json(errorBody("Missing tempToken or code"));
            return;
        }

        // Unlike loginWithPassword, this call receives no direct-client flag, only the IP and
        // User-Agent header.
        AdminAuthService.LoginResult result = auth.submitTwoFactorCode(
                body.tempToken, body.code, ip, ctx.header(USER_AGENT_HEADER));
        // The challenge flag on the result is not consulted here: any unsuccessful result is a
        // 401.
        if (result.success) {
            ctx.json(new AuthResponse(true, result.token, result.username, false, null));
        } else {
            ctx.status(401).json(errorBody(result.error));
        }
    }

    /**
     * Checks if Captcha is enabled and returns the type and site key.
     */
    public void getCaptchaConfig(Context ctx) {
        if (!isEnabled()) {
            ctx.status(503).json(errorBody(ADMIN_DISABLED_MESSAGE));
            return;
        }

        // Needs only the enabled flag: there is no IP or session check. The three values are read
        // from settings as they are, and type or siteKey may be null when captcha is off.
        boolean enabled = plugin.getSettings().isCaptchaEnabled();
        String type = plugin.getSettings().getCaptchaType();
        String siteKey = plugin.getSettings().getCaptchaSiteKey();

        ctx.json(new CaptchaConfig(enabled, type, siteKey));
    }

    /**
     * Creates a one-time link code together with its claim token.
     */
    public void createClaimCode(Context ctx) {
        // Follows the same gate order as login: 503 when disabled, then 403 when the IP is
        // refused. No session is required to create a code.
        if (!isEnabled()) {
            ctx.status(503).json(errorBody(ADMIN_DISABLED_MESSAGE));
            return;
        }

        String ip = getClientIp(ctx);
        if (!auth.isAdminIpAllowed(ip, requestGuard.isDirectClient(ctx))) {
            ctx.status(403).json(errorBody("Access denied from this IP"));
            return;
        }

        AdminAuthService.LinkCode link;
        // Only an IllegalStateException from createLinkCode is turned into the "too many pending
        // codes" 503; any other exception propagates to Javalin.
        try {
            link = auth.createLinkCode();
        } catch (IllegalStateException e) {
            ctx.status(503).json(errorBody("Too many pending codes, try again shortly"));
            return;
        }
        Map<String, Object> body = new LinkedHashMap<>();
        // The reply pairs the short code with its claim token, which claimCode later requires.
        // expiresIn is the literal 300 written here, not a value read from the link.
        body.put("code", link.code());
        body.put("claim", link.token());
        body.put("expiresIn", 300);
        ctx.json(body);
    }

    /**
     * Body: { "code": "...", "claim": "..." }
     * Returns { pending: true } until the code is redeemed,
     * then the login result.
     */
    public void claimCode(Context ctx) {
        // Meant for repeated polling. isAccessAllowed covers both the enabled flag and the IP
        // allow-list in one call.
        if (!isAccessAllowed(ctx)) {
            ctx.status(403).json(errorBody("Access denied from this IP"));
            return;
        }
        ClaimRequest body;
        // A body that fails to parse is treated like a missing one, so the client gets a 400
        // instead of an exception reaching Javalin.
        try {
            body = ctx.bodyAsClass(ClaimRequest.class);
        } catch (RuntimeException e) {
            body = null;
        }
        if (body == null || body.code == null || body.claim == null) {
            ctx.status(400).json(errorBody("Code required"));
            return;
        }

        // completeLink returns null while the code is still unredeemed, which becomes {pending:
        // true}. A non-null result with the 2FA flag becomes a challenge. Any other non-null
        // result is answered as a successful login with its token and username.
        AdminAuthService.LoginResult result = auth.completeLink(
                body.code, body.claim, getClientIp(ctx), ctx.header(USER_AGENT_HEADER));
        if (result == null) {
            ctx.json(Map.of("pending", true));
        } else if (result.twoFactorRequired) {
            ctx.json(new AuthResponse(false, null, null, true, result.twoFactorToken));
        } else {
            ctx.json(new AuthResponse(true, result.token, result.username, false, null));
        }
    }

    /**
     * Check if current session is valid.
     */
    public void getAuthStatus(Context ctx) {
        // Always answers 200. authenticated is false when the IP is refused or the token is
        // missing or unknown. The super_admin request attribute is not consulted here, unlike in
        // requireAuth.
        AdminAuthService.AdminSession session = authenticate(ctx);
        if (session != null) {
            ctx.json(new SessionStatus(true, session.getDisplayName(), session.method));
        } else {
            ctx.json(new SessionStatus(false, null, null));
        }
    }

    /**
     * The token may be null when neither auth header is present. The reply is a success either
     * way, since the outcome of invalidateSession is not checked.
     */
    public void logout(Context ctx) {
        String token = extractToken(ctx);
        auth.invalidateSession(token);
        ctx.json(successBody("Logged out"));
    }

    // ==================== Item Management ====================

    /**
     * List all items in the store.
     */
    public void listItems(Context ctx) {
        // requireAuth has already written the 401 when it returns null, so the handler only needs
        // to return.
        if (requireAuth(ctx) == null)
            return;

        // With store and tickets both off there is no store manager, and no items.
        StoreManager store = plugin.getStoreManager();
        // Each store item is flattened through itemToMap, which also lowercases its enchantment
        // keys on the way out.
        List<Map<String, Object>> items = store == null ? List.of() : store.getItems().stream()
                .map(this::itemToMap)
                .collect(Collectors.toList());

        ctx.json(Map.of(ITEMS_KEY, items));
    }

    /**
     * Lists items that a named provider can supply, for the add-item picker. There is no store
     * lookup: only the provider is queried.
     */
    public void getProviderItems(Context ctx) {
        if (requireAuth(ctx) == null)
            return;

        String providerName = ctx.queryParam("provider");
        // Logged before the default is applied, so an omitted provider is logged as "null" and
        // then served as VANILLA.
        plugin.getLogger().info("API Request: getProviderItems for provider: " + providerName);
        if (providerName == null) {
            providerName = VANILLA_PROVIDER;
        }

        // An unknown provider name and a provider that reports itself unavailable both give the
        // same 404.
        ItemProvider provider = plugin.getItemProvider(providerName);
        if (provider == null || !provider.isAvailable()) {
            plugin.getLogger().warning("Provider " + providerName + " not found or unavailable.");
            ctx.status(404).json(errorBody("Provider not found or unavailable"));
            return;
        }

        try {
            // Each ProviderItem is reduced to id, name and type. Any exception from the provider
            // or the mapping is logged at SEVERE and answered with a generic 500.
            List<ProviderItem> items = provider.getAvailableItems();
            plugin.getLogger().info("Returning " + items.size() + " items for provider " + providerName);
            List<Map<String, Object>> itemList = items.stream().map(item -> {
                Map<String, Object> map = new HashMap<>();
                map.put("id", item.getId());
                map.put("name", item.getName());
                map.put("type", item.getType());
                return map;
            }).collect(Collectors.toList());

            ctx.json(Map.of(ITEMS_KEY, itemList));
        } catch (Exception e) {
            plugin.getLogger().log(
                    Level.SEVERE,
                    "Failed to get available items for " + providerName,
                    e);
            ctx.status(500).json(errorBody("Internal error fetching items"));
        }
    }

    /**
     * Body: ItemRequest JSON
     */
    public void addItem(Context ctx) {
        // The session is kept because its display name goes into price history, the audit log and
        // the webhook.
        AdminAuthService.AdminSession session = requireAuth(ctx);
        if (session == null)
            return;

        ItemRequest body = ctx.bodyAsClass(ItemRequest.class);
        // The presence check comes first. validateItemRequest with requireMaterial=true then
        // checks the material pattern, price ranges and sell not exceeding buy.
        if (body.material == null || body.category == null) {
            ctx.status(400).json(errorBody("Material and category are required"));
            return;
        }
        String validationError = validateItemRequest(body, true);
        if (validationError != null) {
            ctx.status(400).json(errorBody(validationError));
            return;
        }

        // Resolve effective ID for custom providers
        String effectiveId = resolveEffectiveId(body.provider, body.mmoId, body.material);
        // Vanilla or null providers return SyncResult.empty() at once. Only custom providers reach
        // the scheduler and block for up to 10 seconds.
        SyncResult sync = syncWithProvider(body.provider, effectiveId, body.mmoType, "Failed to verify item sync");

        // Log resolved data for debugging
        if (isCustomProvider(body.provider)) {
            // The order matters: the log line is written only when an icon was resolved, and the
            // BARRIER substitution happens afterwards. A custom item therefore always has a
            // non-null resolved icon.
            logResolvedItem(body.material, sync);
            sync = withIconFallback(body.material, sync);
        }

        // Validate Icon ID
        String safeIcon = sanitizeId(body.icon, sync.resolvedIcon);

        // Omitted prices are stored as 0. This matches validateItemRequest, which applies the same
        // zero defaults before its sell-versus-buy check.
        double buyPrice = body.buyPrice != null ? body.buyPrice : 0;
        double sellPrice = body.sellPrice != null ? body.sellPrice : 0;

        // Omitted maxStack becomes 64. Omitted stock becomes -1, the lowest value
        // validateItemRequest accepts. Enchantment names are lowercased before storage.
        boolean success = plugin.getStoreManager().addItemWithStock(
                body.material,
                safeIcon,
                body.provider,
                body.mmoType,
                effectiveId,
                body.category,
                buyPrice,
                sellPrice,
                body.displayName,
                body.maxStack != null ? body.maxStack : 64,
                body.stock != null ? body.stock : -1,
                lowercaseEnchantments(body.enchantments),
                sync.customModelData,
                sync.lore);

        // addItemWithStock takes no real-money fields, so they are applied in a second updateItem
        // call. This happens only after a successful add and only when either field was sent. The
        // result of that update is not checked.
        if (success && (body.priceReal != null || body.allowRealMoney != null)) {
            StoreManager.ItemUpdate realMoneyUpdate = new StoreManager.ItemUpdate();
            realMoneyUpdate.priceReal = body.priceReal;
            realMoneyUpdate.allowRealMoney = body.allowRealMoney;
            plugin.getStoreManager().updateItem(body.material, realMoneyUpdate);
        }

        // The creation is recorded only when the plug-in has a price history.
        if (success && plugin.getPriceHistory() != null) {
            // The creator is recorded by session display name, which reads "API key <name>" for
            // super-admin requests.
            plugin.getPriceHistory().recordCreation(body.material, buyPrice, sellPrice, session.getDisplayName());
        }

        if (success) {
            // The audit line and webhook fire only on success, and the audit line names VANILLA
            // when no provider was given.
            auditLog(session, "Added item: " + body.material + " (" + (body.provider != null ? body.provider : VANILLA_PROVIDER) + ")");

            // Webhook notification for item added
            plugin.getWebhookNotifier().notifyItemAdded(session.getDisplayName(), body.material, body.category, buyPrice, sellPrice);

            ctx.json(successBody("Item added"));
        } else {
            // Every false result from addItemWithStock maps to this single 400, whatever the
            // store's reason was.
            ctx.status(400).json(errorBody("Failed to add item (already exists or invalid category)"));
        }
    }

    /**
     * Body: ItemRequest JSON
     */
    public void updateItem(Context ctx) {
        // The item is identified by the path parameter alone; body.material is ignored on update.
        AdminAuthService.AdminSession session = requireAuth(ctx);
        if (session == null)
            return;

        String material = ctx.pathParam("material");
        ItemRequest body = ctx.bodyAsClass(ItemRequest.class);
        // With requireMaterial=false the material pattern and the sell-versus-buy check are
        // skipped. The price check is redone below against merged values.
        String validationError = validateItemRequest(body, false);
        if (validationError != null) {
            ctx.status(400).json(errorBody(validationError));
            return;
        }

        // Provider, mmoId and mmoType are merged with the stored item and the provider sync runs
        // here, before the existence check below.
        ItemContext itemContext = resolveItemContext(material, body);

        // Ensure the item exists before updating it
        if (itemContext.oldItem == null) {
            ctx.status(404).json(errorBody("Item not found"));
            return;
        }

        // Omitted prices fall back to the stored ones before comparing. For example, stored buy 10
        // and sell 4 with only sellPrice 12 sent gives newBuy 10 and newSell 12, which is
        // rejected. A buy price of 0 skips the check.
        double newBuy = body.buyPrice != null ? body.buyPrice : itemContext.oldItem.buyPrice;
        double newSell = body.sellPrice != null ? body.sellPrice : itemContext.oldItem.sellPrice;
        if (newBuy > 0 && newSell > newBuy) {
            ctx.status(400).json(errorBody("Sell price cannot be higher than buy price"));
            return;
        }

        // Build a single update for the store manager
        StoreManager.ItemUpdate updates = new StoreManager.ItemUpdate();
        // The icon comes only from the provider sync, so body.icon is not used on update and the
        // value is null for vanilla items. provider is the raw body value, while mmoId uses the
        // merged effective ID.
        updates.icon = itemContext.syncData.resolvedIcon;
        updates.provider = body.provider;
        updates.mmoType = body.mmoType;
        updates.mmoId = itemContext.effectiveId;
        updates.category = body.category;
        updates.buyPrice = body.buyPrice;
        updates.sellPrice = body.sellPrice;
        updates.displayName = body.displayName;
        updates.maxStack = body.maxStack;
        updates.stock = body.stock;
        // expectedStock is passed through as a guard. The store manager reports a mismatch through
        // its error text, which is mapped to 409 below.
        updates.expectedStock = body.expectedStock;
        updates.enchantments = lowercaseEnchantments(body.enchantments);
        updates.customModelData = itemContext.syncData.customModelData;
        updates.lore = itemContext.syncData.lore;
        updates.priceReal = body.priceReal;
        updates.allowRealMoney = body.allowRealMoney;

        // Raw nullable body values are passed on for prices, display name, stack size and stock,
        // so the store manager decides what an omitted field means.
        StoreManager.ItemUpdateResult result = plugin.getStoreManager().updateItem(material, updates);

        // Status selection depends on the store's exact wording. A missing oldItem means 404, a
        // message starting with "Stock changed" means 409, and anything else means 400.
        if (result.errorMessage != null) {
            // Distinguish error types: 404 vs 409 (optimistic lock conflict)
            int statusCode = 400;
            if (result.oldItem == null) {
                statusCode = 404; // Item not found
            } else if (result.errorMessage.startsWith("Stock changed")) {
                statusCode = 409; // Conflict: optimistic lock failed
            }
            ctx.status(statusCode).json(errorBody(result.errorMessage));
            return;
        }

        // Reached only when errorMessage is null, so oldItem and newItem are read below without
        // null checks.
        auditLog(session, "Updated item: " + material);

        // Price change detection
        if (result.oldItem.buyPrice != result.newItem.buyPrice
                || result.oldItem.sellPrice != result.newItem.sellPrice) {
            plugin.getWebhookNotifier().notifyPriceChanged(session.getDisplayName(), material,
                    result.oldItem.buyPrice, result.newItem.buyPrice,
                    result.oldItem.sellPrice, result.newItem.sellPrice);
            if (plugin.getPriceHistory() != null) {
                plugin.getPriceHistory().recordChange(material, result.oldItem.buyPrice, result.newItem.buyPrice,
                        result.oldItem.sellPrice, result.newItem.sellPrice, session.getDisplayName());
            }
        }

        ctx.json(successBody("Item updated"));
    }

    /**
     * Null stays null so that updates can tell "not sent" apart from "empty". Keys are lowercased
     * with the ROOT locale, so "SHARPNESS" and "Sharpness" both become "sharpness", and the later
     * one in iteration order wins. The LinkedHashMap keeps insertion order.
     */
    private static Map<String, Integer> lowercaseEnchantments(Map<String, Integer> enchantments) {
        if (enchantments == null)
            return null;
        Map<String, Integer> normalized = new LinkedHashMap<>();
        enchantments.forEach((name, level) -> normalized.put(name.toLowerCase(Locale.ROOT), level));
        return normalized;
    }

    /**
     * Each of provider, mmoId and mmoType prefers the body value and then the stored item.
     * Provider falls back to VANILLA when neither has one. For example, a stored item with
     * provider X and mmoId "RUBY" plus a body without mmoId gives effectiveId "RUBY".
     */
    private ItemContext resolveItemContext(String material, ItemRequest body) {
        StoreManager.StoreItem oldItem = plugin.getStoreManager().findItem(material);
        double oldBuy = oldItem != null ? oldItem.buyPrice : 0;
        double oldSell = oldItem != null ? oldItem.sellPrice : 0;

        String provider = resolveProviderName(body, oldItem);
        String mmoId = resolveMmoId(body, oldItem);
        String mmoType = resolveMmoType(body, oldItem);

        String effectiveId = resolveEffectiveId(provider, mmoId, material);
        SyncResult syncData = syncWithProvider(provider, effectiveId, mmoType, "Failed to verify updated item sync");
        return new ItemContext(oldItem, oldBuy, oldSell, effectiveId, syncData);
    }

    /**
     * The comparison ignores case, so "vanilla" also counts as vanilla, and null is treated as
     * vanilla too.
     */
    private boolean isCustomProvider(String provider) {
        return provider != null && !provider.equalsIgnoreCase(VANILLA_PROVIDER);
    }

    /**
     * For custom providers the result is non-null whenever material is non-null. For vanilla it
     * returns mmoId unchanged.
     */
    private String resolveEffectiveId(String provider, String mmoId, String material) {
        if (!isCustomProvider(provider))
            return mmoId;
        return mmoId != null && !mmoId.isEmpty() ? mmoId : material;
    }

    /**
     * Null, empty and non-matching IDs all yield the fallback, which may itself be null.
     */
    private String sanitizeId(String id, String fallback) {
        if (id == null || id.isEmpty() || !ITEM_ID_PATTERN.matcher(id).matches()) {
            return fallback;
        }
        return id;
    }

    /**
     * Returns a new SyncResult instead of mutating, because SyncResult fields are final.
     */
    private SyncResult withIconFallback(String material, SyncResult syncData) {
        if (syncData.resolvedIcon != null) {
            return syncData;
        }
        plugin.getLogger().warning("Could not resolve icon for " + material + ", defaulting to BARRIER");
        return new SyncResult(syncData.customModelData, "BARRIER", syncData.lore);
    }

    /**
     * Only logs. Nothing is written when no icon was resolved, since withIconFallback logs that
     * case itself.
     */
    private void logResolvedItem(String material, SyncResult syncData) {
        if (syncData.resolvedIcon == null) {
            return;
        }

        plugin.getLogger().info("Resolved MMOItem: " + material + " => " + syncData.resolvedIcon + " (CMD: "
                + syncData.customModelData + ", Lore: " + (syncData.lore != null ? syncData.lore.size() : 0)
                + " lines)");
    }

    @SuppressWarnings("unchecked")
    private SyncResult syncWithProvider(String provider, String mmoId, String mmoType, String errorMessage) {
        if (!isCustomProvider(provider)) {
            return SyncResult.empty();
        }
        try {
            // The item is created through the plugin's scheduler; wait at most 10 seconds
            Object[] result = plugin.getScheduler()
                    .callGlobal(() -> fetchProviderItem(provider, mmoId, mmoType))
                    .get(10, TimeUnit.SECONDS);
            if (result.length == 0) {
                return SyncResult.empty();
            }
            // The casts rely on fetchProviderItem's slot order: [0] Integer model data, [1]
            // material name, [2] lore list.
            List<String> lore = (List<String>) result[2];
            return new SyncResult((Integer) result[0], (String) result[1], lore);
        } catch (Exception e) {
            plugin.getLogger().warning(errorMessage + ": " + e.getMessage());
            return SyncResult.empty();
        }
    }

    /**
     * Builds one unit of the provider's item to read its metadata. Model data defaults to 0 and
     * lore to an empty list, not null, when the meta lacks them.
     */
    private Object[] fetchProviderItem(String provider, String mmoId, String mmoType) {
        ItemProvider itemProvider = plugin.getItemProvider(provider);
        if (itemProvider == null || !itemProvider.isAvailable()) {
            return EMPTY_RESULT;
        }
        ItemStack item = itemProvider.createItem(mmoId, mmoType, 1);
        if (item == null) {
            return EMPTY_RESULT;
        }
        int customModelData = 0;
        List<String> lore = new ArrayList<>();
        if (item.hasItemMeta()) {
            if (item.getItemMeta().hasCustomModelData()) {
                customModelData = item.getItemMeta().getCustomModelData();
            }
            // Extract lore from the created item
            if (item.getItemMeta().hasLore()) {
                lore = item.getItemMeta().getLore();
            }
        }
        // The icon is the Bukkit Material enum name of the created stack, not the provider's own
        // item ID.
        return new Object[] { customModelData, item.getType().name(), lore };
    }

    /**
     * Used only on update. The body value wins, so a request can switch the provider of an
     * existing item.
     */
    private String resolveProviderName(ItemRequest body, StoreManager.StoreItem oldItem) {
        if (body.provider != null)
            return body.provider;
        return oldItem != null ? oldItem.provider : VANILLA_PROVIDER;
    }

    private String resolveMmoId(ItemRequest body, StoreManager.StoreItem oldItem) {
        if (body.mmoId != null) {
            return body.mmoId;
        }
        return oldItem != null ? oldItem.mmoId : null;
    }

    private String resolveMmoType(ItemRequest body, StoreManager.StoreItem oldItem) {
        if (body.mmoType != null) {
            return body.mmoType;
        }
        return oldItem != null ? oldItem.mmoType : null;
    }

    /**
     * Removal failures always answer 404; there is no other error branch.
     */
    public void removeItem(Context ctx) {
        AdminAuthService.AdminSession session = requireAuth(ctx);
        if (session == null)
            return;

        String material = ctx.pathParam("material");
        boolean success = plugin.getStoreManager().removeItem(material);

        // If exact match failed, try lowercase and uppercase
        if (!success) {
            // Three attempts in turn, stopping at the first success: the path value as given, then
            // lowercase, then uppercase. Both case conversions use the default locale. The audit
            // line and webhook carry the path value as sent, not the variant that matched.
            success = plugin.getStoreManager().removeItem(material.toLowerCase());
        }
        if (!success) {
            success = plugin.getStoreManager().removeItem(material.toUpperCase());
        }

        if (success) {
            auditLog(session, "Removed item: " + material);
            plugin.getWebhookNotifier().notifyItemRemoved(session.getDisplayName(), material);
            ctx.json(successBody("Item removed"));
        } else {
            ctx.status(404).json(errorBody("Item not found"));
        }
    }

    // ==================== Category Management ====================

    public void listCategories(Context ctx) {
        if (requireAuth(ctx) == null)
            return;

        StoreManager store = plugin.getStoreManager();
        // No store manager gives an empty list. Otherwise categories appear in the iteration order
        // of the map that getCategories returns.
        List<Map<String, Object>> categories = store == null ? List.of() : store.getCategories().values().stream()
                .map(this::categoryToMap)
                .collect(Collectors.toList());

        ctx.json(Map.of("categories", categories));
    }

    public void addCategory(Context ctx) {
        AdminAuthService.AdminSession session = requireAuth(ctx);
        if (session == null)
            return;

        CategoryRequest body = ctx.bodyAsClass(CategoryRequest.class);
        // Both ID and name are required. The icon falls back to CHEST, and because order is a
        // primitive int, an omitted order arrives as 0.
        if (body.id == null || body.name == null) {
            ctx.status(400).json(errorBody("ID and name are required"));
            return;
        }

        boolean success = plugin.getStoreManager().addCategory(
                body.id, body.name, body.icon != null ? body.icon : "CHEST", body.order);

        if (success) {
            auditLog(session, "Added category: " + body.id);
            // The webhook receives the display name first and the ID second, the reverse of the
            // store call's order.
            plugin.getWebhookNotifier().notifyCategoryAdded(session.getDisplayName(), body.name, body.id);
            ctx.json(successBody("Category added"));
        } else {
            ctx.status(400).json(errorBody("Category already exists"));
        }
    }

    public void updateCategory(Context ctx) {
        AdminAuthService.AdminSession session = requireAuth(ctx);
        if (session == null)
            return;

        // The category is chosen by the path ID; any id in the body is ignored.
        String id = ctx.pathParam("id");
        CategoryRequest body = ctx.bodyAsClass(CategoryRequest.class);

        if (body.name == null) {
            ctx.status(400).json(errorBody("Name is required"));
            return;
        }

        // An omitted icon is sent as CHEST, not as the stored icon, and an omitted order as 0. A
        // false result is reported as not found. No webhook is sent for category updates.
        boolean success = plugin.getStoreManager().updateCategory(
                id, body.name, body.icon != null ? body.icon : "CHEST", body.order);

        if (success) {
            auditLog(session, "Updated category: " + id);
            ctx.json(successBody("Category updated"));
        } else {
            ctx.status(404).json(errorBody("Category not found"));
        }
    }

    public void removeCategory(Context ctx) {
        AdminAuthService.AdminSession session = requireAuth(ctx);
        if (session == null)
            return;

        String id = ctx.pathParam("id");
        // A false result from the store is reported as 404.
        boolean success = plugin.getStoreManager().removeCategory(id);

        if (success) {
            auditLog(session, "Removed category: " + id);
            plugin.getWebhookNotifier().notifyCategoryRemoved(session.getDisplayName(), id);
            ctx.json(successBody("Category removed"));
        } else {
            ctx.status(404).json(errorBody("Category not found"));
        }
    }

    // ==================== Transactions & Stats ====================

    /**
     * Lists recent transactions (limit defaults to 100).
     */
    public void listTransactions(Context ctx) {
        if (requireAuth(ctx) == null)
            return;

        // The limit comes from the query string, with 100 when it is absent. It is handed to
        // getRecent unchanged, without clamping.
        int limit = ctx.queryParamAsClass("limit", Integer.class).getOrDefault(100);
        // The log is looked up on each request, so the handler copes with it being absent.
        TransactionLog transactionLog = plugin.getTransactionLog();
        // A missing transaction log gives an empty list rather than an error.
        if (transactionLog == null) {
            ctx.json(Map.of("transactions", List.of()));
            return;
        }

        // Each transaction serializes itself through Transaction.toMap.
        List<Transaction> transactions = transactionLog.getRecent(limit);
        List<Map<String, Object>> transactionList = transactions.stream()
                .map(Transaction::toMap)
                .collect(Collectors.toList());

        ctx.json(Map.of("transactions", transactionList));
    }

    public void getStats(Context ctx) {
        if (requireAuth(ctx) == null)
            return;

        TransactionLog transactionLog = plugin.getTransactionLog();
        // Without a transaction log the reply keeps the same shape, with an empty stats object.
        if (transactionLog == null) {
            ctx.json(Map.of(STATS_KEY, Map.of()));
            return;
        }

        ctx.json(Map.of(STATS_KEY, transactionLog.getSummary().toMap()));
    }

    /**
     * Returns server settings for admin dashboard.
     */
    public void getSettings(Context ctx) {
        if (requireAuth(ctx) == null)
            return;

        // The LinkedHashMap keeps the keys in the order they are put, which is the order they
        // appear in the JSON.
        Map<String, Object> settings = new LinkedHashMap<>();

        // Auth settings
        settings.put("passwordAuthEnabled", auth.hasPassword());

        // Store stats; no store manager while store and tickets are both off.
        StoreManager store = plugin.getStoreManager();
        // A missing store manager reports zero counts and a disabled store instead of failing.
        settings.put("categoryCount", store != null ? store.getCategories().size() : 0);
        settings.put("itemCount", store != null ? store.getItems().size() : 0);
        settings.put("storeEnabled", store != null && store.isTradingAvailable());

        // 2FA status
        settings.put("twoFactorEnabled", plugin.getTwoFactorAuth().isEnabled());
        settings.put("twoFactorConfigured", plugin.getTwoFactorAuth().hasSecret());

        // Webhook status
        settings.put("webhookEnabled", plugin.getWebhookNotifier().isEnabled());
        ctx.json(settings);
    }

    // ---- Two-factor authentication management ----

    /** Starts a 2FA setup: returns the secret + otpauth URL. */
    public void setupTwoFactor(Context ctx) {
        AdminAuthService.AdminSession session = requireAuth(ctx);
        if (session == null)
            return;
        // Refused only when 2FA is both enabled and has a secret. Otherwise a fresh setup is
        // started, keyed by this session's token, so confirmSetup must be called from the same
        // session.
        if (plugin.getTwoFactorAuth().isEnabled() && plugin.getTwoFactorAuth().hasSecret()) {
            ctx.status(409).json(errorBody("2FA is already enabled. Disable it with your current code first."));
            return;
        }
        TwoFactorAuth.TotpSetup setup = plugin.getTwoFactorAuth().beginSetup(session.token);
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("secret", setup.secret);
        body.put("otpauthUrl", setup.otpauthUrl);
        ctx.json(body);
    }

    /** Rate-limits the code-verification 2FA management endpoints (5 attempts per session). */
    private boolean checkTwoFactorRateLimit(Context ctx, AdminAuthService.AdminSession session) {
        if (requestGuard.allowKey("2fa-manage:" + session.token, 5)) {
            return true;
        }
        ctx.status(429).json(errorBody("Too many attempts. Wait a minute and try again."));
        return false;
    }

    /** Confirms the setup by verifying a code; turns 2FA on. */
    public void enableTwoFactor(Context ctx) {
        AdminAuthService.AdminSession session = requireAuth(ctx);
        if (session == null)
            return;
        if (!checkTwoFactorRateLimit(ctx, session))
            return;
        TotpRequest body = ctx.bodyAsClass(TotpRequest.class);
        // Only the length is checked here; whether the characters are digits is left to
        // confirmSetup.
        if (body == null || body.code == null || body.code.length() != 6) {
            ctx.status(400).json(errorBody("6-digit code required"));
            return;
        }
        // The session token passed here must match the one used in beginSetup for the pending
        // secret to be found.
        if (plugin.getTwoFactorAuth().confirmSetup(session.token, body.code)) {
            plugin.getWebhookNotifier().notifyTwoFactorChanged(session.getDisplayName(), true);
            auditLog(session, "Enabled 2FA");
            ctx.json(successBody("2FA enabled successfully"));
        } else {
            ctx.status(400).json(errorBody("Invalid code. Please try again."));
        }
    }

    /** Turns 2FA off; requires a current valid code. */
    public void disableTwoFactor(Context ctx) {
        AdminAuthService.AdminSession session = requireAuth(ctx);
        if (session == null)
            return;
        if (!checkTwoFactorRateLimit(ctx, session))
            return;
        TotpRequest body = ctx.bodyAsClass(TotpRequest.class);
        // There is no length check before verification. A null body and a wrong code both give the
        // same 400.
        if (body != null && plugin.getTwoFactorAuth().verifyCode(body.code)) {
            plugin.getTwoFactorAuth().disable();
            plugin.getWebhookNotifier().notifyTwoFactorChanged(session.getDisplayName(), false);
            auditLog(session, "Disabled 2FA");
            ctx.json(successBody("2FA disabled"));
        } else {
            ctx.status(400).json(errorBody("Invalid code"));
        }
    }

    /**
     * Returns price modification history for a specific item (limit defaults to 50).
     */
    public void getItemHistory(Context ctx) {
        if (requireAuth(ctx) == null)
            return;

        // The item is named by the path parameter, unchanged; the same string is echoed back under
        // the material key.
        String material = ctx.pathParam(MATERIAL_KEY);
        // The default limit is 50, and the value is passed to getHistoryMaps unchanged.
        int limit = ctx.queryParamAsClass("limit", Integer.class).getOrDefault(50);

        // Unlike addItem and updateItem, this handler calls the price history without a null
        // check.
        List<Map<String, Object>> history = plugin.getPriceHistory().getHistoryMaps(material, limit);
        PriceHistory.Summary summary = plugin.getPriceHistory().getSummary(material);

        Map<String, Object> result = new LinkedHashMap<>();
        result.put(MATERIAL_KEY, material);
        result.put("history", history);
        // stats is null when no summary exists for the item, so the key is still present in the
        // JSON.
        result.put(STATS_KEY, summary != null ? summary.toMap() : null);

        ctx.json(result);
    }

    /**
     * Returns list of all unique items that have price history.
     */
    public void listPriceHistoryItems(Context ctx) {
        if (requireAuth(ctx) == null)
            return;

        // Returns whatever getItemNames yields, under the same items key as listItems.
        ctx.json(Map.of(ITEMS_KEY, plugin.getPriceHistory().getItemNames()));
    }

    // ==================== Helpers ====================

    private String getClientIp(Context ctx) {
        // All IP decisions in this class go through the guard's resolution, so allow-listing and
        // session binding use one source.
        return requestGuard.clientIp(ctx);
    }

    /**
     * The X-Admin-Token header takes precedence and is returned untrimmed. Otherwise an
     * Authorization header whose first 7 characters match "Bearer " in any case is used. For
     * example, "bearer abc " gives "abc". With neither header the result is null.
     */
    private String extractToken(Context ctx) {
        // Header first (X-Admin-Token)
        String header = ctx.header("X-Admin-Token");
        if (header != null && !header.isEmpty())
            return header;

        // Then Bearer
        String auth = ctx.header("Authorization");
        if (auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7)) {
            return auth.substring(7).trim();
        }

        return null;
    }

    /**
     * The IP gate runs before any token lookup. The session is then validated against the token,
     * the client IP and the User-Agent header together.
     */
    private AdminAuthService.AdminSession authenticate(Context ctx) {
        if (!isAccessAllowed(ctx)) {
            return null;
        }
        String token = extractToken(ctx);
        String ip = getClientIp(ctx);
        String ua = ctx.header(USER_AGENT_HEADER);
        return auth.validateSession(token, ip, ua);
    }

    /**
     * Shares the exact path of authenticate, so it returns false on a refused IP as well as on a
     * bad token.
     */
    public boolean isAuthenticated(Context ctx) {
        return authenticate(ctx) != null;
    }

    /**
     * When the request attribute super_admin is Boolean.TRUE, a synthetic session is returned
     * without any token, IP or enabled check, and its display name is built from the API key
     * attribute, or "?" without one. Otherwise a null session writes the 401 here, and the caller
     * must return at once.
     */
    private AdminAuthService.AdminSession requireAuth(Context ctx) {
        // A request flagged as super admin (via API key) acts as the dashboard admin
        if (Boolean.TRUE.equals(ctx.attribute("super_admin"))) {
            ApiKeyStore.ApiKey key = ctx.attribute(WebRequestGuard.API_KEY_ATTRIBUTE);
            String name = key != null ? key.name() : "?";
            return new AdminAuthService.AdminSession("API-KEY", "API key " + name, null, null);
        }

        AdminAuthService.AdminSession session = authenticate(ctx);
        if (session == null) {
            ctx.status(401).json(errorBody("Authentication required"));
            return null;
        }
        return session;
    }

    /**
     * Accepts 1 to 64 characters from letters, digits, underscore, colon, dot and hyphen. For
     * example, "minecraft:stone" passes and "a b" fails. SAFE_ID_PATTERN below accepts the same
     * set with the hyphen escaped.
     */
    private static final Pattern ITEM_ID_PATTERN = Pattern
            .compile("^[A-Za-z0-9_:.-]{1,64}$");
    // Used to validate item IDs in requests
    private static final Pattern SAFE_ID_PATTERN = Pattern
            .compile("^[A-Za-z0-9_:.\\-]{1,64}$");

    /**
     * Returns the first problem found as client-facing text, or null when the request is
     * acceptable. The order of checks decides which message a request with several problems gets.
     * requireMaterial is true for adds and false for updates.
     */
    static String validateItemRequest(ItemRequest body, boolean requireMaterial) {
        if (body == null)
            return "Invalid request";
        if (requireMaterial && (body.material == null || !SAFE_ID_PATTERN.matcher(body.material).matches())) {
            return "Invalid material/item id";
        }
        if (body.mmoId != null && !body.mmoId.isEmpty() && !SAFE_ID_PATTERN.matcher(body.mmoId).matches()) {
            return "Invalid custom item id";
        }
        // All three prices must be finite and between 0 and 1e12 inclusive; NaN and infinities
        // fail the isFinite test. Null prices are skipped.
        for (Double price : new Double[] { body.buyPrice, body.sellPrice, body.priceReal }) {
            if (price != null && (!Double.isFinite(price) || price < 0 || price > 1_000_000_000_000D)) {
                return "Prices must be between 0 and 1,000,000,000,000";
            }
        }
        // On add only, with omitted prices counted as 0. Buy 5 with sell 6 fails, while buy 0 with
        // sell 6 passes because a zero buy price disables the check.
        if (requireMaterial) {
            double buy = body.buyPrice != null ? body.buyPrice : 0;
            double sell = body.sellPrice != null ? body.sellPrice : 0;
            if (buy > 0 && sell > buy) {
                return "Sell price cannot be higher than buy price";
            }
        }
        // maxStack must be between 1 and 64, and stock must be at least -1. Null values are
        // skipped.
        if ((body.maxStack != null && (body.maxStack < 1 || body.maxStack > 64))
                || (body.stock != null && body.stock < -1)) {
            return "Invalid stack size or stock";
        }
        if (body.displayName != null && body.displayName.length() > 100) {
            return "Display name is too long";
        }
        if (body.enchantments != null) {
            for (Map.Entry<String, Integer> enchant : body.enchantments.entrySet()) {
                // Enchantment names must be 1 to 40 letters, digits or underscores, checked before
                // lowercasing, and levels must be between 1 and 255. Null keys and null levels are
                // rejected.
                if (enchant.getKey() == null || !enchant.getKey().matches("^[A-Za-z0-9_]{1,40}$")
                        || enchant.getValue() == null || enchant.getValue() < 1 || enchant.getValue() > 255) {
                    return "Invalid enchantment " + enchant.getKey();
                }
            }
        }
        return null;
    }

    private void auditLog(AdminAuthService.AdminSession session, String action) {
        // The config is read on every call, so toggling admin.audit-log takes effect without
        // rebuilding this object. It defaults to true when the key is missing.
        if (plugin.getConfig().getBoolean("admin.audit-log", true)) {
            plugin.getLogger().info("[Admin Audit] " + session.getDisplayName() + ": " + action);
        }
    }

    /**
     * A LinkedHashMap keeps a stable JSON key order for the dashboard. Enchantment keys are
     * lowercased on output as well as on input.
     */
    private Map<String, Object> itemToMap(StoreManager.StoreItem item) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(MATERIAL_KEY, item.material);
        map.put("category", item.category);
        map.put("buyPrice", item.buyPrice);
        map.put("sellPrice", item.sellPrice);
        map.put("displayName", item.displayName);
        map.put("maxStack", item.maxStack);
        map.put("stock", item.stock);
        map.put("enchantments", lowercaseEnchantments(item.enchantments));
        map.put("priceReal", item.priceReal);
        map.put("allowRealMoney", item.allowRealMoney);
        map.put("icon", item.icon);
        map.put("provider", item.provider);
        map.put("mmoType", item.mmoType);
        map.put("mmoId", item.mmoId);
        map.put("customModelData", item.customModelData);
        return map;
    }

    /**
     * The four fields mirror CategoryRequest, so a listed category can be sent back for an update.
     */
    private Map<String, Object> categoryToMap(StoreManager.StoreCategory cat) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", cat.id);
        map.put("name", cat.name);
        map.put("icon", cat.icon);
        map.put("order", cat.order);
        return map;
    }

    private Map<String, Object> errorBody(String message) {
        // Map.of throws NullPointerException for a null value, so the message passed here must be
        // non-null.
        return Map.of("error", message);
    }

    private Map<String, Object> successBody(String message) {
        // Every success reply has this one shape: a true flag plus a message.
        return Map.of("success", true, "message", message);
    }

    // ==================== Request/Response Objects ====================

    // Note: Fields must be public for Jackson to deserialize them
    public static class ClaimRequest {
        /**
         * code is the short link code and claim is the token that createClaimCode returned under
         * the "claim" key; claimCode needs both.
         */
        public String code;
        public String claim;
    }

    /**
     * Carries what a provider sync found. A model data value of 0 means none was read.
     * resolvedIcon is null for vanilla items, failed lookups and timeouts. lore is null only in
     * the empty result.
     */
    static final class SyncResult {
        final int customModelData;
        final String resolvedIcon;
        final List<String> lore;

        SyncResult(int customModelData, String resolvedIcon, List<String> lore) {
            this.customModelData = customModelData;
            this.resolvedIcon = resolvedIcon;
            this.lore = lore;
        }

        static SyncResult empty() {
            return new SyncResult(0, null, null);
        }
    }

    /**
     * Holds the merged state that updateItem needs. A null oldItem means the material is not in
     * the store. The old prices are set to 0 in that case.
     */
    static final class ItemContext {
        final StoreManager.StoreItem oldItem;
        private final double oldBuy;
        private final double oldSell;
        final String effectiveId;
        final SyncResult syncData;

        ItemContext(StoreManager.StoreItem oldItem, double oldBuy, double oldSell, String effectiveId,
                SyncResult syncData) {
            this.oldItem = oldItem;
            this.oldBuy = oldBuy;
            this.oldSell = oldSell;
            this.effectiveId = effectiveId;
            this.syncData = syncData;
        }
    }

    /**
     * Deserialized from the login body. captchaToken is only read when captcha is enabled in
     * settings.
     */
    public static class LoginRequest {
        public String password;
        public String captchaToken; // Captcha verification token
    }

    /**
     * tempToken is the value from a requires2FA response, and code is the user's one-time code.
     */
    public static class TwoFactorRequest {
        public String tempToken;
        public String code;
    }

    /**
     * Used in two shapes only: success with token and name, or requires2FA with tempToken and the
     * other fields left null.
     */
    public static class AuthResponse {
        public boolean success;
        public String token;
        public String name;
        public boolean requires2FA;
        public String tempToken;

        public AuthResponse(boolean success, String token, String name, boolean requires2FA, String tempToken) {
            this.success = success;
            this.token = token;
            this.name = name;
            this.requires2FA = requires2FA;
            this.tempToken = tempToken;
        }

    }

    /**
     * Serialized as the reply of getCaptchaConfig; the values are copied from plugin settings.
     */
    public static class CaptchaConfig {
        public boolean enabled;
        public String type;
        public String siteKey;

        public CaptchaConfig(boolean enabled, String type, String siteKey) {
            this.enabled = enabled;
            this.type = type;
            this.siteKey = siteKey;
        }
    }

    /**
     * code is set from the constructor, and expiresIn starts at 300, the same literal that
     * createClaimCode uses.
     */
    public static class PendingCodeResponse {
        public String code;
        public int expiresIn = 300;

        public PendingCodeResponse(String code) {
            this.code = code;
        }
    }

    /**
     * authType carries the session's method field, and name carries its display name; both are
     * null when not authenticated.
     */
    public static class SessionStatus {
        public boolean authenticated;
        public String name;
        public String authType;

        public SessionStatus(boolean authenticated, String name, String authType) {
            this.authenticated = authenticated;
            this.name = name;
            this.authType = authType;
        }
    }

    /**
     * Shared by add and update. Numeric and boolean fields are boxed so that an omitted value
     * arrives as null and can be told apart from zero or false.
     */
    public static class ItemRequest {
        public String material;
        public String icon;
        public String category;
        public String provider;
        public String mmoType;
        public String mmoId;
        public Double buyPrice; // Nullable: keep existing when omitted
        public Double sellPrice; // Nullable: keep existing when omitted
        public String displayName;
        public Integer maxStack;
        public Integer stock;
        /** Optimistic-lock guard for updates. */
        public Integer expectedStock;
        public Map<String, Integer> enchantments;
        public Double priceReal;
        public Boolean allowRealMoney;
    }

    /**
     * order is a primitive int, so a body without it deserializes as 0.
     */
    public static class CategoryRequest {
        public String id;
        public String name;
        public String icon;
        public int order;
    }

    /**
     * Used by enableTwoFactor, which requires exactly 6 characters, and by disableTwoFactor, which
     * passes it straight to verifyCode.
     */
    public static class TotpRequest {
        public String code;
    }
}
