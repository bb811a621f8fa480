package com.taltevex;

import com.taltevex.stubs.StandInServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Test helper: the plug-in on the stand-in server in this JVM, with its web server on a free port
 * of 127.0.0.1, and an HTTP client for it.
 */
public final class TestServer implements AutoCloseable {

    public final StandInServer server;
    /**
     * Port written into config.yml as web.port; uri builds every request URL from it.
     */
    public final int port;
    /**
     * The 5-second limit covers connecting only; send adds a 20-second timeout to each request.
     */
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();

    /**
     * Test directory whose plugins/TalteVex folder holds the config.yml that writeConfig writes
     * and setConfig edits.
     */
    private final File dir;

    private TestServer(StandInServer server, int port, File dir) {
        this.server = server;
        this.dir = dir;
        this.port = port;
    }

    /** The plug-in's own config.yml with the given keys changed; stand-in plug-ins by name. */
    public static TestServer start(File dir, Map<String, Object> settings, String... standIns) throws Exception {
        // An explicit web.port override wins and must be an Integer, or the cast throws
        // ClassCastException; otherwise a port that was free a moment ago is used.
        int port = settings.containsKey("web.port") ? (Integer) settings.get("web.port") : freePort();
        // The config must be on disk before the server loads the plug-in.
        writeConfig(dir, port, settings);
        StandInServer server = new StandInServer(dir);
        for (String name : standIns) {
            server.loadStandIn(name);
        }
        server.loadPluginFromClassPath(TestServer.class.getClassLoader());
        server.start();
        TestServer test = new TestServer(server, port, dir);
        // Blocks for at most about ten seconds until the web server answers.
        test.awaitWeb();
        return test;
    }

    static void writeConfig(File dir, int port, Map<String, Object> settings) throws IOException {
        YamlConfiguration config = new YamlConfiguration();
        // Starting from the bundled /config.yml resource means every key the test does not set
        // keeps its shipped default.
        try (InputStreamReader reader = new InputStreamReader(
                TestServer.class.getResourceAsStream("/config.yml"), StandardCharsets.UTF_8)) {
            config.load(reader);
        } catch (org.bukkit.configuration.InvalidConfigurationException e) {
            // A malformed resource is rethrown as IOException to fit the method's throws clause.
            throw new IOException(e);
        }
        // Loopback binding and bStats off are defaults here, and the settings map may still
        // override them.
        config.set("web.address", "127.0.0.1");
        config.set("bstats.enabled", false);
        settings.forEach(config::set);
        // web.port is set after the overrides so the file always carries the port that uri() uses.
        config.set("web.port", port);
        File folder = new File(dir, "plugins/TalteVex");
        folder.mkdirs();
        config.save(new File(folder, "config.yml"));
    }

    static int freePort() throws IOException {
        // Binding port 0 makes the OS choose a free port; the socket is closed before returning,
        // so the port is free at that moment but not reserved.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Polls /api/health up to 100 times, 100 ms apart. Any response, whatever its status, ends the
     * wait, and only an IOException such as a refused connection retries. After the last try it
     * returns without failing, so a server that never comes up shows as failed requests in the
     * test.
     */
    private void awaitWeb() throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            try {
                get("/api/health");
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
    }

    /** Changes keys of the plug-in's config.yml on disk; `winv reload` then applies them. */
    public void setConfig(Map<String, Object> settings) throws Exception {
        File file = new File(dir, "plugins/TalteVex/config.yml");
        // Loads the file that writeConfig wrote, so keys absent from settings keep their current
        // values.
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        settings.forEach(config::set);
        config.save(file);
    }

    public List<String> console(String line) {
        return server.console(line);
    }

    public HttpResponse<String> get(String path, String... headers) throws IOException, InterruptedException {
        return send(HttpRequest.newBuilder(uri(path)).GET(), headers);
    }

    public HttpResponse<String> post(String path, String json, String... headers) throws IOException, InterruptedException {
        // Content-Type is always application/json; any extra headers are added after it.
        return send(HttpRequest.newBuilder(uri(path)).POST(HttpRequest.BodyPublishers.ofString(json))
                .header("Content-Type", "application/json"), headers);
    }

    public HttpResponse<String> send(HttpRequest.Builder request, String... headers) throws IOException, InterruptedException {
        // headers holds name/value pairs, and the i + 1 < length bound ignores a trailing unpaired
        // name. An empty array adds nothing, which is how unauthenticated calls are sent.
        for (int i = 0; i + 1 < headers.length; i += 2) {
            request.header(headers[i], headers[i + 1]);
        }
        return http.send(request.timeout(Duration.ofSeconds(20)).build(), HttpResponse.BodyHandlers.ofString());
    }

    private URI uri(String path) {
        return URI.create("http://127.0.0.1:" + port + path);
    }

    /** Waits until the condition holds, or fails after ten seconds. */
    public static void await(String what, java.util.function.BooleanSupplier condition) throws InterruptedException {
        // 200 checks, 50 ms apart, make the ten seconds. The condition is checked before each
        // sleep, so one that already holds returns at once.
        for (int i = 0; i < 200; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("Timed out waiting for " + what);
    }

    @Override
    public void close() {
        server.stop();
    }
}
