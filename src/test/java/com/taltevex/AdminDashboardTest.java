/*
 * Drives the admin dashboard end to end through a TestServer, sending HTTP requests and console
 * commands and reading responses, server output and plugin state. The tests cover store editing
 * with change events, plain and bcrypt passwords with lockout and captcha, IP rules, session
 * timeout and fingerprinting, TOTP two-factor login, in-game account linking, API keys, switching
 * the dashboard on and off, and webhook filtering. start merges each test's settings over a
 * default password of "pw", and reload writes one setting and then runs "winv reload". totp
 * computes codes separately from the plugin so they can be checked against its verifier.
 */
package com.taltevex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.taltevex.core.ApiKeyStore;
import com.taltevex.core.ClientIpResolver;
import com.taltevex.core.TwoFactorAuth;
import com.taltevex.events.StoreCategoryChangeEvent;
import com.taltevex.events.StoreItemChangeEvent;

import java.io.File;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mindrot.jbcrypt.BCrypt;

class AdminDashboardTest {

    /**
     * Shared by every test, both to parse response bodies and to encode the login body.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    @Test
    void passwordSessionManagesTheStoreAndLogsOut(@TempDir File dir) throws Exception {
        try (TestServer test = start(dir, Map.of(), "Vault")) {
            // The listener appends entries while the test thread polls and reads them in await, so
            // the list must tolerate concurrent access.
            List<String> events = new CopyOnWriteArrayList<>();
            // Listener registration runs through onMainThread; the callable returns null because
            // there is no result to hand back.
            test.server.onMainThread(() -> {
                Bukkit.getPluginManager().registerEvents(new Listener() {
                    @EventHandler
                    public void onItem(StoreItemChangeEvent event) {
                        events.add("item " + event.getChangeType());
                    }

                    @EventHandler
                    public void onCategory(StoreCategoryChangeEvent event) {
                        events.add("category " + event.getChangeType());
                    }
                }, plugin());
                return null;
            });
            HttpResponse<String> page = test.get("/admin");
            assertTrue(page.statusCode() == 200 && page.body().contains("admin.js"), page.body());
            assertEquals(401, test.get("/api/admin/items").statusCode());
            // The session is bound to User-Agent "A", so every later call sends the same header to
            // keep the fingerprint matching.
            String token = token(test, "User-Agent", "A");
            String[] auth = {"X-Admin-Token", token, "User-Agent", "A"};
            // A token obtained through plain password login reports authType "password".
            assertEquals("password", session(test, token, "A").get("authType").asText());

            // Bodies are written with single quotes; call turns each into a double quote before
            // sending.
            assertOk(call(test, "POST", "items", "{'material':'EMERALD','category':'resources','buyPrice':20,'sellPrice':5}", auth));
            assertTrue(test.get("/api/store/items").body().contains("\"material\":\"EMERALD\""));
            assertOk(call(test, "PUT", "items/EMERALD", "{'buyPrice':25}", auth));
            // The price history already reflects the PUT above, giving a current buy price of 25.
            assertEquals(25, json(test.get("/api/admin/price-history/EMERALD", auth)).get("stats").get("currentBuyPrice").asInt());
            assertOk(call(test, "PUT", "categories/blocks", "{'name':'Building','icon':'STONE'}", auth));
            assertTrue(test.get("/api/store/items").body().contains("\"name\":\"Building\""));
            assertOk(call(test, "POST", "categories", "{'id':'gems','name':'Gems'}", auth));
            assertOk(call(test, "DELETE", "categories/gems", "", auth));
            assertOk(call(test, "DELETE", "items/EMERALD", "", auth));
            assertFalse(test.get("/api/store/items").body().contains("EMERALD"));
            // Events may arrive after the HTTP responses, so the test polls until all six have
            // been recorded.
            TestServer.await("six events", () -> events.size() == 6);
            // Sorting removes any dependence on arrival order; the six entries are three item
            // changes to EMERALD and three category changes to blocks and gems.
            assertEquals(List.of("category ADDED", "category REMOVED", "category UPDATED", "item ADDED", "item REMOVED",
                    "item UPDATED"), events.stream().sorted().toList());
            // Each of these read-only admin endpoints has to answer 200 with the same token.
            for (String path : new String[]{"transactions", "stats", "config", "provider/items", "price-history"}) {
                assertEquals(200, test.get("/api/admin/" + path, auth).statusCode(), path);
            }

            // Three refused writes in a row, each answered with 400.
            assertEquals(400, call(test, "POST", "items", "{'material':'BAD ID','category':'blocks'}", auth).statusCode());
            assertEquals(400, call(test, "POST", "items", "{'material':'APPLE','category':'blocks','buyPrice':1,'sellPrice':2}", auth).statusCode());
            assertEquals(400, call(test, "PUT", "items/STONE", "{'sellPrice':9}", auth).statusCode());
            // The item list is read after the refused writes, so it shows the state those writes
            // left behind.
            JsonNode items = json(test.get("/api/admin/items", auth)).get("items");
            assertEquals(3, items.size());
            assertEquals(0.5, items.get(1).get("sellPrice").asDouble());

            // After logout the same token is no longer authenticated and admin endpoints return
            // 401 again.
            test.post("/api/admin/logout", "", auth);
            assertFalse(authenticated(test, token, "A"));
            assertEquals(401, test.get("/api/admin/items", auth).statusCode());
        }
    }

    @Test
    void passwordsPlainOrBcryptLockoutAndCaptcha(@TempDir File dir) throws Exception {
        try (TestServer test = start(dir, Map.of())) {
            // Cost factor 4 is the lowest bcrypt allows, which keeps hashing quick.
            String hash = BCrypt.hashpw("s3cret", BCrypt.gensalt(4));
            reload(test, "admin.password", hash);
            assertEquals(200, login(test, "s3cret").statusCode());
            // Sending the stored hash as the password fails, so the hash is checked with bcrypt
            // rather than compared as text.
            assertEquals(401, login(test, hash).statusCode());
            // The first four characters of the generated hash are replaced with "$2y$", and login
            // with the same password still succeeds.
            reload(test, "admin.password", "$2y$" + hash.substring(4));
            assertEquals(200, login(test, "s3cret").statusCode());
            // An empty password gets its own message rather than counting as a wrong password.
            assertTrue(login(test, "").body().contains("Password required"));

            // A success clears the count; the fifth failure in a row locks the IP, even for the right password.
            reload(test, "admin.password", "pw");
            assertEquals(200, login(test, "pw").statusCode());
            for (int i = 0; i < 4; i++) {
                assertEquals(401, login(test, "wrong").statusCode());
            }
            assertEquals(200, login(test, "pw").statusCode());
            // After the reset at the success above, failures one to five still report "Invalid
            // password"; the lock only shows on the attempt that follows them.
            for (int i = 0; i < 5; i++) {
                assertTrue(login(test, "wrong").body().contains("Invalid password"));
            }
            assertTrue(login(test, "pw").body().contains("Too many failed attempts"));

            // Captcha turned on: with no secret key the verifier refuses before any request leaves the machine.
            reload(test, "admin.security.captcha.enabled", true);
            assertTrue(json(test.get("/api/admin/captcha-config")).get("enabled").asBoolean());
            // With captcha on, a login body without a captchaToken is refused with a "missing
            // token" message.
            assertTrue(login(test, "pw").body().contains("missing token"));
            // A token is present here, but verification still fails, as the comment above
            // describes.
            HttpResponse<String> refused = call(test, "POST", "login", "{'password':'pw','captchaToken':'x'}");
            assertTrue(refused.body().contains("Captcha verification failed."), refused.body());
        }
    }

    @Test
    void ipRulesSessionTimeoutAndFingerprint(@TempDir File dir) throws Exception {
        try (TestServer test = start(dir, Map.of("admin.security.ip-whitelist", List.of("10.0.0.0/8")))) {
            // A direct local client passes with allow-localhost; with a proxy header it is not direct.
            assertEquals(200, test.get("/admin").statusCode());
            assertEquals(403, test.get("/admin", "X-Forwarded-For", "10.1.2.3").statusCode());
            reload(test, "admin.security.allow-localhost", false);
            assertEquals(403, test.get("/admin").statusCode());
            reload(test, "admin.security.ip-whitelist", List.of("127.0.0.0/8"));
            // An unparsable address from a trusted proxy falls back to the proxy's own address.
            assertEquals("10.0.0.1", new ClientIpResolver(List.of("10.0.0.1"), ClientIpResolver.ClientIpHeader.X_REAL_IP)
                    .resolve("10.0.0.1", null, null, "%1:"));

            String token = token(test, "User-Agent", "A");
            assertTrue(authenticated(test, token, "A"));
            // validateSession returns the live session object, so moving its lastSeen back 61
            // minutes ages it past the timeout without waiting.
            plugin().getAdminAuthService().validateSession(token, "127.0.0.1", "A").lastSeen -= 61 * 60 * 1000L;
            assertFalse(authenticated(test, token, "A"));

            // Another browser ends the session for both.
            token = token(test, "User-Agent", "A");
            // This check uses User-Agent "B" and fails, and after it the same token fails for "A"
            // as well.
            assertFalse(authenticated(test, token, "B"));
            assertFalse(authenticated(test, token, "A"));
            // With fingerprinting off, a token created with "A" is accepted for "B".
            reload(test, "admin.security.session-fingerprint", false);
            assertTrue(authenticated(test, token(test, "User-Agent", "A"), "B"));
        }
    }

    @Test
    void twoFactorSetupLoginAndDisableWithinTheTotpWindow(@TempDir File dir) throws Exception {
        // With store and tickets off there is no store manager; the dashboard still loads.
        try (TestServer test = start(dir, Map.of("store.enabled", false, "tickets.enabled", false))) {
            // What follows needs one 30-second time step and its neighbours.
            while (System.currentTimeMillis() / 1000 % 30 > 20) {
                // Polls twice a second until the current step is at most 20 seconds old; at second
                // 25 of a step it waits about 5 seconds for the next one.
                Thread.sleep(500);
            }
            // Step number is epoch seconds divided by 30; the codes below use this step and its
            // neighbours.
            long step = System.currentTimeMillis() / 1000 / 30;
            TwoFactorAuth twoFactor = plugin().getTwoFactorAuth();
            // Set straight into the live config without a reload, and verifyCode picks it up on
            // the next call.
            String fixed = "JBSWY3DPEHPK3PXP";
            plugin().getConfig().set("admin.security.2fa.secret", fixed);
            // Codes two steps away on either side are rejected, while the previous step's code is
            // accepted once.
            assertFalse(twoFactor.verifyCode(totp(fixed, step - 2)));
            assertFalse(twoFactor.verifyCode(totp(fixed, step + 2)));
            assertTrue(twoFactor.verifyCode(totp(fixed, step - 1)));
            // The same code used a second time is refused.
            assertFalse(twoFactor.verifyCode(totp(fixed, step - 1)), "replayed code");
            // Clearing the secret leaves two-factor off for the dashboard flow that follows.
            plugin().getConfig().set("admin.security.2fa.secret", "");

            String[] auth = auth(token(test));
            // Setup returns a new secret, which later codes are computed from.
            String secret = json(test.post("/api/admin/2fa/setup", "", auth)).get("secret").asText();
            // A three-digit code is refused with 400.
            assertEquals(400, call(test, "POST", "2fa/verify", "{'code':'123'}", auth).statusCode());
            // Uses step - 1 for setup, step for login and step + 1 for disable, so no code is used
            // twice.
            assertOk(call(test, "POST", "2fa/verify", "{'code':'" + totp(secret, step - 1) + "'}", auth));
            // A second setup while two-factor is active answers 409.
            assertEquals(409, test.post("/api/admin/2fa/setup", "", auth).statusCode());
            assertTrue(json(test.get("/api/admin/config", auth)).get("twoFactorEnabled").asBoolean());
            // With store and tickets disabled, the items endpoint still answers with an empty
            // list.
            assertEquals("{\"items\":[]}", test.get("/api/admin/items", auth).body());

            // With two-factor active, password login returns a challenge with a tempToken instead
            // of a session token.
            JsonNode challenge = json(login(test, "pw"));
            assertTrue(challenge.get("requires2FA").asBoolean());
            String body = "{'tempToken':'" + challenge.get("tempToken").asText() + "','code':'%s'}";
            // A wrong code for the tempToken gets 401.
            assertEquals(401, call(test, "POST", "login/2fa", String.format(body, "000000")).statusCode());
            JsonNode done = json(call(test, "POST", "login/2fa", String.format(body, totp(secret, step))));
            // The session created through the second factor reports "password+2fa".
            assertEquals("password+2fa", session(test, done.get("token").asText()).get("authType").asText());

            assertEquals(400, call(test, "POST", "2fa/disable", "{'code':'000000'}", auth).statusCode());
            // A code for the next step disables two-factor, after a wrong code was refused with
            // 400.
            assertOk(call(test, "POST", "2fa/disable", "{'code':'" + totp(secret, step + 1) + "'}", auth));
            // After disabling, password login succeeds without a second step.
            assertTrue(json(login(test, "pw")).get("success").asBoolean());
        }
    }

    @Test
    void minecraftLinkNeedsTheAdminPermissionInGame(@TempDir File dir) throws Exception {
        try (TestServer test = start(dir, Map.of())) {
            // The link request needs no authentication and returns a code and a claim.
            JsonNode link = json(test.post("/api/admin/link", ""));
            String code = link.get("code").asText();
            String status = "{'code':'" + code + "','claim':'%s'}";
            String claim = String.format(status, link.get("claim").asText());
            // The link stays pending until a player confirms the code in game.
            assertTrue(json(call(test, "POST", "link-status", claim)).get("pending").asBoolean());
            test.console("join Bob");
            // Bob is not an operator, and his attempt to confirm the code is rejected.
            assertTrue(said(test, "as Bob winv admin link " + code, "invalid or expired"));
            test.console("join Alex");
            // As an operator, Alex passes the permission check that refused Bob.
            test.console("op Alex");
            assertTrue(said(test, "as Alex winv admin link " + code, "confirmed"));
            // A wrong claim still reports pending and hands out no token.
            assertTrue(json(call(test, "POST", "link-status", String.format(status, "wrong"))).get("pending").asBoolean());
            // The correct claim returns the confirming player's name and a session token.
            JsonNode done = json(call(test, "POST", "link-status", claim));
            assertEquals("Alex", done.get("name").asText(), done.toString());
            assertEquals("minecraft", session(test, done.get("token").asText()).get("authType").asText());
            // Polling with the same claim again reports pending, so the token is handed out only
            // once.
            assertTrue(json(call(test, "POST", "link-status", claim)).get("pending").asBoolean());
            // A body without code and claim is refused with 400.
            assertEquals(400, test.post("/api/admin/link-status", "{}").statusCode());
        }
    }

    @Test
    void apiKeysAreShownOnceAndStopAtTheLicenceCheck(@TempDir File dir) throws Exception {
        try (TestServer test = start(dir, Map.of())) {
            test.console("join Alex");
            test.console("op Alex");
            test.console("join Bob");
            // Bob has no permission to create keys.
            assertTrue(said(test, "as Bob winv admin apikey create reader read", "permission"));
            String created = String.join("\n", test.console("as Alex winv admin apikey create reader read"));
            assertTrue(created.contains("shown once"), created);
            // The secret is cut from the key prefix up to the next whitespace in the console
            // output.
            String secret = created.substring(created.indexOf(ApiKeyStore.KEY_PREFIX)).split("\\s")[0];
            String file = Files.readString(new File(dir, "plugins/TalteVex/api-keys.yml").toPath());
            // The file records the key name but not the secret.
            assertTrue(file.contains("reader") && !file.contains(secret), file);
            assertTrue(said(test, "as Alex winv admin apikey list", "reader [read]"));

            // A known key stops at the licence check; an unknown one is refused before it.
            assertEquals(403, test.get("/api/players", "X-API-Key", secret).statusCode());
            assertEquals(401, test.get("/api/players", "X-API-Key", "winv_unknown").statusCode());

            // Behind the check: lookup, scopes, the file and revoke.
            ApiKeyStore keys = plugin().getApiKeyStore();
            // reload re-reads the keys from the file before the lookups below.
            keys.reload();
            ApiKeyStore.ApiKey key = keys.findKey(secret);
            assertEquals("reader", key.name());
            // A key created with "read" has the READ scope only.
            assertTrue(key.hasScope(ApiKeyStore.Scope.READ) && !key.hasScope(ApiKeyStore.Scope.ADMIN));
            // Scopes are given as a comma-separated list, here admin and live.
            test.console("as Alex winv admin apikey create ops admin,live");
            assertEquals(2, keys.listKeys().size());
            assertTrue(said(test, "as Alex winv admin apikey revoke reader", "revoked"));
            // Once revoked, looking up the secret returns null.
            assertNull(keys.findKey(secret));
        }
    }

    @Test
    void adminEnabledTurnsTheDashboardAndItsServicesOnAndOff(@TempDir File dir) throws Exception {
        try (TestServer test = start(dir, Map.of("admin.enabled", false))) {
            // With admin disabled, no auth service exists, login answers 404 and /admin redirects
            // with 302.
            assertNull(plugin().getAdminAuthService());
            assertEquals(404, login(test, "pw").statusCode());
            assertEquals(302, test.get("/admin").statusCode());
            reload(test, "admin.enabled", true);
            // The dashboard comes back after the reload, so the test polls; status returns -1 on
            // errors, so polling just goes on.
            TestServer.await("the dashboard", () -> status(test, "/admin") == 200);
            assertTrue(plugin().getTwoFactorAuth() != null && plugin().getWebhookNotifier() != null);
            assertEquals(200, login(test, "pw").statusCode());
            reload(test, "admin.enabled", false);
            TestServer.await("no dashboard", () -> status(test, "/admin") == 302);
            assertTrue(plugin().getAdminAuthService() == null && plugin().getTwoFactorAuth() == null && plugin().getWebhookNotifier() == null);
        }
    }

    @Test
    void webhooksAreQueuedOnlyForDiscordUrls(@TempDir File dir) throws Exception {
        // A URL that is not Discord's is refused before anything is sent.
        try (TestServer test = start(dir, Map.of("webhooks.enabled", true, "webhooks.url", "http://127.0.0.1:9/hook",
                "webhooks.events.security", false), "Vault")) {
            String[] auth = auth(token(test));
            // Obtaining the token above logged in once, and its webhook was refused for the URL,
            // giving one log line.
            assertEquals(1, refusedUrls(test), "login");
            // With security events off, a failed login adds no webhook attempt.
            login(test, "wrong");
            assertEquals(1, refusedUrls(test), "security events are off");
            call(test, "POST", "items", "{'material':'EMERALD','category':'resources','buyPrice':2}", auth);
            call(test, "PUT", "items/EMERALD", "{'buyPrice':3}", auth);
            call(test, "POST", "categories", "{'id':'gems','name':'Gems'}", auth);
            // Three more refused sends bring the count from 1 to 4.
            assertEquals(4, refusedUrls(test), "item added, price changed, category added");
            reload(test, "webhooks.events.category_add", false);
            assertOk(call(test, "POST", "categories", "{'id':'ores','name':'Ores'}", auth));
            assertEquals(4, refusedUrls(test), "category_add off");
            // With webhooks disabled, no further deletes or category changes try to send anything.
            reload(test, "webhooks.enabled", false);
            call(test, "DELETE", "items/EMERALD", "", auth);
            assertOk(call(test, "DELETE", "categories/gems", "", auth));
            assertEquals(4, refusedUrls(test), "webhooks off");
        }
    }

    private static TestServer start(File dir, Map<String, Object> settings, String... standIns) throws Exception {
        // putAll runs after the defaults, so a test's settings override the password and the auth
        // rate limit.
        Map<String, Object> all = new HashMap<>(Map.of("admin.password", "pw", "web.rate-limit.auth", 1000));
        all.putAll(settings);
        return TestServer.start(dir, all, standIns);
    }

    private static void reload(TestServer test, String key, Object value) throws Exception {
        // The setting is written first and takes effect only after the console reload that
        // follows.
        test.setConfig(Map.of(key, value));
        test.console("winv reload");
    }

    private static TalteVexPlugin plugin() {
        return (TalteVexPlugin) Bukkit.getPluginManager().getPlugin("TalteVex");
    }

    private static HttpResponse<String> login(TestServer test, String password, String... headers) throws Exception {
        // The password is encoded by the ObjectMapper, so an empty string or a bcrypt hash is sent
        // as given.
        return test.post("/api/admin/login", JSON.writeValueAsString(Map.of("password", password)), headers);
    }

    private static String token(TestServer test, String... headers) throws Exception {
        return json(login(test, "pw", headers)).get("token").asText();
    }

    private static String[] auth(String token) {
        return new String[]{"X-Admin-Token", token};
    }

    /** GET /api/admin/session with the token, and the User-Agent when one is given. */
    private static JsonNode session(TestServer test, String token, String... userAgent) throws Exception {
        return json(userAgent.length == 0 ? test.get("/api/admin/session", "X-Admin-Token", token)
                : test.get("/api/admin/session", "X-Admin-Token", token, "User-Agent", userAgent[0]));
    }

    private static boolean authenticated(TestServer test, String token, String userAgent) throws Exception {
        return session(test, token, userAgent).get("authenticated").asBoolean();
    }

    /** A request to /api/admin/path with a JSON body written with ' for ". */
    private static HttpResponse<String> call(TestServer test, String method, String path, String json, String... headers)
            throws Exception {
        // The URL is built from the test port; replacing every ' with " means a body cannot
        // contain a literal apostrophe.
        return test.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + test.port + "/api/admin/" + path))
                .method(method, HttpRequest.BodyPublishers.ofString(json.replace('\'', '"')))
                .header("Content-Type", "application/json"), headers);
    }

    private static void assertOk(HttpResponse<String> response) {
        assertEquals(200, response.statusCode(), response.body());
    }

    /**
     * Returns -1 when the request throws, so callers keep polling.
     */
    private static int status(TestServer test, String path) {
        try {
            return test.get(path).statusCode();
        } catch (Exception e) {
            return -1;
        }
    }

    private static long refusedUrls(TestServer test) {
        // Counts over all server output so far, so the numbers in the webhook test add up.
        return test.server.getOutput().stream().filter(line -> line.contains("[AdminWebhook] Invalid webhook URL")).count();
    }

    private static boolean said(TestServer test, String line, String text) {
        return String.join("\n", test.console(line)).contains(text);
    }

    private static JsonNode json(HttpResponse<String> response) throws Exception {
        return JSON.readTree(response.body());
    }

    /** The RFC 6238 code of a base32 secret for a 30-second time step. */
    private static String totp(String secret, long step) throws Exception {
        // Five bits per base32 character, so a 16-character secret gives 10 key bytes.
        ByteBuffer key = ByteBuffer.allocate(secret.length() * 5 / 8);
        long buffer = 0;
        int bits = 0;
        for (char c : secret.toCharArray()) {
            // Expects upper-case base32 without padding; each character adds its 5-bit index to
            // the low end of the buffer.
            buffer = (buffer << 5) | "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".indexOf(c);
            bits += 5;
            if (bits >= 8) {
                // Once 8 or more bits are waiting, the top 8 become one byte; after two
                // characters, 10 bits give one byte and leave 2.
                bits -= 8;
                key.put((byte) (buffer >> bits));
            }
        }
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key.array(), "HmacSHA1"));
        // The step is the HMAC message, written as an 8-byte big-endian counter.
        byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
        // The low four bits of the last hash byte pick an offset from 0 to 15 for the 4-byte
        // window.
        int offset = hash[hash.length - 1] & 0x0F;
        // Clearing the sign bit and taking the rest modulo 1,000,000 gives six digits, padded with
        // leading zeros, e.g. 42 becomes "000042".
        return String.format("%06d", (ByteBuffer.wrap(hash, offset, 4).getInt() & 0x7FFFFFFF) % 1_000_000);
    }
}
