/*
 * Drives the plug-in's real-money store end to end against local PayPal and NOWPayments services,
 * which are opened before each test and closed after it. Each test starts a TestServer with both
 * providers configured. Payments are built by create, which reaches into the manager's private
 * clients, pending map and lock by reflection. The tests then exercise the PayPal return callback,
 * the signed IPN, the reconcile task and join-time delivery. Results are read back from Alex's
 * inventory, the status endpoint, registered event listeners and the payments-state.json file the
 * manager writes under the plug-in folder.
 */
package com.taltevex;

import static com.taltevex.core.PaymentManager.PROVIDER_CRYPTO;
import static com.taltevex.core.PaymentManager.PROVIDER_PAYPAL;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.taltevex.core.CryptoPaymentClient;
import com.taltevex.core.PayPalClient;
import com.taltevex.core.PaymentManager;
import com.taltevex.core.PaymentManager.CheckoutItem;
import com.taltevex.core.PaymentManager.Payment;
import com.taltevex.core.PaymentManager.PaymentException;
import com.taltevex.core.PaymentVerification;
import com.taltevex.events.PaymentCompletedEvent;
import com.taltevex.events.RankPurchaseEvent;
import com.taltevex.stubs.StandInNowPayments;
import com.taltevex.stubs.StandInPayPal;
import com.taltevex.stubs.StandInPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Real-money payments. The licence check (PassiveHook) keeps PaymentManager.isEnabled() false, so
 * checkouts are made as createPayment makes them past that check; the callbacks, reconcile task and
 * deliveries run through the plug-in's own code against the PayPal and NOWPayments stand-ins.
 */
class PaymentsTest {

    /**
     * One mapper, shared by every test, reads HTTP bodies and the saved state file.
     */
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Alex's offline-mode UUID: create stamps it on every payment, and the state file keys his
     * queued deliveries by it.
     */
    private static final UUID ALEX = StandInPlayer.offlineUuid("Alex");

    /**
     * Only DIAMOND allows real money: price 2.5, stock 10, so diamonds(3) costs 7.50 and leaves 7
     * in stock, while diamonds(12) is over stock. EMERALD has a real price but no
     * allow_real_money, and the tests expect its checkout to be refused.
     */
    private static final String ITEMS = """
            items:
            - {material: DIAMOND, category: resources, buy_price: 10.0, price_real: 2.5, allow_real_money: true, max_stack: 16, stock: 10}
            - {material: EMERALD, category: resources, buy_price: 5.0, price_real: 1.0}
            """;
    /**
     * vip has a real price of 4.99 and can be checked out; free has only an in-game price, and the
     * tests expect createRankCheckout to refuse it.
     */
    private static final String RANKS = """
            ranks:
              vip: {display-name: VIP, price-ingame: 100.0, price-real: 4.99}
              free: {price-ingame: 10.0}
            """;

    /**
     * Recreated for every test, so no order, invoice or approval carries over between tests.
     */
    private StandInPayPal paypal;
    private StandInNowPayments nowPayments;

    @BeforeEach
    void startServices() throws Exception {
        // These credentials and the IPN secret must equal the values start writes into the plug-in
        // config, or authentication and IPN signature checks fail.
        paypal = new StandInPayPal("app", "app-secret");
        nowPayments = new StandInNowPayments("api-key", "ipn-secret");
    }

    @AfterEach
    void stopServices() {
        paypal.close();
        nowPayments.close();
    }

    @Test
    void paypalCheckoutStaysPendingUntilPaidThenIsCapturedAndDelivered(@TempDir File dir) throws Exception {
        // Try-with-resources shuts the server down even when an assertion fails.
        try (TestServer test = start(dir)) {
            // The licence check holds: disabled over HTTP and in createPayment.
            assertEquals("{\"enabled\":false}", test.get("/api/payments/methods").body());
            test.console("join Alex");
            // The linked session's auth header goes with the create request and with the status
            // lookups below.
            String[] auth = link(test);
            assertEquals(403, test.post("/api/payments/create", "{\"id\":\"DIAMOND\"}", auth).statusCode());
            PaymentManager payments = plugin().getPaymentManager();
            assertThrows(PaymentException.class, () -> payments.createPayment(ALEX, "Alex", diamonds(1), PROVIDER_PAYPAL));

            // Registered before any payment exists, so the completion event cannot be missed.
            List<String> events = listen();
            Payment payment = create(diamonds(3), PROVIDER_PAYPAL);
            // 3 × 2.5 = 7.50, the expected amount the capture is later checked against.
            assertEquals("7.50", payment.expectedAmount);
            assertEquals(paypal.baseUrl() + "/checkoutnow?token=" + payment.providerId, payment.redirectUrl);

            // Back from PayPal unpaid: the capture is refused and the payment stays pending.
            assertEquals("/?payment=pending", returnFromPayPal(test, payment));
            // The status endpoint, read through the linked session, still reports the payment as
            // pending after the refused capture.
            assertEquals("PENDING", JSON.readTree(test.get("/api/payments/status/" + payment.id, auth).body()).get("status").asText());
            assertEquals(0, diamonds(test));

            // Approving the order at PayPal is what lets the next return's capture succeed.
            paypal.approve(payment.providerId);
            assertEquals("/?payment=success", returnFromPayPal(test, payment));
            // Delivery happens off the request, so await polls until all three diamonds are in
            // Alex's inventory.
            TestServer.await("the delivery", () -> diamonds(test) == 3);
            // Stock drops from 10 to 7 by the three diamonds delivered.
            assertEquals(7, plugin().getStoreManager().findItem("DIAMOND").stock);
            assertEquals("COMPLETED", JSON.readTree(test.get("/api/payments/status/" + payment.id, auth).body()).get("status").asText());
            TestServer.await("the event", () -> !events.isEmpty());
            // Exactly one event, fired off the primary thread, with the price printed as 7.5.
            assertEquals(List.of("async " + payment.id + " Alex 3 DIAMOND 7.5 USD PAYPAL"), events);
            // The completed id is saved and Alex's queue is empty; because queued gives -1 while
            // the file is mid-write, == 0 also waits for a readable file.
            TestServer.await("the state saved", () -> state(dir).path("completed").has(payment.id) && queued(dir) == 0);
        }
    }

    @Test
    void rankPaidThroughSignedNowPaymentsIpnIsGranted(@TempDir File dir) throws Exception {
        // LuckPerms is loaded so the rank can be granted as a group.
        try (TestServer test = start(dir, "LuckPerms")) {
            test.console("lp creategroup vip");
            test.console("join Alex");
            List<String> events = listen();
            // The rank checkout goes to NOWPayments, so the payment gets an invoice id and invoice
            // URL.
            Payment payment = create(plugin().getPaymentManager().createRankCheckout("vip"), PROVIDER_CRYPTO);
            assertEquals("RANK:vip 4.99", payment.itemMaterial + " " + payment.expectedAmount);
            assertEquals(nowPayments.baseUrl() + "/payment/?iid=" + payment.providerId, payment.redirectUrl);

            // finish marks the invoice paid and sends its signed IPN to the callback URL; the
            // string is the callback's status and answer.
            assertEquals("200 OK", nowPayments.finish(payment.providerId));
            // Once the grant runs, Alex's parents list vip next to default.
            TestServer.await("the rank", () -> test.console("lp user Alex parent info").toString().contains("default, vip"));
            TestServer.await("the queue emptied", () -> queued(dir) == 0);
            // The payment event and the rank event can arrive in either order, hence the size wait
            // and containsAll.
            TestServer.await("the events", () -> events.size() == 2);
            assertTrue(events.containsAll(List.of("async " + payment.id + " Alex 1 RANK:vip 4.99 USD CRYPTO",
                    "async rank Alex vip 4.99 CRYPTO")), events.toString());
            // The grant is logged as a rank_purchase transaction.
            assertEquals("rank_purchase", plugin().getTransactionLog().getRecent(1).get(0).type);
            // NOWPayments repeats its IPN: answered OK, granted once.
            assertEquals("200 OK", nowPayments.finish(payment.providerId));
            // A second grant would add a second log entry, which getRecent(5) would return.
            assertEquals(1, plugin().getTransactionLog().getRecent(5).size());
        }
    }

    @Test
    void reconcileCapturesPaidOrdersRetriesTransientFailuresAndDropsAbandonedOnes(@TempDir File dir) throws Exception {
        try (TestServer test = start(dir)) {
            test.console("join Alex");
            PaymentManager payments = plugin().getPaymentManager();
            Payment paid = create(diamonds(1), PROVIDER_PAYPAL);
            Payment unpaid = create(diamonds(1), PROVIDER_PAYPAL);
            Payment recent = create(diamonds(1), PROVIDER_PAYPAL);
            Payment abandoned = create(diamonds(1), PROVIDER_PAYPAL);
            // paid and unpaid are six minutes old, past the five-minute wait reconcile allows
            // before capturing; recent stays fresh.
            paid.createdAt = unpaid.createdAt = System.currentTimeMillis() - 6 * 60 * 1000;
            // Eight days old: treated as abandoned and dropped even on the run that cannot reach
            // PayPal.
            abandoned.createdAt = System.currentTimeMillis() - 8L * 24 * 60 * 60 * 1000;
            paypal.approve(paid.providerId);
            // recent is approved but young, so reconcile must leave it uncaptured.
            paypal.approve(recent.providerId);

            // PayPal unreachable: nothing is settled, the paid order stays pending for the next run.
            plugin().getConfig().set("store.payments.paypal.base-url", "http://127.0.0.1:" + TestServer.freePort());
            // loadConfig is called so the manager picks up the changed base URL.
            payments.loadConfig();
            // reconcilePayments is private, so it is run by reflection instead of waiting for its
            // schedule.
            call(payments, "reconcilePayments");
            assertNotNull(payments.getPayment(paid.id));
            assertNull(payments.getPayment(abandoned.id));
            // The dropped payment is also gone from the saved pending map.
            assertFalse(state(dir).get("pending").has(abandoned.id));

            plugin().getConfig().set("store.payments.paypal.base-url", paypal.baseUrl());
            payments.loadConfig();
            // With PayPal reachable again, the second run captures the six-minute-old approved
            // order.
            call(payments, "reconcilePayments");
            assertTrue(payments.isCompleted(paid.id));
            TestServer.await("the delivery", () -> diamonds(test) == 1);
            // Unpaid, and paid but younger than five minutes: both left for later.
            assertNotNull(payments.getPayment(unpaid.id));
            assertNotNull(payments.getPayment(recent.id));
        }
    }

    @Test
    void paidWhileOfflineIsDeliveredOnJoinAfterARestart(@TempDir File dir) throws Exception {
        // Declared outside both servers so the second server can look the payments up.
        Payment paid;
        Payment pending;
        try (TestServer test = start(dir)) {
            paid = create(diamonds(2), PROVIDER_PAYPAL);
            pending = create(diamonds(1), PROVIDER_PAYPAL);
            paypal.approve(paid.providerId);
            // The return handler is called directly; Alex never joined, so the state file queues
            // his diamonds.
            assertEquals(PaymentVerification.VERIFIED, plugin().getPaymentManager().handlePayPalReturn(paid.id, paid.providerId));
            assertEquals(1, queued(dir));
        }
        // A second server over the same folder reloads the saved completed ids, pending payments
        // and delivery queue.
        try (TestServer test = start(dir)) {
            PaymentManager payments = plugin().getPaymentManager();
            assertTrue(payments.isCompleted(paid.id));
            assertNotNull(payments.getPayment(pending.id));
            // Joining triggers delivery of the two queued diamonds, after which the queue empties.
            test.console("join Alex");
            TestServer.await("the delivery", () -> diamonds(test) == 2);
            TestServer.await("the queue emptied", () -> queued(dir) == 0);
        }
    }

    @Test
    void mismatchedAmountsCurrenciesOrdersAndSignaturesAreRejected(@TempDir File dir) throws Exception {
        try (TestServer test = start(dir)) {
            test.console("join Alex");
            PaymentManager payments = plugin().getPaymentManager();
            // EMERALD lacks allow_real_money.
            assertThrows(PaymentException.class, () -> payments.createItemCheckout("EMERALD", 1));
            // 12 is over the stock of 10, and the message states how many are left.
            assertEquals("Only 10 left in stock", assertThrows(PaymentException.class, () -> diamonds(12)).getMessage());
            // free has no real price.
            assertThrows(PaymentException.class, () -> payments.createRankCheckout("free"));

            // PayPal: captured for another amount or currency than expected, or returned with another order.
            Payment amount = create(diamonds(1), PROVIDER_PAYPAL);
            Payment currency = create(diamonds(1), PROVIDER_PAYPAL);
            Payment order = create(diamonds(1), PROVIDER_PAYPAL);
            for (Payment payment : List.of(amount, currency, order)) {
                paypal.approve(payment.providerId);
            }
            // The expected amount is raised from 2.50 to 2.60, so the captured 2.50 no longer
            // matches.
            amount.expectedAmount = "2.60";
            // The order was captured in USD, so an expected EUR does not match.
            currency.currency = "EUR";
            assertEquals(PaymentVerification.REJECTED, payments.handlePayPalReturn(amount.id, amount.providerId));
            assertEquals(PaymentVerification.REJECTED, payments.handlePayPalReturn(currency.id, currency.providerId));
            // order's payment id is paired with amount's PayPal order id, so the token does not
            // belong to this payment.
            assertEquals(PaymentVerification.REJECTED, payments.handlePayPalReturn(order.id, amount.providerId));

            // NOWPayments: a paid invoice's IPN is ignored while its signature does not match the
            // plug-in's IPN secret, and while the paid currency is not the expected one.
            Payment crypto = create(diamonds(1), PROVIDER_CRYPTO);
            // The plug-in's secret now differs from the one the NOWPayments service signs with.
            plugin().getConfig().set("store.payments.crypto.ipn-secret", "another-secret");
            payments.loadConfig();
            assertEquals("200 IGNORED", nowPayments.finish(crypto.providerId));
            plugin().getConfig().set("store.payments.crypto.ipn-secret", "ipn-secret");
            payments.loadConfig();
            // The secret matches again, but the payment now expects EUR while the invoice was paid
            // in USD.
            crypto.currency = "EUR";
            assertEquals("200 IGNORED", nowPayments.finish(crypto.providerId));

            // Every rejected or ignored payment is still pending.
            for (Payment payment : List.of(amount, currency, order, crypto)) {
                assertNotNull(payments.getPayment(payment.id), payment.id);
            }
            // Waiting on an empty main-thread task lets main-thread tasks scheduled before it run
            // before the inventory is counted.
            test.server.onMainThread(() -> null);
            assertEquals(0, diamonds(test));
            // The same IPN once both match settles it.
            crypto.currency = "USD";
            assertEquals("200 OK", nowPayments.finish(crypto.providerId));
            TestServer.await("the delivery", () -> diamonds(test) == 1);
        }
    }

    /** Both stand-ins configured; items.yml and ranks.yml of these tests. */
    private TestServer start(File dir, String... standIns) throws Exception {
        // The plug-in's data folder; items.yml and ranks.yml are written before the server starts
        // so they are loaded at startup.
        File folder = new File(dir, "plugins/TalteVex");
        folder.mkdirs();
        Files.writeString(new File(folder, "items.yml").toPath(), ITEMS);
        Files.writeString(new File(folder, "ranks.yml").toPath(), RANKS);
        // One port serves the web API and also forms the callback URL the providers call back on.
        int port = TestServer.freePort();
        String p = "store.payments.";
        // Map.of takes at most ten pairs, so the config is built in three parts into a mutable
        // HashMap.
        Map<String, Object> config = new java.util.HashMap<>(Map.of("web.port", port, p + "enabled", true,
                p + "allow_items", true, p + "callback-url", "http://127.0.0.1:" + port + "/api/payments/callback"));
        config.putAll(Map.of(p + "paypal.enabled", true, p + "paypal.client-id", "app",
                p + "paypal.client-secret", "app-secret", p + "paypal.base-url", paypal.baseUrl()));
        config.putAll(Map.of(p + "crypto.enabled", true, p + "crypto.api-key", "api-key",
                p + "crypto.ipn-secret", "ipn-secret", p + "crypto.base-url", nowPayments.baseUrl()));
        // The plugins named by standIns are loaded alongside the plug-in.
        return TestServer.start(dir, config, standIns);
    }

    /**
     * Throws PaymentException for a disallowed item or an amount over stock, before any order
     * exists.
     */
    private static CheckoutItem diamonds(int amount) {
        return plugin().getPaymentManager().createItemCheckout("DIAMOND", amount);
    }

    /**
     * What createPayment does past its licence check: Alex's order or invoice for the checkout at
     * the provider, through the manager's own client, then the payment kept pending (and saved).
     */
    @SuppressWarnings("unchecked")
    private static Payment create(CheckoutItem checkout, String provider) throws Exception {
        PaymentManager payments = plugin().getPaymentManager();
        // The checkout's price and description and the manager's callback URL are private, so they
        // are read by reflection.
        BigDecimal price = field(checkout, "price");
        String description = field(checkout, "description");
        String callbackUrl = field(payments, "callbackUrl");
        Payment payment = new Payment();
        // Copies the item fields from the private checkout members onto Payment's public fields,
        // so delivery knows what to hand out.
        for (String member : List.of("itemMaterial", "amount", "itemProvider", "mmoType", "mmoId", "enchantments")) {
            Payment.class.getField(member).set(payment, field(checkout, member));
        }
        payment.id = UUID.randomUUID().toString();
        payment.playerUuid = ALEX;
        payment.playerName = "Alex";
        payment.price = price.doubleValue();
        // toPlainString writes the amount without exponent notation.
        payment.expectedAmount = price.toPlainString();
        // Always USD, the same currency the order or invoice is created in below.
        payment.currency = "USD";
        payment.provider = provider;
        payment.status = PaymentManager.PaymentStatus.PENDING;
        payment.createdAt = System.currentTimeMillis();
        // PayPal yields an order id and approval URL; any other provider is sent to the
        // NOWPayments client as an invoice.
        if (PROVIDER_PAYPAL.equals(provider)) {
            PayPalClient.PayPalOrder order = ((PayPalClient) field(payments, "payPalProvider"))
                    .createOrder(payment.id, price, "USD", description, callbackUrl);
            payment.providerId = order.getOrderId();
            payment.redirectUrl = order.getApprovalUrl();
        } else {
            CryptoPaymentClient.CryptoInvoice invoice = ((CryptoPaymentClient) field(payments, "cryptoProvider"))
                    .createInvoice(payment.id, price, "USD", description, callbackUrl);
            payment.providerId = invoice.getInvoiceId();
            payment.redirectUrl = invoice.getInvoiceUrl();
        }
        // Holding the manager's lock makes the insert and the save a single step with respect to
        // the manager's own threads.
        synchronized (field(payments, "lock")) {
            ((Map<String, Payment>) field(payments, "pendingPayments")).put(payment.id, payment);
            call(payments, "savePayments");
        }
        return payment;
    }

    /** The buyer's return from PayPal (PayPal adds the order as token); the page it redirects to. */
    private static String returnFromPayPal(TestServer test, Payment payment) throws Exception {
        // The callback answers with a redirect; its Location is returned, or an empty string if
        // there is none.
        return test.get("/api/payments/callback?provider=paypal&payment_id=" + payment.id + "&status=success&token="
                + payment.providerId).headers().firstValue("Location").orElse("");
    }

    /** Payment and rank purchase events as they arrive, each marked with its thread kind. */
    private static List<String> listen() {
        // A CopyOnWriteArrayList, because server threads add events while the test thread reads
        // them.
        List<String> events = new CopyOnWriteArrayList<>();
        Bukkit.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void onPayment(PaymentCompletedEvent e) {
                events.add(kind(e.isAsynchronous()) + e.getPaymentId() + " " + e.getPlayerName() + " " + e.getAmount()
                        + " " + e.getItemMaterial() + " " + e.getPrice() + " " + e.getCurrency() + " " + e.getProvider());
            }

            @EventHandler
            public void onRank(RankPurchaseEvent e) {
                events.add(kind(e.isAsynchronous()) + "rank " + e.getPlayerName() + " " + e.getRankId() + " "
                        + e.getPrice() + " " + e.getPaymentType());
            }

            private String kind(boolean async) {
                // Marked async only when the event says so and it really runs off the primary
                // thread; every other case is marked sync.
                return async && !Bukkit.isPrimaryThread() ? "async " : "sync ";
            }
        }, plugin());
        return events;
    }

    private static int diamonds(TestServer test) {
        int count = 0;
        // Counts diamonds across all slots; empty slots are null.
        for (ItemStack stack : test.server.getPlayerExact("Alex").getInventory().getContents()) {
            count += stack != null && stack.getType() == Material.DIAMOND ? stack.getAmount() : 0;
        }
        return count;
    }

    /** Alex's deliveries queued in payments-state.json; -1 while the file is being written. */
    private static int queued(File dir) {
        JsonNode state = state(dir);
        // A missing or half-written file reads as a node without deliveries and gives -1; a player
        // with no queue gives a missing node of size 0.
        return state.has("deliveries") ? state.get("deliveries").path(ALEX.toString()).size() : -1;
    }

    private static JsonNode state(File dir) {
        try {
            // Any read or parse failure becomes a missing node, so callers just see no keys.
            return JSON.readTree(new File(dir, "plugins/TalteVex/payments/payments-state.json"));
        } catch (java.io.IOException e) {
            return JSON.missingNode();
        }
    }

    /** Links a store session to Alex as the page does; its auth header. */
    private static String[] link(TestServer test) throws Exception {
        // The store hands out a code and a claim; Alex confirms the code in game, and then the
        // code and claim are exchanged for a bearer token.
        JsonNode code = JSON.readTree(test.post("/api/store/link", "").body());
        test.console("as Alex winv link " + code.get("code").asText());
        String verify = JSON.writeValueAsString(Map.of("code", code.get("code").asText(), "claim", code.get("claim").asText()));
        return new String[]{"Authorization", "Bearer " + JSON.readTree(test.post("/api/store/verify", verify).body()).get("token").asText()};
    }

    private static TalteVexPlugin plugin() {
        return (TalteVexPlugin) Bukkit.getPluginManager().getPlugin("TalteVex");
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws Exception {
        // getDeclaredField finds only members declared on the owner's exact class, not inherited
        // ones.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    private static void call(Object owner, String name) throws Exception {
        // Only methods without parameters can be called this way.
        Method method = owner.getClass().getDeclaredMethod(name);
        method.setAccessible(true);
        method.invoke(owner);
    }
}
