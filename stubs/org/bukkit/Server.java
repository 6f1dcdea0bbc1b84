/*
 * Stand-in for a Paper server, not the real one: it keeps three worlds, loads the plug-in from
 * plugin.yml, ticks its timers, fires the two spawn events and reads console lines. Run it with
 * `mvn -q compile exec:java`; tests drive the same class through tick() and dispatch().
 */
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.entity.Wolf;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.event.entity.ItemSpawnEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.yaml.snakeyaml.Yaml;

public class Server {

    private final File folder;
    private final PrintStream out;
    final List<World> worlds = new ArrayList<>();
    private final PluginManager pluginManager = new PluginManager();
    /**
     * Keyed by command name and by each alias.
     */
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<BukkitRunnable> tasks = new ArrayList<>();
    private JavaPlugin plugin;
    private long currentTick;
    private int tickRate = 20;
    private boolean running = true;

    /**
     * The console holds every permission and prints each message with its colour codes stripped.
     */
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            out.println(message.replaceAll("\u00a7.", ""));
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    };

    public Server(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        // Every server starts with the same three empty worlds, whereas a real server loads its
        // worlds from its folder.
        for (String name : List.of("world", "world_nether", "world_the_end")) {
            worlds.add(new World(this, name));
        }
        Bukkit.server = this;
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."), System.out);
        server.loadPlugin();
        // Console lines are read on their own thread and handled between ticks.
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line);
                }
            } catch (IOException ignored) {
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        // A fixed rate: each tick is due one period after the previous one was due, so a late
        // tick doesn't push the next ones back.
        long due = System.nanoTime();
        while (server.running) {
            for (String line = lines.poll(); line != null && server.running; line = lines.poll()) {
                server.dispatch(server.console, line);
            }
            if (!server.running) break;
            server.tick();
            due += 1_000_000_000L / server.tickRate;
            long wait = due - System.nanoTime();
            if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
        }
    }

    /**
     * Loads the plug-in as a server does: plugin.yml names its main class and its commands.
     */
    @SuppressWarnings("unchecked")
    public JavaPlugin loadPlugin() throws Exception {
        Map<String, Object> description;
        try (InputStream in = Server.class.getResourceAsStream("/plugin.yml")) {
            description = new Yaml().load(in);
        }
        Map<String, PluginCommand> declared = new HashMap<>();
        Map<String, Map<String, Object>> declarations = (Map<String, Map<String, Object>>) description.get("commands");
        declarations.forEach((name, settings) -> {
            PluginCommand command = new PluginCommand();
            declared.put(name, command);
            commands.put(name, command);
            for (Object alias : (List<Object>) settings.get("aliases")) {
                commands.put(alias.toString(), command);
            }
        });
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, (String) description.get("name"), declared);
        plugin.onEnable();
        return plugin;
    }

    /**
     * One server tick: runs every timer due now, in the order the timers were scheduled.
     */
    public void tick() {
        currentTick++;
        for (BukkitRunnable task : new ArrayList<>(tasks)) {
            task.tick(currentTick);
        }
        tasks.removeIf(BukkitRunnable::isCancelled);
    }

    /**
     * Handles one console line for the sender; a line ending in a Tab prints completions instead.
     */
    public void dispatch(CommandSender sender, String line) {
        String text = line.startsWith("/") ? line.substring(1) : line;
        boolean complete = text.endsWith("\t");
        String[] words = (complete ? text.substring(0, text.length() - 1) : text.trim()).split(" +", -1);
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        try {
            if (command != null && complete) {
                sender.sendMessage(String.join(" ", command.tabComplete(sender, words[0], args)));
            } else if (command != null) {
                command.execute(sender, words[0], args);
            } else if (words[0].equals("summon")) {
                summon(sender, args);
            } else if (words[0].equals("forceload") && args[0].equals("add")) {
                Location location = new Location(worlds.get(0), Double.parseDouble(args[1]), Double.parseDouble(args[2]));
                location.getChunk().forceLoaded = true;
                sender.sendMessage("Chunk " + location.chunkX() + " " + location.chunkZ() + " is force loaded");
            } else if (words[0].equals("tick") && args[0].equals("rate")) {
                tickRate = Integer.parseInt(args[1]);
                sender.sendMessage("Tick rate set to " + tickRate);
            } else if (words[0].equals("stop")) {
                // stop only disables the plug-in and ends the main loop, so tick() still works
                // afterwards. A real stop also saves and unloads the worlds.
                plugin.onDisable();
                running = false;
            } else if (!text.isBlank()) {
                sender.sendMessage("Unknown command");
            }
        } catch (RuntimeException e) {
            sender.sendMessage("Could not run '" + line.trim() + "': " + e);
        }
    }

    /**
     * summon TYPE X Z [world=..] [material=..] [name=..] [tamed=true] [inblock=true] [reason=..]
     */
    private void summon(CommandSender sender, String[] args) {
        Map<String, String> keys = new HashMap<>();
        for (String pair : Arrays.copyOfRange(args, 3, args.length)) {
            keys.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        World world = worlds.stream().filter(w -> w.getName().equals(keys.getOrDefault("world", "world"))).findFirst().orElseThrow();
        Location location = new Location(world, Double.parseDouble(args[1]), Double.parseDouble(args[2]));
        String name = keys.get("name");
        Entity entity;
        EntitySpawnEvent event = null;
        if (args[0].equals("item")) {
            Material material = Material.valueOf(keys.getOrDefault("material", "STONE").toUpperCase(Locale.ROOT));
            entity = new Item(location, new ItemStack(material, name));
            event = new ItemSpawnEvent((Item) entity);
        } else if (args[0].equals("arrow")) {
            // Arrows, orbs and players are added here without any event. Paper, by contrast, fires
            // an EntitySpawnEvent when an entity such as an orb is added to a world.
            entity = new Arrow(location, "true".equals(keys.get("inblock")));
        } else if (args[0].equals("experience_orb")) {
            entity = new ExperienceOrb(location);
        } else if (args[0].equals("player")) {
            entity = new Player(location, name);
        } else {
            LivingEntity mob = args[0].equals("villager") ? new Villager(location, name)
                    : args[0].equals("wolf") ? new Wolf(location, name, "true".equals(keys.get("tamed")))
                    : new LivingEntity(location, name);
            // Without a reason= key, a mob spawns with COMMAND, the reason Paper gives to /summon.
            // The reason key itself exists only in this stub.
            CreatureSpawnEvent.SpawnReason reason = CreatureSpawnEvent.SpawnReason.valueOf(keys.getOrDefault("reason", "COMMAND").toUpperCase(Locale.ROOT));
            entity = mob;
            event = new CreatureSpawnEvent(mob, reason);
        }
        if (event != null) {
            pluginManager.callEvent(event);
            if (event.isCancelled()) {
                sender.sendMessage("Could not summon " + args[0] + ": the spawn was cancelled");
                return;
            }
        }
        world.addEntity(entity);
        sender.sendMessage("Summoned " + args[0] + " at " + args[1] + " " + args[2] + " in " + world.getName());
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    /**
     * The server's folder, under which plugins/ lies.
     */
    public File getWorldContainer() {
        return folder;
    }

    public long getCurrentTick() {
        return currentTick;
    }

    public void schedule(BukkitRunnable task) {
        tasks.add(task);
    }
}
