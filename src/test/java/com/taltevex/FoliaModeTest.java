package com.taltevex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Map;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIfSystemProperty;
import org.junit.jupiter.api.io.TempDir;

/**
 * The plug-in on the stand-in server in Folia mode. Run by the "folia" Surefire execution of pom.xml,
 * a JVM of its own with the stubs' folia jar on the class path (and this property set).
 */
@Tag("folia")
@EnabledIfSystemProperty(named = "taltevex.folia", matches = "true")
class FoliaModeTest {

    private static String body(TestServer test, String path) {
        try {
            return test.get(path).body();
        } catch (Exception e) {
            return "";
        }
    }

    @Test
    void pluginRunsOnTheRegionizedSchedulerAndKeepsPlayerData(@TempDir File dir) throws Exception {
        try (TestServer test = TestServer.start(dir, Map.of())) {
            assertTrue(String.join("\n", test.server.getOutput()).contains("Folia detected - using regionized scheduler"));
            assertEquals(200, test.get("/api/health").statusCode());

            test.console("join Alex");
            test.console("as Alex winv enable");
            test.console("give Alex DIAMOND 5");
            test.console("give Alex OAK_LOG 12");
            TestServer.await("both items", () -> body(test, "/api/player/Alex/inventory").contains("OAK_LOG"));
            assertTrue(body(test, "/api/player/Alex/inventory").contains("\"material\":\"DIAMOND\",\"amount\":5"));
            test.console("quit Alex");
            TestServer.await("offline", () -> body(test, "/api/players").contains("\"online\":false"));
            // The Bukkit scheduler refuses every task in Folia mode, so nothing may have reached it.
            assertFalse(String.join("\n", test.server.getOutput()).contains("UnsupportedOperationException"));
        }
        try (TestServer test = TestServer.start(dir, Map.of())) {
            String inventory = body(test, "/api/player/Alex/inventory");
            assertTrue(inventory.contains("OAK_LOG") && inventory.contains("DIAMOND"), inventory);
        }
    }
}
