// Stand-in server part: the server itself. It loads plug-ins (stand-ins of stubs/ by name, one on
// the class path, the jars of plugins/), enables them on the main thread, runs the tick loop and the
// scheduler, keeps the players, routes commands and events, and reads console lines.
//
//   java -cp "stubs/target/taltevex-stubs-1.0.0.jar:stubs/target/lib/*" com.taltevex.stubs.StandInServer [--standins=A,B]
//
// Console lines: join <name> | quit <name> | op <name> | perm <name> <node> [true|false]
// | give <name> <material> [amount] | as <name> <command line> | tab <name> <partial command line>
// | xp <name> <level> [progress] | health <name> <value> | food <name> <level> [saturation]
// | stat <name> <STATISTIC> <value> | effect <name> <type> <amplifier> <seconds>
// | advancement <name> <key> | equip <name> <head|chest|legs|feet|offhand> <material>
// | stop | anything else: a command run by the console. Printed lines have their colour codes
// (section sign + character) stripped; a player's getMessages() keeps them.
package com.taltevex.stubs;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.jar.JarFile;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;

import org.bukkit.Bukkit;
import org.bukkit.Keyed;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Registry;
import org.bukkit.Server;
import org.bukkit.Statistic;
import org.bukkit.advancement.Advancement;
import org.bukkit.attribute.Attribute;
import org.bukkit.command.Command;
import org.bukkit.command.CommandException;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.PluginCommandYamlParser;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.InvalidPluginException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.plugin.SimplePluginManager;
import org.bukkit.plugin.SimpleServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;

/**
 * Serves as a Bukkit and Folia server inside one Java process, with a single world and a single
 * main thread from StandInScheduler that stands in for every region. Plug-ins are loaded through
 * SimplePluginManager, or are built straight from a plugin.yml and a given class loader. Commands
 * are kept in a plain map that dispatchCommand and tabComplete read. Console lines, enabling and
 * stopping pass their work to that main thread through onMainThread, and every printed line is
 * kept for tests.
 */
public class StandInServer implements Server {

    private static final Pattern COLOR_CODE = Pattern.compile("(?i)\u00a7[0-9A-FK-ORX]");

    private final File pluginsFolder;
    private final Logger logger = Logger.getAnonymousLogger();
    private final StandInScheduler scheduler = new StandInScheduler();
    private final StandInRegionScheduler regionScheduler = new StandInRegionScheduler(scheduler);
    private final SimplePluginManager pluginManager;
    private final SimpleServicesManager servicesManager = new SimpleServicesManager();
    private final StandInItemFactory itemFactory = new StandInItemFactory();
    private final StandInPermissions permissions = new StandInPermissions();
    private final StandInConsole console;
    private final StandInWorld world = new StandInWorld("world");
    private final Location spawn = new Location(world, 0.5, 64, 0.5);
    /** Commands by lower-case label, alias and "plugin:label". */
    private final Map<String, Command> commands = new ConcurrentHashMap<>();
    /** Loaded plug-ins in load order: enabled in it, disabled in reverse. */
    private final List<Plugin> plugins = new CopyOnWriteArrayList<>();
    private final Map<UUID, StandInPlayer> knownPlayers = new ConcurrentHashMap<>();
    private final Map<UUID, StandInPlayer> onlinePlayers = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Every line printed, for tests. */
    private final List<String> output = new ArrayList<>();
    private volatile boolean stopped;

    /** A server whose plugins/ folder is under workDir; it becomes Bukkit's server at once. */
    public StandInServer(File workDir) {
        this.pluginsFolder = new File(workDir.getAbsoluteFile(), "plugins");
        logger.setUseParentHandlers(false);
        Handler handler = new Handler() {
            private final SimpleFormatter formatter = new SimpleFormatter();

            @Override
            public void publish(LogRecord record) {
                if (!isLoggable(record)) {
                    return;
                }
                String text = String.format("[%tT %s]: %s", record.getMillis(), record.getLevel(),
                        formatter.formatMessage(record));
                if (record.getThrown() != null) {
                    StringWriter trace = new StringWriter();
                    record.getThrown().printStackTrace(new PrintWriter(trace));
                    text += System.lineSeparator() + trace.toString().stripTrailing();
                }
                print(text);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        handler.setLevel(Level.INFO);
        logger.addHandler(handler);
        this.pluginManager = new SimplePluginManager(this);
        this.console = new StandInConsole(this);
        Bukkit.setServer(this);
    }

    /** Runs the server on the working directory: java ... StandInServer [--standins=Vault,PlayerPoints]. */
    public static void main(String[] args) throws IOException {
        List<String> standIns = new ArrayList<>();
        List<String> values = new ArrayList<>();
        values.add(System.getProperty("standins", ""));
        for (String arg : args) {
            if (!arg.startsWith("--standins=")) {
                System.err.println("Unknown argument " + arg + "; usage: StandInServer [--standins=Name,Name]");
                System.exit(2);
            }
            values.add(arg.substring("--standins=".length()));
        }
        for (String value : values) {
            for (String name : value.split(",")) {
                if (!name.isBlank()) {
                    standIns.add(name.trim());
                }
            }
        }
        StandInServer server = new StandInServer(new File(System.getProperty("user.dir")));
        for (String name : standIns) {
            try {
                server.loadStandIn(name);
            } catch (InvalidPluginException e) {
                server.getLogger().log(Level.SEVERE, "Could not load stand-in " + name, e);
            }
        }
        server.start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop, "Server Shutdown Thread"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (!server.stopped && (line = in.readLine()) != null) {
            try {
                server.handleLine(line);
            } catch (RuntimeException e) {
                server.getLogger().log(Level.SEVERE, "Could not run console line \"" + line + "\"", e);
            }
        }
        if (server.stopped) {
            System.exit(0);
        }
        // End of input: the server runs on until it is stopped by a signal.
    }

    // ---- loading and enabling plug-ins ----

    /** Loads the stand-in plug-in of stubs/ with that real name (see {@link StandInPlugins}); calls onLoad. */
    public Plugin loadStandIn(String name) throws InvalidPluginException {
        String yaml = StandInPlugins.description(name);
        if (yaml == null) {
            throw new InvalidPluginException("No stand-in plug-in named " + name + "; known: "
                    + String.join(", ", StandInPlugins.names()));
        }
        return load(yaml.getBytes(StandardCharsets.UTF_8), StandInServer.class.getClassLoader(), null);
    }

    /**
     * Loads the plug-in whose plugin.yml is on the class path of loader, with that very loader (so
     * a test sees the plug-in's own classes); calls onLoad.
     */
    public Plugin loadPluginFromClassPath(ClassLoader loader) throws InvalidPluginException {
        URL url = loader.getResource("plugin.yml");
        if (url == null) {
            throw new InvalidPluginException("No plugin.yml on the class path");
        }
        byte[] yaml;
        try {
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            try (InputStream in = connection.getInputStream()) {
                yaml = in.readAllBytes();
            }
        } catch (IOException e) {
            throw new InvalidPluginException(e);
        }
        return load(yaml, loader, codeSource(url));
    }

    /** Loads a plug-in jar (or class folder) in a class loader of its own; calls onLoad. */
    public Plugin loadPlugin(File file) throws InvalidPluginException {
        byte[] yaml = readPluginYaml(file);
        PluginDescriptionFile description = describe(yaml);
        logger.info("[" + description.getName() + "] Loading " + description.getFullName());
        Plugin plugin = pluginManager.loadPlugin(file);
        permissions.declare(parse(yaml));
        plugins.add(plugin);
        return plugin;
    }

    private Plugin load(byte[] yaml, ClassLoader loader, File file) throws InvalidPluginException {
        PluginDescriptionFile description = describe(yaml);
        JavaPlugin plugin;
        try {
            Class<?> main = Class.forName(description.getMain(), true, loader);
            if (!JavaPlugin.class.isAssignableFrom(main)) {
                throw new InvalidPluginException("main class '" + description.getMain()
                        + "' does not extend JavaPlugin");
            }
            plugin = (JavaPlugin) main.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new InvalidPluginException(e);
        }
        plugin.init(this, description, new File(pluginsFolder, description.getName()), file, loader);
        logger.info("[" + description.getName() + "] Loading " + description.getFullName());
        pluginManager.addPlugin(plugin);
        permissions.declare(parse(yaml));
        plugins.add(plugin);
        return plugin;
    }

    /**
     * Loads the jars of plugins/ (made when missing), each after the ones it depends or soft-depends
     * on; one whose dependency is missing, or that fails, is logged and left out.
     */
    public void loadPlugins() {
        File[] jars = pluginsFolder.listFiles(f -> f.isFile() && f.getName().endsWith(".jar"));
        if (jars == null) {
            pluginsFolder.mkdirs();
            return;
        }
        Arrays.sort(jars);
        JavaPluginLoader reader = new JavaPluginLoader(this);
        Map<String, File> files = new LinkedHashMap<>();
        Map<String, PluginDescriptionFile> descriptions = new LinkedHashMap<>();
        for (File jar : jars) {
            try {
                PluginDescriptionFile description = reader.getPluginDescription(jar);
                String key = description.getName().toLowerCase(Locale.ROOT);
                if (files.containsKey(key)) {
                    logger.severe("Ambiguous plugin name `" + description.getName() + "' for files `"
                            + files.get(key) + "' and `" + jar + "' in `" + pluginsFolder + "'");
                    continue;
                }
                files.put(key, jar);
                descriptions.put(key, description);
            } catch (InvalidPluginException e) {
                logger.log(Level.SEVERE, "Could not load '" + jar + "' in folder '" + pluginsFolder + "'", e);
            }
        }
        while (!files.isEmpty()) {
            String next = null;
            for (String key : files.keySet()) {
                if (waitsFor(descriptions.get(key), files, true)) {
                    continue;
                }
                next = key;
                break;
            }
            if (next == null) {
                // Only soft dependencies keep them waiting for each other: take the first that has
                // its hard ones.
                for (String key : files.keySet()) {
                    if (!waitsFor(descriptions.get(key), files, false)) {
                        next = key;
                        break;
                    }
                }
            }
            if (next == null) {
                for (File jar : files.values()) {
                    logger.severe("Could not load '" + jar + "' in folder '" + pluginsFolder
                            + "': circular dependency detected");
                }
                return;
            }
            File jar = files.remove(next);
            try {
                loadPlugin(jar);
            } catch (InvalidPluginException | RuntimeException e) {
                logger.log(Level.SEVERE, "Could not load '" + jar + "' in folder '" + pluginsFolder + "'", e);
            }
        }
    }

    private static boolean waitsFor(PluginDescriptionFile description, Map<String, File> pending, boolean soft) {
        List<String> names = new ArrayList<>(description.getDepend());
        if (soft) {
            names.addAll(description.getSoftDepend());
        }
        for (String name : names) {
            if (pending.containsKey(name.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    /** Loads plugins/, then enables every loaded plug-in in load order on the main thread, then ticks. */
    public void start() {
        long started = System.currentTimeMillis();
        loadPlugins();
        onMainThread(() -> {
            for (Plugin plugin : plugins) {
                enablePlugin(plugin);
            }
            return null;
        });
        scheduler.runEveryTick(this::tick);
        logger.info(String.format(Locale.ROOT, "Done (%.3fs)! For help, type \"help\"",
                (System.currentTimeMillis() - started) / 1000.0));
    }

    /** Registers the plug-in's commands (label, aliases, "plugin:label"; the first owner keeps a label), then enables it. */
    private void enablePlugin(Plugin plugin) {
        String prefix = plugin.getName().toLowerCase(Locale.ENGLISH);
        for (Command command : PluginCommandYamlParser.parse(plugin)) {
            List<String> labels = new ArrayList<>();
            labels.add(command.getName());
            labels.addAll(command.getAliases());
            for (String label : labels) {
                String key = label.toLowerCase(Locale.ENGLISH).trim();
                commands.putIfAbsent(key, command);
                commands.put(prefix + ":" + key, command);
            }
        }
        pluginManager.enablePlugin(plugin);
    }

    /** Server work every tick: play time and effects of the players on line. */
    private void tick() {
        try {
            for (Player player : getOnlinePlayers()) {
                ((StandInPlayer) player).incrementStatistic(Statistic.PLAY_ONE_MINUTE);
                ((StandInPlayer) player).tickEffects();
            }
        } catch (RuntimeException e) {
            logger.log(Level.SEVERE, "Exception in the server tick", e);
        }
    }

    /** Disables every plug-in in reverse load order (main thread), stops the threads and frees Bukkit's server slot. */
    public void stop() {
        synchronized (this) {
            if (stopped) {
                return;
            }
            stopped = true;
        }
        logger.info("Stopping server");
        try {
            onMainThread(() -> {
                List<Plugin> reversed = new ArrayList<>(plugins);
                Collections.reverse(reversed);
                for (Plugin plugin : reversed) {
                    try {
                        pluginManager.disablePlugin(plugin);
                    } catch (Throwable t) {
                        logger.log(Level.SEVERE, "Error occurred while disabling "
                                + plugin.getDescription().getFullName() + " (Is it up to date?)", t);
                    }
                }
                for (StandInPlayer player : knownPlayers.values()) {
                    player.setOnline(false);
                }
                onlinePlayers.clear();
                return null;
            });
        } finally {
            scheduler.shutdown();
            // Bukkit.setServer refuses a second server while one is set, so clearing its static
            // field here lets a later StandInServer in the same JVM register itself; a real server
            // never frees that slot.
            if (Bukkit.getServer() == this) {
                try {
                    Field field = Bukkit.class.getDeclaredField("server");
                    field.setAccessible(true);
                    field.set(null, null);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    public boolean isStopped() {
        return stopped;
    }

    // ---- console and in-process use ----

    /** Runs one console line (as typed on standard input) and waits for it; returns the lines printed meanwhile. */
    public List<String> console(String line) {
        int from;
        synchronized (output) {
            from = output.size();
        }
        handleLine(line);
        synchronized (output) {
            return new ArrayList<>(output.subList(from, output.size()));
        }
    }

    /** Every line printed so far (log records and messages), colour codes stripped. */
    public List<String> getOutput() {
        synchronized (output) {
            return new ArrayList<>(output);
        }
    }

    /** Runs work on the main thread and waits for its result (at once when already on it). */
    public <T> T onMainThread(Callable<T> work) {
        try {
            if (isPrimaryThread()) {
                return work.call();
            }
            return scheduler.runOnMain(work).get();
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (cause instanceof Error error) {
                throw error;
            }
            throw new IllegalStateException(cause);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The completions of a partial command line (no leading "/"), as the sender's tab key gets them. */
    public List<String> tabComplete(CommandSender sender, String line) {
        return onMainThread(() -> {
            int space = line.indexOf(' ');
            if (space < 0) {
                Set<String> labels = new TreeSet<>();
                String start = line.toLowerCase(Locale.ENGLISH);
                commands.forEach((label, command) -> {
                    if (label.startsWith(start) && command.testPermissionSilent(sender)) {
                        labels.add((sender instanceof Player ? "/" : "") + label);
                    }
                });
                return new ArrayList<>(labels);
            }
            String label = line.substring(0, space).toLowerCase(Locale.ENGLISH);
            Command target = commands.get(label);
            if (target == null || !target.testPermissionSilent(sender)) {
                return new ArrayList<>();
            }
            String[] args = line.substring(space + 1).split(" ", -1);
            try {
                List<String> completions = target.tabComplete(sender, label, args);
                return completions == null ? new ArrayList<>() : completions;
            } catch (CommandException e) {
                throw e;
            } catch (Throwable t) {
                throw new CommandException("Unhandled exception executing tab-completer for '" + line
                        + "' in " + target, t);
            }
        });
    }

    /** Handles one console line; "stop" runs on the calling thread, every other line on the main thread. */
    void handleLine(String raw) {
        String line = raw.stripLeading();
        if (line.startsWith("/")) {
            line = line.substring(1);
        }
        if (line.isBlank()) {
            return;
        }
        if (line.strip().equalsIgnoreCase("stop")) {
            stop();
            return;
        }
        String command = line;
        onMainThread(() -> {
            runLine(command);
            return null;
        });
    }

    private void runLine(String line) {
        String[] words = line.strip().split("\\s+");
        String verb = words[0].toLowerCase(Locale.ROOT);
        switch (verb) {
            case "join" -> {
                if (words.length != 2) {
                    print("Usage: join <name>");
                } else {
                    join(words[1]);
                }
            }
            case "quit" -> {
                if (words.length != 2) {
                    print("Usage: quit <name>");
                } else {
                    quit(words[1]);
                }
            }
            case "op" -> {
                if (words.length != 2) {
                    print("Usage: op <name>");
                } else {
                    StandInPlayer player = playerNamed(words[1]);
                    player.setOp(true);
                    print("Made " + player.getName() + " a server operator");
                }
            }
            case "perm" -> {
                if (words.length < 3 || words.length > 4
                        || words.length == 4 && !words[3].matches("(?i)true|false")) {
                    print("Usage: perm <name> <node> [true|false]");
                } else {
                    StandInPlayer player = playerNamed(words[1]);
                    boolean value = words.length == 3 || Boolean.parseBoolean(words[3]);
                    player.setPermission(words[2], value);
                    print("Set " + words[2] + " to " + value + " for " + player.getName());
                }
            }
            case "give" -> {
                if (words.length < 3 || words.length > 4) {
                    print("Usage: give <name> <material> [amount]");
                } else {
                    give(words[1], words[2], words.length == 4 ? words[3] : "1");
                }
            }
            case "as" -> {
                if (words.length < 3) {
                    print("Usage: as <name> <command line>");
                } else {
                    as(words[1], restAfter(line, 2));
                }
            }
            case "tab" -> {
                StandInPlayer player = words.length < 3 ? null : getPlayerExact(words[1]);
                if (words.length < 3) {
                    print("Usage: tab <name> <partial command line>");
                } else if (player == null) {
                    print("No player named " + words[1] + " is online");
                } else {
                    String partial = restAfter(line, 2);
                    print("Completions of \"" + partial + "\": "
                            + tabComplete(player, partial.startsWith("/") ? partial.substring(1) : partial));
                }
            }
            case "xp", "health", "food", "stat", "effect", "advancement", "equip" -> setState(verb, words);
            default -> {
                try {
                    dispatchCommand(console, line);
                } catch (RuntimeException e) {
                    logger.log(Level.WARNING, "Unexpected exception while parsing console command \"" + line + '"', e);
                }
            }
        }
    }

    /** The text of line after its first count words (spaces inside and at the end kept as typed). */
    private static String restAfter(String line, int count) {
        String rest = line;
        for (int i = 0; i < count; i++) {
            rest = rest.stripLeading();
            int space = rest.indexOf(' ');
            rest = space < 0 ? "" : rest.substring(space + 1);
        }
        return rest.stripLeading();
    }

    /** The player of that name on line, else the one of that name this server knows (made when new). */
    private StandInPlayer playerNamed(String name) {
        StandInPlayer online = getPlayerExact(name);
        if (online != null) {
            return online;
        }
        return knownPlayers.computeIfAbsent(StandInPlayer.offlineUuid(name), id -> new StandInPlayer(this, name));
    }

    private void join(String name) {
        StandInPlayer player = playerNamed(name);
        if (player.isOnline()) {
            print(player.getName() + " is already online");
            return;
        }
        player.setOnline(true);
        onlinePlayers.put(player.getUniqueId(), player);
        logger.info(player.getName() + "[/127.0.0.1] logged in at ([" + world.getName() + "]0.5, 64.0, 0.5)");
        PlayerJoinEvent event = new PlayerJoinEvent(player, "\u00a7e" + player.getName() + " joined the game");
        pluginManager.callEvent(event);
        if (event.getJoinMessage() != null) {
            print(event.getJoinMessage());
        }
    }

    private void quit(String name) {
        StandInPlayer player = getPlayerExact(name);
        if (player == null) {
            print("No player named " + name + " is online");
            return;
        }
        PlayerQuitEvent event = new PlayerQuitEvent(player, "\u00a7e" + player.getName() + " left the game");
        pluginManager.callEvent(event);
        if (event.getQuitMessage() != null) {
            print(event.getQuitMessage());
        }
        onlinePlayers.remove(player.getUniqueId());
        player.setOnline(false);
    }

    /**
     * As vanilla /give: the items are dropped at the player's feet a stack at a time and picked up
     * at once (EntityPickupItemEvent, then into the inventory); a cancelled pickup leaves them lying.
     */
    private void give(String name, String materialName, String amountText) {
        StandInPlayer player = getPlayerExact(name);
        if (player == null) {
            print("No player was found");
            return;
        }
        Material material = Material.matchMaterial(materialName);
        if (material == null || material.isAir() || !material.isItem()) {
            print("Unknown item '" + materialName + "'");
            return;
        }
        int amount;
        try {
            amount = Integer.parseInt(amountText);
        } catch (NumberFormatException e) {
            print("Invalid integer '" + amountText + "'");
            return;
        }
        if (amount < 1) {
            print("Amount must be at least 1");
            return;
        }
        int remaining = amount;
        while (remaining > 0) {
            int count = Math.min(remaining, material.getMaxStackSize());
            remaining -= count;
            ItemStack stack = new ItemStack(material, count);
            StandInItemEntity drop = new StandInItemEntity(this, stack, spawn);
            EntityPickupItemEvent event = new EntityPickupItemEvent(player, drop, 0);
            pluginManager.callEvent(event);
            if (event.isCancelled()) {
                print("Pickup of " + count + " " + material + " cancelled; it stays on the ground");
                continue;
            }
            drop.remove();
            for (ItemStack left : player.getInventory().addItem(stack).values()) {
                print("Inventory full: " + left.getAmount() + " " + material + " dropped");
            }
        }
        print("Gave " + amount + " [" + material + "] to " + player.getName());
    }

    /** The lines that set an on-line player's state, as the game would: level, health, food, ... */
    private void setState(String verb, String[] words) {
        String usage = switch (verb) {
            case "xp" -> "xp <name> <level> [progress]";
            case "health" -> "health <name> <value>";
            case "food" -> "food <name> <level> [saturation]";
            case "stat" -> "stat <name> <STATISTIC> <value>";
            case "effect" -> "effect <name> <type> <amplifier> <seconds>";
            case "advancement" -> "advancement <name> <key>";
            default -> "equip <name> <head|chest|legs|feet|offhand> <material>";
        };
        // The words the usage names, the [optional] ones at the end.
        String[] named = usage.split(" ");
        if (words.length < Arrays.stream(named).filter(w -> !w.startsWith("[")).count() || words.length > named.length) {
            print("Usage: " + usage);
            return;
        }
        StandInPlayer player = getPlayerExact(words[1]);
        if (player == null) {
            print("No player was found");
            return;
        }
        try {
            switch (verb) {
                case "xp" -> player.setExperience(Integer.parseInt(words[2]),
                        words.length == 4 ? Float.parseFloat(words[3]) : 0f);
                case "health" -> player.setHealth(Double.parseDouble(words[2]));
                case "food" -> {
                    int food = Integer.parseInt(words[2]);
                    player.setFood(food, words.length == 4 ? Float.parseFloat(words[3]) : Math.min(player.getSaturation(), food));
                }
                case "stat" -> player.setStatistic(Statistic.valueOf(words[2].toUpperCase(Locale.ROOT)),
                        Integer.parseInt(words[3]));
                case "effect" -> {
                    NamespacedKey key = NamespacedKey.fromString(words[2]);
                    int seconds = Integer.parseInt(words[4]);
                    if (key == null || seconds < 1) {
                        throw new IllegalArgumentException("Unknown effect or no time");
                    }
                    PotionEffectType type = new PotionEffectType() {
                        @Override
                        public NamespacedKey getKey() {
                            return key;
                        }
                    };
                    player.addEffect(new PotionEffect(type, seconds * 20, Integer.parseInt(words[3]), false));
                }
                case "advancement" -> {
                    NamespacedKey key = NamespacedKey.fromString(words[2]);
                    if (StandInRegistry.ADVANCEMENTS.stream().noneMatch(a -> a.getKey().equals(key))) {
                        throw new IllegalArgumentException("No advancement " + words[2]);
                    }
                    player.awardAdvancement(key);
                }
                default -> {
                    int slot = List.of("feet", "legs", "chest", "head", "offhand").indexOf(words[2].toLowerCase(Locale.ROOT));
                    Material material = Material.matchMaterial(words[3]);
                    if (slot < 0 || material == null || !material.isItem()) {
                        throw new IllegalArgumentException("Unknown slot or item");
                    }
                    // Player inventory slots 36-39 are boots to helmet, 40 the off-hand.
                    player.getInventory().setItem(36 + slot, new ItemStack(material, 1));
                }
            }
            print("Set " + verb + " of " + player.getName());
        } catch (IllegalArgumentException e) {
            print(e.getMessage() + ". Usage: " + usage);
        }
    }

    /** The player runs a command as if typed in chat; an exception is reported to them and logged. */
    private void as(String name, String commandLine) {
        StandInPlayer player = getPlayerExact(name);
        if (player == null) {
            print("No player named " + name + " is online");
            return;
        }
        String command = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        logger.info(player.getName() + " issued server command: /" + command);
        try {
            player.performCommand(command);
        } catch (CommandException e) {
            player.sendMessage("\u00a7cAn internal error occurred while attempting to perform this command");
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
    }

    /** Prints a line to standard output (colour codes stripped) and keeps it for {@link #getOutput()}. */
    void print(String text) {
        String plain = COLOR_CODE.matcher(text).replaceAll("");
        synchronized (output) {
            System.out.println(plain);
            output.addAll(Arrays.asList(plain.split("\\R", -1)));
        }
    }

    // ---- parts for the other stand-in server classes and tests ----

    public StandInPermissions getPermissions() {
        return permissions;
    }

    /** Folia's schedulers (global region, async, entities) on this server's threads. */
    public StandInRegionScheduler getRegionScheduler() {
        return regionScheduler;
    }

    public StandInWorld getWorld() {
        return world;
    }

    public Location getSpawn() {
        return spawn;
    }

    /** The on-line player of that name, case ignored; null when none. */
    public StandInPlayer getPlayerExact(String name) {
        synchronized (onlinePlayers) {
            for (StandInPlayer player : onlinePlayers.values()) {
                if (player.getName().equalsIgnoreCase(name)) {
                    return player;
                }
            }
        }
        return null;
    }

    /** The player with that UUID that joined (or was named in op/perm) since this server started, on line or not. */
    public StandInPlayer getKnownPlayer(UUID id) {
        return knownPlayers.get(id);
    }

    private static PluginDescriptionFile describe(byte[] yaml) throws InvalidPluginException {
        try {
            return new PluginDescriptionFile(new ByteArrayInputStream(yaml));
        } catch (InvalidDescriptionException e) {
            throw new InvalidPluginException(e);
        }
    }

    private static Map<?, ?> parse(byte[] yaml) {
        Object loaded = new Yaml(new SafeConstructor(new LoaderOptions()))
                .load(new ByteArrayInputStream(yaml));
        return loaded instanceof Map<?, ?> map ? map : Map.of();
    }

    private static byte[] readPluginYaml(File file) throws InvalidPluginException {
        try {
            if (file.isDirectory()) {
                return java.nio.file.Files.readAllBytes(new File(file, "plugin.yml").toPath());
            }
            try (JarFile jar = new JarFile(file)) {
                ZipEntry entry = jar.getEntry("plugin.yml");
                if (entry == null) {
                    throw new InvalidPluginException("Jar does not contain plugin.yml: " + file);
                }
                try (InputStream in = jar.getInputStream(entry)) {
                    return in.readAllBytes();
                }
            }
        } catch (IOException e) {
            throw new InvalidPluginException(e);
        }
    }

    /** The class folder or jar a plugin.yml URL points into; null when it is neither. */
    private static File codeSource(URL url) {
        try {
            String text = url.toString();
            if (text.startsWith("jar:file:") && text.contains("!/")) {
                return new File(new URL(text.substring(4, text.indexOf("!/"))).toURI());
            }
            if (url.getProtocol().equals("file")) {
                return new File(url.toURI()).getParentFile();
            }
        } catch (IOException | URISyntaxException | IllegalArgumentException e) {
            return null;
        }
        return null;
    }

    // ---- org.bukkit.Server ----

    @Override
    public String getName() {
        return "StandIn";
    }

    /**
     * Fixed strings in this stub, where a real server reports the version of its own build.
     */
    @Override
    public String getVersion() {
        return "1.0.0 (MC: 1.21.4)";
    }

    @Override
    public String getBukkitVersion() {
        return "1.21.4-R0.1-SNAPSHOT";
    }

    /** Offline mode: UUIDs come from names. */
    @Override
    public boolean getOnlineMode() {
        // Always false here, while a real server takes this from its online-mode setting.
        return false;
    }

    /**
     * Fixed in this stub, while a real server returns the port from its server-port setting.
     */
    @Override
    public int getPort() {
        return 25565;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        synchronized (onlinePlayers) {
            return List.copyOf(onlinePlayers.values());
        }
    }

    @Override
    public Player getPlayer(UUID id) {
        return onlinePlayers.get(id);
    }

    /** The player on line, else an offline player of that UUID (with no name if never seen). */
    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player online = getPlayer(id);
        return online != null ? online : new StandInOfflinePlayer(this, id);
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public AsyncScheduler getAsyncScheduler() {
        return regionScheduler.getAsyncScheduler();
    }

    @Override
    public GlobalRegionScheduler getGlobalRegionScheduler() {
        return regionScheduler.getGlobalRegionScheduler();
    }

    /** The main thread is the global region. */
    @Override
    public boolean isGlobalTickThread() {
        return isPrimaryThread();
    }

    /** The main thread owns every entity. */
    @Override
    public boolean isOwnedByCurrentRegion(Entity entity) {
        // The entity argument is ignored, so any entity counts as owned whenever the caller is on
        // the main thread; Folia checks the region that holds the given entity.
        return isPrimaryThread();
    }

    @Override
    public ItemFactory getItemFactory() {
        return itemFactory;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        Command command = commands.get(name.toLowerCase(Locale.ENGLISH));
        return command instanceof PluginCommand pluginCommand ? pluginCommand : null;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    /**
     * Runs a command line (no leading "/") for the sender on the main thread; an unknown label tells
     * the sender so and returns false. As on Spigot, a dispatch off the main thread is refused.
     */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        if (!isPrimaryThread()) {
            throw new IllegalStateException("Asynchronous command dispatch!");
        }
        String[] args = commandLine.split(" ");
        Command target = args.length == 0 ? null : commands.get(args[0].toLowerCase(Locale.ENGLISH));
        if (target == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        String label = args[0].toLowerCase(Locale.ENGLISH);
        try {
            target.execute(sender, label, Arrays.copyOfRange(args, 1, args.length));
        } catch (CommandException e) {
            throw e;
        } catch (Throwable t) {
            throw new CommandException("Unhandled exception executing '" + commandLine + "' in " + target, t);
        }
        return true;
    }

    @Override
    public boolean isPrimaryThread() {
        return scheduler.isPrimaryThread();
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public Iterator<Advancement> advancementIterator() {
        return StandInRegistry.ADVANCEMENTS.iterator();
    }

    /** Enchantments and attributes; null for any other kind, as for a registry the server lacks. */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Keyed> Registry<T> getRegistry(Class<T> type) {
        if (type == Enchantment.class) {
            return (Registry<T>) StandInRegistry.ENCHANTMENTS;
        }
        if (type == Attribute.class) {
            return (Registry<T>) StandInRegistry.ATTRIBUTES;
        }
        // Types such as PotionEffectType or Biome also get null here, although a real server does
        // have registries for them.
        return null;
    }
}
