/*
 * Checks how the plug-in works with permission plugins loaded beside it in a TestServer: it reads
 * groups, prefixes and suffixes, picks a hook by the configured order, turns colour codes into
 * HTML spans and expands its PlaceholderAPI placeholders. Player data comes over HTTP from the
 * inventory endpoint. Admin routes use a token from the admin login, and rank ownership uses a
 * linked store session. Placeholder results are the last console line printed by papi parse.
 */
package com.taltevex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.taltevex.core.ColorCodeHtml;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Statistic;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class PermissionPluginsTest {

    private static final ObjectMapper JSON = new ObjectMapper();

    @Test
    void luckPermsGroupShowsInPlayerDataAndARecalculationRefreshesIt(@TempDir File dir) throws Exception {
        // Only LuckPerms is loaded, with no extra config.
        try (TestServer test = TestServer.start(dir, Map.of(), "LuckPerms")) {
            test.console("lp creategroup vip");
            test.console("lp group vip meta setprefix 10 &6[VIP]");
            test.console("lp group vip meta setsuffix 10 &7*");
            test.console("join Alex");
            test.console("lp user Alex parent add vip");
            test.console("as Alex winv enable");
            // The snapshot refreshes asynchronously, so the test polls until the prefix appears.
            TestServer.await("Alex's data", () -> data(test).path("prefix").asText().equals("&6[VIP]"));
            JsonNode data = data(test);
            // The primary group stays default even though vip is a parent.
            assertEquals("&7* default", data.get("suffix").asText() + " " + data.get("primaryGroup").asText());
            // &6 is gold, #FFAA00; the HTML form is sent alongside the raw prefix.
            assertEquals("<span style=\"color: #FFAA00;\">[VIP]</span>", data.get("prefixHtml").asText());
            assertEquals("<span style=\"color: #AAAAAA;\">*</span>", data.get("suffixHtml").asText());

            // The new prefix recalculates Alex's data in LuckPerms, which refreshes the snapshot.
            test.console("lp group vip meta setprefix 20 &c[Top]");
            TestServer.await("the new prefix", () -> data(test).path("prefix").asText().equals("&c[Top]"));
        }
    }

    /**
     * Each row gives the plugins to load (comma-separated), the expected hook name, the command
     * that gives a group its prefix, and the command that adds Alex to vip.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "PermissionsEx | PermissionsEx | pex group vip prefix &6[VIP] | pex user Alex group add vip",
            "Essentials,EssentialsChat | EssentialsX | ess group vip prefix &6[VIP] | manuadd Alex vip",
            "zPermissions | zPermissions | zperm group vip prefix &6[VIP] | zperm user Alex group add vip",
            "UltraPermissions | UltraPermissions | upc group vip prefix &6[VIP] | upc user Alex group add vip"})
    void permissionPluginGivesPrefixGroupsAndRankOwnership(String standIns, String hook, String groupLine, String addLine,
            @TempDir File dir) throws Exception {
        // The admin password pw is what admin() logs in with.
        try (TestServer test = TestServer.start(dir, Map.of("admin.password", "pw"), standIns.split(","))) {
            test.console(groupLine);
            // A second group, gold, is created so the list must contain both, reported as gold
            // then vip.
            test.console(groupLine.replace("vip", "gold"));
            JsonNode groups = json(test.get("/api/admin/permissions/groups", admin(test)));
            assertEquals(hook, groups.get("plugin").asText());
            assertEquals(List.of("gold", "vip"), groups.get("groups").findValuesAsText("id"));

            test.console("join Alex");
            String token = link(test, "Alex");
            // Ownership is read on each request, so adding the group alone flips it to true.
            assertFalse(vipOwned(test, token));
            test.console(addLine);
            assertTrue(vipOwned(test, token));

            test.console("as Alex winv enable");
            TestServer.await("Alex's data", () -> data(test).has("prefix"));
            assertEquals("&6[VIP] <span style=\"color: #FFAA00;\">[VIP]</span>",
                    data(test).get("prefix").asText() + " " + data(test).get("prefixHtml").asText());
        }
    }

    @Test
    void hooksAreTakenInTheConfiguredOrderSkippingAbsentAndUnknownPlugins(@TempDir File dir) throws Exception {
        // The order lists an absent plugin, an unknown name, a lower-case name with a leading
        // space, and a loaded plugin; PermissionsEx wins, so names are matched trimmed and
        // case-insensitively, and absent plugins are skipped.
        Map<String, Object> settings = Map.of("admin.password", "pw",
                "permissions.order", List.of("ZPERMISSIONS", "NOSUCH", " permissionsex", "LUCKPERMS"));
        try (TestServer test = TestServer.start(dir, settings, "LuckPerms", "PermissionsEx")) {
            assertEquals("PermissionsEx", plugin().getPermissionHook().getName());
            assertTrue(test.server.getOutput().stream().anyMatch(line -> line.endsWith("Unknown permission hook in config: NOSUCH")));

            // Only an absent plugin is listed, so after reload there is no hook and the API
            // reports none.
            test.setConfig(Map.of("permissions.order", List.of("ULTRAPERMISSIONS")));
            test.console("winv reload");
            assertNull(plugin().getPermissionHook());
            assertEquals("none", json(test.get("/api/admin/permissions/groups", admin(test))).get("plugin").asText());

            // An empty order is the default one, LuckPerms first.
            test.setConfig(Map.of("permissions.order", List.of()));
            test.console("winv reload");
            assertEquals("LuckPerms", plugin().getPermissionHook().getName());
        }
    }

    @Test
    void colourCodesBecomeSpans() {
        // Pairs of input and expected HTML. In the fifth case, &r drops the bold flag and &k adds
        // no style; an empty string gives empty output.
        String[][] cases = {
                {"§6Gold", "<span style=\"color: #FFAA00;\">Gold</span>"},
                // Upper-case codes, and markup is escaped.
                {"&A<b>'\"", "<span style=\"color: #55FF55;\">&lt;b&gt;&#39;&quot;</span>"},
                // A format code adds its flag to the current colour; flags carry over to the next colour.
                {"&cRed&lBold&aGreen", "<span style=\"color: #FF5555;\">Red</span>"
                        + "<span style=\"color: #FF5555; font-weight: bold;\">Bold</span>"
                        + "<span style=\"color: #55FF55; font-weight: bold;\">Green</span>"},
                {"&o&n&m&9x&ey", "<span style=\"color: #5555FF; font-style: italic; text-decoration: underline line-through;\">x"
                        + "</span><span style=\"color: #FFFF55; font-style: italic; text-decoration: underline line-through;\">y</span>"},
                {"&l&r&ax&ky", "<span style=\"color: #55FF55;\">x</span><span style=\"color: #55FF55;\">y</span>"},
                {"", ""}};
        for (String[] c : cases) {
            // The input is used as the assertion message, so a failure names its case.
            assertEquals(c[1], ColorCodeHtml.toHtml(c[0]), c[0]);
        }
        assertNull(ColorCodeHtml.toHtml(null));
    }

    @Test
    void placeholderLineFillsThePlayersValues(@TempDir File dir) throws Exception {
        try (TestServer test = TestServer.start(dir, Map.of(), "PlaceholderAPI")) {
            joinPlayAndShow(test);
            // Level 30 with a quarter of the bar filled, shown as 25.00%.
            test.console("xp Alex 30 0.25");
            test.console("health Alex 13.5");
            test.console("food Alex 15");
            // Placeholder names match regardless of case, as %WEBINV_EXP% shows.
            assertEquals("Alex: level 30, 13.5/20.0 health, 15 food, 0.0 armor, 25.00% exp",
                    papi(test, "Alex", "Alex: level %webinv_level%, %webinv_health%/%webinv_max_health% health,"
                            + " %webinv_food% food, %webinv_armor% armor, %WEBINV_EXP% exp"));
            // Both url and LINK expand to the player page on the server's port.
            String url = "http://localhost:" + test.port + "/?player=Alex";
            assertEquals("Yes Visible " + url + " " + url,
                    papi(test, "Alex", "%webinv_enabled% %webinv_status% %webinv_url% %webinv_LINK%"));
            // Alex is the only player, so he is rank 1 and first on the playtime board.
            assertEquals("#1 Alex", papi(test, "Alex", "#%webinv_rank_playtime% %webinv_top_playtime_1_name%"));
            String raw = papi(test, "Alex", "%webinv_top_playtime_1_raw%");
            // raw is a plain whole number, above zero after the wait in joinPlayAndShow.
            assertTrue(raw.matches("\\d+") && Long.parseLong(raw) > 0, raw);
            // value is formatted in minutes, such as 3m.
            assertTrue(papi(test, "Alex", "%webinv_top_playtime_1_value%").matches("\\d+m"));
        }
    }

    @Test
    void placeholdersOfflineUnknownAndOutOfRange(@TempDir File dir) throws Exception {
        try (TestServer test = TestServer.start(dir, Map.of(), "PlaceholderAPI")) {
            joinPlayAndShow(test);
            // Out of range or unknown boards: "-", or "0" for raw; malformed top_ and unknown names stay.
            assertEquals("- 0 - 0 -", papi(test, "Alex", "%webinv_top_playtime_2_name% %webinv_top_playtime_2_raw%"
                    + " %webinv_top_nosuch_1_value% %webinv_top_nosuch_1_raw% %webinv_rank_nosuch%"));
            // Malformed and unknown placeholders, and those with another prefix, are left
            // unchanged.
            String unknown = "%webinv_top_playtime_1_bogus% %webinv_top_1_name% %webinv_top_playtime_x_name% %webinv_nosuch% %other_level%";
            assertEquals(unknown, papi(test, "Alex", unknown));

            // Offline: no live stats, the rest still answers.
            test.console("quit Alex");
            // Offline, level and health stay unexpanded while the stored values still answer.
            assertEquals("%webinv_level% %webinv_health% Yes 1 Alex http://localhost:" + test.port + "/?player=Alex",
                    papi(test, "Alex", "%webinv_level% %webinv_health% %webinv_enabled% %webinv_rank_playtime%"
                            + " %webinv_top_playtime_1_name% %webinv_url%"));
            // An unknown player is not enabled, is hidden and has no rank.
            assertEquals("No Hidden -", papi(test, "Nobody", "%webinv_enabled% %webinv_status% %webinv_rank_playtime%"));
        }
    }

    private static TalteVexPlugin plugin() {
        return (TalteVexPlugin) Bukkit.getPluginManager().getPlugin("TalteVex");
    }

    /** Alex joins, plays a while (so he is on the playtime board) and shows his data. */
    private static void joinPlayAndShow(TestServer test) throws InterruptedException {
        test.console("join Alex");
        // Waits until the playtime statistic moves, so Alex shows on the board.
        TestServer.await("Alex played", () -> test.server.getPlayerExact("Alex").getStatistic(Statistic.PLAY_ONE_MINUTE) > 0);
        test.console("as Alex winv enable");
        TestServer.await("Alex's data", () -> data(test).has("level"));
    }

    /** "papi parse" on the PlaceholderAPI stand-in: the line it prints. */
    static String papi(TestServer test, String name, String text) {
        List<String> lines = test.console("papi parse " + name + " " + text);
        // The parsed line is the last one the command prints.
        return lines.get(lines.size() - 1);
    }

    private static JsonNode data(TestServer test) {
        try {
            return json(test.get("/api/player/Alex/inventory"));
        } catch (Exception e) {
            // Wrapped as unchecked so data can be called inside await's lambdas.
            throw new IllegalStateException(e);
        }
    }

    private static String[] admin(TestServer test) throws Exception {
        // Logs in with the password from the test's config and returns the header name and token
        // to send.
        return new String[]{"X-Admin-Token",
                json(test.post("/api/admin/login", "{\"password\":\"pw\"}")).get("token").asText()};
    }

    /** Links a web session to the player as the page does; returns the token. */
    private static String link(TestServer test, String name) throws Exception {
        JsonNode code = json(test.post("/api/store/link", ""));
        test.console("as " + name + " winv link " + code.get("code").asText());
        return json(test.post("/api/store/verify", JSON.writeValueAsString(
                Map.of("code", code.get("code").asText(), "claim", code.get("claim").asText())))).get("token").asText();
    }

    private static boolean vipOwned(TestServer test, String token) throws Exception {
        // Scans the ranks listed for the linked player and returns vip's owned flag.
        for (JsonNode rank : json(test.get("/api/ranks", "Authorization", "Bearer " + token)).get("ranks")) {
            if (rank.get("id").asText().equals("vip")) {
                return rank.get("owned").asBoolean();
            }
        }
        // Fails the test if vip is not listed at all.
        throw new AssertionError("no rank vip");
    }

    private static JsonNode json(java.net.http.HttpResponse<String> response) throws Exception {
        return JSON.readTree(response.body());
    }
}
