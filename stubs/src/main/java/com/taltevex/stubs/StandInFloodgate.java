// Stand-in server part: the plug-in "floodgate" (--standins=floodgate), which lets Bedrock players
// join (through Geyser) and shows them forms. A name marked with `bedrock` joins from Bedrock from
// then on: with that Xbox user id, and with the skin URL given (Geyser's upload of the Bedrock
// skin) on its profile. A form sent to a player stays open until answered with `form`, which hands
// the answer to the form's handler. Console lines (commands bedrock, form):
//   bedrock <name> <xuid> [skin texture url]
//   form <name> <button index>              answers a simple form (buttons counted from 0)
//   form <name> toggles <t|f>,<t|f>,...     answers a custom form of toggles, one value each
//   form <name> input <text>                answers a custom form of one text input
package com.taltevex.stubs;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.geysermc.cumulus.form.Form;
import org.geysermc.cumulus.form.impl.CustomFormImpl;
import org.geysermc.cumulus.form.impl.SimpleFormImpl;
import org.geysermc.cumulus.response.CustomFormResponse;
import org.geysermc.floodgate.api.FloodgateApi;
import org.geysermc.floodgate.api.player.FloodgatePlayer;

public class StandInFloodgate extends JavaPlugin implements Listener {

    /** The names marked as joining from Bedrock, by UUID. */
    private final Map<UUID, BedrockPlayer> bedrock = new ConcurrentHashMap<>();
    private final Api api = new Api();

    @Override
    public void onEnable() {
        getServer().getPluginManager().registerEvents(this, this);
        getCommand("bedrock").setExecutor((sender, command, label, args) -> mark(sender, args));
        getCommand("form").setExecutor((sender, command, label, args) -> answer(sender, args));
    }

    public FloodgateApi api() {
        return api;
    }

    /** A marked player connects from Bedrock: before other plug-ins see the join. */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(PlayerJoinEvent event) {
        BedrockPlayer player = bedrock.get(event.getPlayer().getUniqueId());
        if (player != null) {
            api.players.put(event.getPlayer().getUniqueId(), player);
            ((StandInPlayer) event.getPlayer()).setSkin(player.skin);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        api.players.remove(event.getPlayer().getUniqueId());
        api.forms.remove(event.getPlayer().getUniqueId());
    }

    private boolean mark(CommandSender sender, String[] args) {
        if (args.length < 2 || args.length > 3) {
            return false;
        }
        if (!args[1].matches("\\d{1,20}")) {
            sender.sendMessage("An Xbox user id is a number, e.g. 2535416409191234");
            return true;
        }
        URL skin = null;
        if (args.length == 3) {
            try {
                skin = new URL(args[2]);
            } catch (MalformedURLException e) {
                sender.sendMessage("Invalid skin URL '" + args[2] + "'");
                return true;
            }
        }
        bedrock.put(StandInPlayer.offlineUuid(args[0]), new BedrockPlayer(args[1], skin));
        sender.sendMessage(args[0] + " joins from Bedrock from now on (xuid " + args[1] + ")");
        return true;
    }

    private boolean answer(CommandSender sender, String[] args) {
        if (args.length < 2) {
            return false;
        }
        UUID id = StandInPlayer.offlineUuid(args[0]);
        Form form = api.forms.get(id);
        if (form == null) {
            sender.sendMessage(args[0] + " has no form open");
            return true;
        }
        if (form instanceof SimpleFormImpl simple) {
            int button = args.length == 2 && args[1].matches("\\d{1,9}") ? Integer.parseInt(args[1]) : -1;
            if (button < 0 || button >= simple.buttons().size()) {
                sender.sendMessage("Answer with a button, 0 to " + (simple.buttons().size() - 1));
                return true;
            }
            api.forms.remove(id, form);
            simple.handleValidResponse(() -> button);
            return true;
        }
        CustomFormImpl custom = (CustomFormImpl) form;
        List<Object> values = customValues(custom.content(), args);
        if (values == null) {
            sender.sendMessage("This form has " + String.join(", ", custom.content())
                    + ": answer with toggles <t|f>,... (one each) or input <text> (one input)");
            return true;
        }
        api.forms.remove(id, form);
        custom.handleValidResponse(new CustomFormResponse() {
            @Override
            public boolean asToggle(int index) {
                return (Boolean) values.get(index);
            }

            @Override
            public String asInput(int index) {
                return (String) values.get(index);
            }
        });
        return true;
    }

    /** The value of each component from the answer words; null when they do not fit the components. */
    private static List<Object> customValues(List<String> components, String[] args) {
        List<Object> values = new ArrayList<>();
        if (args[1].equalsIgnoreCase("input") && args.length > 2) {
            if (components.size() != 1 || !components.get(0).startsWith("input:")) {
                return null;
            }
            values.add(StandInCustomItems.rest(args, 2));
            return values;
        }
        if (!args[1].equalsIgnoreCase("toggles") || args.length != 3) {
            return null;
        }
        String[] toggles = args[2].split(",");
        if (toggles.length != components.size()) {
            return null;
        }
        for (int i = 0; i < toggles.length; i++) {
            if (!components.get(i).startsWith("toggle:") || !toggles[i].matches("(?i)t|f|true|false")) {
                return null;
            }
            values.add(toggles[i].toLowerCase(java.util.Locale.ROOT).startsWith("t"));
        }
        return values;
    }

    /** A player marked as joining from Bedrock. */
    public static final class BedrockPlayer implements FloodgatePlayer {

        private final String xuid;
        private final URL skin;

        private BedrockPlayer(String xuid, URL skin) {
            this.xuid = xuid;
            this.skin = skin;
        }

        @Override
        public String getXuid() {
            return xuid;
        }
    }

    /** The API: the Bedrock players on line and the form each has open. */
    public final class Api implements FloodgateApi {

        private final Map<UUID, FloodgatePlayer> players = new ConcurrentHashMap<>();
        private final Map<UUID, Form> forms = new ConcurrentHashMap<>();

        @Override
        public boolean isFloodgatePlayer(UUID uuid) {
            return players.containsKey(uuid);
        }

        @Override
        public FloodgatePlayer getPlayer(UUID uuid) {
            return players.get(uuid);
        }

        /** Shows the form as the player's client would: printed to the log. */
        @Override
        public boolean sendForm(UUID uuid, Form form) {
            Player player = getServer().getPlayer(uuid);
            if (player == null || !players.containsKey(uuid)) {
                return false;
            }
            forms.put(uuid, form);
            StringBuilder text = new StringBuilder("Form to " + player.getName() + ": ");
            if (form instanceof SimpleFormImpl simple) {
                text.append(simple.title());
                if (!simple.content().isEmpty()) {
                    text.append("\n  ").append(simple.content().replace("\n", "\n  "));
                }
                for (int i = 0; i < simple.buttons().size(); i++) {
                    text.append("\n  [").append(i).append("] ").append(simple.buttons().get(i));
                }
            } else if (form instanceof CustomFormImpl custom) {
                text.append(custom.title());
                for (String component : custom.content()) {
                    text.append("\n  ").append(component);
                }
            }
            getLogger().info(text.toString());
            return true;
        }
    }
}
