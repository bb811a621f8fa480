/*
 * Guards web panel traffic. It finds the real client IP through a ClientIpResolver that reads
 * forwarding headers only from trusted proxies. It applies layered rate limits per IP prefix or
 * per API key, answering 429 with Retry-After. It sets security and cache headers by path, and
 * turns a bearer or store token into a linked account id. Every limit shares one RateLimiter,
 * built with 60000L, and buckets are kept apart by key prefixes such as "global:", "api:",
 * "auth:", "texture:" and "key:".
 */
package com.taltevex.core;

import com.taltevex.TalteVexPlugin;
import io.javalin.http.Context;
import io.javalin.websocket.WsContext;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public final class WebRequestGuard {

    public static final String STORE_TOKEN_HEADER = "X-Store-Token";

    private static final String API_PREFIX = "/api/v1";

    /**
     * Compared against normalized paths, so "/api/v1/admin/login/" matches "/api/admin/login";
     * every entry is treated as auth-sensitive by allowRequest.
     */
    private static final Set<String> PUBLIC_PATHS = Set.of(
            "/api/admin/login", "/api/admin/login/2fa", "/api/admin/link", "/api/admin/2fa/verify",
            "/api/admin/2fa/disable", "/api/store/link",
            "/api/payments/create", "/api/ranks/buy-real");

    /**
     * Texture requests use their own bucket with this fixed limit instead of the configured global
     * and api limits.
     */
    private static final int TEXTURE_RATE_LIMIT = 600;

    public static final String API_KEY_ATTRIBUTE = "webinv.apiKey";

    private final TalteVexPlugin plugin;
    private final PluginConfig settings;
    private final RateLimiter rateLimiter = new RateLimiter(60000L);

    /**
     * Uses the same "auth:" bucket, keyed by the IP's toPrefix64 form, that allowRequest applies
     * to auth-sensitive paths.
     */
    public boolean allowAuthAttempt(Context ctx) {
        if (!settings.isRateLimitEnabled()) return true;
        return enforceLimit("auth:" + ClientIpResolver.toPrefix64(clientIp(ctx)), settings.getRateLimitAuth(), ctx);
    }

    private final ClientIpResolver clientIpResolver;
    private final AtomicBoolean proxyWarningLogged = new AtomicBoolean();

    public WebRequestGuard(TalteVexPlugin plugin) {
        this.plugin = plugin;
        this.settings = plugin.getSettings();
        this.clientIpResolver = new ClientIpResolver(
                settings.getTrustedProxies(),
                ClientIpResolver.ClientIpHeader.fromString(
                        plugin.getConfig().getString("web.client-ip-header", "x-forwarded-for")));
        if (!clientIpResolver.hasTrustedProxies()) {
            plugin.getLogger().fine("No trusted proxies configured: forwarding headers are ignored");
        }
    }

    public String clientIp(Context ctx) {
        // Cached on the request so repeated limit checks reuse one resolved IP and the
        // misconfiguration check runs once per request.
        String cached = ctx.attribute("webinv.clientIp");
        if (cached != null) return cached;
        String ip = clientIpResolver.resolve(
                ctx.ip(), ctx.header("CF-Connecting-IP"), ctx.header("X-Forwarded-For"), ctx.header("X-Real-IP"));
        ctx.attribute("webinv.clientIp", ip);
        warnIfProxyMisconfigured(ctx);
        return ip;
    }

    private void warnIfProxyMisconfigured(Context ctx) {
        // Warns only for a loopback peer that is not a trusted proxy yet sends a forwarding
        // header, which is how an unconfigured local reverse proxy looks; compareAndSet keeps it
        // to one log line across concurrent requests.
        if (proxyWarningLogged.get() || clientIpResolver.isTrusted(ctx.ip()) || !ClientIpResolver.isLoopback(ctx.ip())) return;
        if (ctx.header("X-Forwarded-For") == null && ctx.header("X-Real-IP") == null
                && ctx.header("CF-Connecting-IP") == null) return;
        if (proxyWarningLogged.compareAndSet(false, true)) {
            plugin.getLogger().warning("[Security] Requests arrive through a local reverse proxy, but"
                    + " web.trusted-proxies is empty: all visitors share one IP for rate limits and login"
                    + " lockouts. Add your proxy (e.g. \"127.0.0.1\") to web.trusted-proxies.");
        }
    }

    /**
     * Besides the three headers clientIp reads, this also rejects the standard Forwarded header,
     * which the resolver is never given.
     */
    public boolean isDirectClient(Context ctx) {
        String peer = ctx.ip();
        return ClientIpResolver.isLoopback(peer) && !clientIpResolver.isTrusted(peer)
                && ctx.header("X-Forwarded-For") == null && ctx.header("Forwarded") == null
                && ctx.header("X-Real-IP") == null && ctx.header("CF-Connecting-IP") == null;
    }

    public String resolveWsClientIp(WsContext ctx) {
        // WebSocket contexts expose the peer only through the session; a non-InetSocketAddress
        // passes null as the remote address, and the result is not cached.
        String remote = ctx.session.getRemoteAddress() instanceof InetSocketAddress sa
                ? sa.getAddress().getHostAddress() : null;
        return clientIpResolver.resolve(
                remote, ctx.header("CF-Connecting-IP"), ctx.header("X-Forwarded-For"), ctx.header("X-Real-IP"));
    }

    public static String normalizePath(String path) {
        if (path == null) return "";
        // Example: "/api/v1/players/" becomes "/api/players", "/" stays "/" because the loop keeps
        // one character, and null becomes "".
        String p = path.startsWith(API_PREFIX) ? "/api" + path.substring(API_PREFIX.length()) : path;
        while (p.length() > 1 && p.endsWith("/")) p = p.substring(0, p.length() - 1);
        return p;
    }

    private static boolean isStaticAsset(String path) {
        // API and WebSocket paths are ruled out first, so "/api/foo.png" is still rate limited
        // despite its extension.
        if (path.startsWith("/api/") || path.startsWith("/ws/")) return false;
        return path.equals("/") || path.startsWith("/css/") || path.startsWith("/js/")
                || path.startsWith("/img/") || path.startsWith("/lang/") || path.startsWith("/custom/")
                || path.endsWith(".png") || path.endsWith(".ico") || path.endsWith(".html");
    }

    public boolean allowRequest(Context ctx) {
        if (!settings.isRateLimitEnabled()) return true;

        // A request carrying an API key skips every IP-based bucket and is limited only under its
        // key name.
        var apiKey = ctx.<ApiKeyStore.ApiKey>attribute(API_KEY_ATTRIBUTE);
        if (apiKey != null) {
            return enforceLimit("key:" + apiKey.name(), settings.getApiRateLimit(), ctx);
        }

        String path = normalizePath(ctx.path());
        if (isStaticAsset(path)) return true;

        String ipKey = ClientIpResolver.toPrefix64(clientIp(ctx));

        // Texture paths return here and never reach the global, api or auth buckets.
        if (path.startsWith("/api/texture")) {
            return enforceLimit("texture:" + ipKey, TEXTURE_RATE_LIMIT, ctx);
        }

        // Checks short-circuit in order, so a request refused by the global bucket never reaches
        // the api or auth checks.
        if (!enforceLimit("global:" + ipKey, settings.getRateLimitGlobal(), ctx)) return false;

        if (path.startsWith("/api/") && !enforceLimit("api:" + ipKey, settings.getRateLimitApi(), ctx)) {
            return false;
        }

        if (isAuthSensitive(ctx, path) && !enforceLimit("auth:" + ipKey, settings.getRateLimitAuth(), ctx)) {
            return false;
        }
        return true;
    }

    private boolean isAuthSensitive(Context ctx, String path) {
        if (PUBLIC_PATHS.contains(path)) return true;
        // POST to any /api/tickets path is also held to the auth limit, alongside the public
        // login, link and payment endpoints.
        return "POST".equalsIgnoreCase(ctx.method().name())
                && path.startsWith("/api/tickets");
    }

    private boolean enforceLimit(String key, int limit, Context ctx) {
        if (rateLimiter.tryAcquire(key, limit)) return true;
        // Retry-After is computed from the same key and limit that just refused the request.
        ctx.header("Retry-After", String.valueOf(rateLimiter.retryAfterSeconds(key, limit)));
        ctx.status(429).json(Map.of("error", "Too many requests. Please slow down and try again shortly.", "code", "rate_limited"));
        return false;
    }

    /**
     * Unlike enforceLimit, writes no 429 response; the caller must handle a false result.
     */
    public boolean allowKey(String key, int limit) {
        return rateLimiter.tryAcquire(key, limit);
    }

    public void clearRateLimits() {
        rateLimiter.cleanup();
    }

    public void applySecurityHeaders(Context ctx) {
        ctx.header("X-Content-Type-Options", "nosniff");
        ctx.header("Referrer-Policy", "same-origin");
        ctx.header("Permissions-Policy", "camera=(), microphone=(), geolocation=()");

        String path = normalizePath(ctx.path());
        if (path.startsWith("/admin") || path.startsWith("/api/admin")) {
            ctx.header("X-Frame-Options", "DENY");
            ctx.header("Content-Security-Policy", "frame-ancestors 'none'");
        }

        // Player endpoints get no-cache, which permits storing with revalidation, while other API
        // responses get no-store.
        if (path.startsWith("/api/player/") || path.equals("/api/players")) {
            ctx.header("Cache-Control", "no-cache");
        } else if (path.startsWith("/api/")) {
            ctx.header("Cache-Control", "no-store");
        }

        if (settings.isHttpsEnabled()) {
            // 31536000 seconds is one year.
            ctx.header("Strict-Transport-Security", "max-age=31536000");
        }
    }

    public static String extractToken(Context ctx) {
        String auth = ctx.header("Authorization");
        // The prefix match ignores case, so "bearer abc" yields "abc"; any other Authorization
        // value falls through to the store token header.
        if (auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7)) {
            return auth.substring(7).trim();
        }
        String header = ctx.header(STORE_TOKEN_HEADER);
        return header != null ? header.trim() : null;
    }

    public UUID resolveAccountId(Context ctx) {
        LinkCodeManager linkManager = plugin.getLinkCodeManager();
        // Null when no link manager exists or the token resolves to no session; the 401 is written
        // here, so callers only need to stop on null.
        UUID id = linkManager != null ? linkManager.resolveSession(extractToken(ctx)) : null;
        if (id == null) {
            ctx.status(401).json(Map.of("error", "Not authenticated. Please link your account."));
        }
        return id;
    }

}
