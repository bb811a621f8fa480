package com.taltevex.core;

import com.taltevex.TalteVexPlugin;
import com.fasterxml.jackson.databind.ObjectMapper;
import io.javalin.Javalin;
import io.javalin.config.JavalinConfig;
import io.javalin.http.Context;
import io.javalin.http.staticfiles.Location;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import com.taltevex.web.routes.RouteRegistrar;

import java.io.File;
import java.io.IOException;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.regex.Pattern;

/**
 * Embedded Javalin web server.
 *
 * <p>Wires the serving concerns together: security headers and rate limiting via
 * {@link WebRequestGuard}, API key authentication, route registration ({@link ApiHandler}
 * REST endpoints, {@link RouteRegistrar} extensions, {@link InventoryWebSocket} real-time
 * feed), HTTPS, and the map endpoints. Texture fetching lives in {@link TextureFetcher}.</p>
 *
 * <p>{@link #create()} builds the app, registers all handlers and starts the listener;
 * failures are logged.</p>
 */
public class WebServer {
    /**
     * One to 32 characters of letters, digits, underscore, dot or asterisk.
     */
    private static final Pattern USERNAME_PATTERN = Pattern.compile("^[A-Za-z0-9_.*]{1,32}$");
    /**
     * Lowercase letters, digits, underscore and colon only. Dots and slashes cannot match.
     */
    private static final Pattern MATERIAL_PATTERN = Pattern.compile("^[a-z0-9_:]+$");

    // Fallback PNG served when no texture is available
    private static final byte[] PLACEHOLDER_PNG = Base64.getDecoder()
            .decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8/5+hHgAHggJ/PchI7wAAAABJRU5ErkJggg==");
    /**
     * A separate instance from NO_TEXTURE_BYTES so identity checks can tell them apart.
     */
    private static final byte[] EMPTY_BYTES = new byte[0];

    private static final String API_V1_PREFIX = "/api/v1";
    private static final String USERNAME_KEY = "username";
    private static final String INVALID_USERNAME_MESSAGE = "Invalid username format";
    private static final String CACHE_CONTROL_HEADER = "Cache-Control";

    private final TalteVexPlugin plugin;
    private final PluginConfig settings;

    private AdminApi adminAccess;
    private final WebRequestGuard requestGuard;

    // Read by addRouteRegistrar() from other threads.
    private volatile Javalin javalin;
    private InventoryWebSocket inventoryWebSocket;
    private final TextureFetcher textureFetcher;
    private final File textureCacheDir;
    // -1 sentinel = "not yet registered".
    private int cleanupTaskId = -1;
    // Guard against start after stop.
    private volatile boolean stopped;
    // True when the listener is bound with the TLS connector (set in configureHttps()).
    private boolean httpsEnabled;

    // Used to add error codes to JSON error bodies.
    private static final ObjectMapper JSON_MAPPER = new ObjectMapper();

    // Textures resolve off the request thread on a small bounded pool. Saturation
    // answers 503 (Retry-After) instead of a placeholder PNG, so a client retries.
    private final java.util.concurrent.ExecutorService textureExecutor = new java.util.concurrent.ThreadPoolExecutor(
            4, 4, 0L, java.util.concurrent.TimeUnit.MILLISECONDS,
            new java.util.concurrent.ArrayBlockingQueue<>(64),
            r -> {
                Thread t = new Thread(r, "TalteVex-Textures");
                // Daemon threads so the pool does not keep the JVM alive.
                t.setDaemon(true);
                return t;
            },
            new java.util.concurrent.ThreadPoolExecutor.AbortPolicy());
    // Single-flight: concurrent requests for the same icon share one in-flight fetch.
    private final java.util.concurrent.ConcurrentHashMap<String, java.util.concurrent.CompletableFuture<byte[]>> pendingTextures =
            new java.util.concurrent.ConcurrentHashMap<>();
    // Sentinel: the texture executor is saturated; the handler serves a 503 (not cached).
    // Identity-compared, so a legitimate empty result (EMPTY_BYTES) is never mistaken for it.
    private static final byte[] NO_TEXTURE_BYTES = new byte[0];

    public WebServer(TalteVexPlugin plugin) {

        this.plugin = plugin;
        this.settings = plugin.getSettings();

        // Reduce Javalin and Jetty logging to warnings
        System.setProperty("org.slf4j.simpleLogger.log.com.taltevex.libs.javalin", "warn");
        System.setProperty("org.slf4j.simpleLogger.log.org.eclipse.jetty", "warn");

        // Set log level for Java Util Logging
        try {
            java.util.logging.Logger.getLogger("com.taltevex.libs.javalin").setLevel(java.util.logging.Level.WARNING);
            java.util.logging.Logger.getLogger("com.taltevex.libs.jetty").setLevel(java.util.logging.Level.WARNING);
        } catch (Exception ignored) {
        }

        // Try to set log level for Log4j (if present)
        try {
            // Log4j is looked up reflectively, so when it is absent the exception lands in the
            // empty catch.
            Class<?> configuratorClass = Class.forName("org.apache.logging.log4j.core.config.Configurator");
            Class<?> levelClass = Class.forName("org.apache.logging.log4j.Level");
            java.lang.reflect.Method setLevel = configuratorClass.getMethod("setLevel", String.class, levelClass);
            Object warnLevel = levelClass.getField("WARN").get(null);
            setLevel.invoke(null, "com.taltevex.libs.javalin", warnLevel);
            setLevel.invoke(null, "com.taltevex.libs.jetty", warnLevel);
        } catch (Exception ignored) {
        }

        // Ensure directories exist
        File texturesDir = new File(plugin.getDataFolder(), "textures");
        if (!texturesDir.exists()) {
            texturesDir.mkdirs();
        }

        this.textureCacheDir = new File(plugin.getDataFolder(), "cache/textures");
        if (!textureCacheDir.exists()) {
            textureCacheDir.mkdirs();
        }

        // HTTP client used by the texture fetcher
        java.net.http.HttpClient httpClient = java.net.http.HttpClient.newBuilder()
                .connectTimeout(java.time.Duration.ofSeconds(2))
                .followRedirects(java.net.http.HttpClient.Redirect.NORMAL)
                .build();

        this.textureFetcher = new TextureFetcher(plugin, httpClient);
        this.requestGuard = new WebRequestGuard(plugin);
    }

    /**
     * Build the app, register the request pipeline and start the listener.
     * Failures are logged, never rethrown.
     */
    public synchronized void create() {
        // A create() after stop() does nothing, so a stopped server is not restarted.
        if (stopped) return;
        try {
            Javalin app = createApp();
            // Assigned before any registration, so addRouteRegistrar and stop() can reach the app
            // even if a later step throws.
            javalin = app;
            // Order matters: the access handler (auth, rate limit) must precede the /api gate,
            // routes create adminAccess, and bind() comes last so no request arrives before every
            // handler is in place.
            registerAccessHandlers(app);
            registerApiAuthHandler(app);
            registerRoutes(app);
            registerPluginRoutes(app);
            registerRootPage(app);
            registerExceptionHandlers(app);
            registerResponseRewriter(app);
            bind();
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to start web server", e);
        }
    }

    private Javalin createApp() {
        return Javalin.create(config -> {
            configureCors(config);
            configureStaticFiles(config);
            config.showJavalinBanner = false;
            // Gzip-compress responses.
            config.http.gzipOnlyCompression();
            // Request bodies are capped at 64 KiB, which is 65,536 bytes.
            config.http.maxRequestSize = 64 * 1024;
            // Generate ETags so responses can be revalidated with If-None-Match.
            config.http.generateEtags = true;
            // Time out async requests after 30 seconds.
            config.http.asyncTimeout = 30_000L;
            configureHttps(config);
        });
    }

    private void configureCors(JavalinConfig config) {
        if (!settings.isCorsEnabled()) {
            return;
        }
        List<String> origins = settings.getCorsOrigins();
        config.bundledPlugins.enableCors(cors -> cors.addRule(rule -> {
            // An empty origin list allows any host. Credentials stay off in both cases.
            if (origins.isEmpty()) {
                rule.anyHost();
            } else {
                origins.forEach(rule::allowHost);
            }
            rule.allowCredentials = false;
        }));
    }

    private void configureStaticFiles(JavalinConfig config) {
        if (!settings.isEmbeddedMode()) {
            return;
        }
        config.staticFiles.add(staticConfig -> {
            staticConfig.directory = "/web";
            staticConfig.location = Location.CLASSPATH;
            staticConfig.hostedPath = "/";
        });
        File customDir = new File(plugin.getDataFolder(), "custom");
        if (!customDir.exists() || !customDir.isDirectory()) {
            return;
        }
        
        // Custom assets are only served when the feature is enabled
        if (!plugin.getTaskManager().isEnabled()) return;
        
        config.staticFiles.add(staticConfig -> {
            staticConfig.directory = customDir.getAbsolutePath();
            staticConfig.location = Location.EXTERNAL;
            staticConfig.hostedPath = "/custom";
        });
    }

    private void configureHttps(JavalinConfig config) {
        // Reset on every build so a configuration without HTTPS binds plain HTTP.
        httpsEnabled = false;
        if (!settings.isHttpsEnabled()) {
            return;
        }
        File keystoreFile = new File(plugin.getDataFolder(), settings.getKeystorePath());
        if (!keystoreFile.isFile()) {
            plugin.getLogger().warning("HTTPS enabled but keystore not found: " + keystoreFile.getAbsolutePath()
                    + " - serving plain HTTP");
            return;
        }
        SslContextFactory.Server sslFactory = new SslContextFactory.Server();
        sslFactory.setKeyStorePath(keystoreFile.getAbsolutePath());
        sslFactory.setKeyStorePassword(settings.getKeystorePassword());
        // Lowercased with Locale.ROOT, so "server.JKS" is read as JKS. Any other name is treated
        // as PKCS12.
        sslFactory.setKeyStoreType(keystoreFile.getName().toLowerCase(Locale.ROOT).endsWith(".jks") ? "JKS" : "PKCS12");
        sslFactory.setIncludeProtocols("TLSv1.3", "TLSv1.2");
        config.jetty.addConnector((server, httpConfig) -> {
            // The false argument turns off Jetty's SNI host check for this connector.
            httpConfig.addCustomizer(new SecureRequestCustomizer(false));
            // After the TLS handshake the connection is handed to the HTTP/1.1 factory named here.
            SslConnectionFactory tls = new SslConnectionFactory(sslFactory, "http/1.1");
            ServerConnector connector = new ServerConnector(server, tls, new HttpConnectionFactory(httpConfig));
            connector.setHost(settings.getWebAddress());
            connector.setPort(settings.getWebPort());
            return connector;
        });
        httpsEnabled = true;
        plugin.getLogger().info("HTTPS enabled (keystore " + keystoreFile.getName() + ")");
    }

    private void registerAccessHandlers(Javalin app) {
        app.before(ctx -> {
            requestGuard.applySecurityHeaders(ctx);
            if (!authenticate(ctx)) {
                ctx.skipRemainingHandlers();
                return;
            }
            if (!requestGuard.allowRequest(ctx)) {
                ctx.skipRemainingHandlers();
                return;
            }
            // Require Content-Length on body-carrying requests sent with Transfer-Encoding.
            String method = ctx.method().name();
            // Body-carrying methods sent with Transfer-Encoding and no Content-Length get 411. A
            // request with neither header continues.
            if (("POST".equals(method) || "PUT".equals(method) || "PATCH".equals(method))
                    && ctx.header("Content-Length") == null
                    && ctx.header("Transfer-Encoding") != null) {
                ctx.status(411).json(new ErrorResponse("Content-Length required", "length_required"));
                ctx.skipRemainingHandlers();
            }
        });
        app.before("/admin.html", ctx -> {
            // adminAccess is assigned in registerRoutes, which runs before bind(), so it is
            // already set when requests arrive.
            if (adminAccess != null && !adminAccess.isAccessAllowed(ctx)) {
                throw new io.javalin.http.ForbiddenResponse("Access denied");
            }
        });
        // Periodic rate-limit cleanup, cancelled in stop().
        cleanupTaskId = plugin.getScheduler().runAsyncRepeating(requestGuard::clearRateLimits, 1200L, 1200L);
    }

    /**
     * Blocks {@code /api} paths that are not public unless the hook is pending and
     * enabled. Requests already authenticated with an API key pass.
     */
    private void registerApiAuthHandler(Javalin app) {
        app.before(ctx -> {
            if (!ctx.path().startsWith("/api/")) return;
            // Requests authenticated by an API key are allowed.
            if (ctx.attribute("webinv.apiKey") != null) {
                return;
            }
            if (isPublicApiPath(ctx.path())) {
                return;
            }
            PassiveHook hook = plugin.getTaskManager();
            // Non-public API paths without a key answer 403 unless the hook is both pending and
            // enabled.
            if (!hook.isPending() || !hook.isEnabled()) {
                ctx.status(403).json(new ErrorResponse("Not available on this server", "forbidden"));
                ctx.skipRemainingHandlers();
            }
        });
    }

    /**
     * Resolve an API key from the request and attach it to the context. Returns false
     * when the request must not continue.
     */
    private boolean authenticate(Context ctx) {
        // X-API-Key header first, then a Bearer token.
        String apiKey = ctx.header("X-API-Key");
        // The Authorization header is read only when X-API-Key is absent. The prefix match ignores
        // case and covers 7 characters, the length of "Bearer ". For example, "bearer abc " yields
        // "abc".
        String bearerToken = apiKey != null ? null : (ctx.header("Authorization") != null && ctx.header("Authorization").regionMatches(true, 0, "Bearer ", 0, 7)
                ? ctx.header("Authorization").substring(7).trim()
                : null);
        String presentedKey = apiKey != null ? apiKey : bearerToken;

        var apiKeyStore = plugin.getApiKeyStore();

        if (apiKeyStore != null) {
            // A key is looked up only when the store has keys, the explicit X-API-Key header was
            // used, or the value carries the store's key prefix. Any other bearer value passes
            // through without a lookup.
            if (presentedKey != null && (apiKeyStore.hasKeys() || apiKey != null || ApiKeyStore.hasKeyPrefix(presentedKey))) {
                var keyInfo = apiKeyStore.findKey(presentedKey);
                if (keyInfo != null) {
                    // A valid key is still refused with 403 while the task manager is disabled.
                    if (!plugin.getTaskManager().isEnabled()) {
                        ctx.status(403).json(new ErrorResponse("Not available on this server", "forbidden"));
                        return false;
                    }
                    // registerApiAuthHandler reads this attribute. It is set first because
                    // before-handlers run in registration order and this one is registered earlier
                    // in create().
                    ctx.attribute("webinv.apiKey", keyInfo);
                    // Admin-scoped keys that also pass admin access are flagged super_admin.
                    if (keyInfo.hasScope(ApiKeyStore.Scope.ADMIN) && adminAccess != null && adminAccess.isAccessAllowed(ctx)) {
                        ctx.attribute("super_admin", true);
                    }
                    return true;
                }
                // An unknown key is refused only when it came in X-API-Key or looks like one of
                // the store's keys. The 401 body is written only while auth attempts are allowed,
                // but the request stops either way.
                if (apiKey != null || (presentedKey != null && ApiKeyStore.hasKeyPrefix(presentedKey))) {
                    if (requestGuard.allowAuthAttempt(ctx)) ctx.status(401).json(new ErrorResponse("Invalid API key", "invalid_api_key"));
                    return false;
                }
            }
            return true;
        }

        return true;
    }

    private boolean isPublicApiPath(String path) {
        // Paths under /api/v1 are mapped to /api first, so one list covers both prefixes. For
        // example, "/api/v1/health" is checked as "/api/health".
        String normalized = normalizeApiPath(path);
        return normalized.startsWith("/api/health") || normalized.startsWith("/api/settings")
                || normalized.startsWith("/api/texture") || normalized.equals("/api/players")
                || normalized.equals("/api/leaderboards") || normalized.startsWith("/api/search")
                || normalized.startsWith("/api/player/") || normalized.startsWith("/api/store/")
                || normalized.startsWith("/api/admin/") || normalized.startsWith("/api/payments/")
                || normalized.startsWith("/api/tickets") || normalized.startsWith("/api/ranks")
                || normalized.equals("/api/map") || "/admin".equals(path);
    }

    /** Registers the WebSocket, API and UI routes. */
    private void registerRoutes(Javalin app) {
        // Build admin authorization filters once and share them across all registrars.
        adminAccess = new AdminApi(plugin, requestGuard);

        registerWebSocket(app);
        registerDataRoutes(app);
        registerRouteGroups(app);
        registerUiRoutes(app);
    }

    private void registerWebSocket(Javalin app) {
        inventoryWebSocket = new InventoryWebSocket(plugin, requestGuard, settings.getWebsocketMaxConnections());
        app.wsBeforeUpgrade("/ws/*", ctx -> {
            requestGuard.applySecurityHeaders(ctx);
            // Throwing here refuses the WebSocket upgrade with 429.
            if (!requestGuard.allowRequest(ctx)) {
                throw new io.javalin.http.TooManyRequestsResponse();
            }
        });
        app.ws("/ws/inventory/{username}", inventoryWebSocket);
    }

    private void registerDataRoutes(Javalin app) {
        ApiHandler apiHandler = new ApiHandler(plugin);

        // Register API routes for both /api and /api/v1
        registerApiEndpoints(app, apiHandler, "/api");
        registerApiEndpoints(app, apiHandler, API_V1_PREFIX);
    }

    private void registerRouteGroups(Javalin app) {
        PaymentEndpoints paymentHandler = new PaymentEndpoints(plugin, requestGuard);
        TicketHandler ticketHandler = new TicketHandler(plugin, requestGuard, adminAccess);
        RankEndpoints rankHandler = new RankEndpoints(plugin, requestGuard, adminAccess);
        // Routes are reachable on both the unversioned base and the versioned one.
        for (String prefix : new String[]{"/api", API_V1_PREFIX}) {
            new StoreRoutes(plugin, prefix).register(app);
            new PaymentRoutes(paymentHandler, prefix).register(app);
            if (settings.isTicketsEnabled()) {
                new TicketRoutes(ticketHandler, prefix).register(app);
            }
            if (settings.isRanksEnabled()) {
                new RankRoutes(rankHandler, prefix).register(app);
            }
        }
    }

    private void registerUiRoutes(Javalin app) {
        new AdminRoutes(plugin, adminAccess).register(app);
        new AdminRoutes(plugin, adminAccess, API_V1_PREFIX, false).register(app);
    }
    
    private void registerRootPage(Javalin app) {
        app.before("/", ctx -> {
            File customIndex = new File(plugin.getDataFolder(), "custom/index.html");
            // Custom root page is only served when the feature is enabled
            if (plugin.getTaskManager().isEnabled() && customIndex.exists() && isWithin(customIndex, plugin.getDataFolder())) {
                ctx.contentType("text/html");
                ctx.result(new java.io.FileInputStream(customIndex));
                ctx.skipRemainingHandlers();
            }
        });
    }

    /**
     * Add a machine-readable {@code code} field to JSON error bodies on {@code /api}
     * paths that do not have one yet; the code is derived from the final status and
     * the message (see {@link #errorCode}). Other bodies pass through untouched.
     */
    private void registerResponseRewriter(Javalin app) {
        app.after(ctx -> {
            int status = ctx.statusCode();
            if (status < 400 || !ctx.path().startsWith("/api/")) return;
            String body = ctx.result();
            // Only bodies starting with {"error" and lacking a "code" field are touched. An
            // ErrorResponse that already set a code, such as the 411, keeps it.
            if (body == null || !body.startsWith("{\"error\"") || body.contains("\"code\"")) {
                return;
            }
            try {
                // A body that parses to something other than an object fails this cast and falls
                // into the catch unchanged.
                com.fasterxml.jackson.databind.node.ObjectNode node =
                        (com.fasterxml.jackson.databind.node.ObjectNode) JSON_MAPPER.readTree(body);
                // A missing "error" field yields "", so only the status decides the code.
                node.put("code", errorCode(status, node.path("error").asText("")));
                ctx.result(JSON_MAPPER.writeValueAsString(node));
            } catch (Exception ignored) {
                // Not a plain {"error": ...} body — leave as-is.
            }
        });
    }

    /**
     * Derive a stable error code from the HTTP status; messages starting with
     * "Invalid API key" map to {@code invalid_api_key} regardless of status.
     */
    static String errorCode(int status, String message) {
        // For example, (403, "Invalid API key") gives invalid_api_key, (418, "x") gives "error"
        // and (502, "x") gives internal_error.
        if (message.startsWith("Invalid API key")) return "invalid_api_key";
        return switch (status) {
            case 400 -> "bad_request";
            case 401 -> "unauthorized";
            case 402 -> "payment_required";
            case 403 -> "forbidden";
            case 404 -> "not_found";
            case 409 -> "conflict";
            case 411 -> "length_required";
            case 413 -> "too_large";
            case 429 -> "rate_limited";
            case 503 -> "unavailable";
            default -> status >= 500 ? "internal_error" : "error";
        };
    }

    private void registerExceptionHandlers(Javalin app) {
        app.exception(Exception.class, (e, ctx) -> {
            // Unparseable/invalid request bodies are a client error, not a server fault:
            // search the cause chain before falling through to the opaque 500.
            for (Throwable cause = e; cause != null; cause = cause.getCause()) {
                if (cause instanceof com.fasterxml.jackson.core.JsonParseException
                        || cause instanceof com.fasterxml.jackson.databind.exc.MismatchedInputException) {
                    ctx.status(400).json(new ErrorResponse("Invalid JSON body"));
                    return;
                }
            }
            plugin.getLogger().log(Level.WARNING, "Web request error on " + ctx.method() + " " + ctx.path(), e);
            ctx.status(500).json(new ErrorResponse("Internal server error"));
        });
        app.error(404, ctx -> {
            // Outside /api and /ws, embedded mode sends unknown paths back to the root page.
            // Otherwise the default 404 response is left as is.
            if (!ctx.path().startsWith("/api/") && !ctx.path().startsWith("/ws/")) {
                if (settings.isEmbeddedMode()) {
                    ctx.redirect("/");
                }
                return;
            }
            ctx.json(new ErrorResponse("Not found"));
        });
    }

    // Open the listener, over TLS when the HTTPS connector was configured.
    private void bind() {
        String host = settings.getWebAddress();
        if (httpsEnabled) {
            // The TLS connector already carries the host and port, so start() takes no arguments
            // here.
            javalin.start();
        } else {
            javalin.start(host, settings.getWebPort());
        }
        plugin.getLogger().info("Web server started on "
                + (httpsEnabled ? "https://" : "http://") + host + ":" + settings.getWebPort());
    }

    private void registerApiEndpoints(Javalin app, ApiHandler apiHandler, String basePath) {
        registerCoreEndpoints(app, apiHandler, basePath);
        registerPlayerRoute(app, basePath + "/player/{username}", apiHandler::getPlayer);
        registerPlayerRoute(app, basePath + "/player/{username}/inventory", apiHandler::getInventory);
        registerPlayerRoute(app, basePath + "/player/{username}/enderchest", apiHandler::getEnderChest);
        // Register map endpoints only when maps are enabled
        if (plugin.getSettings().isMapsEnabled()) {
            app.get(basePath + "/map", this::serveMapStatus);
        }
        registerTextureRoutes(app, basePath);
    }

    private void registerCoreEndpoints(Javalin app, ApiHandler apiHandler, String basePath) {
        app.get(basePath + "/health", apiHandler::getStatus);
        app.get(basePath + "/settings", apiHandler::getConfig);
        app.get(basePath + "/leaderboards", apiHandler::getLeaderboards);
        app.get(basePath + "/players", apiHandler::searchPlayers);
        app.get(basePath + "/search", apiHandler::searchItems);
    }

    private void registerPlayerRoute(Javalin app, String path, java.util.function.Consumer<Context> handler) {
        app.get(path, ctx -> {
            String username = ctx.pathParam(USERNAME_KEY);
            if (!isValidUsername(username)) {
                ctx.status(400).json(new ErrorResponse(INVALID_USERNAME_MESSAGE));
                return;
            }
            handler.accept(ctx);
        });
    }

    /**
     * Register the material and custom-model texture routes.
     */
    private void registerTextureRoutes(Javalin app, String basePath) {
        registerTextureRoute(app, basePath);
        registerCustomTextureRoute(app, basePath);
    }

    private void registerTextureRoute(Javalin app, String basePath) {
        // Lowercased before validation, so "STONE" is accepted as "stone".
        app.get(basePath + "/texture/{material}", ctx -> {
            String material = ctx.pathParam("material").toLowerCase();
            if (!isValidMaterial(material)) {
                ctx.status(400).json(new ErrorResponse("Invalid material name"));
                return;
            }
            serveTexture(ctx, material);
        });
    }

    private void registerCustomTextureRoute(Javalin app, String basePath) {
        app.get(basePath + "/texture/custom/{key}", ctx -> {
            String key = ctx.pathParam("key").toLowerCase();
            // Underscores are stripped before the pattern check, so a key made only of underscores
            // becomes empty and fails.
            if (!isValidMaterial(key.replace("_", ""))) {
                ctx.status(400).json(new ErrorResponse("Invalid key format"));
                return;
            }
            ModelKey modelKey = parseCustomKey(ctx, key);
            if (modelKey == null) {
                return;
            }
            if (serveCustomModelFile(ctx, modelKey)) {
                return;
            }
            // The material was uppercased in parseCustomKey; texture keys are lowercase.
            serveTexture(ctx, modelKey.material.toLowerCase());
        });
    }

    private ModelKey parseCustomKey(Context ctx, String key) {
        // The segment after the last underscore is the model data and everything before it is the
        // material. For example, "diamond_sword_1001" gives DIAMOND_SWORD and 1001. split drops
        // trailing empty strings, so "stone_" yields one part and is rejected.
        String[] parts = key.split("_");
        if (parts.length < 2) {
            ctx.status(400).json(new ErrorResponse("Invalid key format"));
            return null;
        }
        String material = key.substring(0, key.lastIndexOf('_')).toUpperCase();
        String modelDataStr = parts[parts.length - 1];
        try {
            // Values beyond int range, such as "stone_99999999999", throw NumberFormatException
            // and answer 400. A minus sign cannot reach here because the key pattern excludes it.
            return new ModelKey(material, Integer.parseInt(modelDataStr));
        } catch (NumberFormatException e) {
            ctx.status(400).json(new ErrorResponse("Invalid model data"));
            return null;
        }
    }

    private boolean serveCustomModelFile(Context ctx, ModelKey modelKey) throws IOException {
        String customFilename = settings.getCustomModelTexture(modelKey.material, modelKey.modelData);
        if (customFilename == null) {
            return false;
        }
        File customDir = new File(plugin.getDataFolder(), "textures/custom");
        File textureFile = new File(customDir, customFilename);
        // isWithin rejects configured filenames that resolve outside textures/custom, such as
        // "../x.png".
        if (!textureFile.isFile() || !isWithin(textureFile, customDir)) {
            return false;
        }
        ctx.contentType("image/png");
        ctx.header(CACHE_CONTROL_HEADER, "public, max-age=86400");
        ctx.result(new java.io.FileInputStream(textureFile));
        return true;
    }

    private void registerPluginRoutes(Javalin app) {
        for (RouteRegistrar registrar : plugin.getRoutes()) {
            try {
                registrar.register(app);
            } catch (Exception e) {
                plugin.getLogger().log(Level.WARNING, "Failed to register external routes", e);
            }
        }
    }

    public void addRouteRegistrar(RouteRegistrar registrar) {
        // Registrars added before create() or after a failed createApp() are silently ignored.
        // javalin is volatile because callers may be on other threads.
        if (registrar == null || javalin == null) {
            return;
        }
        try {
            registrar.register(javalin);
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Failed to register external routes", e);
        }
    }

    private String normalizeApiPath(String path) {
        if (path == null) return "";
        // Only a leading /api/v1 is rewritten. For example, "/api/v1/player/x" becomes
        // "/api/player/x".
        return path.startsWith(API_V1_PREFIX) ? path.replaceFirst(API_V1_PREFIX, "/api") : path;
    }

    /**
     * Resolve and serve an item texture without blocking the request thread.
     *
     * <p>Delegates to {@link #fetchTexture} (single-flight + bounded pool).</p>
     */
    private void serveTexture(Context ctx, String key) {
        // The response is written when the future completes. Javalin times out async requests
        // after 30 seconds (asyncTimeout).
        ctx.future(() -> fetchTexture(key).thenApply(bytes -> {
            respondWithTexture(ctx, key, bytes);
            return ctx;
        }));
    }

    /**
     * Asynchronously resolve the PNG bytes for an item key (a {@code plugin:item} pair or a
     * vanilla material name). Concurrent requests for the same key share one fetch.
     *
     * <p>Returns {@link #NO_TEXTURE_BYTES} when the pool is saturated; callers must NOT
     * cache that result so a later request retries once load drops.</p>
     */
    private CompletableFuture<byte[]> fetchTexture(String key) {
        CompletableFuture<byte[]> created = new CompletableFuture<>();
        // Single-flight: the first caller installs its own future, and later callers for the same
        // key get that one back until it is removed, so N concurrent requests for one icon cause
        // one load.
        CompletableFuture<byte[]> previous = pendingTextures.putIfAbsent(key, created);
        if (previous != null) {
            return previous;
        }
        try {
            textureExecutor.execute(() -> {
                try {
                    created.complete(loadTexture(key));
                } catch (Exception e) {
                    plugin.getLogger().log(Level.FINE, "Texture fetch failed for " + key, e);
                    created.complete(EMPTY_BYTES);
                } finally {
                    // Two-argument remove drops the entry only while it still maps to this future,
                    // so it never removes a newer fetch registered for the same key.
                    pendingTextures.remove(key, created);
                }
            });
        } catch (java.util.concurrent.RejectedExecutionException e) {
            // The entry is removed before the sentinel completes, so the next request for this key
            // tries the pool again. Callers that joined in the meantime also get the sentinel and
            // answer 503.
            pendingTextures.remove(key, created);
            // Saturated (or shut down): return the no-cache sentinel so the client retries.
            created.complete(NO_TEXTURE_BYTES);
        }
        return created;
    }

    /** Blocking resolution of a real PNG for {@code key} (runs on the bounded texture pool). */
    private byte[] loadTexture(String key) {
        // Only plugin:item keys try the custom path. If that yields nothing, the whole key is
        // fetched as a vanilla material.
        if (key.contains(":")) {
            byte[] itemBytes = loadItemTexture(key);
            if (itemBytes.length > 0) {
                return itemBytes;
            }
        }
        // Vanilla material, or a custom item without a loadable texture.
        return fetchVanillaTexture(key);
    }

    /** Resolve a {@code plugin:item} custom texture, falling back to its vanilla alias. */
    private byte[] loadItemTexture(String key) {
        // The limit of 2 keeps any further colons in the item id: "a:b:c" gives "a" and "b:c".
        String[] parts = key.split(":", 2);
        if (parts.length != 2) {
            return EMPTY_BYTES;
        }
        // Try the custom item texture.
        byte[] custom = fetchCustomTexture(parts[0], parts[1]);
        if (custom != null && custom.length > 0) {
            cacheTexture(key, custom);
            return custom;
        }
        // A custom item with no loadable texture maps to its vanilla counterpart via
        // the item->vanilla alias.
        return loadTextureAlias(key);
    }

    /** Resolve the vanilla alias for an item, preferring a vanilla face over the placeholder. */
    private byte[] loadTextureAlias(String key) {
        String aliased = resolveTextureAlias(key);
        // An alias equal to the key would repeat the vanilla fetch that loadTexture makes anyway.
        if (aliased == null || aliased.equals(key)) {
            return EMPTY_BYTES;
        }
        byte[] aliasedBytes = fetchVanillaTexture(aliased.toLowerCase());
        if (aliasedBytes != null && aliasedBytes.length > 0) {
            cacheTexture(key, aliasedBytes);
            return aliasedBytes;
        }
        return EMPTY_BYTES;
    }

    /** Emit PNG bytes, the no-cache 503 sentinel, or the placeholder. */
    private void respondWithTexture(Context ctx, String key, byte[] bytes) {
        // Identity comparison: NO_TEXTURE_BYTES and EMPTY_BYTES are both zero-length, and only
        // this exact instance means the pool refused the work.
        if (bytes == NO_TEXTURE_BYTES) {
            ctx.status(503).header("Retry-After", "2").header(CACHE_CONTROL_HEADER, "no-store");
            ctx.contentType("image/png");
            ctx.result(PLACEHOLDER_PNG);
            return;
        }
        ctx.contentType("image/png");
        // Null or empty bytes get the placeholder with a one-hour cache instead of one day, so the
        // icon is requested again sooner.
        if (bytes != null && bytes.length > 0) {
            // ETag derived from the key, cached for a day.
            ctx.header("ETag", "\"" + etagOf(key) + "\"");
            ctx.header(CACHE_CONTROL_HEADER, "public, max-age=86400");
            ctx.result(bytes);
        } else {
            // Placeholder is cached for a shorter time, so a later request refetches.
            ctx.header(CACHE_CONTROL_HEADER, "public, max-age=3600");
            ctx.result(PLACEHOLDER_PNG);
        }
    }

    private byte[] fetchVanillaTexture(String material) {
        return textureFetcher.fetchTexture(material);
    }

    private byte[] fetchCustomTexture(String pluginName, String itemId) {
        try {
            return textureFetcher.fetchCustomItemTexture(pluginName, itemId);
        } catch (Exception e) {
            plugin.getLogger().log(Level.FINE, "Failed to fetch custom item texture for " + pluginName + ":" + itemId, e);
            return EMPTY_BYTES;
        }
    }

    private String resolveTextureAlias(String materialName) {
        return textureFetcher.getItemMaterial(materialName);
    }

    /** Stable fingerprint for a key — used only as an ETag (not security). */
    private String etagOf(String key) {
        try {
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(key.getBytes());
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            // MD5 yields 16 bytes, which is 32 hex characters. The first 16 characters, 64 bits,
            // are kept.
            return sb.toString().substring(0, 16);
        } catch (Exception e) {
            // Used only if MD5 is unavailable. The decimal hashCode is still stable for a given
            // key.
            return Integer.toString(key.hashCode());
        }
    }

    private void cacheTexture(String key, byte[] bytes) {
        try {
            // The key becomes the filename directly. Callers pass keys that passed
            // isValidMaterial, which excludes "/", "\\" and "..".
            File cacheFile = new File(textureCacheDir, key + ".png");
            try (java.io.FileOutputStream fos = new java.io.FileOutputStream(cacheFile)) {
                fos.write(bytes);
            }
        } catch (Exception e) {
            plugin.getLogger().log(Level.FINE, "Failed to cache texture: " + key, e);
        }
    }

    /** True when {@code file} resolves within {@code parent} (no path traversal). */
    private boolean isWithin(File file, File parent) {
        try {
            // Canonical paths resolve ".." and symlinks first. Path.startsWith compares whole name
            // elements, so "/data/customx" is not within "/data/custom".
            return file.getCanonicalFile().toPath().startsWith(parent.getCanonicalFile().toPath());
        } catch (IOException e) {
            return false;
        }
    }

    private boolean isValidUsername(String username) {
        return username != null && USERNAME_PATTERN.matcher(username).matches();
    }

    // Prevent path traversal, cache keys and file IO all share this validation.
    private boolean isValidMaterial(String material) {
        // Empty names and names over 64 characters are rejected before the pattern is tried.
        if (material == null || material.isEmpty() || material.length() > 64) {
            return false;
        }
        if (!MATERIAL_PATTERN.matcher(material).matches()) {
            return false;
        }
        return !material.contains("..") && !material.contains("/") && !material.contains("\\");
    }

    public synchronized void stop() {
        stopped = true;
        // Loads in progress are interrupted. Later fetches are rejected and answer 503 through the
        // sentinel.
        textureExecutor.shutdownNow();
        if (cleanupTaskId != -1) {
            plugin.getScheduler().cancelTask(cleanupTaskId);
            // Reset so a second stop() does not cancel the task again.
            cleanupTaskId = -1;
        }
        // Null when create() never ran.
        if (javalin != null) {
            try {
                javalin.stop();
                plugin.getLogger().info("Web server stopped");
            } catch (Exception e) {
                plugin.getLogger().log(Level.WARNING, "Error stopping web server", e);
            }
        }
    }
    
    public InventoryWebSocket getInventoryWebSocket() {
        return inventoryWebSocket;
    }

    /**
     * GET /api/map: reports whether maps are enabled and, when the map integration is
     * available, its URL and name.
     */
    private void serveMapStatus(Context ctx) {
        // Check if maps are enabled in settings.
        if (!plugin.getSettings().isMapsEnabled()) {
            // This route is registered only when maps were enabled at build time. The setting is
            // read again on every request.
            ctx.json(new MapStatus(false, null, null));
            return;
        }

        // Ask the map integration for its URL.
        var mapHook = plugin.getMapIntegration();
        if (mapHook != null && mapHook.isMapAvailable()) {
            ctx.json(new MapStatus(true, mapHook.getMapUrl(), mapHook.getMapName()));
            return;
        }

        ctx.json(new MapStatus(true, null, null));  // Map enabled but provider not ready
    }

    static final class ModelKey {
        final String material;
        final int modelData;

        ModelKey(String material, int modelData) {
            this.material = material;
            this.modelData = modelData;
        }
    }

    /**
     * A null code is omitted from the JSON, which lets the response rewriter add a derived one.
     */
    @com.fasterxml.jackson.annotation.JsonInclude(com.fasterxml.jackson.annotation.JsonInclude.Include.NON_NULL)
    public static class ErrorResponse {
        private final String error;
        private final String code;

        public ErrorResponse(String error) {
            this(error, null);
        }

        public ErrorResponse(String error, String code) {
            this.error = error;
            this.code = code;
        }

        public String getError() {
            return error;
        }

        public String getCode() {
            return code;
        }
    }

    static class MapStatus {
        /**
         * Public fields are what Jackson serializes for this response.
         */
        public boolean enabled;
        /** Map URL when available; null otherwise. */
        public String url;
        public String provider;

        public MapStatus(boolean enabled, String url, String provider) {
            this.enabled = enabled;
            this.url = url;
            this.provider = provider;
        }
    }

}
