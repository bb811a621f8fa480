/*
 * Starts the plug-in on a test server in a temporary folder, checks the health endpoint and the
 * store file, and then checks that closing the server frees its web port.
 */
package com.taltevex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PluginStartTest {

    @Test
    void enablesAnswersHealthAndStopsCleanly(@TempDir File dir) throws Exception {
        TestServer test = TestServer.start(dir, Map.of());
        // The port is read before close so that the last check can still try to connect to it.
        int port = test.port;
        try {
            var health = test.get("/api/health");
            assertEquals(200, health.statusCode());
            assertTrue(health.body().contains("\"status\":\"ok\""), health.body());
            assertTrue(new File(dir, "plugins/TalteVex/store.yml").isFile());
        } finally {
            test.close();
        }
        // The port is freed on disable.
        assertThrows(IOException.class, () -> new Socket("127.0.0.1", port).close());
    }
}
