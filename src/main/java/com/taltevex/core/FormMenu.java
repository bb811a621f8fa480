/*
 * Builds Bedrock forms through Cumulus and delivers them to the player's UUID via the resolver.
 * The main menu adds buttons according to settings and pairs each one with a Runnable in the same
 * order, so a clicked index selects its action. Actions never change data directly: they run winv
 * commands as the player through the plugin scheduler. Sub-forms cover per-feature visibility,
 * entering a store link code, and browsing leaderboards, where a board view's Back button returns
 * to the list.
 */
package com.taltevex.core;

import com.taltevex.TalteVexPlugin;
import com.taltevex.data.DataManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import org.bukkit.entity.Player;
import org.geysermc.cumulus.form.CustomForm;
import org.geysermc.cumulus.form.SimpleForm;

/**
 * Bedrock form versions of the player-facing commands.
 *
 * <p>Each handler runs the existing command as the player, so a form never does
 * anything the commands could not.</p>
 */
public final class FormMenu {

    /** A six-digit link code. */
    private static final Pattern LINK_CODE_PATTERN = Pattern.compile("^\\d{6}$");

    /**
     * The features a player can show or hide individually.
     */
    private static final String[] VISIBILITY_SECTIONS =
            {"inventory", "enderchest", "statistics", "advancements"};

    private final TalteVexPlugin plugin;
    /**
     * Delivers each built form by player UUID; only openMenu reports whether delivery succeeded.
     */
    private final BedrockPlayerResolver formSender;

    public FormMenu(TalteVexPlugin plugin, BedrockPlayerResolver formSender) {
        this.plugin = plugin;
        this.formSender = formSender;
    }

    private String msg(String key) {
        return plugin.getSettings().getMessage(key);
    }

    /**
     * The main menu.
     *
     * @return whether the form was sent to the player
     */
    public boolean openMenu(Player player, String url) {
        UUID uuid = player.getUniqueId();
        DataManager dataManager = plugin.getDataManager();

        // The player counts as visible only if enabled for them and at least one of the four
        // features is on; a player who is not enabled counts as hidden whatever the feature flags
        // say.
        boolean anyVisible = false;
        if (dataManager.isEnabledForPlayer(player)) {
            for (String feature : VISIBILITY_SECTIONS) {
                anyVisible |= dataManager.isFeatureEnabled(uuid, feature);
            }
        }
        // Copied into an effectively final variable so the lambdas below can capture it, because
        // anyVisible is reassigned in the loop.
        boolean visible = anyVisible;
        // The toggle buttons appear only when the mode is exactly "OPTIONAL", compared
        // case-sensitively.
        boolean allowToggle = "OPTIONAL".equals(plugin.getSettings().getVisibilityMode());

        List<Runnable> handlers = new ArrayList<>();
        // For a visible player, the content is the public status, a blank line, and the web
        // address with {url} replaced.
        SimpleForm.Builder form = SimpleForm.builder()
                .title(msg("form-title"))
                .content(msg(visible ? "form-status-public" : "form-status-hidden")
                        + (visible ? "\n\n" + msg("form-web-address").replace("{url}", url) : ""));

        if (allowToggle) {
            // Offer the opposite of the current state: hide everything or show everything.
            form.button(msg(visible ? "form-hide-all" : "form-show-all"));
            // Captures the state from when the menu opened, so a visible player's click runs "winv
            // disable".
            handlers.add(() -> runCommand(player, visible ? "winv disable" : "winv enable"));

            if (visible) {
                // Per-feature choice only makes sense for a player who is visible
                // at all; a hidden player enables first, then can narrow the list.
                form.button(msg("form-visibility"));
                handlers.add(() -> openVisibilityForm(player));
            }
        }

        // Each button must be added together with its handler; a button without one would shift
        // every later index onto the wrong action.
        if (plugin.getSettings().isStoreEnabled()) {
            form.button(msg("form-link-store"));
            handlers.add(() -> openLinkForm(player));
        }

        if (plugin.getLeaderboardManager() != null) {
            form.button(msg("form-leaderboards"));
            handlers.add(() -> openLeaderboardMenu(player));
        }

        form.validResultHandler(response -> {
            int index = response.clickedButtonId();
            // A clicked id outside the handler list is ignored.
            if (index >= 0 && index < handlers.size()) {
                handlers.get(index).run();
            }
        });

        return formSender.sendForm(uuid, form.build());
    }

    // -- Visibility --------------------------------------------------------

    private void openVisibilityForm(Player player) {
        UUID uuid = player.getUniqueId();
        DataManager dataManager = plugin.getDataManager();

        // Snapshot from when the form opened; only toggles the player changed become commands, for
        // example statistics turned off gives "winv disable statistics".
        boolean[] current = new boolean[VISIBILITY_SECTIONS.length];
        CustomForm.Builder form = CustomForm.builder().title(msg("form-visibility"));
        for (int i = 0; i < VISIBILITY_SECTIONS.length; i++) {
            current[i] = dataManager.isFeatureEnabled(uuid, VISIBILITY_SECTIONS[i]);
            form.toggle(msg("form-toggle-" + VISIBILITY_SECTIONS[i]), current[i]);
        }

        form.validResultHandler(response -> {
            List<String> commands = new ArrayList<>();
            for (int i = 0; i < VISIBILITY_SECTIONS.length; i++) {
                // Toggle index i matches VISIBILITY_SECTIONS[i], because the toggles are the only
                // components and were added in that order.
                boolean wanted = response.asToggle(i);
                if (wanted != current[i]) {
                    commands.add((wanted ? "winv enable " : "winv disable ") + VISIBILITY_SECTIONS[i]);
                }
            }
            if (!commands.isEmpty()) {
                // All changed features run in one scheduled task, in section order; an unchanged
                // form schedules nothing.
                plugin.getScheduler().runOnEntity(player, () ->
                        commands.forEach(player::performCommand));
            }
        });

        // The delivery result is not used here.
        formSender.sendForm(uuid, form.build());
    }

    // -- Store link --------------------------------------------------------

    private void openLinkForm(Player player) {
        CustomForm form = CustomForm.builder()
                .title(msg("form-link-store"))
                .input(msg("form-link-code"), "123456")
                .validResultHandler(response -> {
                    String code = response.asInput(0);
                    // The input is trimmed before matching, so " 012345 " passes as "012345"; five
                    // digits or letters are dropped without any command or message.
                    if (code != null && LINK_CODE_PATTERN.matcher(code.trim()).matches()) {
                        runCommand(player, "winv link " + code.trim());
                    }
                })
                .build();
        formSender.sendForm(player.getUniqueId(), form);
    }

    // -- Leaderboards ------------------------------------------------------

    private void openLeaderboardMenu(Player player) {
        LeaderboardManager leaderboards = plugin.getLeaderboardManager();
        if (leaderboards == null) {
            return; // leaderboards are disabled
        }

        // The ids are copied so button indices stay stable. Their order follows the board map:
        // configured categories first, then custom metrics.
        List<String> ids = new ArrayList<>(leaderboards.getBoards().keySet());
        SimpleForm.Builder form = SimpleForm.builder().title(msg("form-leaderboards"));
        for (String id : ids) {
            // boardTitle looks each board up again, which can trigger a rebuild if the cache has
            // expired.
            form.button(boardTitle(id));
        }
        form.validResultHandler(response -> {
            int index = response.clickedButtonId();
            if (index >= 0 && index < ids.size()) {
                // The board is fetched again by id when clicked; if it is gone by then, openBoard
                // simply returns.
                openBoard(player, ids.get(index));
            }
        });
        formSender.sendForm(player.getUniqueId(), form.build());
    }

    private void openBoard(Player player, String id) {
        LeaderboardManager leaderboards = plugin.getLeaderboardManager();
        LeaderboardManager.Leaderboard board = leaderboards != null ? leaderboards.getBoardById(id) : null;
        if (board == null) {
            return; // the board is no longer available
        }

        StringBuilder content = new StringBuilder();
        if (board.entries().isEmpty()) {
            content.append(msg("form-top-empty"));
        }
        for (LeaderboardManager.LeaderboardEntryData entry : board.entries()) {
            // Legacy colour codes: gold for rank 1, white for 2, red for 3, grey below; tied
            // players share a rank and so share a colour.
            String tint = entry.rank() == 1 ? "§6" : entry.rank() == 2 ? "§f" : entry.rank() == 3 ? "§c" : "§7";
            // For a playtime entry with rank 1 and 150000 ticks, this gives "#1 name - 2h 5m",
            // plus a green dot when the player is online.
            content.append(tint).append('#').append(entry.rank()).append(" §r").append(entry.name())
                    .append(" §8- §a").append(LeaderboardManager.formatValue(board.unit(), entry.value()))
                    .append(entry.online() ? " §2●" : "").append("§r\n");
        }

        // Reopen the list rather than dead-ending on the Back button.
        SimpleForm form = SimpleForm.builder()
                .title(boardTitle(id))
                .content(content.toString())
                .button(msg("form-back"))
                .validResultHandler(response -> openLeaderboardMenu(player))
                .build();
        formSender.sendForm(player.getUniqueId(), form);
    }

    /** A server-registered board is titled with its label, a built-in is humanised from its id. */
    private String boardTitle(String id) {
        LeaderboardManager leaderboards = plugin.getLeaderboardManager();
        LeaderboardManager.Leaderboard board = leaderboards != null ? leaderboards.getBoardById(id) : null;
        // Built-in categories carry a null label, so they fall through to humanize.
        if (board != null && board.label() != null) {
            return board.label();
        }
        return humanize(id);
    }

    /** Turn a board id into a button title. */
    private static String humanize(String id) {
        // For example, "mob_kills" becomes "Mob kills"; only the first character is upper-cased.
        String name = id.replace('_', ' ');
        return Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    // ----------------------------------------------------------------------

    /**
     * Runs the command as the player through the plugin's scheduler.
     */
    private void runCommand(Player player, String command) {
        plugin.getScheduler().runOnEntity(player, () -> player.performCommand(command));
    }
}
