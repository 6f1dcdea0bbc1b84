package com.obvitro.optimizer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.junit.jupiter.api.Test;

/**
 * The TPS estimator and the three engine timers, driven by the server's tick step.
 */
class TimersTest extends PluginTestBase {

    /**
     * Runs up to the next 100-tick TPS sample with a pause of real time before it: 6000 ms makes
     * the sample read about 16.7, under the 17.0 threshold, and 5 ms makes it read 20, where 100
     * ticks alone can take under a millisecond, a sample the tracker skips.
     */
    private void ticksWithPause(int count, long millis) throws InterruptedException {
        // The sleep comes before the last tick so that it falls inside the sample that tick
        // closes.
        ticks(count - 1);
        Thread.sleep(millis);
        ticks(1);
    }

    private void assertViewDistances(int expected) {
        for (World world : Bukkit.getWorlds()) {
            assertEquals(expected, world.getViewDistance(), world.getName());
        }
    }

    @Test
    void tpsEstimatorFeedsStatusEvery100Ticks() throws Exception {
        start();
        // 100 ticks over about 6 s give about 16.7 TPS, and the window from 14 to 17 leaves room
        // for the time the ticks themselves take.
        ticksWithPause(100, 6000);
        Matcher tps = Pattern.compile("Estimated TPS: (\\d+\\.\\d\\d)").matcher(run("tmo status"));
        assertTrue(tps.find());
        double estimate = Double.parseDouble(tps.group(1));
        assertTrue(estimate > 14.0 && estimate < 17.0, tps.group(1));
    }

    @Test
    void autoClearWarnsAt30And10And5SecondsThenSweepsAndStartsOver() throws Exception {
        // A 60-second interval is 1200 ticks. Nothing is logged in the first 600, and the next 620
        // run past the three warnings and the sweep.
        start("auto-clear:", "  interval-seconds: 60");
        // By the sweep this item is past the default 20-second minimum age, so it counts along
        // with the stuck arrow.
        run("summon item 5 5");
        run("summon arrow 5 5 inblock=true");
        ticks(600);
        assertFalse(console().contains("Auto-cleaning"));
        ticks(620);
        String log = console();
        int thirty = log.indexOf("[ObviTroOptimizer] Auto-cleaning ground items in 30 seconds!");
        int ten = log.indexOf("Auto-cleaning ground items in 10 seconds!");
        int five = log.indexOf("Auto-cleaning ground items in 5 seconds!");
        int swept = log.indexOf("[ObviTroOptimizer] Automatically removed 2 ground items/arrows!");
        assertTrue(0 <= thirty && thirty < ten && ten < five && five < swept, log);
        assertTrue(world(0).getEntities().isEmpty());
        // The second round removes nothing, so it warns without a removal line.
        ticks(1220);
        assertEquals(2, count("in 5 seconds!"));
        assertEquals(1, count("Automatically removed"));
    }

    @Test
    void chunkOptimizerUnloadsAndTrimsEveryInterval() throws Exception {
        start("chunk-optimizer:", "  interval-seconds: 60");
        run("summon player 0 0");
        for (int i = 0; i < 35; i++) {
            run("summon zombie 3 3");
        }
        run("summon item 1000 0");
        // The 60-second interval ends on tick 1200, so 1199 ticks leave no report.
        ticks(1199);
        assertFalse(console().contains("[AutoOptimizer]"));
        ticks(1);
        // 35 zombies share the player's chunk, and trimming three leaves 32. The far item's chunk
        // is unloaded with it, so the player and 32 zombies remain.
        assertTrue(console().contains("[ObviTroOptimizer] [AutoOptimizer] Unloaded unused chunks: 1 | Trimmed excess mobs: 3"));
        assertEquals(33, world(0).getEntities().size());
        ticks(1200);
        // The second round has nothing to unload or trim, and the test expects it to log nothing.
        assertEquals(1, count("[AutoOptimizer]"));
    }

    @Test
    void autoGuardStepsViewDistanceDownToTheFloorAndBackUpToTheDefault() throws Exception {
        start("auto-guard:", "  min-view-distance: 9");
        run("summon item 5 5");
        // The slow sample ends on the guard's check. View distance drops from 10 to the floor of
        // 9, and the 600-tick-old item goes along with its now empty chunk.
        ticksWithPause(600, 6000);
        assertViewDistances(9);
        assertTrue(console().matches("(?s).*WARNING \\[ObviTroOptimizer\\] \\[AutoGuard\\] RAM: \\d+\\.\\d% \\| TPS: 1[4-6]\\.\\d"
                + " -> Cleared Entities: 1, Unloaded Chunks: 1, Trimmed Mobs: 0\n.*"), console());
        // A second slow sample keeps the distance at the floor of 9.
        ticksWithPause(600, 6000);
        assertViewDistances(9);
        ticksWithPause(600, 5);
        assertViewDistances(10);
        // Fast ticks alone give no sample, so nothing changes here. In all, the log holds two
        // view-distance lines, one down and one up, and two guard reports.
        ticks(600);
        assertEquals(2, count("View distance of world is now"));
        assertEquals(2, count("[AutoGuard]"));
    }

    @Test
    void autoOffReloadWithEngineOffAndStopPutEveryWorldBackToItsDistanceAndStopTimers() throws Exception {
        start();
        Bukkit.getWorlds().forEach(world -> world.setViewDistance(6));
        run("tmo auto off");
        // Turning the engine off puts every world back to the server's 10.
        assertViewDistances(10);
        run("tmo auto on");
        Bukkit.getWorlds().forEach(world -> world.setViewDistance(6));
        writeConfig("auto-engine:", "  enabled: false");
        run("tmo reload");
        assertViewDistances(10);
        run("tmo auto on");
        Bukkit.getWorlds().forEach(world -> world.setViewDistance(6));
        run("stop");
        assertViewDistances(10);
        assertTrue(console().contains("[ObviTroOptimizer] ObviTroOptimizer v.2.0.0 has been safely disabled."));
        // After stop, no clear warning appears even past the 300-second interval.
        ticks(6100);
        assertFalse(console().contains("Auto-cleaning"));
    }
}
