/*
 * Handles real-money purchases of store items and ranks, from a priced checkout through provider
 * verification to handing the goods to the player. A checkout is turned into a PayPal order or a
 * crypto invoice and kept as a pending payment. A verified callback moves the payment to the
 * completed records and adds a delivery to that player's queue. Deliveries run on the player's
 * entity scheduler while they are online, as an item stack or an async rank grant, and a delivery
 * stays queued until it succeeds. Pending payments, completed ids, delivery queues and claimed ids
 * share one monitor, and changes to the first three are saved to one JSON state file while it is
 * held. Two repeating async tasks capture stale PayPal orders, drop abandoned sessions and retry
 * queued deliveries.
 */
package com.taltevex.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.taltevex.TalteVexPlugin;
import com.taltevex.events.PaymentCompletedEvent;
import com.taltevex.events.RankPurchaseEvent;
import com.taltevex.providers.ItemProvider;
import com.taltevex.store.StoreManager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.PluginManager;

public class PaymentManager {

    /**
     * Provider code stored on each Payment and matched by createPayment, processCallback and
     * reconcilePayments; createPayment upper-cases its argument and falls back to this code when
     * the argument is null.
     */
    public static final String PROVIDER_PAYPAL = "PAYPAL";

    public static final String PROVIDER_CRYPTO = "CRYPTO";

    /**
     * Marks a rank purchase: a rank checkout's itemMaterial is this prefix plus the rank name,
     * e.g. "RANK:VIP", and delivery and events get "VIP" back with
     * substring(RANK_PREFIX.length()).
     */
    private static final String RANK_PREFIX = "RANK:";

    /**
     * A PayPal payment that has been pending at least this long (5 minutes) is captured by
     * reconcilePayments, even if the buyer never came back through handlePayPalReturn.
     */
    private static final long RECONCILE_AGE_MS = 5 * 60 * 1000L;

    /**
     * Pending sessions from any provider other than crypto are dropped by reconcilePayments once
     * they are older than this (7 days).
     */
    private static final long WEEK_MS = 7L * 24 * 60 * 60 * 1000L;

    /**
     * Crypto sessions get a longer life before they are dropped: 30 days of 24 hours each.
     */
    private static final long MONTH_MS = 30L * 24 * 60 * 60 * 1000L;

    /**
     * Upper bound on completedPayments. Once an id is trimmed past this bound, a repeated callback
     * finds it neither completed nor pending and gets REJECTED instead of VERIFIED.
     */
    private static final int MAX_COMPLETED_RECORDS = 20_000;

    private final TalteVexPlugin plugin;
    /**
     * One pretty-printing Gson instance, used for every state file read and write.
     */
    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Four daemon worker threads named TalteVex-Payments-1, -2 and so on. Because they are daemons
     * they don't hold the JVM open, and shutdown waits at most 5 seconds for them to finish.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(4, new ThreadFactory() {
        private final AtomicInteger counter = new AtomicInteger();
        @Override public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "TalteVex-Payments-" + counter.incrementAndGet());
            t.setDaemon(true);
            return t;
        }
    });

    /**
     * Replaced by every loadConfig call. Readers copy the field into a local before the null
     * check, so a reload that sets it to null between the check and the call cannot cause a null
     * dereference.
     */
    private volatile PayPalClient payPalProvider;
    private volatile CryptoPaymentClient cryptoProvider;

    /**
     * Guards pendingPayments, completedPayments, pendingDeliveries, claimedPaymentIds and every
     * savePayments call.
     */
    private final Object lock = new Object();
    /**
     * Payments that have a provider order but are not yet verified, keyed by this class's own
     * payment id, in the order they were created.
     */
    private final Map<String, Payment> pendingPayments = new LinkedHashMap<>();
    /**
     * Completed payment id mapped to completion time in millis, or 0 for ids migrated from the old
     * list format. Insertion order is what trimCompletedRecords treats as age.
     */
    private final LinkedHashMap<String, Long> completedPayments = new LinkedHashMap<>();
    /**
     * Per-player queues of paid goods not yet handed out. An entry leaves its queue only when
     * finishDelivery is told it was delivered, or when a rank grant ended partly done.
     */
    private final Map<UUID, List<PendingDelivery>> pendingDeliveries = new LinkedHashMap<>();

    /**
     * Payment ids being delivered right now. deliverQueued adds an id and finishDelivery removes
     * it, so overlapping delivery runs for the same player never hand out one payment twice. This
     * set is never saved to disk.
     */
    private final Set<String> claimedPaymentIds = new HashSet<>();

    /**
     * One monitor per payment id, created on demand, that serializes callbacks and reconciliation
     * for that payment. It is removed after completion or after the session is dropped.
     */
    private final Map<String, Object> paymentLocks = new ConcurrentHashMap<>();

    /**
     * The combined state file. The three legacy files are read only when this file does not exist
     * yet.
     */
    private final File stateFile;
    private final File legacyPendingFile;
    private final File legacyDeliveriesFile;
    private final File legacyCompletedFile;

    /**
     * Written by loadConfig and read from web, scheduler and executor threads, hence volatile.
     */
    private volatile boolean enabled;
    private volatile boolean allowItems;
    private volatile boolean allowRanks;
    private volatile String currency;
    private volatile String callbackUrl;

    /**
     * Scheduler task handles; -1 means the task is not scheduled, and shutdown cancels only the
     * handles that are set.
     */
    private int reconcileTaskId = -1;
    private int deliveryTaskId = -1;

    public PaymentManager(TalteVexPlugin plugin) {
        this.plugin = plugin;
        File dir = new File(plugin.getDataFolder(), "payments");
        dir.mkdirs();
        this.stateFile = new File(dir, "payments-state.json");
        this.legacyPendingFile = new File(dir, "pending_payments.json");
        this.legacyDeliveriesFile = new File(dir, "pending_deliveries.json");
        this.legacyCompletedFile = new File(dir, "completed_payments.json");

        // State loads before config, so pending payments and queued deliveries are restored even
        // when payments turn out to be disabled, and the delivery task below still hands out goods
        // that were already paid.
        loadState();
        loadConfig();

        plugin.getServer().getPluginManager().registerEvents(new PlayerJoinListener(this, plugin), plugin);

        // In server ticks at 20 per second these arguments are 60 s and 10 minutes; the delivery
        // retry task below uses 60 s and 5 minutes.
        reconcileTaskId = plugin.getScheduler().runAsyncRepeating(
            this::reconcilePayments, 20L * 60, 20L * 60 * 10);
        deliveryTaskId = plugin.getScheduler().runAsyncRepeating(
            this::deliverAllQueued, 20L * 60, 20L * 60 * 5);
    }

    /**
     * Can run again on reload. Both providers are cleared first, so a provider whose section is
     * now off or lacks credentials stays null. The master switch is forced off when the callback
     * URL fails isValidCallbackUrl. PayPal needs both a client id and a secret; crypto needs both
     * an API key and an IPN secret.
     */
    public void loadConfig() {
        FileConfiguration config = plugin.getConfig();
        this.enabled = config.getBoolean("store.payments.enabled", false);
        this.allowItems = config.getBoolean("store.payments.allow_items", false);
        this.allowRanks = config.getBoolean("store.payments.allow_ranks", true);
        // Upper-cased once here; every new Payment copies it and sends it to the provider.
        this.currency = config.getString("store.payments.currency", "USD").toUpperCase(Locale.ROOT);
        this.callbackUrl = config.getString("store.payments.callback-url", "").trim();

        this.payPalProvider = null;
        this.cryptoProvider = null;

        // When payments are disabled, both providers stay null, so isPayPalEnabled and
        // isCryptoEnabled report false.
        if (!enabled) return;

        if (!isValidCallbackUrl(callbackUrl)) {
            plugin.getLogger().severe("Real-money payments disabled: store.payments.callback-url must be an "
                + "absolute https:// URL pointing to /api/payments/callback");
            this.enabled = false;
            return;
        }

        if (config.getBoolean("store.payments.paypal.enabled", false)) {
            String mode = config.getString("store.payments.paypal.mode", "sandbox");
            String clientId = config.getString("store.payments.paypal.client-id", "");
            String clientSecret = config.getString("store.payments.paypal.client-secret", "");
            if (!clientId.isEmpty() && !clientSecret.isEmpty()) {
                this.payPalProvider = new PayPalClient(plugin, mode, clientId, clientSecret);
                plugin.getLogger().info("PayPal payments enabled (" + mode + " mode)");
            } else {
                plugin.getLogger().warning("PayPal enabled but client-id/client-secret are missing");
            }
        }

        if (config.getBoolean("store.payments.crypto.enabled", false)) {
            String apiKey = config.getString("store.payments.crypto.api-key", "");
            String ipnSecret = config.getString("store.payments.crypto.ipn-secret", "");
            if (!apiKey.isEmpty() && !ipnSecret.isEmpty()) {
                this.cryptoProvider = new CryptoPaymentClient(plugin, apiKey, ipnSecret);
                plugin.getLogger().info("Crypto payments enabled (NOWPayments)");
            } else {
                plugin.getLogger().severe("Crypto payments disabled: both api-key and ipn-secret are required "
                    + "(the IPN secret is what proves a callback really came from NOWPayments)");
            }
        }
    }

    static boolean isValidCallbackUrl(String url) {
        if (url == null || url.isBlank()) return false;
        try {
            // URI.create throws IllegalArgumentException on malformed syntax, and the catch below
            // turns that into false.
            URI uri = URI.create(url);
            String scheme = uri.getScheme();
            boolean loopback = "localhost".equalsIgnoreCase(uri.getHost())
                || "127.0.0.1".equals(uri.getHost());
            return uri.getHost() != null
                && ("https".equalsIgnoreCase(scheme) || ("http".equalsIgnoreCase(scheme) && loopback))
                && uri.getQuery() == null
                && uri.getFragment() == null;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Both this config flag and the task manager must be on; createPayment and getStatus go
     * through this check.
     */
    public boolean isEnabled() { return enabled && plugin.getTaskManager().isEnabled(); }
    public boolean isPayPalEnabled() { return payPalProvider != null; }
    public boolean isCryptoEnabled() { return cryptoProvider != null; }

    public ExecutorService getExecutor() { return executor; }

    /**
     * Cancels both repeating tasks, stops the executor from taking new work, and waits up to 5
     * seconds. Tasks still running after that are not interrupted here. An interrupt during the
     * wait is re-flagged on the calling thread.
     */
    public void shutdown() {
        if (reconcileTaskId != -1) plugin.getScheduler().cancelTask(reconcileTaskId);
        if (deliveryTaskId != -1) plugin.getScheduler().cancelTask(deliveryTaskId);
        executor.shutdown();
        try {
            executor.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Immutable snapshot of what is being sold and for how much, with the price already rounded to
     * cents. createPayment copies its fields into a Payment.
     */
    public static final class CheckoutItem {
        final String itemMaterial;
        final int amount;
        final BigDecimal price;
        final String description;
        final String itemProvider;
        final String mmoType;
        final String mmoId;
        final Map<String, Integer> enchantments;

        CheckoutItem(String itemMaterial, int amount, BigDecimal price, String description,
                     String itemProvider, String mmoType, String mmoId,
                     Map<String, Integer> enchantments) {
            this.itemMaterial = itemMaterial;
            this.amount = amount;
            this.price = price;
            this.description = description;
            this.itemProvider = itemProvider;
            this.mmoType = mmoType;
            this.mmoId = mmoId;
            this.enchantments = enchantments;
        }
    }

    /**
     * Checks run in order: the items switch, a known item, real-money sale allowed with a positive
     * price, then stock. The amount is clamped to 1..maxStack, with maxStack below 1 treated as 1.
     * For example, a request of 100 with maxStack 64 gives 64, and a request of 0 gives 1. Stock
     * is only checked here, not reserved; deliverItem lowers it after a successful give.
     */
    public CheckoutItem createItemCheckout(String itemId, int requestedAmount) {
        if (!allowItems) {
            throw new PaymentException("Real-money item purchases are disabled");
        }

        StoreManager store = plugin.getStoreManager();
        StoreManager.StoreItem item = store != null ? store.findItem(itemId) : null;
        if (item == null) {
            throw new PaymentException("Item not found");
        }
        if (!item.allowRealMoney || item.priceReal <= 0) {
            throw new PaymentException("This item cannot be purchased with real money");
        }

        int amount = Math.max(1, Math.min(requestedAmount, Math.max(1, item.maxStack)));
        // a stock of -1 means unlimited
        if (item.stock != -1 && item.stock < amount) {
            // With stock 0 the buyer sees "out of stock"; with stock 3 and an amount of 5 they see
            // "Only 3 left in stock".
            throw new PaymentException(item.stock <= 0
                ? "This item is out of stock"
                : "Only " + item.stock + " left in stock");
        }
        // BigDecimal.valueOf goes through the double's shortest decimal form, so a unit price of
        // 0.335 times 3 is exactly 1.005, which HALF_UP rounds to 1.01.
        BigDecimal price = roundToCents(BigDecimal.valueOf(item.priceReal).multiply(BigDecimal.valueOf(amount)));
        // Without a display name, DIAMOND_SWORD becomes "DIAMOND SWORD", giving a description such
        // as "2x DIAMOND SWORD".
        String name = item.displayName != null ? item.displayName : item.material.replace('_', ' ');
        return new CheckoutItem(item.material, amount, price, amount + "x " + name,
            item.provider, item.mmoType, item.mmoId,
            item.enchantments != null ? new LinkedHashMap<>(item.enchantments) : null);
    }

    /**
     * A rank is always sold as a quantity of 1, with no item provider, MMO fields or enchantments.
     * Only the prefixed rank name identifies it at delivery time.
     */
    public CheckoutItem createRankCheckout(String rankName) {
        if (!allowRanks) {
            throw new PaymentException("Real-money rank purchases are disabled");
        }

        RankManager rankManager = plugin.getRankManager();
        StoreItem rank = rankManager != null && rankManager.isEnabled()
            ? rankManager.getRank(rankName) : null;
        if (rank == null || !rank.isEnabled() || !rank.canSell()) {
            throw new PaymentException("This rank cannot be purchased with real money");
        }
        return new CheckoutItem(RANK_PREFIX + rank.getName(), 1,
            roundToCents(BigDecimal.valueOf(rank.getSellPrice())),
            "Rank " + rank.getMaterial(), null, null, null, null);
    }

    /**
     * Two decimal places, half up: 2.345 becomes 2.35 and 2.344 becomes 2.34.
     */
    private static BigDecimal roundToCents(BigDecimal price) {
        return price.setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * The provider call happens before the lock is taken, so network latency never blocks other
     * payment work. Only the map insert and the save happen under the lock. If the save fails, the
     * entry is removed again and the IOException reaches the caller, so a returned Payment is
     * always in the state file.
     */
    public Payment createPayment(UUID playerUuid, String playerName,
                                 CheckoutItem checkout, String provider)
            throws IOException, InterruptedException {
        if (!isEnabled()) {
            throw new PaymentException("Payments are not enabled");
        }
        if (checkout.price.signum() <= 0) {
            throw new PaymentException("Invalid price");
        }
        provider = provider == null ? PROVIDER_PAYPAL : provider.toUpperCase(Locale.ROOT);

        Payment payment = new Payment();
        // A random id that is also handed to the provider client as the payment reference;
        // callbacks use it to find the pending record.
        payment.id = UUID.randomUUID().toString();
        payment.playerUuid = playerUuid;
        payment.playerName = playerName;
        payment.itemMaterial = checkout.itemMaterial;
        payment.amount = checkout.amount;
        // The price is kept twice: as a double for events and logs, and as the exact plain string
        // expectedAmount, e.g. "1.50", which verification parses back into a BigDecimal.
        payment.price = checkout.price.doubleValue();
        payment.expectedAmount = checkout.price.toPlainString();
        payment.currency = currency;
        payment.provider = provider;
        payment.itemProvider = checkout.itemProvider;
        payment.mmoType = checkout.mmoType;
        payment.mmoId = checkout.mmoId;
        payment.enchantments = checkout.enchantments;
        payment.status = PaymentStatus.PENDING;
        payment.createdAt = System.currentTimeMillis();

        if (PROVIDER_PAYPAL.equals(provider)) {
            PayPalClient client = this.payPalProvider;
            if (client == null) throw new PaymentException("PayPal is not configured");
            PayPalClient.PayPalOrder order = client.createOrder(
                payment.id, checkout.price, currency, checkout.description, callbackUrl);
            payment.providerId = order.getOrderId();
            payment.redirectUrl = order.getApprovalUrl();
        } else if (PROVIDER_CRYPTO.equals(provider)) {
            CryptoPaymentClient client = this.cryptoProvider;
            if (client == null) throw new PaymentException("Crypto payments are not configured");
            CryptoPaymentClient.CryptoInvoice invoice = client.createInvoice(
                payment.id, checkout.price, currency, checkout.description, callbackUrl);
            payment.providerId = invoice.getInvoiceId();
            payment.redirectUrl = invoice.getInvoiceUrl();
        } else {
            throw new PaymentException("Unknown payment provider");
        }

        // If the save fails, the catch removes the payment again, so the in-memory map never holds
        // a payment the file doesn't.
        synchronized (lock) {
            pendingPayments.put(payment.id, payment);
            try {
                savePayments();
            } catch (IOException e) {
                pendingPayments.remove(payment.id);
                throw e;
            }
        }
        plugin.getLogger().info("Payment created: " + payment.id + " for " + playerName
            + " - " + payment.expectedAmount + " " + currency + " via " + provider);
        return payment;
    }

    /**
     * A null order id, or one that differs from the stored providerId, is REJECTED before any
     * capture is attempted.
     */
    public PaymentVerification handlePayPalReturn(String paymentId, String providerOrderId) {
        return processCallback(paymentId, PROVIDER_PAYPAL, payment -> {
            if (providerOrderId == null || !providerOrderId.equals(payment.providerId)) {
                plugin.getLogger().warning("PayPal return for " + paymentId + " does not match its order");
                return PaymentVerification.REJECTED;
            }
            return verifyPayPal(payment);
        });
    }

    /**
     * Returns TRANSIENT when PayPal is no longer configured, e.g. after a reload, so the payment
     * stays pending and can be retried. Otherwise it gives captureOrder the stored expected amount
     * and currency.
     */
    private PaymentVerification verifyPayPal(Payment payment) throws IOException, InterruptedException {
        PayPalClient client = this.payPalProvider;
        if (client == null) return PaymentVerification.TRANSIENT;
        return client.captureOrder(payment.providerId, payment.id,
            new BigDecimal(payment.expectedAmount), payment.currency);
    }

    /**
     * The IPN signature is checked before any lookup or lock is taken, and a null result means
     * REJECTED. Inside processCallback the body must pass isPaymentFinished for this payment's id,
     * amount and currency. The final answer then comes from verifyPayment, queried with the
     * provider's own payment_id, or with null when the body has none.
     */
    public PaymentVerification handleCryptoCallback(String paymentId, String rawBody, String signatureHeader) {
        CryptoPaymentClient client = this.cryptoProvider;
        if (client == null) return PaymentVerification.TRANSIENT;

        JsonObject ipn = client.verifyIpn(rawBody, signatureHeader);
        if (ipn == null) return PaymentVerification.REJECTED;

        return processCallback(paymentId, PROVIDER_CRYPTO, payment -> {
            BigDecimal expected = new BigDecimal(payment.expectedAmount);
            if (!CryptoPaymentClient.isPaymentFinished(ipn, payment.id, expected, payment.currency)) {
                return PaymentVerification.REJECTED;
            }

            String providerPaymentId = ipn.has("payment_id")
                ? ipn.get("payment_id").getAsString() : null;
            return client.verifyPayment(providerPaymentId, payment.id, expected, payment.currency);
        });
    }

    /**
     * Two locks are used. The per-payment monitor is held across the whole verification, including
     * network calls, so concurrent callbacks for one id run one after another. The shared lock is
     * taken only briefly around map access, so other payments never wait on the network. A
     * repeated callback for an id already completed returns VERIFIED without any work. Any
     * exception becomes TRANSIENT, and the payment stays pending.
     */
    private PaymentVerification processCallback(String paymentId, String expectedProvider,
                                                PaymentVerifier verifier) {
        if (paymentId == null) return PaymentVerification.REJECTED;

        // This local shadows the field; this.lock below is the shared monitor.
        Object lock = paymentLocks.computeIfAbsent(paymentId, k -> new Object());
        synchronized (lock) {
            Payment payment;
            synchronized (this.lock) {
                if (completedPayments.containsKey(paymentId)) {
                    return PaymentVerification.VERIFIED;
                }
                payment = pendingPayments.get(paymentId);
            }
            // For example, a PayPal return that arrives for a crypto payment id is rejected here,
            // without calling any provider.
            if (payment == null || !expectedProvider.equals(payment.provider)) {
                plugin.getLogger().warning("Ignoring callback for unknown/invalid payment " + paymentId);
                return PaymentVerification.REJECTED;
            }

            PaymentVerification verification;
            try {
                verification = verifier.verify(payment);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return PaymentVerification.TRANSIENT;
            } catch (IOException e) {
                plugin.getLogger().warning("Payment " + paymentId
                    + " could not be verified right now: " + e.getMessage());
                return PaymentVerification.TRANSIENT;
            } catch (Exception e) {
                plugin.getLogger().log(Level.SEVERE, "Payment verification error for " + paymentId, e);
                return PaymentVerification.TRANSIENT;
            }
            // REJECTED and TRANSIENT pass through unchanged, and the payment stays in
            // pendingPayments.
            if (verification != PaymentVerification.VERIFIED) {
                return verification;
            }

            // Built before the shared lock is taken; it copies the payment's enchantments into its
            // own map.
            PendingDelivery delivery = PendingDelivery.fromPayment(payment);
            synchronized (this.lock) {
                payment.status = PaymentStatus.COMPLETED;
                payment.completedAt = System.currentTimeMillis();
                pendingPayments.remove(paymentId);
                completedPayments.put(paymentId, payment.completedAt);
                List<PendingDelivery> playerQueue =
                    pendingDeliveries.computeIfAbsent(payment.playerUuid, k -> new ArrayList<>());
                playerQueue.add(delivery);

                // If the save fails, each step above is undone in reverse so memory matches the
                // file. The result is TRANSIENT and nothing is delivered.
                try {
                    savePayments();
                } catch (IOException e) {
                    // roll back so the payment stays pending until it can be recorded
                    playerQueue.remove(delivery);
                    if (playerQueue.isEmpty()) pendingDeliveries.remove(payment.playerUuid);
                    completedPayments.remove(paymentId);
                    payment.status = PaymentStatus.PENDING;
                    pendingPayments.put(paymentId, payment);
                    plugin.getLogger().log(Level.SEVERE, "Could not persist completed payment " + paymentId
                        + " - not delivering until it can be recorded", e);
                    return PaymentVerification.TRANSIENT;
                }
                // Trimming runs after the save, so the file just written may still list the
                // dropped oldest ids until the next save.
                trimCompletedRecords();
            }

            // The two-argument remove deletes the entry only if it still maps to this monitor. A
            // later callback gets a fresh monitor and then finds the id in completedPayments.
            paymentLocks.remove(paymentId, lock);
            plugin.getLogger().info("Payment completed: " + paymentId
                + " (" + payment.itemMaterial + " for " + payment.playerName + ")");
            // Events and delivery run outside the shared lock. scheduleDelivery does nothing if
            // the player is offline; the entry stays queued for the periodic task.
            firePaymentEvents(payment);
            scheduleDelivery(payment.playerUuid);
            return PaymentVerification.VERIFIED;
        }
    }

    /**
     * The caller holds the lock. This removes the oldest inserted ids until 20,000 remain; for
     * example, with 20,003 entries the first three are removed.
     */
    private void trimCompletedRecords() {
        Iterator<String> it = completedPayments.keySet().iterator();
        while (completedPayments.size() > MAX_COMPLETED_RECORDS && it.hasNext()) {
            it.next();
            it.remove();
        }
    }

    /**
     * The rank purchase is written to the transaction log at once, on the calling thread. The
     * events are fired from an async task; if scheduling it throws a RuntimeException, that is
     * only logged. The source falls back to "REAL" when the provider is null.
     */
    private void firePaymentEvents(Payment payment) {
        boolean isRank = isRankItem(payment.itemMaterial);
        String source = payment.provider != null ? payment.provider : "REAL";

        if (isRank && plugin.getTransactionLog() != null) {
            plugin.getTransactionLog().recordRankPurchase(
                payment.playerUuid.toString(), payment.playerName,
                payment.itemMaterial.substring(RANK_PREFIX.length()), payment.price, source);
        }
        try {
            plugin.getScheduler().runAsync(() -> {
                PluginManager pm = plugin.getServer().getPluginManager();
                pm.callEvent(new PaymentCompletedEvent(
                    payment.id, payment.playerUuid, payment.playerName,
                    payment.itemMaterial, payment.amount, payment.price,
                    payment.currency, payment.provider,
                    payment.itemProvider, payment.mmoType, payment.mmoId));
                if (isRank) {
                    pm.callEvent(new RankPurchaseEvent(payment.playerUuid.toString(),
                        payment.playerName, payment.itemMaterial.substring(RANK_PREFIX.length()),
                        payment.price, source));
                }
            });
        } catch (RuntimeException e) {
            plugin.getLogger().log(Level.WARNING, "Could not fire payment events (plugin disabling?)", e);
        }
    }

    /**
     * Matches case-insensitively, so "rank:vip" counts; null is false.
     */
    private static boolean isRankItem(String itemMaterial) {
        return itemMaterial != null && itemMaterial.toUpperCase(Locale.ROOT).startsWith(RANK_PREFIX);
    }

    /**
     * Does nothing for players who are not online; their entries stay queued for a later call.
     * Otherwise the delivery runs on the player's own entity scheduler, and a scheduling failure
     * is only logged.
     */
    public void scheduleDelivery(UUID playerUuid) {
        Player player = plugin.getServer().getPlayer(playerUuid);
        if (player == null || !player.isOnline()) return;
        try {
            plugin.getScheduler().runOnEntity(player, () -> deliverQueued(player), null);
        } catch (RuntimeException e) {
            plugin.getLogger().log(Level.WARNING,
                "Could not schedule delivery for " + player.getName(), e);
        }
    }

    public void scheduleDelivery(Player player) {
        scheduleDelivery(player.getUniqueId());
    }

    /**
     * The owners are copied under the lock and then scheduled outside it, so the lock is never
     * held while calling into the scheduler.
     */
    private void deliverAllQueued() {
        List<UUID> owners;
        synchronized (lock) {
            owners = new ArrayList<>(pendingDeliveries.keySet());
        }
        owners.forEach(this::scheduleDelivery);
    }

    /**
     * Entries are claimed under the lock and delivered outside it. An id that is already in
     * claimedPaymentIds is skipped, because another run owns it. Every claimed id is released
     * through finishDelivery: directly for items, and from the async completion callback for
     * ranks.
     */
    private void deliverQueued(Player player) {
        UUID uuid = player.getUniqueId();
        List<PendingDelivery> claimed = new ArrayList<>();
        synchronized (lock) {
            List<PendingDelivery> queue = pendingDeliveries.get(uuid);
            if (queue == null) return;
            for (PendingDelivery delivery : queue) {
                if (claimedPaymentIds.add(delivery.paymentId)) {
                    claimed.add(delivery);
                }
            }
        }

        for (PendingDelivery delivery : claimed) {
            if (isRankItem(delivery.itemMaterial)) {
                grantRank(player, delivery);
            } else {
                finishDelivery(uuid, delivery, deliverItem(player, delivery));
            }
        }
    }

    /**
     * The rank name is the material minus the prefix, trimmed. A missing rank or a disabled rank
     * module releases the claim and keeps the entry queued for a later retry.
     */
    private void grantRank(Player player, PendingDelivery delivery) {
        UUID uuid = player.getUniqueId();
        String name = player.getName();
        String rankName = delivery.itemMaterial.substring(RANK_PREFIX.length()).trim();

        RankManager rankManager = plugin.getRankManager();
        StoreItem rank = rankManager != null && rankManager.isEnabled()
            ? rankManager.getRank(rankName) : null;
        if (rank == null) {
            plugin.getLogger().severe("PAID rank " + rankName + " (payment " + delivery.paymentId
                + ") for " + name + " cannot be granted: rank module disabled or rank missing. "
                + "Kept in the delivery queue.");
            finishDelivery(uuid, delivery, false);
            return;
        }

        // Outcomes: no exception and success means granted, and the entry is removed. A failure
        // that was rolled back, a null result, or an exception keeps the entry for retry. A
        // failure that was not rolled back counts as partial, and the entry is removed and logged
        // for manual completion.
        rankManager.grantRankAsync(uuid, name, rank).whenComplete((result, ex) -> {
            // Success needs no exception and result.success. A result that was not rolled back
            // counts as partial.
            boolean granted = ex == null && result != null && result.success;
            boolean partial = !granted && result != null && !result.rolledBack;
            if (!granted) {
                String reason = ex != null ? ex.getMessage() : (result != null ? result.error : "unknown");
                rankManager.logRankErrorMessage(uuid, name, rank,
                    "Paid rank grant failed (payment " + delivery.paymentId
                    + (partial ? ", PARTIALLY granted - finish it manually, not retried): " : ", will retry): ")
                    + reason);
                if (partial) {
                    plugin.getLogger().severe("PAID rank " + rank.getName() + " (payment "
                        + delivery.paymentId + ") for " + name + " was granted only partly; removed from "
                        + "the retry queue. Finish it manually.");
                }
            }

            // partial grants leave the queue too, so they are not retried
            finishDelivery(uuid, delivery, granted || partial);
            if (granted) {
                try {
                    // whenComplete may run on whichever thread completed the grant, so the message
                    // goes through the player's entity scheduler. A scheduling failure is ignored
                    // because the grant itself has already happened.
                    plugin.getScheduler().runOnEntity(player, () -> {
                        player.sendMessage("§a§lRank Purchased! §7You now have §b"
                            + rank.getMaterial() + "§7!");
                    });
                } catch (RuntimeException ignored) {
                }
            }
        });
    }

    /**
     * Always releases the claim. Only a delivered entry leaves the queue, by removing every entry
     * with that payment id and then saving. A failed save is logged, not thrown, because the goods
     * have already been handed out.
     */
    private void finishDelivery(UUID uuid, PendingDelivery delivery, boolean delivered) {
        synchronized (lock) {
            claimedPaymentIds.remove(delivery.paymentId);
            if (!delivered) return;

            List<PendingDelivery> queue = pendingDeliveries.get(uuid);
            if (queue != null) {
                queue.removeIf(d -> d.paymentId.equals(delivery.paymentId));
                if (queue.isEmpty()) pendingDeliveries.remove(uuid);
            }
            try {
                savePayments();
            } catch (IOException e) {
                plugin.getLogger().log(Level.SEVERE, "Delivered payment " + delivery.paymentId
                    + " but could not persist that fact", e);
            }
        }
    }

    /**
     * Returns true only when the item was placed. The Player captured at scheduling time must
     * still be online and still be the server's current instance for that UUID; otherwise the
     * entry stays queued for the next run.
     */
    private boolean deliverItem(Player player, PendingDelivery delivery) {
        if (!player.isOnline() || plugin.getServer().getPlayer(player.getUniqueId()) != player) {
            return false;
        }
        try {
            ItemStack item = buildItemStack(delivery);
            if (item == null) {
                plugin.getLogger().severe("Cannot deliver payment " + delivery.paymentId
                    + ": item could not be created (kept in queue)");
                return false;
            }
            StoreManager store = plugin.getStoreManager();
            // Uses store.giveItem when the store exists. Otherwise addItem returns the stacks that
            // did not fit, and an empty map means everything fit.
            boolean added = store != null
                ? store.giveItem(player, item)
                : player.getInventory().addItem(item).isEmpty();
            if (!added) {
                player.sendMessage("§e[TalteVex] §fYour paid purchase is waiting: free "
                    + "some inventory space and it will be delivered automatically.");
                return false;
            }

            // Stock is lowered only after a successful give. A failure to lower it is only logged,
            // and the delivery still counts as done.
            if (store != null && !store.adjustStock(delivery.itemMaterial, -delivery.amount)) {
                plugin.getLogger().warning("Stock for " + delivery.itemMaterial
                    + " could not be lowered after paid delivery " + delivery.paymentId
                    + " (sold out meanwhile or item removed)");
            }

            player.sendMessage("§a[TalteVex] §fYour purchase has been delivered!");
            plugin.getLogger().info("Delivered " + delivery.amount + "x " + delivery.itemMaterial
                + " to " + player.getName() + " (payment " + delivery.paymentId + ")");
            return true;
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to deliver payment " + delivery.paymentId, e);
            return false;
        }
    }

    /**
     * A non-vanilla provider that is registered and available builds the item from mmoId, or from
     * the material when mmoId is null. Otherwise the material name is matched as a vanilla
     * Material, and an unknown name returns null so the entry stays queued. Enchantments ignore
     * the normal level limit; unknown names and null levels are skipped.
     */
    private ItemStack buildItemStack(PendingDelivery delivery) {
        String providerName = delivery.itemProvider != null ? delivery.itemProvider : "VANILLA";
        ItemProvider provider = plugin.getItemProvider(providerName);
        if (provider != null && provider.isAvailable() && !"VANILLA".equalsIgnoreCase(providerName)) {
            String id = delivery.mmoId != null ? delivery.mmoId : delivery.itemMaterial;
            return provider.createItem(id, delivery.mmoType, delivery.amount);
        }

        Material material = Material.matchMaterial(delivery.itemMaterial);
        if (material == null) return null;
        ItemStack item = new ItemStack(material, delivery.amount);
        if (delivery.enchantments != null && !delivery.enchantments.isEmpty()) {
            ItemMeta meta = item.getItemMeta();
            if (meta != null) {
                for (Map.Entry<String, Integer> entry : delivery.enchantments.entrySet()) {
                    Enchantment enchantment = StoreManager.findEnchantment(entry.getKey());
                    if (enchantment != null && entry.getValue() != null) {
                        meta.addEnchant(enchantment, entry.getValue(), true);
                    }
                }
                item.setItemMeta(meta);
            }
        }
        return item;
    }

    /**
     * Works on a snapshot of the pending payments. A PayPal payment at least 5 minutes old gets a
     * capture through processCallback, with the same per-payment locking as a live return. A
     * session still not VERIFIED is dropped once it is older than its TTL. For example, a PayPal
     * session 8 days old whose capture fails is dropped; crypto payments are never captured here
     * and are only dropped after 30 days. The file is saved once at the end, and only if something
     * was dropped.
     */
    private void reconcilePayments() {
        long now = System.currentTimeMillis();
        List<Payment> stuck;
        synchronized (lock) {
            stuck = new ArrayList<>(pendingPayments.values());
        }

        boolean removedSessions = false;
        for (Payment payment : stuck) {
            long age = now - payment.createdAt;

            if (PROVIDER_PAYPAL.equals(payment.provider) && age >= RECONCILE_AGE_MS) {
                if (processCallback(payment.id, PROVIDER_PAYPAL, this::verifyPayPal)
                        == PaymentVerification.VERIFIED) {
                    plugin.getLogger().info("Reconciled PayPal payment " + payment.id
                        + " (buyer did not return to the site)");
                    continue;
                }
            }

            long sessionTtl = PROVIDER_CRYPTO.equals(payment.provider) ? MONTH_MS : WEEK_MS;
            if (age > sessionTtl) {
                synchronized (lock) {
                    // A null result means a callback completed or removed this payment after the
                    // snapshot, so nothing is logged.
                    if (pendingPayments.remove(payment.id) != null) {
                        removedSessions = true;
                        plugin.getLogger().info("Dropped abandoned payment session " + payment.id
                            + " (" + payment.provider + ", " + payment.expectedAmount + " " + payment.currency + ")");
                    }
                }
                paymentLocks.remove(payment.id);
            }
        }

        if (removedSessions) {
            synchronized (lock) {
                try {
                    savePayments();
                } catch (IOException e) {
                    plugin.getLogger().log(Level.WARNING, "Could not save payment state", e);
                }
            }
        }
    }

    /**
     * Returns only pending payments; once a payment completes this gives null, and isCompleted
     * answers instead.
     */
    public Payment getPayment(String paymentId) {
        if (paymentId == null) return null;
        synchronized (lock) {
            return pendingPayments.get(paymentId);
        }
    }

    public boolean isCompleted(String paymentId) {
        if (paymentId == null) return false;
        synchronized (lock) {
            return completedPayments.containsKey(paymentId);
        }
    }

    /**
     * A fresh map of the current settings; "enabled" goes through isEnabled, so it also reflects
     * the task manager.
     */
    public Map<String, Object> getStatus() {
        Map<String, Object> status = new LinkedHashMap<>();
        status.put("enabled", isEnabled());
        status.put("currency", currency);
        status.put("paypal", isPayPalEnabled());
        status.put("crypto", isCryptoEnabled());
        status.put("items", allowItems);
        status.put("ranks", allowRanks);
        return status;
    }

    /**
     * The caller must hold the lock. The maps are copied into a new PaymentState, with each
     * delivery list copied too, and the whole file is rewritten on every call.
     */
    private void savePayments() throws IOException {
        PaymentState state = new PaymentState();
        state.pending.putAll(pendingPayments);
        state.completed.putAll(completedPayments);
        pendingDeliveries.forEach((uuid, list) -> state.deliveries.put(uuid, new ArrayList<>(list)));
        FileUtils.writeString(stateFile.toPath(), gson.toJson(state));
    }

    /**
     * An unreadable state file is renamed aside with a timestamp, and nothing is loaded, so
     * payments start empty. Pending entries without an id or an expectedAmount are dropped,
     * because verification parses expectedAmount. Empty delivery lists are skipped.
     */
    private void loadState() {
        synchronized (lock) {
            if (stateFile.exists()) {
                PaymentState state = readJson(stateFile, PaymentState.class);
                if (state == null) {
                    // keep the unreadable file aside instead of overwriting it
                    File quarantine = new File(stateFile.getParentFile(),
                        "payments-state.corrupt-" + System.currentTimeMillis() + ".json");
                    boolean moved = stateFile.renameTo(quarantine);
                    plugin.getLogger().severe("payments-state.json is unreadable"
                        + (moved ? "; moved to " + quarantine.getName() : "")
                        + " - please recover it manually!");
                    return;
                }
                if (state.pending != null) {
                    state.pending.values().removeIf(p -> p == null || p.id == null || p.expectedAmount == null);
                    pendingPayments.putAll(state.pending);
                }
                if (state.completed != null) completedPayments.putAll(state.completed);
                if (state.deliveries != null) {
                    state.deliveries.forEach((uuid, list) -> {
                        if (list != null && !list.isEmpty()) {
                            pendingDeliveries.put(uuid, new ArrayList<>(list));
                        }
                    });
                }
            } else {
                migrateLegacyData();
            }

            // The summary is logged only when something was actually loaded.
            int queued = pendingDeliveries.values().stream().mapToInt(List::size).sum();
            if (!pendingPayments.isEmpty() || queued > 0) {
                plugin.getLogger().info("Loaded " + pendingPayments.size() + " pending payment(s), "
                    + queued + " queued delivery(ies)");
            }
        }
    }

    /**
     * Runs only when the combined file is absent. The legacy files are merged into the maps and
     * written once as the combined file, which stops this from running again unless that write
     * fails. The legacy files themselves are left where they are.
     */
    private void migrateLegacyData() {
        Map<String, Payment> legacyPending = readJson(legacyPendingFile,
            new TypeToken<Map<String, Payment>>() {}.getType());
        if (legacyPending != null) {
            legacyPending.values().removeIf(p -> p == null || p.id == null || p.expectedAmount == null);
            pendingPayments.putAll(legacyPending);
        }

        Map<UUID, List<PendingDelivery>> legacyDeliveries = readJson(legacyDeliveriesFile,
            new TypeToken<Map<UUID, List<PendingDelivery>>>() {}.getType());
        if (legacyDeliveries != null) {
            legacyDeliveries.forEach((uuid, list) -> {
                if (list != null && !list.isEmpty()) {
                    pendingDeliveries.put(uuid, new ArrayList<>(list));
                }
            });
        }

        try {
            if (legacyCompletedFile.exists()) {
                String json = Files.readString(legacyCompletedFile.toPath(), StandardCharsets.UTF_8).trim();
                // The format is told apart by its first character: a list such as ["a","b"]
                // records both ids with time 0, and an object maps ids to completion times.
                if (json.startsWith("[")) {
                    List<String> ids = gson.fromJson(json, new TypeToken<List<String>>() {}.getType());
                    if (ids != null) ids.forEach(id -> completedPayments.put(id, 0L));
                } else {
                    Map<String, Long> map = gson.fromJson(json,
                        new TypeToken<LinkedHashMap<String, Long>>() {}.getType());
                    if (map != null) completedPayments.putAll(map);
                }
            }
        } catch (IOException | RuntimeException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to load legacy completed payments", e);
        }

        if (legacyPendingFile.exists() || legacyDeliveriesFile.exists() || legacyCompletedFile.exists()) {
            try {
                savePayments();
                plugin.getLogger().info("Migrated payment data to payments-state.json");
            } catch (IOException e) {
                plugin.getLogger().log(Level.SEVERE, "Could not write migrated payment state", e);
            }
        }
    }

    /**
     * Returns null when the file is missing, and also when it cannot be read or parsed, in which
     * case the error is logged.
     */
    private <T> T readJson(File file, Type type) {
        if (!file.exists()) return null;
        try {
            String json = Files.readString(file.toPath(), StandardCharsets.UTF_8);
            return gson.fromJson(json, type);
        } catch (IOException | RuntimeException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to read " + file.getName(), e);
            return null;
        }
    }

    /**
     * Lets processCallback run provider-specific checks inside its locking. Any exception the
     * verifier throws becomes TRANSIENT.
     */
    @FunctionalInterface
    interface PaymentVerifier {
        PaymentVerification verify(Payment payment) throws Exception;
    }

    /**
     * The shape of the JSON state file. loadState still null-checks each field, because an
     * explicit JSON null replaces these defaults.
     */
    static final class PaymentState {
        Map<String, Payment> pending = new LinkedHashMap<>();
        LinkedHashMap<String, Long> completed = new LinkedHashMap<>();
        Map<UUID, List<PendingDelivery>> deliveries = new LinkedHashMap<>();
    }

    /**
     * Unchecked, so checkout and payment validation failures travel up without throws clauses,
     * carrying a short reason as the message.
     */
    public static class PaymentException extends RuntimeException {
        private static final long serialVersionUID = 1L;
        public PaymentException(String message) { super(message); }
    }

    /**
     * Saved to the state file as is. In this class status is only ever set to PENDING or
     * COMPLETED, and createdAt drives the reconcile age checks.
     */
    public static class Payment {
        public String id;
        public UUID playerUuid;
        public String playerName;
        public String itemMaterial;
        public int amount;
        public double price;
        public String expectedAmount;
        public String currency;
        public String provider;
        public String providerId;
        public String itemProvider;
        public String mmoType;
        public String mmoId;
        public Map<String, Integer> enchantments;
        public String redirectUrl;
        public PaymentStatus status;
        public long createdAt;
        public long completedAt;
    }

    /**
     * Everything needed to build the goods after payment. paymentId is the key used for claiming
     * and for removal from the queue.
     */
    public static class PendingDelivery {
        public String paymentId;
        public String itemMaterial;
        public int amount;
        public String itemProvider;
        public String mmoType;
        public String mmoId;
        public Map<String, Integer> enchantments;
        public long createdAt;

        /**
         * Copies the enchantments into a new HashMap; createdAt is when the delivery was queued,
         * not when the payment was made.
         */
        static PendingDelivery fromPayment(Payment payment) {
            PendingDelivery delivery = new PendingDelivery();
            delivery.paymentId = payment.id;
            delivery.itemMaterial = payment.itemMaterial;
            delivery.amount = payment.amount;
            delivery.itemProvider = payment.itemProvider;
            delivery.mmoType = payment.mmoType;
            delivery.mmoId = payment.mmoId;
            delivery.enchantments = payment.enchantments != null
                ? new HashMap<>(payment.enchantments) : null;
            delivery.createdAt = System.currentTimeMillis();
            return delivery;
        }
    }

    public enum PaymentStatus {
        PENDING, COMPLETED, FAILED, REFUNDED
    }
}
