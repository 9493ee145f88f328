/*
 * Players come only from join() and console lines and never log in over the network, and time
 * passes only in tick(int) or in the 50 ms loop of main.
 */
package standin;

import com.destroystokyo.paper.profile.PlayerProfile;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.chat.ChatType;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.ShapelessRecipe;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scoreboard.ScoreboardManager;
import org.jetbrains.annotations.Nullable;
import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in server, not the real Paper server: loads one plugin from its plugin.yml, ticks the scheduler,
 * keeps players and worlds, and reads console lines (see {@link #console(String)}). Everything a receiver is
 * shown is printed as {@code [receiver] text} and recorded for tests.
 */
public class StandInServer implements Server {

    private static volatile StandInServer instance;

    private final File dir;
    private final StandInScheduler scheduler = new StandInScheduler();
    private final StandInPluginManager pluginManager = new StandInPluginManager();
    private final ServicesManager servicesManager = new ServicesManager();
    private final StandInMessenger messenger = new StandInMessenger();
    private final SimpleCommandMap commandMap = new SimpleCommandMap();
    private final StandInConsoleSender console = new StandInConsoleSender();
    private final Map<UUID, StandInPlayer> online = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<UUID, StandInPlayer> known = Collections.synchronizedMap(new HashMap<>());
    private final List<World> worlds = new CopyOnWriteArrayList<>();
    private final Map<NamespacedKey, Recipe> recipes = Collections.synchronizedMap(new LinkedHashMap<>());
    private final List<String[]> output = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, BiConsumer<String, String[]>> verbs = new HashMap<>();
    private final Map<String, BiConsumer<StandInPlayer, String[]>> playerVerbs = new HashMap<>();
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    private final ItemFactory itemFactory = new StandInItemFactory();
    private final ScoreboardManager scoreboardManager = new StandInScoreboardManager();
    private final Thread mainThread = Thread.currentThread();
    /** Permissions that plugin.yml gives everyone ({@code default: true}). */
    private final Set<String> defaultPermissions = ConcurrentHashMap.newKeySet();
    private @Nullable JavaPlugin plugin;
    private volatile boolean stopping;
    private Component motd = Component.text("A Minecraft Server");

    protected StandInServer(File dir) {
        this.dir = dir;
        instance = this;
        Bukkit.setServer(this);
        setUpLogging();
        verbs.put("join", (verb, args) -> join(args[0], has(args, "op"), has(args, "bedrock")));
        verbs.put("setblock", (verb, args) -> world(args[0]).getBlockAt(coord(args[1]), coord(args[2]), coord(args[3]))
                .setType(material(args[4])));
        verbs.put("quit", (verb, args) -> quit(args[0]));
        verbs.put("wait", (verb, args) -> tick((int) Math.round(Double.parseDouble(args[0]) * 20)));
        verbs.put("world", (verb, args) -> createWorld(new WorldCreator(NamespacedKey.fromString(args[0]))));
        verbs.put("plugin", (verb, args) -> addPlugin(args[0]));
        verbs.put("stop", (verb, args) -> stop());
        playerVerbs.put("say", (player, args) -> chat(player, String.join(" ", args)));
        playerVerbs.put("click", (player, args) -> player.click(Integer.parseInt(args[0]), has(args, "right") ? ClickType.RIGHT
                : has(args, "shift") ? ClickType.SHIFT_LEFT : ClickType.LEFT));
        playerVerbs.put("hold", (player, args) -> player.getInventory().setHeldItemSlot(Integer.parseInt(args[0])));
        playerVerbs.put("give", (player, args) -> player.getInventory().addItem(ItemStack.of(material(args[0]),
                args.length > 1 ? Integer.parseInt(args[1]) : 1)));
        playerVerbs.put("inventory", (player, args) -> printInventory(player));
        playerVerbs.put("sidebar", (player, args) -> {
            print("server", player.getName() + "'s sidebar:");
            ((StandInScoreboard) player.getScoreboard()).sidebarLines().forEach(line -> print("server", line));
        });
        playerVerbs.put("use", (player, args) -> player.use(args.length < 3 ? null : block(player, args, 0)));
        playerVerbs.put("move", (player, args) -> {
            Location at = player.getLocation();
            Location to = new Location(at.getWorld(), Double.parseDouble(args[0]), Double.parseDouble(args[1]),
                    Double.parseDouble(args[2]), at.getYaw(), at.getPitch());
            if (!player.move(to)) print("server", player.getName() + " could not move");
        });
        playerVerbs.put("hit", (player, args) -> player.hit(target(player, args[0])));
        playerVerbs.put("damage", (player, args) -> player.damage(new EntityDamageEvent(player, args.length > 1
                ? DamageCause.valueOf(args[1].toUpperCase(Locale.ROOT)) : DamageCause.CUSTOM, Double.parseDouble(args[0]))));
        playerVerbs.put("eat", (player, args) -> player.eat());
        playerVerbs.put("break", (player, args) -> player.breakBlock(block(player, args, 0)));
        playerVerbs.put("place", (player, args) -> player.place(block(player, args, 1), material(args[0])));
        playerVerbs.put("sign", (player, args) -> player.sign(block(player, args, 0),
                Arrays.stream((String.join(" ", Arrays.copyOfRange(args, 3, args.length)) + "|||").split("\\|", -1))
                        .limit(4).map(line -> (Component) Component.text(line)).toList()));
        playerVerbs.put("drop", (player, args) -> player.drop());
        playerVerbs.put("close", (player, args) -> player.closeInventory());
        playerVerbs.put("link", (player, args) -> player.clickLink(String.join(" ", args)));
        playerVerbs.put("craft", (player, args) -> craft(player, NamespacedKey.fromString(args[0])));
        verbs.put("weather", (verb, args) -> {
            World world = world(args[0]);
            boolean storm = args[1].equalsIgnoreCase("storm");
            org.bukkit.event.weather.WeatherChangeEvent event = new org.bukkit.event.weather.WeatherChangeEvent(world, storm);
            pluginManager.callEvent(event);
            if (!event.isCancelled()) world.setStorm(storm);
        });
        createWorld(new WorldCreator(NamespacedKey.minecraft("overworld")));
    }

    public boolean isDefaultPermission(String name) {
        return defaultPermissions.contains(name);
    }

    public static StandInServer get() {
        return instance;
    }

    /**
     * Starts a server in {@code dir} with the plugin whose plugin.yml is on the class path (for tests); the
     * caller's thread is the main thread and steps ticks with {@link #tick(int)}. The plugins named
     * {@code with} (stand-ins) are enabled first, as {@code --with} does.
     */
    public static StandInServer start(Path dir, String... with) {
        StandInServer server = new ServerInstance(dir.toFile());
        for (String name : with) server.addPlugin(name);
        server.loadPlugin(Thread.currentThread().getContextClassLoader(), null);
        return server;
    }

    /** Starts a server in {@code dir} with the plugin of a jar or classes folder. */
    public static StandInServer start(Path dir, Path pluginPath) throws IOException {
        StandInServer server = new ServerInstance(dir.toFile());
        URLClassLoader loader = new URLClassLoader(new URL[]{pluginPath.toUri().toURL()}, StandInServer.class.getClassLoader());
        server.loadPlugin(loader, loader.findResource("plugin.yml"));
        return server;
    }

    /** {@code --plugin <jar or classes folder> --dir <server folder> [--with NAME,...]}: runs until {@code stop}. */
    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) options.put(args[i], args[i + 1]);
        if (!options.containsKey("--plugin")) {
            System.err.println("usage: java -jar stubs-server.jar --plugin <plugin jar or classes folder> [--dir <server folder>] [--with NAME,...] [--port N]");
            System.exit(2);
        }
        Path dir = Path.of(options.getOrDefault("--dir", "run"));
        StandInServer server = new ServerInstance(dir.toFile());
        for (String name : options.getOrDefault("--with", "").split(",")) {
            if (!name.isBlank()) server.addPlugin(name.trim());
        }
        Path pluginPath = Path.of(options.get("--plugin"));
        URLClassLoader loader = new URLClassLoader(new URL[]{pluginPath.toUri().toURL()}, StandInServer.class.getClassLoader());
        server.loadPlugin(loader, loader.findResource("plugin.yml"));
        // --port N answers the server list ping there with the motd
        if (options.containsKey("--port")) new StandInPing(Integer.parseInt(options.get("--port")));
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                String line;
                while ((line = in.readLine()) != null) server.lines.add(line);
            } catch (IOException ignored) {
                // end of input
            }
            server.lines.add("stop");
        }, "Console");
        reader.setDaemon(true);
        reader.start();
        server.print("server", "Done; type console lines (join NAME [op], sg ..., NAME /sg ..., wait SECONDS, stop)");
        while (!server.stopping) {
            long next = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(50);
            String line;
            while (!server.stopping && (line = server.lines.poll()) != null) server.console(line);
            if (server.stopping) break;
            server.tick(1);
            long left = next - System.nanoTime();
            if (left > 0) TimeUnit.NANOSECONDS.sleep(left);
        }
        System.exit(0);
    }

    private void loadPlugin(ClassLoader loader, @Nullable URL pluginYml) {
        try {
            URL url = pluginYml != null ? pluginYml : loader.getResource("plugin.yml");
            if (url == null) throw new IllegalStateException("No plugin.yml found");
            Map<String, Object> yml;
            try (InputStream in = url.openStream()) {
                yml = new Yaml().load(in);
            }
            // Only name, version, main and the permissions marked default: true are read from
            // plugin.yml; declared commands and dependencies are not handled here, unlike Bukkit's
            // plugin loader.
            if (yml.get("permissions") instanceof Map<?, ?> permissions) permissions.forEach((node, spec) -> {
                if (spec instanceof Map<?, ?> map && Boolean.TRUE.equals(map.get("default"))) defaultPermissions.add(String.valueOf(node));
            });
            PluginDescriptionFile meta = new PluginDescriptionFile(String.valueOf(yml.get("name")), String.valueOf(yml.get("version")),
                    String.valueOf(yml.get("main")));
            JavaPlugin loaded = (JavaPlugin) Class.forName(meta.getMainClass(), true, loader).getDeclaredConstructor().newInstance();
            loaded.init(this, meta, new File(dir, "plugins/" + meta.getName()));
            pluginManager.addPlugin(loaded);
            plugin = loaded;
            print("server", "Loading " + loaded);
            // Each plugin is loaded and enabled in one step, so plugins given with --with are
            // already enabled before this plugin's onLoad runs; Bukkit calls onLoad for every
            // plugin before it enables any.
            loaded.onLoad();
            print("server", "Enabling " + loaded);
            pluginManager.enablePlugin(loaded);
        } catch (IOException | ReflectiveOperationException ex) {
            throw new IllegalStateException("Could not load the plugin", ex);
        }
    }

    /** Enables an empty plugin of this name (so {@code isPluginEnabled(name)} is true), e.g. a stand-in's. */
    public JavaPlugin addPlugin(String name) {
        JavaPlugin added = switch (name) {
            case "Vault" -> new standin.plugins.VaultPlugin();
            case "Parties" -> new standin.plugins.PartiesPlugin();
            case "Spigot-Party-API-PAF" -> new standin.plugins.PartyAndFriendsPlugin();
            case "Citizens" -> new standin.plugins.CitizensPlugin();
            case "FancyNpcs" -> new standin.plugins.FancyNpcsPlugin();
            case "floodgate" -> new standin.plugins.FloodgatePlugin();
            case "PlaceholderAPI" -> new standin.plugins.PlaceholderApiPlugin();
            case "MiniPlaceholders" -> new standin.plugins.MiniPlaceholdersPlugin();
            case "TAB" -> new standin.plugins.TabPlugin();
            case "Essentials" -> new standin.plugins.EssentialsPlugin();
            case "Multiverse-Core" -> new standin.plugins.MultiversePlugin();
            default -> new JavaPlugin() { };
        };
        added.init(this, new PluginDescriptionFile(name, "1.0", added.getClass().getName()), new File(dir, "plugins/" + name));
        pluginManager.addPlugin(added);
        pluginManager.enablePlugin(added);
        return added;
    }

    public @Nullable JavaPlugin getPlugin() {
        return plugin;
    }

    // ---- output

    /** Prints {@code [receiver] text} (each line of the text) and records it. */
    public void print(String receiver, String text) {
        for (String line : text.split("\n", -1)) {
            output.add(new String[]{receiver, line});
            System.out.println("[" + receiver + "] " + line);
        }
    }

    /** Every line printed so far, as {@code [receiver] text}. */
    public List<String> output() {
        synchronized (output) {
            return output.stream().map(line -> "[" + line[0] + "] " + line[1]).toList();
        }
    }

    /** The texts printed for one receiver (a player's name, CONSOLE, a plugin's log as NAME/LEVEL). */
    public List<String> seen(String receiver) {
        synchronized (output) {
            return output.stream().filter(line -> line[0].equals(receiver)).map(line -> line[1]).toList();
        }
    }

    public void clearOutput() {
        output.clear();
    }

    private void setUpLogging() {
        Logger root = Logger.getLogger("");
        for (Handler handler : root.getHandlers()) root.removeHandler(handler);
        root.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (!isLoggable(record)) return;
                String text = record.getMessage();
                if (record.getParameters() != null) text = java.text.MessageFormat.format(text, record.getParameters());
                if (record.getThrown() != null) {
                    StringWriter trace = new StringWriter();
                    record.getThrown().printStackTrace(new PrintWriter(trace));
                    text += "\n" + trace.toString().stripTrailing();
                }
                String name = record.getLoggerName() == null || record.getLoggerName().isEmpty() ? "server" : record.getLoggerName();
                print(name + "/" + record.getLevel().getName(), text);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    // ---- console

    /**
     * Runs one console line: {@code join NAME [op]}, {@code quit NAME}, {@code NAME /command ...},
     * {@code NAME say TEXT}, {@code wait SECONDS}, {@code world KEY}, {@code plugin NAME}, {@code stop}, other
     * player verbs ({@code NAME verb ...}) added with {@link #playerVerb}, or else a command run by the console
     * ({@code sg ...}).
     */
    public void console(String line) {
        line = line.strip();
        if (line.isEmpty() || line.startsWith("#")) return;
        String[] words = line.split("\\s+");
        try {
            BiConsumer<String, String[]> verb = verbs.get(words[0].toLowerCase(Locale.ROOT));
            StandInPlayer player = words.length > 1 ? (StandInPlayer) getPlayerExact(words[0]) : null;
            if (verb != null) {
                verb.accept(words[0], Arrays.copyOfRange(words, 1, words.length));
            } else if (player != null && words[1].startsWith("/")) {
                playerCommand(player, line.substring(line.indexOf('/')));
            } else if (player != null && playerVerbs.containsKey(words[1].toLowerCase(Locale.ROOT))) {
                playerVerbs.get(words[1].toLowerCase(Locale.ROOT)).accept(player, Arrays.copyOfRange(words, 2, words.length));
            } else {
                dispatchCommand(console, line.startsWith("/") ? line.substring(1) : line);
            }
        } catch (RuntimeException ex) {
            Logger.getLogger("server").log(Level.WARNING, "Could not run \"" + line + "\"", ex);
        }
    }

    /** Crafts a recipe from the player's inventory: takes its ingredients, gives its result. */
    private void craft(StandInPlayer player, NamespacedKey key) {
        Recipe recipe = recipes.get(key);
        if (recipe == null) throw new IllegalArgumentException("No recipe " + key);
        List<Material> needed = recipe instanceof ShapelessRecipe shapeless ? shapeless.getIngredientList()
                : String.join("", ((ShapedRecipe) recipe).getShape()).chars().mapToObj(c -> ((ShapedRecipe) recipe).getIngredientMap().get((char) c)).toList();
        for (Material material : new java.util.HashSet<>(needed)) {
            int count = (int) needed.stream().filter(material::equals).count();
            int has = java.util.Arrays.stream(player.getInventory().getStorageContents())
                    .filter(item -> item != null && item.getType() == material).mapToInt(ItemStack::getAmount).sum();
            if (has < count) throw new IllegalArgumentException(player.getName() + " lacks " + material);
        }
        needed.forEach(material -> player.getInventory().removeItem(ItemStack.of(material)));
        player.getInventory().addItem(recipe.getResult());
    }

    /** Adds a console verb {@code NAME verb args...} for players. */
    public void playerVerb(String verb, BiConsumer<StandInPlayer, String[]> action) {
        playerVerbs.put(verb, action);
    }

    /** Adds a console verb {@code verb args...}. */
    public void verb(String verb, BiConsumer<String, String[]> action) {
        verbs.put(verb, action);
    }

    private static boolean has(String[] args, String word) {
        return Arrays.stream(args).skip(1).anyMatch(word::equalsIgnoreCase);
    }

    private static int coord(String number) {
        return (int) Math.floor(Double.parseDouble(number));
    }

    private static Material material(String name) {
        Material material = Material.matchMaterial(name);
        if (material == null) throw new IllegalArgumentException("Unknown material: " + name);
        return material;
    }

    private World world(String name) {
        World world = getWorld(name) != null ? getWorld(name) : getWorld(NamespacedKey.fromString(name));
        if (world == null) throw new IllegalArgumentException("Unknown world: " + name);
        return world;
    }

    /** The block at the coordinates {@code args[from..from+2]} in the player's world. */
    private static Block block(Player player, String[] args, int from) {
        return player.getWorld().getBlockAt(coord(args[from]), coord(args[from + 1]), coord(args[from + 2]));
    }

    /** A player of this name, else a living entity of this name (or first word of it, "Bob (offline)") in the player's world. */
    private LivingEntity target(Player player, String name) {
        if (getPlayerExact(name) != null) return getPlayerExact(name);
        return player.getWorld().getLivingEntities().stream().filter(entity -> (entity.getName() + " ").toLowerCase(Locale.ROOT)
                        .startsWith(name.toLowerCase(Locale.ROOT) + " "))
                .findFirst().orElseThrow(() -> new IllegalArgumentException("No one named " + name));
    }

    private void printInventory(StandInPlayer player) {
        InventoryView view = player.getOpenInventory();
        int top = view.getTopInventory().getSize();
        print("server", player.getName() + " (health " + player.getHealth() + ", food " + player.getFoodLevel() + ") holds slot "
                + player.getInventory().getHeldItemSlot() + "; "
                + player.getInventory() + (view.getCursor().isEmpty() ? "" : "; cursor " + view.getCursor()));
        print("server", player.getName() + " has open " + view.getTopInventory() + "; own slots 9-35 are raw " + top + "-"
                + (top + 26) + ", hotbar 0-8 raw " + (top + 27) + "-" + (top + 35));
    }

    /** Runs {@code n} server ticks now. */
    public void tick(int n) {
        for (int i = 0; i < n && !stopping; i++) scheduler.tick();
    }

    public StandInPlayer join(String name, boolean op) {
        return join(name, op, false);
    }

    public StandInPlayer join(String name, boolean op, boolean bedrock) {
        if (getPlayerExact(name) != null) throw new IllegalArgumentException(name + " is already online");
        StandInPlayer player = new StandInPlayer(name, op);
        player.setBedrock(bedrock);
        online.put(player.getUniqueId(), player);
        known.put(player.getUniqueId(), player);
        // The login result is never read, so a listener that disallows the login does not keep the
        // player out, unlike Paper, which kicks a player whose login is disallowed.
        pluginManager.callEvent(new PlayerLoginEvent(player));
        PlayerJoinEvent event = new PlayerJoinEvent(player, Component.text(name + " joined the game", NamedTextColor.YELLOW));
        pluginManager.callEvent(event);
        if (event.joinMessage() != null) broadcast(event.joinMessage());
        return player;
    }

    public void quit(String name) {
        Player player = getPlayerExact(name);
        if (player == null) throw new IllegalArgumentException(name + " is not online");
        PlayerQuitEvent event = new PlayerQuitEvent(player, Component.text(name + " left the game", NamedTextColor.YELLOW));
        pluginManager.callEvent(event);
        online.remove(player.getUniqueId());
        if (event.quitMessage() != null) broadcast(event.quitMessage());
    }

    /** A command typed by a player, with its leading slash. */
    public void playerCommand(Player player, String commandLine) {
        PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, commandLine);
        pluginManager.callEvent(event);
        if (!event.isCancelled()) dispatchCommand(player, event.getMessage().substring(1));
    }

    public void chat(Player player, String text) {
        Set<Audience> viewers = new LinkedHashSet<>(getOnlinePlayers());
        viewers.add(console);
        Component message = Component.text(text);
        // The chat event is built with async set to false and fired on the caller's thread; Paper
        // fires AsyncChatEvent off the main thread.
        AsyncChatEvent event = new AsyncChatEvent(false, player, viewers, (source, name, msg, viewer) ->
                Component.text("<").append(name).append(Component.text("> ")).append(msg), message, message, null);
        pluginManager.callEvent(event);
        if (event.isCancelled()) return;
        for (Audience viewer : event.viewers()) {
            viewer.sendMessage(event.renderer().render(player, player.displayName(), event.message(), viewer));
        }
    }

    public void broadcast(Component message) {
        for (Player player : getOnlinePlayers()) player.sendMessage(message);
        console.sendMessage(message);
    }

    /** Disables the plugins and stops ticking. */
    public void stop() {
        if (stopping) return;
        stopping = true;
        print("server", "Stopping the server");
        List<Plugin> plugins = new ArrayList<>(List.of(pluginManager.getPlugins()));
        Collections.reverse(plugins);
        for (Plugin each : plugins) {
            if (each instanceof JavaPlugin javaPlugin) pluginManager.disablePlugin(javaPlugin);
        }
        scheduler.shutdown();
        for (World world : worlds) ((StandInWorld) world).save();
        print("server", "Stopped");
    }

    // ---- Server

    @Override
    public String getName() {
        return "StandIn";
    }

    @Override
    public String getVersion() {
        return "stand-in (MC: 1.21.10)";
    }

    @Override
    public boolean getOnlineMode() {
        return false;
    }

    /** Cloud finds the command map by this method's name, on the server's own class. */
    public CommandMap getCommandMap() {
        return commandMap;
    }

    @Override
    public StandInScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public StandInPluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    @Override
    public StandInMessenger getMessenger() {
        return messenger;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        synchronized (online) {
            // This returns a snapshot, so a collection taken earlier does not show players who
            // join or quit later; Bukkit returns a live view of the player list.
            return List.copyOf(online.values());
        }
    }

    @Override
    public @Nullable Player getPlayer(UUID id) {
        return online.get(id);
    }

    @Override
    public @Nullable Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) return exact;
        String lower = name.toLowerCase(Locale.ROOT);
        // The first prefix match in join order wins: with Alexander joined before Alex2,
        // getPlayer("al") gives Alexander here, while Bukkit picks the name whose length is
        // closest to the query and gives Alex2.
        return getOnlinePlayers().stream().filter(player -> player.getName().toLowerCase(Locale.ROOT).startsWith(lower))
                .findFirst().orElse(null);
    }

    @Override
    public @Nullable Player getPlayerExact(String name) {
        return getOnlinePlayers().stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        StandInPlayer player = known.get(id);
        return player != null ? player : new StandInOfflinePlayer(id, null);
    }

    @Override
    public @Nullable OfflinePlayer getOfflinePlayerIfCached(String name) {
        synchronized (known) {
            // Only players who joined this server object are found; nothing is read from a user
            // cache on disk as Paper does.
            return known.values().stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
        }
    }

    @Override
    public @Nullable Entity getEntity(UUID id) {
        Player player = getPlayer(id);
        if (player != null) return player;
        for (World world : worlds) {
            for (Entity entity : world.getEntities()) {
                if (entity.getUniqueId().equals(id)) return entity;
            }
        }
        return null;
    }

    @Override
    public List<World> getWorlds() {
        return List.copyOf(worlds);
    }

    @Override
    public @Nullable World getWorld(String name) {
        // The name is compared case-sensitively here, while Bukkit looks worlds up by their
        // lower-case name.
        return worlds.stream().filter(world -> world.getName().equals(name)).findFirst().orElse(null);
    }

    @Override
    public @Nullable World getWorld(UUID id) {
        return worlds.stream().filter(world -> world.getUID().equals(id)).findFirst().orElse(null);
    }

    @Override
    public @Nullable World getWorld(NamespacedKey key) {
        return worlds.stream().filter(world -> world.getKey().equals(key)).findFirst().orElse(null);
    }

    /** Loads or makes the world of the creator's key, in {@code <dir>/world/dimensions/<namespace>/<key>}. */
    @Override
    public World createWorld(WorldCreator creator) {
        World loaded = getWorld(creator.key());
        if (loaded != null) return loaded;
        File folder = new File(dir, "world/dimensions/" + creator.key().getNamespace() + "/" + creator.key().getKey());
        // No WorldInitEvent or WorldLoadEvent is fired for a new world, unlike Bukkit's
        // createWorld.
        World world = new StandInWorld(creator, folder);
        worlds.add(world);
        return world;
    }

    @Override
    public boolean unloadWorld(World world, boolean save) {
        // No WorldUnloadEvent is fired here, so a listener cannot stop the unload as it can in
        // Bukkit.
        if (worlds.indexOf(world) <= 0 || !world.getPlayers().isEmpty()) return false;
        if (save) ((StandInWorld) world).save();
        return worlds.remove(world);
    }

    @Override
    public File getWorldContainer() {
        return dir;
    }

    @Override
    public Inventory createInventory(@Nullable InventoryHolder owner, int size, Component title) {
        return new StandInInventory(owner, size, title);
    }

    @Override
    public ItemFactory getItemFactory() {
        return itemFactory;
    }

    @Override
    public ScoreboardManager getScoreboardManager() {
        return scoreboardManager;
    }

    @Override
    public BlockData createBlockData(String data) {
        return StandInBlockData.parse(data);
    }

    @Override
    public BlockData createBlockData(Material material) {
        return StandInBlockData.of(material);
    }

    @Override
    public PlayerProfile createProfile(@Nullable UUID id, @Nullable String name) {
        return new StandInProfile(id, name);
    }

    @Override
    public boolean addRecipe(Recipe recipe) {
        NamespacedKey key = recipe instanceof ShapedRecipe shaped ? shaped.getKey() : ((ShapelessRecipe) recipe).getKey();
        return recipes.putIfAbsent(key, recipe) == null;
    }

    @Override
    public boolean removeRecipe(NamespacedKey key) {
        return recipes.remove(key) != null;
    }

    public @Nullable Recipe getRecipe(NamespacedKey key) {
        return recipes.get(key);
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        if (commandMap.dispatch(sender, commandLine)) return true;
        sender.sendMessage(Component.text("Unknown command. Type \"/help\" for help.", NamedTextColor.RED));
        return false;
    }

    @Override
    public int getCurrentTick() {
        return scheduler.getCurrentTick();
    }

    @Override
    public int getViewDistance() {
        // This is a fixed value, and so is the simulation distance below; neither is read from
        // server settings.
        return 10;
    }

    @Override
    public int getSimulationDistance() {
        return 10;
    }

    @Override
    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    @Override
    public boolean isStopping() {
        return stopping;
    }

    @Override
    public Component motd() {
        return motd;
    }

    @Override
    public void motd(Component motd) {
        this.motd = motd;
    }

    /**
     * The running server. Cloud reads the server's class name as a CraftBukkit one (it cuts off
     * "org.bukkit.craftbukkit" and "CraftServer"), so it needs a name of at least 33 characters, and it finds
     * getCommandMap declared on this very class.
     */
    private static final class ServerInstance extends StandInServer {

        private ServerInstance(File dir) {
            super(dir);
        }

        @Override
        public CommandMap getCommandMap() {
            return super.getCommandMap();
        }
    }
}
