/*
 * Starts the plug-in three times on one port with HTTPS switched on: with a freshly made keystore
 * and its right password, with a wrong password, and with the keystore deleted. Only the first run
 * serves TLS, checked by a client that trusts the generated certificate alone; the second expects
 * a logged start failure while the plug-in stays enabled, and the third a logged warning with
 * plain HTTP still answering. Each server is stopped in a finally block before the next run reuses
 * the port.
 */
package com.taltevex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taltevex.stubs.StandInServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.KeyStore;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HttpsTest {

    @Test
    void webServerAnswersOverTlsAndKeystoreFaultsAreOnlyLogged(@TempDir File dir) throws Exception {
        // The keystore goes under the plug-in's data folder in the temporary directory, where the
        // third run's "not found" warning shows the plug-in looks for it.
        File keystore = new File(dir, "plugins/TalteVex/keystore.p12");
        keystore.getParentFile().mkdirs();
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "web", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", keystore.getPath(), "-storepass", "secret1", "-keypass", "secret1")
                .redirectErrorStream(true).start();
        // Output, merged with errors, is read to the end before waitFor so keytool cannot stall on
        // a full pipe.
        keytool.getInputStream().readAllBytes();
        assertEquals(0, keytool.waitFor());

        // The client trusts exactly the test's certificate.
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            trusted.load(in, "secret1".toCharArray());
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext tls = SSLContext.getInstance("TLS");
        // No key managers, so the client presents no certificate of its own.
        tls.init(null, trust.getTrustManagers(), null);
        HttpClient client = HttpClient.newBuilder().sslContext(tls).build();

        int port = TestServer.freePort();
        StandInServer server = start(dir, port, "secret1");
        try {
            HttpResponse<String> health = client.send(HttpRequest.newBuilder(
                    URI.create("https://127.0.0.1:" + port + "/api/health")).build(), HttpResponse.BodyHandlers.ofString());
            assertEquals(200, health.statusCode());
            assertTrue(health.body().contains("\"status\":\"ok\""), health.body());
            assertTrue(String.join("\n", server.getOutput()).contains("Web server started on https://127.0.0.1:" + port));
        } finally {
            server.stop();
        }

        // Same keystore, wrong password: start still asserts the plug-in enabled, so the fault
        // must only be logged.
        server = start(dir, port, "wrong");
        try {
            String log = String.join("\n", server.getOutput());
            assertTrue(log.contains("Failed to start web server") && log.contains("keystore password was incorrect"), log);
        } finally {
            server.stop();
        }

        // Asserting the delete makes sure the third run really finds no keystore.
        assertTrue(keystore.delete());
        server = start(dir, port, "secret1");
        try {
            assertTrue(String.join("\n", server.getOutput()).contains("HTTPS enabled but keystore not found"));
            // The same client over plain HTTP, since the server falls back when the keystore is
            // missing.
            HttpResponse<String> health = client.send(HttpRequest.newBuilder(
                    URI.create("http://127.0.0.1:" + port + "/api/health")).build(), HttpResponse.BodyHandlers.ofString());
            assertEquals(200, health.statusCode());
        } finally {
            server.stop();
        }
    }

    /** The plug-in enabled with HTTPS on; the web server is up (or has failed) when the enable returns. */
    private static StandInServer start(File dir, int port, String password) throws Exception {
        // The config carries the port plus the two HTTPS keys; the password is the only thing that
        // varies between runs.
        TestServer.writeConfig(dir, port, Map.of("web.https.enabled", true, "web.https.keystore-password", password));
        StandInServer server = new StandInServer(dir);
        Plugin plugin = server.loadPluginFromClassPath(HttpsTest.class.getClassLoader());
        server.start();
        assertTrue(plugin.isEnabled());
        return server;
    }
}
