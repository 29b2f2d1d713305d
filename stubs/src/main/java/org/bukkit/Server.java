// Stand-in for the Minecraft server (see README): a console that loads the plug-ins in plugins/,
// keeps two worlds, and fires the events and commands a server owner would cause. Not a server.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.world.ChunkPopulateEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * In Bukkit, Server is an interface implemented by the server software. Here it is a concrete
 * class that also loads plug-in jars and reads console lines.
 */
public class Server {
    private static final int SPAWN_RADIUS = 12; // chunks around chunk 0,0 populated at start
    private static final Logger LOG = Logger.getLogger("Server");

    private final File folder;
    private final PrintStream out;
    private final List<World> worlds = List.of(new World("world", World.Environment.NORMAL),
            new World("world_nether", World.Environment.NETHER));
    private final PluginManager pluginManager = new PluginManager();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, JavaPlugin> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final Map<String, Player> players = new HashMap<>();
    private final CommandSender console = new ConsoleCommandSender();
    private List<Runnable> tasks = new ArrayList<>();

    public Server(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        Bukkit.setServer(this);
    }

    /** Run from a server folder; reads console lines until stop or the end of input. */
    public static void main(String[] args) throws IOException {
        Server server = new Server(new File("."), System.out);
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (!server.console(line)) return;
        }
        server.stop();
    }

    public PluginManager getPluginManager() { return pluginManager; }

    public List<World> getWorlds() { return worlds; }

    public World getWorld(String name) {
        return worlds.stream().filter(world -> world.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public String getPermissionDefault(String permission) {
        return permissionDefaults.getOrDefault(permission, "op");
    }

    /**
     * There is no game loop here. Queued tasks run only at the end of start and after each console
     * line, not on timed ticks as with Bukkit's scheduler.
     */
    public void runNextTick(Runnable task) {
        tasks.add(task);
    }

    /** Prints a message to the console, its colour codes stripped. */
    public void print(String message) {
        out.println(message.replaceAll("\u00a7.", ""));
    }

    public void start() throws IOException {
        for (World world : worlds) world.load(folder);
        File[] jars = new File(folder, "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            try {
                load(jar);
            } catch (Exception e) {
                LOG.log(Level.SEVERE, "Could not load " + jar, e);
            }
        }
        for (JavaPlugin plugin : plugins) plugin.onEnable();
        for (World world : worlds) populate(world, 0, 0, SPAWN_RADIUS);
        tick();
        print("Started with " + plugins.size() + " plug-in(s). Commands: join, tp, sudo, op, deop, open, stop, or a plug-in command.");
    }

    private void load(File jar) throws Exception {
        Map<String, Object> description;
        try (JarFile file = new JarFile(jar); InputStream in = file.getInputStream(file.getEntry("plugin.yml"))) {
            description = new Yaml().load(in);
        }
        String name = String.valueOf(description.get("name"));
        ClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, Server.class.getClassLoader());
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(String.valueOf(description.get("main")))
                .getDeclaredConstructor().newInstance();
        plugin.init(this, name, jar, new File(new File(folder, "plugins"), name));
        if (description.get("commands") instanceof Map<?, ?> declared) {
            // Only the command names from plugin.yml are registered, not their aliases. dispatch
            // calls onCommand without testing a command's declared permission, whereas Bukkit
            // handles both itself.
            declared.keySet().forEach(command -> commands.put(String.valueOf(command).toLowerCase(Locale.ROOT), plugin));
        }
        if (description.get("permissions") instanceof Map<?, ?> declared) {
            declared.forEach((permission, details) -> {
                if (details instanceof Map<?, ?> map && map.get("default") != null) {
                    permissionDefaults.put(String.valueOf(permission), String.valueOf(map.get("default")).toLowerCase(Locale.ROOT));
                }
            });
        }
        plugins.add(plugin);
    }

    /** Runs one console line; false once the server has stopped. */
    public boolean console(String line) {
        String[] args = line.trim().replaceFirst("^/", "").split("\\s+");
        try {
            switch (args[0].toLowerCase(Locale.ROOT)) {
                case "":
                    break;
                case "stop":
                    stop();
                    return false;
                case "join":
                    int surface = worlds.get(0).getHighestBlockYAt(0, 0) + 1;
                    Player joined = new Player(args[1], new Location(worlds.get(0), 0, surface, 0));
                    // A player who joins here is always op, unlike a real server, where only
                    // players on the ops list are.
                    joined.setOp(true);
                    players.put(args[1], joined);
                    print(args[1] + " joined at 0 " + surface + " 0 in world");
                    break;
                case "tp":
                    Player player = player(args[1]);
                    World to = args.length > 5 ? getWorld(args[5]) : player.getWorld();
                    if (to == null) throw new IllegalArgumentException("no world " + args[5]);
                    Location location = new Location(to, Double.parseDouble(args[2]), Double.parseDouble(args[3]), Double.parseDouble(args[4]));
                    player.teleport(location);
                    populate(to, location.getBlockX() >> 4, location.getBlockZ() >> 4, 2);
                    print("Teleported " + args[1] + " to " + args[2] + " " + args[3] + " " + args[4] + " in " + to.getName());
                    break;
                case "sudo":
                    dispatch(player(args[1]), Arrays.copyOfRange(args, 2, args.length));
                    break;
                case "op":
                case "deop":
                    player(args[1]).setOp(args[0].equalsIgnoreCase("op"));
                    print(args[1] + (args[0].equalsIgnoreCase("op") ? " is op" : " is no longer op"));
                    break;
                case "open":
                    open(player(args[1]).getWorld().getBlockAt(Integer.parseInt(args[2]), Integer.parseInt(args[3]), Integer.parseInt(args[4])));
                    break;
                default:
                    dispatch(console, args);
            }
        } catch (RuntimeException | IOException e) {
            LOG.log(Level.WARNING, "Error in '" + line + "'", e);
            print("Error: " + e.getMessage());
        }
        tick();
        return true;
    }

    public void stop() throws IOException {
        for (JavaPlugin plugin : plugins) plugin.onDisable();
        for (World world : worlds) world.save(folder);
        print("Stopped.");
    }

    private Player player(String name) {
        Player player = players.get(name);
        if (player == null) throw new IllegalArgumentException("no player " + name + " has joined");
        return player;
    }

    private void dispatch(CommandSender sender, String[] args) {
        JavaPlugin plugin = commands.get(args[0].toLowerCase(Locale.ROOT));
        if (plugin == null) {
            sender.sendMessage("Unknown command: " + args[0]);
            return;
        }
        plugin.onCommand(sender, new Command(args[0].toLowerCase(Locale.ROOT)), args[0], Arrays.copyOfRange(args, 1, args.length));
    }

    /** Opens a chest or barrel as a player does, then prints its slots. */
    private void open(Block block) {
        String at = block.getType() + " at " + block.getX() + " " + block.getY() + " " + block.getZ();
        if (!(block.getState() instanceof Container container)) {
            print(at + " is no container");
            return;
        }
        Inventory inventory = container.getInventory();
        pluginManager.callEvent(new InventoryOpenEvent(inventory));
        print(at + (inventory.isEmpty() ? " is empty" : " holds:"));
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item == null) continue;
            Map<Enchantment, Integer> enchantments = item.getEnchantments();
            if (item.getItemMeta() instanceof EnchantmentStorageMeta book) enchantments.putAll(book.getStoredEnchants());
            print("  slot " + slot + ": " + item.getType() + " x" + item.getAmount() + (enchantments.isEmpty() ? "" : " " + enchantments));
        }
    }

    private void populate(World world, int chunkX, int chunkZ, int radius) {
        for (int x = chunkX - radius; x <= chunkX + radius; x++) {
            for (int z = chunkZ - radius; z <= chunkZ + radius; z++) {
                if (world.populate(x, z)) pluginManager.callEvent(new ChunkPopulateEvent(new Chunk(world, x, z)));
            }
        }
    }

    private void tick() {
        List<Runnable> due = tasks;
        tasks = new ArrayList<>();
        due.forEach(Runnable::run);
    }
}
