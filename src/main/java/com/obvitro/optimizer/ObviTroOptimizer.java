/*
 * Keeps server load down by removing ground items, stuck arrows and surplus experience orbs,
 * requesting unloads of chunks far from players, and culling mobs in crowded chunks. Where the
 * World view-distance methods exist, it also steps view distance down under memory or tick
 * pressure and back up when the pressure eases. onEnable detects the environment and writes and
 * reads config. It then starts a TPS estimator and, if the engine is on, three scheduler timers
 * that share the config fields, cached default view distances, the TPS estimate and the GC
 * timestamp. Spawn listeners cap mobs and items per chunk as they appear, and one admin command
 * runs the same routines on demand, toggles the engine or reloads settings.
 */
package com.obvitro.optimizer;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Tameable;
import org.bukkit.entity.Villager;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.ItemSpawnEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/**
 * Acts as plugin, event listener and command handler at once, so onEnable registers this same
 * instance both for events and for the command.
 */
public class ObviTroOptimizer extends JavaPlugin implements Listener, CommandExecutor, TabCompleter {

    // Styling Variables
    private static final String PREFIX = ChatColor.DARK_GRAY + "[" + ChatColor.AQUA + ChatColor.BOLD + "ObviTro" + ChatColor.WHITE + "Optimizer" + ChatColor.DARK_GRAY + "] " + ChatColor.RESET;

    // Detected Environment Variables
    private String detectedMcVersion = "Unknown";
    /**
     * Set only when both reflective lookups and the initial read of every loaded world succeed;
     * every reflective call elsewhere is behind this flag or a try block.
     */
    private boolean paperViewDistanceSupported = false;
    /**
     * Looked up by reflection so the plugin still loads where World lacks these methods; stays
     * null when the lookup fails.
     */
    private Method getViewDistanceMethod;
    private Method setViewDistanceMethod;
    /**
     * Keyed by world name; holds the view distance each world had when first seen, which is both
     * the ceiling for raising and the value restored on disable or on /tmo auto off.
     */
    private final Map<String, Integer> defaultWorldViewDistances = new HashMap<>();

    // Optimization Configs
    private boolean autoEngineEnabled;
    private boolean autoClearItems;
    private int clearIntervalSeconds;
    private boolean clearArrows;
    private boolean clearExcessXpOrbs;
    private boolean protectNamedItems;
    private boolean protectShulkerBoxes;
    /**
     * Seconds; multiplied by 20 to get ticks when clear filters items by age.
     */
    private int minItemAgeSeconds;

    private boolean autoUnloadChunks;
    private int chunkUnloadIntervalSeconds;

    private boolean limitMobsPerChunk;
    private int maxMobsPerChunk;
    /**
     * Applies only in onItemSpawn; the periodic clear has no per-chunk item cap.
     */
    private int maxItemsPerChunk;

    // Auto Guard Data
    private boolean autoDynamicViewDistance;
    private int minDynamicViewDistance;
    private int ramWarningPercent;
    /**
     * Estimated TPS below this counts as pressure, alongside RAM at or above ramWarningPercent.
     */
    private double tpsWarningThreshold;

    // Tasks
    private BukkitTask clearTask;
    private BukkitTask chunkTask;
    private BukkitTask autoGuardTask;
    private BukkitTask tpsTask;

    // GC and Runtime Trackers
    private long lastGcTime = 0L;
    private static final long GC_COOLDOWN_MS = 90_000; // 1 minute 30 seconds
    private long lastTickTime = System.currentTimeMillis();
    /**
     * Starts at the ideal 20, so nothing reads as low TPS before the first measurement five
     * seconds in.
     */
    private double estimatedTps = 20.0;

    @Override
    public void onEnable() {
        // Step 1: API Detection
        detectServerEnvironment();

        // Step 2: Load Configuration
        setupDefaultConfig();
        // Defaults are written before reading, so every key exists in config.yml and
        // loadConfigValues clamps whatever the file holds.
        loadConfigValues();

        // Step 3: Register Events and Commands
        getServer().getPluginManager().registerEvents(this, this);
        // getCommand returns null when the command isn't declared in plugin.yml; registration is
        // then skipped rather than failing enable.
        if (getCommand("tokyomcoptimizer") != null) {
            getCommand("tokyomcoptimizer").setExecutor(this);
            getCommand("tokyomcoptimizer").setTabCompleter(this);
        }

        // Step 4: Start TPS tracker loop
        startTpsTracker();

        // Step 5: Start optimization routines based on config
        if (autoEngineEnabled) {
            // Only the engine switch gates the timers here; the spawn listeners check
            // autoEngineEnabled again on every event.
            startOptimizationTasks();
        }

        // Banner reports the detected game version, engine state and whether the reflective
        // view-distance methods were found.
        getLogger().info("================================================");
        getLogger().info("ObviTroOptimizer v.2.0.0");
        getLogger().info("Developer By ExampleDev");
        getLogger().info("Discord https://discord.example/invite");
        getLogger().info("------------------------------------------------");
        getLogger().info("Server Version: " + detectedMcVersion + " (Supports 1.21.5 - 26.3)");
        getLogger().info("Full Auto Mode: " + (autoEngineEnabled ? "ENABLED" : "DISABLED"));
        getLogger().info("Dynamic View-Distance: " + (paperViewDistanceSupported ? "Supported (Paper/Purpur)" : "Not Supported (Spigot)"));
        getLogger().info("================================================");
    }

    /**
     * Cancels the engine timers, puts each cached world back to its recorded view distance, then
     * stops the TPS tracker, which stopOptimizationTasks leaves running.
     */
    @Override
    public void onDisable() {
        // Step 1: Cancel all active tasks
        stopOptimizationTasks();

        // Step 2: Restore default view distance on Paper/Purpur
        restoreAllWorldViewDistances();

        // Step 3: Stop TPS tracker
        if (tpsTask != null) {
            tpsTask.cancel();
            tpsTask = null;
        }

        getLogger().info("ObviTroOptimizer v.2.0.0 has been safely disabled.");
    }

    /**
     * Detects server environment (Version and view distance APIs)
     */
    private void detectServerEnvironment() {
        // API check version
        String bukkitVersion = Bukkit.getBukkitVersion(); // e.g. "1.21.11-R0.1-SNAPSHOT"
        // The game version is the part before the first hyphen; without a hyphen the full server
        // version string is used, and detectedMcVersion is only ever displayed.
        if (bukkitVersion != null && bukkitVersion.contains("-")) {
            detectedMcVersion = bukkitVersion.split("-")[0];
        } else {
            detectedMcVersion = Bukkit.getVersion();
        }

        // Paper/Purpur view distance API check
        try {
            // getMethod throws NoSuchMethodException when either method is absent, which lands in
            // the catch and leaves the flag false.
            getViewDistanceMethod = World.class.getMethod("getViewDistance");
            setViewDistanceMethod = World.class.getMethod("setViewDistance", int.class);
            paperViewDistanceSupported = true;

            // Cache default view distances for all loaded worlds
            for (World world : Bukkit.getWorlds()) {
                // invoke returns a boxed Integer that is cast back to int; a failure here also
                // clears the flag, even though both methods were found.
                int currentVd = (int) getViewDistanceMethod.invoke(world);
                defaultWorldViewDistances.put(world.getName(), currentVd);
            }
        } catch (Exception ignored) {
            paperViewDistanceSupported = false;
        }
    }

    /**
     * addDefault only registers fallbacks; copyDefaults(true) copies missing keys into the live
     * config and saveConfig writes them out, leaving keys already in the file unchanged.
     */
    private void setupDefaultConfig() {
        FileConfiguration config = getConfig();
        config.addDefault("auto-engine.enabled", true);
        config.addDefault("auto-clear.enabled", true);
        config.addDefault("auto-clear.interval-seconds", 300);
        config.addDefault("auto-clear.clear-arrows", true);
        config.addDefault("auto-clear.clear-excess-xp-orbs", true);
        config.addDefault("auto-clear.protect-named-items", true);
        config.addDefault("auto-clear.protect-shulker-boxes", true);
        config.addDefault("auto-clear.min-item-age-seconds", 20);

        config.addDefault("chunk-optimizer.enabled", true);
        config.addDefault("chunk-optimizer.interval-seconds", 120);

        config.addDefault("entity-limiter.enabled", true);
        config.addDefault("entity-limiter.max-mobs-per-chunk", 32);
        config.addDefault("entity-limiter.max-items-per-chunk", 75);

        config.addDefault("auto-guard.dynamic-view-distance", true);
        config.addDefault("auto-guard.min-view-distance", 5);
        config.addDefault("auto-guard.ram-warning-percent", 82);
        config.addDefault("auto-guard.tps-warning-threshold", 17.0);

        config.options().copyDefaults(true);
        saveConfig();
    }

    private void loadConfigValues() {
        // reloadConfig re-reads config.yml from disk, so /tmo reload picks up edits made while the
        // server is running.
        reloadConfig();
        FileConfiguration config = getConfig();
        autoEngineEnabled = config.getBoolean("auto-engine.enabled", true);
        autoClearItems = config.getBoolean("auto-clear.enabled", true);
        // Clamped to at least 60 seconds: a configured 30 becomes 60.
        clearIntervalSeconds = Math.max(60, config.getInt("auto-clear.interval-seconds", 300));
        clearArrows = config.getBoolean("auto-clear.clear-arrows", true);
        clearExcessXpOrbs = config.getBoolean("auto-clear.clear-excess-xp-orbs", true);
        protectNamedItems = config.getBoolean("auto-clear.protect-named-items", true);
        protectShulkerBoxes = config.getBoolean("auto-clear.protect-shulker-boxes", true);
        minItemAgeSeconds = Math.max(0, config.getInt("auto-clear.min-item-age-seconds", 20));

        autoUnloadChunks = config.getBoolean("chunk-optimizer.enabled", true);
        chunkUnloadIntervalSeconds = Math.max(60, config.getInt("chunk-optimizer.interval-seconds", 120));

        limitMobsPerChunk = config.getBoolean("entity-limiter.enabled", true);
        // Floors of 10 mobs and 20 items stop a tiny or negative setting from emptying chunks.
        maxMobsPerChunk = Math.max(10, config.getInt("entity-limiter.max-mobs-per-chunk", 32));
        maxItemsPerChunk = Math.max(20, config.getInt("entity-limiter.max-items-per-chunk", 75));

        autoDynamicViewDistance = config.getBoolean("auto-guard.dynamic-view-distance", true);
        // Clamped to 3..10: a configured 1 becomes 3 and 15 becomes 10.
        minDynamicViewDistance = Math.max(3, Math.min(10, config.getInt("auto-guard.min-view-distance", 5)));
        // The RAM threshold is kept within 55..96 percent and the TPS threshold within 10.0..19.5,
        // so 99 reads as 96 and 5.0 as 10.0.
        ramWarningPercent = Math.min(96, Math.max(55, config.getInt("auto-guard.ram-warning-percent", 82)));
        tpsWarningThreshold = Math.min(19.5, Math.max(10.0, config.getDouble("auto-guard.tps-warning-threshold", 17.0)));
    }

    /**
     * Tracks TPS based on server ticks for auto-guard checks.
     */
    private void startTpsTracker() {
        // Resets the baseline so the first five-second sample is measured from scheduling time.
        // The tracker runs whether or not the engine is on, so status always has a current figure.
        lastTickTime = System.currentTimeMillis();
        // Runs every 5 seconds (100 ticks) to calculate average TPS
        tpsTask = new BukkitRunnable() {
            @Override
            public void run() {
                long now = System.currentTimeMillis();
                long elapsed = now - lastTickTime;
                lastTickTime = now;

                // elapsed can be zero if the clock hasn't advanced; skipping that sample avoids
                // dividing by zero and keeps the previous estimate.
                if (elapsed > 0) {
                    // 100 ticks divided by elapsed seconds: exactly 5000 ms gives 20.0 and 6250 ms
                    // gives 16.0; samples shorter than 5 s are capped at 20.
                    double tps = 100.0 / (elapsed / 1000.0);
                    estimatedTps = Math.min(20.0, Math.max(0.0, tps));
                }
            }
        }.runTaskTimer(this, 100L, 100L);
    }

    private void startOptimizationTasks() {
        // Cancels any running timers first, so calling this again from /tmo auto on or reload
        // never stacks duplicate tasks.
        stopOptimizationTasks();

        // Periodic Ground Item/Arrow Clearing Task
        if (autoClearItems) {
            clearTask = new BukkitRunnable() {
                // The counter belongs to this runnable instance, so each restart begins a full
                // interval again.
                private int countdown = clearIntervalSeconds;

                @Override
                public void run() {
                    // Runs once per second (every 20 ticks); warnings go out when 30, 10 and 5
                    // seconds remain, and the 60-second interval floor guarantees all three are
                    // reached.
                    if (countdown == 30 || countdown == 10 || countdown == 5) {
                        Bukkit.broadcastMessage(PREFIX + ChatColor.YELLOW + "Auto-cleaning ground items in " + ChatColor.RED + countdown + ChatColor.YELLOW + " seconds!");
                    }
                    // With an interval of 300 the sweep happens on the 301st run, after 300
                    // decrements, and then the counter resets.
                    if (countdown <= 0) {
                        int removed = clearGroundEntities();
                        if (removed > 0) {
                            Bukkit.broadcastMessage(PREFIX + ChatColor.GREEN + "Automatically removed " + ChatColor.AQUA + removed + ChatColor.GREEN + " ground items/arrows!");
                        }
                        countdown = clearIntervalSeconds;
                    } else {
                        countdown--;
                    }
                }
            }.runTaskTimer(this, 20L, 20L);
        }

        // Periodic Chunk Optimizing Task
        if (autoUnloadChunks) {
            // Seconds to ticks: the default 120 gives 2400 ticks, used as both the first delay and
            // the period.
            long ticks = chunkUnloadIntervalSeconds * 20L;
            chunkTask = new BukkitRunnable() {
                @Override
                public void run() {
                    int unloaded = unloadUnusedChunks();
                    // Periodic trimming happens here only when the chunk optimizer is on; the
                    // auto-guard also trims, but only under pressure.
                    int culled = limitMobsPerChunk ? trimOvercrowdedChunks() : 0;
                    if (unloaded > 0 || culled > 0) {
                        getLogger().info("[AutoOptimizer] Unloaded unused chunks: " + unloaded + " | Trimmed excess mobs: " + culled);
                    }
                }
            }.runTaskTimer(this, ticks, ticks);
        }

        // Auto-Guard Task (RAM Checks and Dynamic View Distance Adjustments)
        autoGuardTask = new BukkitRunnable() {
            @Override
            public void run() {
                // Scheduled whenever the engine starts, unlike the two toggled timers; each run
                // samples heap use and reuses the tracker's TPS estimate.
                double ramPercent = getRamUsagePercent();
                boolean highRam = ramPercent >= ramWarningPercent;
                boolean lowTps = estimatedTps < tpsWarningThreshold;

                // 1. Adjust Dynamic View Distance
                if (autoDynamicViewDistance && paperViewDistanceSupported) {
                    // Called on every run, not only under pressure, because it also raises view
                    // distance again once load falls.
                    adjustDynamicViewDistance(ramPercent, estimatedTps);
                }

                // 2. Passive cleanup routine if metrics breach limits
                if (highRam || lowTps) {
                    // The pressure sweep ignores the autoClearItems and autoUnloadChunks switches
                    // and calls every routine directly.
                    int cleared = clearGroundEntities();
                    int chunks = unloadUnusedChunks();
                    int culled = limitMobsPerChunk ? trimOvercrowdedChunks() : 0;

                    boolean gcTriggered = false;
                    // 3. Safe Auto GC Trigger (Only if RAM + 5% above threshold and cooldown is met)
                    if (ramPercent >= Math.min(92, ramWarningPercent + 5)) {
                        long now = System.currentTimeMillis();
                        if (now - lastGcTime >= GC_COOLDOWN_MS) {
                            lastGcTime = now;
                            System.gc();
                            gcTriggered = true;
                        }
                    }

                    getLogger().warning(String.format("[AutoGuard] RAM: %.1f%% | TPS: %.1f -> Cleared Entities: %d, Unloaded Chunks: %d, Trimmed Mobs: %d%s",
                            ramPercent, estimatedTps, cleared, chunks, culled, gcTriggered ? " + Auto-GC" : ""));
                }
            }
        }.runTaskTimer(this, 600L, 600L); // Runs every 30 seconds
    }

    private void stopOptimizationTasks() {
        if (clearTask != null) {
            clearTask.cancel();
            clearTask = null;
        }
        if (chunkTask != null) {
            chunkTask.cancel();
            chunkTask = null;
        }
        if (autoGuardTask != null) {
            autoGuardTask.cancel();
            autoGuardTask = null;
        }
    }

    // =========================================================================================================
    // Dynamic View Distance Logic
    // =========================================================================================================
    private void adjustDynamicViewDistance(double ramPercent, double tps) {
        for (World world : Bukkit.getWorlds()) {
            try {
                // Worlds loaded after enable get their default recorded on first sight here,
                // falling back to the server-wide view distance if the reflective read fails.
                int defaultVd = defaultWorldViewDistances.computeIfAbsent(world.getName(), n -> {
                    try { return (int) getViewDistanceMethod.invoke(world); } catch (Exception e) { return Bukkit.getViewDistance(); }
                });

                int currentVd = (int) getViewDistanceMethod.invoke(world);

                // Steps down by one per run and never below the minimum: from 10 with a minimum of
                // 5 it takes five runs, about two and a half minutes at the 30-second period.
                if ((ramPercent >= ramWarningPercent || tps < tpsWarningThreshold) && currentVd > minDynamicViewDistance) {
                    int newVd = Math.max(minDynamicViewDistance, currentVd - 1);
                    setViewDistanceMethod.invoke(world, newVd);
                } else if (ramPercent < ramWarningPercent - 15 && tps >= 19.2) {
                    if (currentVd < defaultVd) {
                        int newVd = Math.min(defaultVd, currentVd + 1);
                        setViewDistanceMethod.invoke(world, newVd);
                    }
                }
            } catch (Exception ignored) {}
        }
    }

    private void restoreAllWorldViewDistances() {
        // Without the reflective setter no distance was ever changed, so there is nothing to
        // restore.
        if (!paperViewDistanceSupported) return;
        for (World world : Bukkit.getWorlds()) {
            Integer defaultVd = defaultWorldViewDistances.get(world.getName());
            // Worlds that were never cached keep whatever distance they currently have.
            if (defaultVd != null) {
                try {
                    setViewDistanceMethod.invoke(world, defaultVd);
                } catch (Exception ignored) {}
            }
        }
    }

    // =========================================================================================================
    // Entity Limiters & Pre-Spawn Filtering
    // =========================================================================================================
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onCreatureSpawn(CreatureSpawnEvent event) {
        // Skipped entirely when the engine or the limiter is off; the config floor keeps
        // maxMobsPerChunk at least 10.
        if (!autoEngineEnabled || !limitMobsPerChunk) return;

        // Never limit custom, command or spawn egg spawns
        CreatureSpawnEvent.SpawnReason reason = event.getSpawnReason();
        // Only the remaining spawn reasons are capped; these three always pass through.
        if (reason == CreatureSpawnEvent.SpawnReason.CUSTOM || 
            reason == CreatureSpawnEvent.SpawnReason.COMMAND || 
            reason == CreatureSpawnEvent.SpawnReason.SPAWNER_EGG) {
            return;
        }

        LivingEntity entity = event.getEntity();
        if (entity instanceof Villager) { // Villagers are never limited
            return;
        }

        // Counts every non-player living entity already in the chunk, villagers and tamed animals
        // included, and cancels as soon as the count reaches the limit: with a max of 32, a chunk
        // already holding 32 refuses the new mob.
        Chunk chunk = event.getLocation().getChunk();
        int livingCount = 0;
        for (Entity e : chunk.getEntities()) {
            if (e instanceof LivingEntity && !(e instanceof Player)) {
                livingCount++;
                if (livingCount >= maxMobsPerChunk) {
                    event.setCancelled(true);
                    return;
                }
            }
        }
    }

    /**
     * Keeps the chunk near maxItemsPerChunk by deleting one existing item per spawn; protected
     * items count toward the total but are never chosen for removal.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onItemSpawn(ItemSpawnEvent event) {
        if (!autoEngineEnabled) return;
        Chunk chunk = event.getLocation().getChunk();
        int itemCount = 0;
        Item oldestSafeItem = null;

        for (Entity e : chunk.getEntities()) {
            if (e instanceof Item) {
                itemCount++;
                Item candidate = (Item) e;
                if (!isProtectedItem(candidate)) {
                    // The highest ticksLived wins, so the oldest unprotected item goes first; on a
                    // tie the item seen earlier is kept as the candidate.
                    if (oldestSafeItem == null || candidate.getTicksLived() > oldestSafeItem.getTicksLived()) {
                        oldestSafeItem = candidate;
                    }
                }
            }
        }

        // Removes at most one item per event, so a chunk far over the limit shrinks by one with
        // each new drop; if every item is protected, nothing is removed.
        if (itemCount > maxItemsPerChunk && oldestSafeItem != null) {
            oldestSafeItem.remove(); // Remove the oldest unprotected item when the chunk is over the limit
        }
    }

    /**
     * Used by both the spawn limiter and the ground clear, so the two protection toggles govern
     * both paths.
     */
    private boolean isProtectedItem(Item item) {
        if (item.getItemStack() == null) return false;

        // Check Shulker Boxes
        if (protectShulkerBoxes && item.getItemStack().getType().name().endsWith("SHULKER_BOX")) {
            return true;
        }

        // Check Custom Names (Renamed items)
        if (protectNamedItems && item.getItemStack().hasItemMeta() && item.getItemStack().getItemMeta().hasDisplayName()) {
            return true;
        }

        return false;
    }

    // =========================================================================================================
    // Core Clear & Optimization Execution
    // =========================================================================================================
    public int clearGroundEntities() {
        int removedCount = 0;
        // Seconds to ticks: the default 20 seconds means items younger than 400 ticks are left
        // alone.
        int minTicksLived = minItemAgeSeconds * 20;

        for (World world : Bukkit.getWorlds()) {
            // Reset for each world, so each world keeps its first 50 orbs in iteration order and
            // removes only those beyond that.
            int xpOrbCount = 0;
            for (Entity entity : world.getEntities()) {
                try {
                    if (entity instanceof Item) {
                        Item item = (Item) entity;
                        // The age and protection checks apply only to items; arrows and orbs
                        // follow their own rules below.
                        if (item.getTicksLived() < minTicksLived) continue;
                        if (isProtectedItem(item)) continue;
                        item.remove();
                        removedCount++;
                    } else if (clearArrows && entity instanceof Arrow) {
                        Arrow arrow = (Arrow) entity;
                        // Only arrows stuck in a block are removed; arrows still in flight are
                        // left.
                        if (arrow.isInBlock()) {
                            arrow.remove();
                            removedCount++;
                        }
                    } else if (clearExcessXpOrbs && entity instanceof ExperienceOrb) {
                        xpOrbCount++;
                        if (xpOrbCount > 50) {
                            entity.remove();
                            removedCount++;
                        }
                    }
                } catch (Exception ex) {
                    // A failure on one entity is logged and the sweep carries on with the next
                    // entity.
                    getLogger().warning("Error while clearing entity: " + ex.getMessage());
                }
            }
        }
        return removedCount;
    }

    public int trimOvercrowdedChunks() {
        int culled = 0;
        for (World world : Bukkit.getWorlds()) {
            for (Chunk chunk : world.getLoadedChunks()) {
                // Rebuilt for each chunk from the mobs that may be removed.
                List<LivingEntity> removableMobs = new ArrayList<>();
                int totalMobs = 0;

                for (Entity e : chunk.getEntities()) {
                    // totalMobs counts protected mobs too, so villagers, tamed and named mobs can
                    // push a chunk over the limit even though only other mobs are removed.
                    if (e instanceof LivingEntity && !(e instanceof Player)) {
                        totalMobs++;
                        if (e instanceof Villager) continue;
                        if (e instanceof Tameable && ((Tameable) e).isTamed()) continue;
                        if (e.getCustomName() != null) continue;
                        removableMobs.add((LivingEntity) e);
                    }
                }

                if (totalMobs > maxMobsPerChunk) {
                    int excess = totalMobs - maxMobsPerChunk;
                    // Removes either the excess or the number of removable mobs, whichever is
                    // smaller, in iteration order: 40 mobs with a max of 32 and 5 removable
                    // removes 5.
                    for (int i = 0; i < Math.min(excess, removableMobs.size()); i++) {
                        removableMobs.get(i).remove();
                        culled++;
                    }
                }
            }
        }
        return culled;
    }

    public int unloadUnusedChunks() {
        int unloadedCount = 0;
        // Keeps chunks within server view distance plus two chunks of any player: a view distance
        // of 10 gives 192 blocks, or 36864 squared. The server-wide value is used, not a world's
        // dynamically lowered one.
        int viewDistanceBlocks = (Bukkit.getViewDistance() + 2) * 16;
        // Compared as a square to avoid a square root for every player and chunk pair.
        double safeDistSquared = (double) viewDistanceBlocks * viewDistanceBlocks;

        for (World world : Bukkit.getWorlds()) {
            List<Player> players = world.getPlayers();

            for (Chunk chunk : world.getLoadedChunks()) {
                try {
                    // Force-loaded chunks are never requested for unload.
                    if (chunk.isForceLoaded()) continue;

                    boolean playerNearby = false;
                    // Shifting chunk coordinates left by 4 gives the block origin, and adding 8
                    // gives the centre: chunk -3 gives -48 + 8 = -40.
                    int chunkCenterX = (chunk.getX() << 4) + 8;
                    int chunkCenterZ = (chunk.getZ() << 4) + 8;

                    // Only horizontal distance counts and height is ignored; in a world with no
                    // players, every chunk that isn't force-loaded is requested.
                    for (Player player : players) {
                        double dx = player.getLocation().getX() - chunkCenterX;
                        double dz = player.getLocation().getZ() - chunkCenterZ;
                        double distSq = dx * dx + dz * dz;

                        if (distSq <= safeDistSquared) {
                            playerNearby = true;
                            break;
                        }
                    }

                    if (!playerNearby) {
                        // unloadChunkRequest only queues the chunk, so the count is of accepted
                        // requests, not of chunks already freed.
                        if (world.unloadChunkRequest(chunk.getX(), chunk.getZ())) {
                            unloadedCount++;
                        }
                    }
                } catch (Exception ex) {
                    getLogger().warning("Error while unloading chunk: " + ex.getMessage());
                }
            }
        }
        return unloadedCount;
    }

    /**
     * Heap in use (allocated minus free) as a share of the maximum heap, not of currently
     * allocated memory: 3 GiB used of a 4 GiB max gives 75.0.
     */
    private double getRamUsagePercent() {
        Runtime runtime = Runtime.getRuntime();
        long maxMemory = runtime.maxMemory();
        long usedMemory = runtime.totalMemory() - runtime.freeMemory();
        // Guards against dividing by a non-positive maximum.
        if (maxMemory <= 0) return 0.0;
        return (usedMemory * 100.0) / maxMemory;
    }

    // =========================================================================================================
    // Command Handlers
    // =========================================================================================================
    private void sendStatus(CommandSender sender) {
        Runtime runtime = Runtime.getRuntime();
        // 1048576 bytes is one MiB, and integer division rounds down.
        long maxMb = runtime.maxMemory() / 1048576L;
        long allocatedMb = runtime.totalMemory() / 1048576L;
        long freeMb = runtime.freeMemory() / 1048576L;
        long usedMb = allocatedMb - freeMb;
        double usagePercent = getRamUsagePercent();

        int totalChunks = 0;
        int totalEntities = 0;
        int totalLiving = 0;

        for (World world : Bukkit.getWorlds()) {
            totalChunks += world.getLoadedChunks().length;
            List<Entity> entities = world.getEntities();
            totalEntities += entities.size();
            for (Entity e : entities) {
                if (e instanceof LivingEntity && !(e instanceof Player)) {
                    // The mob figure skips players and tamed animals but, unlike the trim routine,
                    // still counts villagers and named mobs.
                    if (e instanceof Tameable && ((Tameable) e).isTamed()) continue;
                    totalLiving++;
                }
            }
        }

        // These colour bands are fixed here and don't follow the configured thresholds.
        ChatColor ramColor = usagePercent < 65.0 ? ChatColor.GREEN : (usagePercent < 82.0 ? ChatColor.YELLOW : ChatColor.RED);
        ChatColor tpsColor = estimatedTps >= 18.5 ? ChatColor.GREEN : (estimatedTps >= 16.0 ? ChatColor.YELLOW : ChatColor.RED);

        sender.sendMessage(ChatColor.DARK_GRAY + "========================================");
        sender.sendMessage(PREFIX + ChatColor.GOLD + "Server Status (v.2.0.0)");
        sender.sendMessage(ChatColor.GRAY + "• Developer: " + ChatColor.AQUA + "ExampleDev");
        sender.sendMessage(ChatColor.GRAY + "• Server Version: " + ChatColor.WHITE + detectedMcVersion + ChatColor.GRAY + " (1.21.5 - 26.3 Ready)");
        sender.sendMessage(ChatColor.GRAY + "• Auto Engine: " + (autoEngineEnabled ? ChatColor.GREEN + "ENABLED (ON)" : ChatColor.RED + "DISABLED (OFF)"));
        sender.sendMessage(ChatColor.GRAY + "• RAM Usage: " + ramColor + usedMb + " MB" + ChatColor.GRAY + " / " + ChatColor.WHITE + maxMb + " MB " + ramColor + String.format("(%.1f%%)", usagePercent));
        sender.sendMessage(ChatColor.GRAY + "• Estimated TPS: " + tpsColor + String.format("%.2f", estimatedTps));
        sender.sendMessage(ChatColor.GRAY + "• Loaded Chunks: " + ChatColor.AQUA + totalChunks);
        sender.sendMessage(ChatColor.GRAY + "• Total Entities: " + ChatColor.AQUA + totalEntities + ChatColor.GRAY + " (Mobs: " + ChatColor.WHITE + totalLiving + ChatColor.GRAY + ")");
        sender.sendMessage(ChatColor.DARK_GRAY + "========================================");
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Permission is checked before anything else, including the help text.
        if (!sender.hasPermission("obvitro.optimizer.admin")) {
            sender.sendMessage(PREFIX + ChatColor.RED + "You do not have permission to use this command!");
            return true;
        }

        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }

        // Locale.ROOT keeps lowercasing independent of the server's default locale.
        String sub = args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "status":
            case "ram":
                sendStatus(sender);
                break;
            case "auto":
                if (args.length >= 2) {
                    String mode = args[1].toLowerCase(Locale.ROOT);
                    if (mode.equals("on")) {
                        autoEngineEnabled = true;
                        // The switch is saved to config.yml, so the choice survives a restart.
                        getConfig().set("auto-engine.enabled", true);
                        saveConfig();
                        startOptimizationTasks();
                        sender.sendMessage(PREFIX + ChatColor.GREEN + "Auto Optimization Engine has been ENABLED!");
                    } else if (mode.equals("off")) {
                        autoEngineEnabled = false;
                        getConfig().set("auto-engine.enabled", false);
                        saveConfig();
                        stopOptimizationTasks();
                        // Turning the engine off also puts view distances back, since the
                        // auto-guard that lowered them no longer runs.
                        restoreAllWorldViewDistances();
                        sender.sendMessage(PREFIX + ChatColor.YELLOW + "Auto Optimization Engine has been DISABLED!");
                    } else {
                        sender.sendMessage(PREFIX + ChatColor.GRAY + "Usage: " + ChatColor.AQUA + "/tmo auto <on|off>");
                    }
                } else {
                    sender.sendMessage(PREFIX + ChatColor.GRAY + "Usage: " + ChatColor.AQUA + "/tmo auto <on|off>");
                }
                break;
            case "clear":
                int removed = clearGroundEntities();
                sender.sendMessage(PREFIX + ChatColor.GREEN + "Successfully removed " + ChatColor.AQUA + removed + ChatColor.GREEN + " ground items/arrows!");
                break;
            case "chunks":
                int unloaded = unloadUnusedChunks();
                sender.sendMessage(PREFIX + ChatColor.GREEN + "Requested unload for " + ChatColor.AQUA + unloaded + ChatColor.GREEN + " unused chunks to free up RAM!");
                break;
            case "gc":
                long now = System.currentTimeMillis();
                // Shares the cooldown with the auto-guard: 30 seconds after the last GC the wait
                // is (90000 - 30000) / 1000 = 60 seconds.
                if (now - lastGcTime < GC_COOLDOWN_MS) {
                    long waitSec = (GC_COOLDOWN_MS - (now - lastGcTime)) / 1000L;
                    sender.sendMessage(PREFIX + ChatColor.RED + "Please wait " + waitSec + " seconds before running GC again!");
                    return true;
                }
                lastGcTime = now;
                Runtime rt = Runtime.getRuntime();
                long beforeMb = (rt.totalMemory() - rt.freeMemory()) / 1048576L;
                System.gc();
                long afterMb = (rt.totalMemory() - rt.freeMemory()) / 1048576L;
                // Measured use can rise between the two readings; the difference is clamped so the
                // report never shows negative freed memory.
                long freedMb = Math.max(0L, beforeMb - afterMb);
                sender.sendMessage(PREFIX + ChatColor.GREEN + "Garbage Collection complete! " +
                        ChatColor.GRAY + "(Before: " + beforeMb + "MB -> After: " + afterMb + "MB | Freed: " + ChatColor.AQUA + freedMb + "MB" + ChatColor.GRAY + ")");
                break;
            case "reload":
                // Rereads the file, then restarts or stops the timers so new intervals and toggles
                // take effect; the TPS tracker keeps running throughout. Stopping the engine puts
                // view distances back, as /tmo auto off does.
                loadConfigValues();
                if (autoEngineEnabled) {
                    startOptimizationTasks();
                } else {
                    stopOptimizationTasks();
                    restoreAllWorldViewDistances();
                }
                sender.sendMessage(PREFIX + ChatColor.GREEN + "Successfully reloaded config.yml!");
                break;
            default:
                sendHelp(sender);
                break;
        }
        // Always returns true, so Bukkit never adds its own usage message; every path has already
        // replied.
        return true;
    }

    private void sendHelp(CommandSender sender) {
        sender.sendMessage(ChatColor.DARK_GRAY + "========================================");
        sender.sendMessage(PREFIX + ChatColor.GOLD + "Commands Help (v.2.0.0)");
        sender.sendMessage(ChatColor.AQUA + "/tmo status       " + ChatColor.GRAY + "- View RAM, TPS, Version, and Auto status");
        sender.sendMessage(ChatColor.AQUA + "/tmo auto <on|off>" + ChatColor.GRAY + "- Enable or disable the Auto Engine");
        sender.sendMessage(ChatColor.AQUA + "/tmo clear        " + ChatColor.GRAY + "- Clear ground items and arrows now");
        sender.sendMessage(ChatColor.AQUA + "/tmo chunks       " + ChatColor.GRAY + "- Unload unused chunks immediately");
        sender.sendMessage(ChatColor.AQUA + "/tmo gc           " + ChatColor.GRAY + "- Run safe Garbage Collection");
        sender.sendMessage(ChatColor.AQUA + "/tmo reload       " + ChatColor.GRAY + "- Reload config.yml settings");
        sender.sendMessage(ChatColor.DARK_GRAY + "========================================");
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Senders without permission get no suggestions.
        if (!sender.hasPermission("obvitro.optimizer.admin")) return Collections.emptyList();

        if (args.length == 1) {
            return filterMatches(Arrays.asList("status", "auto", "clear", "chunks", "gc", "reload"), args[0]);
        } else if (args.length == 2 && args[0].equalsIgnoreCase("auto")) {
            return filterMatches(Arrays.asList("on", "off"), args[1]);
        }
        return Collections.emptyList();
    }

    /**
     * Prefix match against the lower-cased input; the options are already lower case, so typing ST
     * suggests status, and empty input matches every option.
     */
    private List<String> filterMatches(List<String> options, String input) {
        List<String> matches = new ArrayList<>();
        String lower = input.toLowerCase(Locale.ROOT);
        for (String option : options) {
            if (option.startsWith(lower)) {
                matches.add(option);
            }
        }
        return matches;
    }
}
