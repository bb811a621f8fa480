package com.taltevex.core;

import com.taltevex.TalteVexPlugin;
import com.taltevex.events.AdminLoginEvent;
import org.mindrot.jbcrypt.BCrypt;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;

/**
 * Manages admin authentication via:
 * 1. Password (from config.yml)
 * 2. Minecraft account (admin permission) - a link code confirmed in-game
 *
 * Sessions are stored in-memory as token -> AdminSession mapping.
 * The password may be stored as plaintext or as a BCrypt hash.
 */
public class AdminAuthService {

    /**
     * The name of a password login's session, and of a player whose name is unknown.
     */
    private static final String DEFAULT_ADMIN_NAME = "Admin";

    private final TalteVexPlugin plugin;
    private final SecureRandom random = new SecureRandom();

    // token -> AdminSession
    private final Map<String, AdminSession> sessions = new ConcurrentHashMap<>();
    // link code -> pending link (created when a user requests a link, confirmed by the in-game command)
    private final Map<String, PendingLink> pendingLinks = new ConcurrentHashMap<>();
    // ip -> rate limit state
    private final Map<String, RateLimitState> rateLimits = new ConcurrentHashMap<>();

    /**
     * Null whenever captcha is disabled, so callers of getCaptchaVerifier must check for null.
     */
    private CaptchaVerifier captchaVerifier;

    private static final long PENDING_CODE_TTL_MS = 5 * 60 * 1000L; // 5 minutes

    /**
     * Start the authentication service, load captcha config, warn about a plaintext password,
     * and start the cleanup task.
     */
    public AdminAuthService(TalteVexPlugin plugin) {
        this.plugin = plugin;
        reloadCaptchaVerifier();
        warnIfPlaintextPassword();
        // Field initializers run before the constructor body, even those declared further down. So
        // pending2fa, trustedIps and cleanupTaskId's -1 are set before this line, and the returned
        // id is kept. The task starts after 1200 scheduler units and then repeats every 1200.
        cleanupTaskId = plugin.getScheduler().runAsyncRepeating(this::cleanupExpired, 1200L, 1200L);
    }

    /**
     * Reload the captcha verifier configuration.
     */
    public void reloadCaptchaVerifier() {
        // Re-read on each call, so a config reload that turns captcha off drops the verifier.
        if (plugin.getSettings().isCaptchaEnabled()) {
            captchaVerifier = new CaptchaVerifier(plugin.getSettings().getCaptchaType(), plugin.getSettings().getCaptchaSecretKey());
        } else {
            captchaVerifier = null; // captcha not enabled
        }
    }

    public CaptchaVerifier getCaptchaVerifier() {
        return captchaVerifier;
    }

    // ==================== Public API ====================

    /**
     * Verify password login from the admin panel.
     * Returns the login result (session token, 2FA requirement, or error).
     */
    public LoginResult loginWithPassword(String password, String ip, String userAgent) {
        return loginWithPassword(password, ip, userAgent, false);
    }

    /** Password login; trustIp treats the IP as trusted while the global failed-login throttle is active. */
    public LoginResult loginWithPassword(String password, String ip, String userAgent, boolean trustIp) {
        String hash = plugin.getConfig().getString("admin.password", "");
        // An empty admin.password disables password login. This check comes before checkRateLimit,
        // so such calls never count against the IP.
        if (hash.isEmpty()) {
            return LoginResult.failure("Password authentication is disabled.");
        }

        // checkRateLimit counts every attempt, including ones that then succeed. A success clears
        // that count below.
        if (!checkRateLimit(ip)) {
            logSecurity("Blocked login attempt from locked out IP: " + ip);
            return LoginResult.failure("Too many failed attempts. Try again in " + lockoutMinutesLeft(ip) + " minutes.");
        }

        // The global throttle applies only to IPs that have not logged in recently and are not
        // whitelisted, so known admins are not locked out by failures from others.
        if (isGlobalThrottled() && !isIpTrusted(ip, trustIp)) {
            return LoginResult.failure("Too many failed logins on this server. Try again in a minute.");
        }

        if (passwordMatches(password, hash)) {
            rateLimits.remove(ipKey(ip));

            // Captured now and carried through the 2FA step, so the final session is bound to the
            // client that entered the password.
            String fingerprint = isFingerprintEnabled() ? fingerprint(ip, userAgent) : null;

            // Check if 2FA is enabled
            TwoFactorAuth twoFactor = plugin.getTwoFactorAuth();
            // No session exists yet and the IP is not trusted until the code is verified. Only the
            // temporary token is returned.
            if (twoFactor != null && twoFactor.isEnabled() && twoFactor.hasSecret()) {
                String twoFactorToken = generateToken();
                pending2fa.put(twoFactorToken, new PendingTwoFactor(fingerprint, ip));
                logSecurity("2FA required for login from IP: " + ip);
                return LoginResult.requiresTwoFactor(twoFactorToken);
            }

            recordTrustedIp(ip);
            String token = createSession("password", null, fingerprint);
            plugin.getWebhookNotifier().notifyLogin(DEFAULT_ADMIN_NAME, "Password", ip);
            return LoginResult.success(token, DEFAULT_ADMIN_NAME);
        }

        // Failed login (global counter)
        failedLoginLimiter.tryAcquire("failed", FAILED_LOGIN_WINDOW_SECONDS);
        logSecurity("Failed login attempt from IP: " + ip);
        plugin.getWebhookNotifier().notifySecurity("Failed Login", "Failed login attempt from IP: " + ip, ip);
        return LoginResult.failure("Invalid password.");
    }

    // ==================== 2FA ====================

    public LoginResult submitTwoFactorCode(String tempToken, String code, String ip) {
        return submitTwoFactorCode(tempToken, code, ip, null);
    }

    /**
     * Validate a 2FA code.
     */
    public LoginResult submitTwoFactorCode(String tempToken, String code, String ip, String userAgent) {
        if (tempToken == null || code == null) return LoginResult.failure("Invalid request.");

        PendingTwoFactor pending = pending2fa.get(tempToken);
        if (pending == null || pending.isExpired()) {
            pending2fa.remove(tempToken);
            return LoginResult.failure("2FA session expired. Please login again.");
        }

        // Counted before the code is checked. With MAX_2FA_ATTEMPTS = 5, the sixth submission is
        // rejected and the pending login is dropped, even if its code is right.
        if (pending.failedAttempts.incrementAndGet() > MAX_2FA_ATTEMPTS) {
            pending2fa.remove(tempToken);
            plugin.getWebhookNotifier().notifySecurity("2FA brute force", "Too many invalid 2FA codes from IP: " + ip, ip);
            return LoginResult.failure("Too many invalid codes. Please login again.");
        }

        // The per-IP lockout also applies to 2FA codes, and each submission adds to that IP's
        // attempt count.
        if (!checkRateLimit(ip)) {
            return LoginResult.failure("Too many failed attempts. Try again in " + lockoutMinutesLeft(ip) + " minutes.");
        }

        TwoFactorAuth twoFactor = plugin.getTwoFactorAuth();
        if (twoFactor == null || !twoFactor.verifyCode(code)) {
            logSecurity("Failed 2FA attempt from IP: " + ip);
            failedLoginLimiter.tryAcquire("failed", FAILED_LOGIN_WINDOW_SECONDS);
            return LoginResult.failure("Invalid 2FA code.");
        }

        // Only the attempt that actually removes the pending session may issue a token
        if (!pending2fa.remove(tempToken, pending)) {
            return LoginResult.failure("2FA session expired. Please login again.");
        }

        rateLimits.remove(ipKey(ip));
        recordTrustedIp(ip);

        // Prefer the fingerprint taken at the password or link step. A fresh one is computed only
        // when none was stored, for example when fingerprinting was off at that step.
        String fingerprint = pending.fingerprint != null ? pending.fingerprint
                : (isFingerprintEnabled() ? fingerprint(ip, userAgent) : null);
        String sessionToken = createSession(pending.method + "+2fa", pending.uuid, fingerprint);
        String username = pending.uuid != null ? getPlayerName(pending.uuid) : DEFAULT_ADMIN_NAME;
        plugin.getWebhookNotifier().notifyLogin(username, pending.method + "+2FA", ip);
        logSecurity("Successful 2FA login from IP: " + ip);
        return LoginResult.success(sessionToken, username);
    }

    private final Map<String, PendingTwoFactor> pending2fa = new ConcurrentHashMap<>();
    private static final long LINK_CODE_TTL_MS = 5 * 60 * 1000L; // 5 minutes
    private static final int MAX_2FA_ATTEMPTS = 5;

    private int cleanupTaskId = -1;
    private static final int FAILED_LOGIN_WINDOW_SECONDS = 30;
    private final RateLimiter failedLoginLimiter = new RateLimiter(60 * 1000L);
    /** Trusted IP keys -> epoch ms of the last successful login */
    private final Map<String, Long> trustedIps = new ConcurrentHashMap<>();
    /**
     * 30 days = 2,592,000,000 ms, which is more than Integer.MAX_VALUE (2,147,483,647). The 30L
     * makes the product long so it does not overflow.
     */
    private static final long TRUSTED_IP_TTL_MS = 30L * 24 * 60 * 60 * 1000;
    /**
     * Upper bound on outstanding link codes, checked in createLinkCode.
     */
    private static final int MAX_PENDING_LINKS = 5000;

    /**
     * Password matching. BCrypt hashes ($2a$, $2b$ or $2y$) are verified with BCrypt; anything
     * else is treated as a plaintext password and compared in constant time via SHA-256 digests.
     */
    static boolean passwordMatches(String password, String stored) {
        if (password == null || stored == null || stored.isEmpty()) {
            return false;
        }
        // All three BCrypt prefixes are rewritten to $2a$ before checkpw; substring(4) drops the
        // four-character prefix, so "$2y$10$..." becomes "$2a$10$...". A malformed hash throws,
        // and that is treated as a mismatch.
        if (stored.startsWith("$2a$") || stored.startsWith("$2b$") || stored.startsWith("$2y$")) {
            try {
                return BCrypt.checkpw(password, "$2a$" + stored.substring(4));
            } catch (RuntimeException e) {
                return false;
            }
        }
        // Both sides are hashed to 32-byte digests, so isEqual always compares equal-length
        // arrays. The time taken therefore does not depend on the password's length or on where it
        // differs.
        return MessageDigest.isEqual(sha256(password), sha256(stored));
    }

    private static byte[] sha256(String input) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(input.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Warn at startup if admin.password holds a plaintext password instead of a BCrypt hash.
     */
    private void warnIfPlaintextPassword() {
        String stored = plugin.getConfig().getString("admin.password", "");
        if (stored.isEmpty() || stored.startsWith("$2")) {
            return;
        }
        plugin.getLogger().warning("[Security] admin.password is stored in plaintext. Replace it with a BCrypt hash.");
    }

    /** Rate-limit/trust key for an IP */
    private static String ipKey(String ip) {
        // All requests without an IP share the single "unknown" key for rate limits and trust.
        return ClientIpResolver.toPrefix64(ip == null ? "unknown" : ip);
    }

    // ==================== Trusted IPs (per-IP login approval) ====================

    private void recordTrustedIp(String ip) {
        // Lazy cleanup so the map cannot grow without bound
        if (trustedIps.size() > 1000) {
            long cutoff = System.currentTimeMillis() - TRUSTED_IP_TTL_MS;
            trustedIps.values().removeIf(time -> time < cutoff);
        }
        trustedIps.put(ipKey(ip), System.currentTimeMillis());
    }

    /** Trusted = remembered within the last 30 days or matching an ip-whitelist entry */
    private boolean isIpTrusted(String ip, boolean trustIp) {
        if (trustIp) {
            return true;
        }
        Long seenAt = trustedIps.get(ipKey(ip));
        if (seenAt != null && System.currentTimeMillis() - seenAt < TRUSTED_IP_TTL_MS) {
            return true;
        }
        List<String> whitelist = plugin.getConfig().getStringList("admin.security.ip-whitelist");
        if (whitelist == null) {
            return false;
        }
        for (String entry : whitelist) {
            ClientIpResolver.CidrRange range = ClientIpResolver.CidrRange.parse(entry);
            // Entries that CidrRange.parse rejects (null) are skipped. An empty whitelist trusts
            // no one here, unlike isAdminIpAllowed.
            if (range != null && range.contains(ip)) {
                return true;
            }
        }
        return false;
    }

    /** Global cap on failed logins per window across all IPs */
    private boolean isGlobalThrottled() {
        return failedLoginLimiter.retryAfterSeconds("failed", FAILED_LOGIN_WINDOW_SECONDS) > 0;
    }

    // ==================== Rate Limiting ====================

    private boolean checkRateLimit(String ip) {
        // The map is concurrent but the state fields are plain, so every read and write of them
        // happens under the state's own lock.
        RateLimitState state = rateLimits.computeIfAbsent(ipKey(ip), k -> new RateLimitState());
        int maxAttempts = plugin.getConfig().getInt("admin.security.rate-limit.max-attempts", 5);
        long now = System.currentTimeMillis();

        synchronized (state) {
            if (state.lockedUntil > now) return false;
            // A non-zero lockedUntil that is not in the future means the lockout has expired, so
            // the IP starts again from zero.
            if (state.lockedUntil != 0) {
                // Lockout has expired - reset counters before this attempt
                state.attempts = 0;
                state.lockedUntil = 0;
            }
            state.attempts++;
            state.lastAttempt = now;

            // The attempt that reaches the limit still proceeds; only later ones are refused. With
            // max-attempts 5, the fifth call locks the IP and the sixth is blocked. A
            // lockout-duration of 15 gives 15 * 60 * 1000 = 900,000 ms.
            if (state.attempts >= maxAttempts) {
                long lockoutDuration = plugin.getConfig().getInt("admin.security.rate-limit.lockout-duration", 15)
                        * 60 * 1000L;
                state.lockedUntil = now + lockoutDuration;
                logSecurity("IP locked out due to too many failed attempts: " + ip);
            }
            return true;
        }
    }

    private int lockoutMinutesLeft(String ip) {
        RateLimitState state = rateLimits.get(ipKey(ip));
        if (state == null || state.lockedUntil == 0) return 0;
        long remaining = state.lockedUntil - System.currentTimeMillis();
        // Integer division rounds down, so 59,999 ms left would show as 0. The floor of 1 avoids
        // "0 minutes" while still locked.
        return Math.max(1, (int) (remaining / 60000));
    }

    // ==================== IP Whitelisting ====================

    public boolean isAdminIpAllowed(String ip) {
        return isAdminIpAllowed(ip, false);
    }

    /**
     * Check if an IP is allowed to access the admin panel.
     *
     * @param allowLocalhost if true and admin.security.allow-localhost is set, the IP is allowed
     *                       without checking the whitelist
     */
    public boolean isAdminIpAllowed(String ip, boolean allowLocalhost) {
        // Requests with no IP are denied even when there is no whitelist.
        if (ip == null || ip.isEmpty()) {
            return false;
        }
        // Both the caller's flag and the config setting (default true) must be set for this
        // bypass.
        if (allowLocalhost && plugin.getConfig().getBoolean("admin.security.allow-localhost", true)) {
            return true;
        }

        List<String> whitelist = plugin.getConfig().getStringList("admin.security.ip-whitelist");
        if (whitelist == null || whitelist.isEmpty()) {
            return true; // No whitelist = allow all
        }

        for (String entry : whitelist) {
            ClientIpResolver.CidrRange range = ClientIpResolver.CidrRange.parse(entry);
            if (range != null && range.contains(ip)) {
                return true;
            }
        }

        logSecurity("Blocked admin access from non-whitelisted IP: " + ip);
        return false;
    }

    /** A link code and the secret token needed to complete the link */
    public record LinkCode(String code, String token) {
    }

    /**
     * confirmLinkCode writes these fields and completeLink reads them, possibly on other threads,
     * hence volatile. uuid serves as the "confirmed" flag. It is written after playerName and ip,
     * so a reader that sees a non-null uuid also sees both.
     */
    static class PendingLink {
        volatile long createdAt;
        final String token;
        volatile String playerName;
        volatile String ip;
        volatile UUID uuid;

        PendingLink(long createdAt, String token) {
            this.createdAt = createdAt;
            this.token = token;
        }
    }

    // ==================== Minecraft Linking ====================

    /**
     * Create a pending link code and secret token.
     * The code is confirmed in-game; the web admin then completes the link with the code and token.
     */
    public LinkCode createLinkCode() {
        // A single token is shared by all tries below. Only the six-digit code is retried on
        // collision.
        if (pendingLinks.size() >= MAX_PENDING_LINKS) {
            throw new IllegalStateException("Too many pending link codes, try again shortly");
        }
        String token = generateToken();
        for (int attempt = 0; attempt < 20; attempt++) {
            // %06d zero-pads to six digits, for example 4213 becomes "004213", giving 1,000,000
            // possible codes. putIfAbsent never overwrites a live code.
            String code = String.format("%06d", random.nextInt(1_000_000));
            if (pendingLinks.putIfAbsent(code, new PendingLink(System.currentTimeMillis(), token)) == null) {
                return new LinkCode(code, token);
            }
        }
        throw new IllegalStateException("Could not allocate a link code");
    }

    /**
     * Confirm a link code from the in-game side. Binds the verifying player to the pending
     * link; the web admin must later complete the link with the same token.
     *
     * @return true if a pending, unconfirmed code was found and bound
     */
    public boolean confirmLinkCode(org.bukkit.entity.Player player, String code) {
        // The permission is checked before the code is looked up, so a player without it learns
        // nothing about which codes exist.
        if (!player.hasPermission(plugin.getConfig().getString("admin.permission", "exampledev.webinv.admin"))) {
            return false;
        }
        if (code == null) {
            return false;
        }
        PendingLink link = pendingLinks.get(code);
        // A code that is already confirmed cannot be bound again to a second player.
        if (link == null || link.uuid != null) {
            return false;
        }
        // Checked here as well because cleanup runs only periodically.
        if (System.currentTimeMillis() - link.createdAt > LINK_CODE_TTL_MS) {
            pendingLinks.remove(code);
            return false;
        }

        // Bind the player and restart the TTL for the web half of the link
        link.playerName = player.getName();
        link.ip = player.getAddress() != null ? player.getAddress().getAddress().getHostAddress() : "unknown";
        link.uuid = player.getUniqueId();
        // Restarting createdAt gives the web side a full LINK_CODE_TTL_MS to finish after
        // confirmation.
        link.createdAt = System.currentTimeMillis();
        return true;
    }

    /**
     * Complete a link from the web admin panel once the in-game command has confirmed the code.
     * The token must match the one issued with the code; the web session's IP and user agent
     * back the session fingerprint.
     *
     * @return the admin session, a 2FA-pending result if 2FA is enabled, or null if the code is
     *         unknown, unconfirmed, or the token does not match
     */
    public LoginResult completeLink(String code, String token, String webIp, String webUserAgent) {
        if (code == null || token == null) {
            return null;
        }
        PendingLink link = pendingLinks.get(code);
        // The secret token must match too, so knowing the six-digit code alone does not complete
        // the link. The comparison takes constant time.
        if (link == null || !java.security.MessageDigest.isEqual(
                link.token.getBytes(StandardCharsets.UTF_8), token.getBytes(StandardCharsets.UTF_8))) {
            return null;
        }
        // Confirmation still in progress in-game
        if (link.uuid == null) {
            return null;
        }
        // Atomic remove makes each link single-use. Of two concurrent completions, only one
        // proceeds.
        if (!pendingLinks.remove(code, link)) {
            return null;
        }

        // Built from the web request. The game-side IP stored on the link is not used for the
        // fingerprint.
        String fingerprint = isFingerprintEnabled() ? fingerprint(webIp, webUserAgent) : null;

        // A Minecraft link is subject to the same 2FA check as password logins unless disabled in config
        TwoFactorAuth twoFactor = plugin.getTwoFactorAuth();
        boolean twoFactorEnabled = twoFactor != null && twoFactor.isEnabled() && twoFactor.hasSecret()
                && plugin.getConfig().getBoolean("admin.security.2fa.minecraft-login", true);
        if (twoFactorEnabled) {
            String twoFactorToken = generateToken();
            // The player's UUID is carried through 2FA so the resulting session is still tied to
            // that player.
            pending2fa.put(twoFactorToken, new PendingTwoFactor(fingerprint, webIp, "minecraft", link.uuid));
            return LoginResult.requiresTwoFactor(twoFactorToken);
        }

        recordTrustedIp(webIp);
        String sessionToken = createSession("minecraft", link.uuid, fingerprint);
        plugin.getWebhookNotifier().notifyLogin(link.playerName, "Minecraft Link", webIp);
        return LoginResult.success(sessionToken, link.playerName);
    }

    /**
     * Guarded by its own monitor in checkRateLimit. cleanupExpired reads lastAttempt without that
     * lock.
     */
    static class RateLimitState {
        int attempts = 0;
        long lastAttempt = 0;
        long lockedUntil = 0;
    }

    private String getPlayerName(UUID uuid) {
        String name = Bukkit.getOfflinePlayer(uuid).getName();
        return name != null && !name.isEmpty() ? name : DEFAULT_ADMIN_NAME;
    }

    public static class PendingTwoFactor {
        public final String fingerprint;
        public final String ip;
        /** Auth method of the session the code will issue: "password" or "minecraft" */
        public final String method;
        /** Player UUID for Minecraft-link sessions, null for password logins */
        public final UUID uuid;
        public final long createdAt;
        final java.util.concurrent.atomic.AtomicInteger failedAttempts = new java.util.concurrent.atomic.AtomicInteger();

        public PendingTwoFactor(String fingerprint, String ip) {
            this(fingerprint, ip, "password", null);
        }

        public PendingTwoFactor(String fingerprint, String ip, String method, UUID uuid) {
            this.fingerprint = fingerprint;
            this.ip = ip;
            this.method = method;
            this.uuid = uuid;
            this.createdAt = System.currentTimeMillis();
        }

        public boolean isExpired() {
            // PENDING_CODE_TTL_MS, 300,000 ms from creation. Failed attempts do not extend it.
            return System.currentTimeMillis() - createdAt > PENDING_CODE_TTL_MS;
        }
    }

    // ==================== Session Management ====================

    public static class AdminSession {
        public final String token;
        public final String method; // auth method, e.g. "password" or "minecraft+2fa"
        public final UUID uuid;
        public final String fingerprint;
        public final long createdAt;
        public long lastSeen;

        public AdminSession(String token, String method, UUID uuid, String fingerprint) {
            this.token = token;
            this.method = method;
            this.uuid = uuid;
            this.fingerprint = fingerprint;
            this.createdAt = System.currentTimeMillis();
            this.lastSeen = createdAt;
        }

        /** Returns the display name for this session */
        public String getDisplayName() {
            // Sessions whose method starts with "API key " show the method itself as their name.
            if (method != null && method.startsWith("API key ")) {
                return method;
            }
            if (uuid != null) {
                String name = Bukkit.getOfflinePlayer(uuid).getName();
                return name != null ? name : DEFAULT_ADMIN_NAME;
            }
            return DEFAULT_ADMIN_NAME;
        }
    }

    /**
     * Validate a session token with request metadata.
     * Enforces the absolute session lifetime, the inactivity timeout, and - when enabled and an IP
     * or user agent is given - that the request fingerprint matches the one recorded at login.
     *
     * @param token     session token
     * @param ip        client IP (may be null)
     * @param userAgent client user agent (may be null)
     * @return the refreshed session, or null if invalid/expired/mismatched
     */
    public AdminSession validateSession(String token, String ip, String userAgent) {
        if (token == null) return null;
        AdminSession session = sessions.get(token);
        if (session == null) return null;

        // An absolute limit that activity cannot extend. Values below 1 are raised to 1 hour, and
        // 12 gives 43,200,000 ms.
        long maxLifetime = Math.max(1, plugin.getConfig().getInt("admin.session-max-hours", 12)) * (60 * 60 * 1000L);
        if (System.currentTimeMillis() - session.createdAt > maxLifetime) {
            sessions.remove(token);
            return null;
        }

        int timeoutMinutes = plugin.getConfig().getInt("admin.session-timeout", 60);
        // A timeout of 0 or less turns off the inactivity check; only the absolute lifetime then
        // applies.
        if (timeoutMinutes > 0) {
            long timeoutMs = timeoutMinutes * 60 * 1000L;
            if (System.currentTimeMillis() - session.lastSeen > timeoutMs) {
                sessions.remove(token);
                return null;
            }
        }

        // Bind the session to the client context it was created in. A check without request
        // metadata (getSession) has no context to compare.
        if (session.fingerprint != null && isFingerprintEnabled() && (ip != null || userAgent != null)) {
            String current = fingerprint(ip, userAgent);
            if (!java.security.MessageDigest.isEqual(
                    session.fingerprint.getBytes(StandardCharsets.UTF_8),
                    current.getBytes(StandardCharsets.UTF_8))) {
                // The session is removed for everyone, so its legitimate holder must also log in
                // again.
                logSecurity("Session fingerprint mismatch for token (possible hijack attempt)");
                sessions.remove(token);
                return null;
            }
        }

        // lastSeen is refreshed only after every check has passed.
        session.lastSeen = System.currentTimeMillis();
        return session;
    }

    /**
     * Validate a session token without request metadata.
     */
    public AdminSession getSession(String token) {
        // Lifetime and inactivity are checked; the fingerprint is not, as there is no request.
        return validateSession(token, null, null);
    }

    public void invalidateSession(String token) {
        if (token != null) {
            sessions.remove(token);
        }
    }

    public boolean isAdminEnabled() {
        return plugin.getConfig().getBoolean("admin.enabled", true);
    }

    public boolean hasPassword() {
        return !plugin.getConfig().getString("admin.password", "").isEmpty();
    }

    private boolean isFingerprintEnabled() {
        return plugin.getConfig().getBoolean("admin.security.session-fingerprint", true);
    }

    /**
     * Creates and registers a new session under a fresh random token. It also writes the audit log
     * line and fires AdminLoginEvent.
     */
    private String createSession(String method, UUID uuid, String fingerprint) {
        String token = generateToken();
        AdminSession session = new AdminSession(token, method, uuid, fingerprint);
        sessions.put(token, session);

        if (plugin.getConfig().getBoolean("admin.audit-log", true)) {
            String who = uuid != null ? Bukkit.getOfflinePlayer(uuid).getName() : "password";
            plugin.getLogger().info("[Admin Audit] Admin login: " + who + " via " + method);
        }

        String displayName = DEFAULT_ADMIN_NAME;
        if (uuid != null) {
            String name = Bukkit.getOfflinePlayer(uuid).getName();
            if (name != null && !name.isEmpty()) displayName = name;
        }
        final AdminLoginEvent event = new AdminLoginEvent(
                uuid != null ? uuid.toString() : null,
                displayName,
                method
        );
        // Bukkit requires synchronous events to be fired on the main thread. Off that thread the
        // event is handed to runGlobal, so this method can return before listeners run.
        if (Bukkit.isPrimaryThread()) {
            plugin.getServer().getPluginManager().callEvent(event);
        } else {
            plugin.getScheduler().runGlobal(() -> plugin.getServer().getPluginManager().callEvent(event));
        }

        return token;
    }

    private String fingerprint(String ip, String userAgent) {
        String raw = (ip != null ? ip : "") + "|" + (userAgent != null ? userAgent : "");
        return java.util.HexFormat.of().formatHex(sha256(raw));
    }

    private String generateToken() {
        // 32 random bytes become 64 lowercase hex characters.
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /**
     * Periodic cleanup of expired link codes, pending 2FA sessions, rate-limit entries,
     * and inactive admin sessions.
     */
    private void cleanupExpired() {
        long now = System.currentTimeMillis();

        // Uses createdAt, which confirmLinkCode resets, so confirmed links get a fresh window.
        pendingLinks.entrySet().removeIf(entry -> now - entry.getValue().createdAt > LINK_CODE_TTL_MS);
        pending2fa.entrySet().removeIf(entry -> entry.getValue().isExpired());

        int timeoutMinutes = plugin.getConfig().getInt("admin.session-timeout", 60);
        if (timeoutMinutes > 0) {
            long timeoutMs = timeoutMinutes * 60 * 1000L;
            // Only inactivity is enforced here. Sessions past the absolute lifetime are removed
            // when they are next validated.
            sessions.entrySet().removeIf(entry -> now - entry.getValue().lastSeen > timeoutMs);
        }

        // Drop rate-limit entries idle for twice the lockout duration
        long lockoutMs = plugin.getConfig().getInt("admin.security.rate-limit.lockout-duration", 15) * 2 * 60 * 1000L;
        rateLimits.entrySet().removeIf(entry -> now - entry.getValue().lastAttempt > lockoutMs);
    }

    private void logSecurity(String message) {
        plugin.getLogger().warning("[Security] " + message);
    }

    /** Stop the cleanup task */
    public void shutdown() {
        // Safe to call twice; the id is reset after cancelling.
        if (cleanupTaskId != -1) {
            plugin.getScheduler().cancelTask(cleanupTaskId);
            cleanupTaskId = -1;
        }
    }

    // ==================== LoginResult ====================

    public static class LoginResult {
        public final boolean success;
        public final String token;
        public final String username;
        public final String error;
        /** The requested login passed the password/code phase but requires a 2FA code before a token is issued */
        public final boolean twoFactorRequired;
        /** Short-lived token identifying the pending 2FA session */
        public final String twoFactorToken;

        private LoginResult(boolean success, String token, String username, String error,
                            boolean twoFactorRequired, String twoFactorToken) {
            this.success = success;
            this.token = token;
            this.username = username;
            this.error = error;
            this.twoFactorRequired = twoFactorRequired;
            this.twoFactorToken = twoFactorToken;
        }

        public static LoginResult success(String token, String username) {
            return new LoginResult(true, token, username, null, false, null);
        }

        public static LoginResult failure(String error) {
            return new LoginResult(false, null, null, error, false, null);
        }

        public static LoginResult requiresTwoFactor(String twoFactorToken) {
            return new LoginResult(false, null, null, null, true, twoFactorToken);
        }
    }

}
