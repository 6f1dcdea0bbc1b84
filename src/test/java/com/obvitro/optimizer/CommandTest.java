package com.obvitro.optimizer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * Start, the /tmo subcommands, tab completion and the permission check.
 */
class CommandTest extends PluginTestBase {

    @Test
    void startWritesEveryDefaultKeepsEditedKeysAndLogsBanner() throws Exception {
        // Only the mob cap is set before the start, and the checks expect every other default to
        // be added around it while 40 survives. Each check is a plain contains, so the section a
        // key sits in, as with the two interval-seconds values, isn't checked.
        start("entity-limiter:", "  max-mobs-per-chunk: 40");
        String config = Files.readString(configFile().toPath());
        for (String key : new String[] {"auto-engine:", "enabled: true", "interval-seconds: 300", "clear-arrows: true",
                "clear-excess-xp-orbs: true", "protect-named-items: true", "protect-shulker-boxes: true",
                "min-item-age-seconds: 20", "interval-seconds: 120", "max-mobs-per-chunk: 40", "max-items-per-chunk: 75",
                "dynamic-view-distance: true", "min-view-distance: 5", "ram-warning-percent: 82", "tps-warning-threshold: 17.0"}) {
            assertTrue(config.contains(key), key);
        }
        assertTrue(console().contains("[ObviTroOptimizer] Server Version: 1.21.11 (Supports 1.21.5 - 26.3)"));
        assertTrue(console().contains("[ObviTroOptimizer] Full Auto Mode: ENABLED"));
        assertTrue(console().contains("[ObviTroOptimizer] Dynamic View-Distance: Supported"));
    }

    @Test
    void helpForNoOrUnknownSubcommandAndStatusByBothNames() throws Exception {
        start();
        assertTrue(run("tmo").contains("Commands Help (v.2.0.0)"));
        // Dispatch drops the leading slash, and tokyomcoptimizer reaches the same command as an
        // alias, so an unknown subcommand prints the help too.
        assertTrue(run("/tokyomcoptimizer nonsense").contains("/tmo reload       - Reload config.yml settings"));
        // Both entities sit in chunk 0,0, which gives one loaded chunk, two entities and one mob,
        // since the item isn't a mob. No ticks have run yet, so the TPS still reads 20.00.
        run("summon zombie 1 1");
        run("summon item 1 1");
        for (String line : new String[] {"tmo status", "tmo ram"}) {
            String status = run(line);
            assertTrue(status.contains("• RAM Usage: "), status);
            assertTrue(status.contains("• Estimated TPS: 20.00"), status);
            assertTrue(status.contains("• Loaded Chunks: 1"), status);
            assertTrue(status.contains("• Total Entities: 2 (Mobs: 1)"), status);
        }
    }

    @Test
    void autoOffAndOnSaveTheSwitchAndStopAndStartTimersOnce() throws Exception {
        start();
        assertTrue(run("tmo auto off").endsWith("Auto Optimization Engine has been DISABLED!"));
        assertTrue(Files.readString(configFile().toPath()).contains("enabled: false"));
        // 6020 ticks pass the whole 300-second cycle, so a running clear timer would have warned
        // by now.
        ticks(6020);
        assertFalse(console().contains("Auto-cleaning"));
        // Switching on twice, the second time in capitals, must still leave one timer: 5420 ticks
        // reach the 30-second warning once, and two timers would log it twice.
        run("tmo auto on");
        assertTrue(run("tmo auto ON").endsWith("Auto Optimization Engine has been ENABLED!"));
        assertFalse(Files.readString(configFile().toPath()).contains("enabled: false"));
        ticks(5420);
        assertEquals(1, count("Auto-cleaning ground items in 30 seconds!"));
        assertEquals("[ObviTroOptimizer] Usage: /tmo auto <on|off>", run("tmo auto"));
        assertEquals("[ObviTroOptimizer] Usage: /tmo auto <on|off>", run("tmo auto maybe"));
    }

    @Test
    void gcReportsMemoryThenAsksToWait() throws Exception {
        start();
        assertTrue(run("tmo gc").matches("\\[ObviTroOptimizer\\] Garbage Collection complete! \\(Before: \\d+MB -> After: \\d+MB \\| Freed: \\d+MB\\)"));
        // The second call falls inside the 90-second wait, and either 89 or 90 is accepted as the
        // remainder.
        assertTrue(run("tmo gc").matches("\\[ObviTroOptimizer\\] Please wait (89|90) seconds before running GC again!"));
    }

    @Test
    void reloadReadsEditsClampsThemAndRestartsTimersOnce() throws Exception {
        start();
        writeConfig("auto-clear:", "  interval-seconds: 30", "chunk-optimizer:", "  interval-seconds: 5",
                "entity-limiter:", "  max-mobs-per-chunk: 2", "  max-items-per-chunk: -1",
                "auto-guard:", "  min-view-distance: 1", "  ram-warning-percent: 99", "  tps-warning-threshold: 5.0");
        // Every value written above is out of range, and each assertion gives the bound it is
        // pulled to: 30 and 5 rise to 60, -1 items to 20, and 99 percent drops to 96.
        assertEquals("[ObviTroOptimizer] Successfully reloaded config.yml!", run("tmo reload"));
        assertEquals(60, field("clearIntervalSeconds"));
        assertEquals(60, field("chunkUnloadIntervalSeconds"));
        assertEquals(10, field("maxMobsPerChunk"));
        assertEquals(20, field("maxItemsPerChunk"));
        assertEquals(3, field("minDynamicViewDistance"));
        assertEquals(96, field("ramWarningPercent"));
        assertEquals(10.0, field("tpsWarningThreshold"));
        // These values test the other ends of the auto-guard ranges: 15 drops to 10, 10 rises to
        // 55 and 25 drops to 19.5. With no auto-clear section, the clear interval falls back to
        // 300 seconds.
        writeConfig("auto-guard:", "  min-view-distance: 15", "  ram-warning-percent: 10", "  tps-warning-threshold: 25");
        run("tmo reload");
        assertEquals(10, field("minDynamicViewDistance"));
        assertEquals(55, field("ramWarningPercent"));
        assertEquals(19.5, field("tpsWarningThreshold"));
        // A 300-second countdown again after the second reload: one 30-second warning, at the 271st second.
        ticks(5400);
        assertFalse(console().contains("Auto-cleaning"));
        ticks(20);
        // A count of one shows the two reloads left a single clear timer.
        assertEquals(1, count("Auto-cleaning ground items in 30 seconds!"));
    }

    @Test
    void completesSubcommandsAndAutoModes() throws Exception {
        start();
        assertEquals("status", run("tmo st\t"));
        assertEquals("status auto clear chunks gc reload", run("tmo \t"));
        assertEquals("on off", run("tmo auto \t"));
        // Both the subcommand and the typed prefix match regardless of case.
        assertEquals("off", run("tmo AUTO OF\t"));
    }

    @Test
    void senderWithoutPermissionIsRefusedEverySubcommandAndCompletion() throws Exception {
        start();
        for (String sub : new String[] {"", " status", " auto off", " clear", " chunks", " gc", " reload"}) {
            assertEquals("[ObviTroOptimizer] You do not have permission to use this command!", runAs(false, "tmo" + sub));
        }
        // The refused auto off changed nothing.
        assertTrue(run("tmo status").contains("Auto Engine: ENABLED (ON)"));
        // A refused completion lists nothing, which joins to an empty reply.
        assertEquals("", runAs(false, "tmo \t"));
        assertEquals("", runAs(false, "tmo auto \t"));
    }

    /**
     * assertEquals(60, field(...)) compares boxed values, so the field has to be an int (and a
     * double for 10.0) for the two to be equal.
     */
    private Object field(String name) throws ReflectiveOperationException {
        Field field = ObviTroOptimizer.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(plugin);
    }
}
