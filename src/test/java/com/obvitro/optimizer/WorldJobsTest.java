package com.obvitro.optimizer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Wolf;
import org.junit.jupiter.api.Test;

/**
 * /tmo clear, /tmo chunks, the two spawn limiters and the crowded-chunk trim, with entities
 * placed by the console's summon.
 */
class WorldJobsTest extends PluginTestBase {

    private static final String CANCELLED = "the spawn was cancelled";

    private void summon(int count, String line) {
        for (int i = 0; i < count; i++) {
            // A cancelled spawn replies "Could not summon", which fails this check.
            assertTrue(run("summon " + line).startsWith("Summoned"), line);
        }
    }

    @Test
    void clearRemovesOldUnprotectedItemsStuckArrowsAndOrbsPastFiftyAWorld() throws Exception {
        start();
        summon(2, "item 5 5");
        summon(1, "item 5 5 name=Sword");
        summon(1, "item 5 5 material=BLUE_SHULKER_BOX");
        summon(1, "arrow 5 5 inblock=true");
        summon(1, "arrow 5 5");
        summon(55, "experience_orb 5 5");
        summon(50, "experience_orb 5 5 world=world_nether");
        ticks(399);
        summon(1, "item 5 5");
        // This tick makes the first items exactly 400 ticks old, the 20-second default age, and
        // that already counts as old enough.
        ticks(1);
        // Two 400-tick-old stones, the stuck arrow and five orbs of the overworld; the item that
        // spawned 399 ticks later is too young.
        assertEquals("[ObviTroOptimizer] Successfully removed 8 ground items/arrows!", run("tmo clear"));
        // 62 overworld entities less 8 leave 54. The nether's 50 orbs aren't over the limit, so
        // they all stay.
        assertEquals(54, world(0).getEntities().size());
        assertEquals(50, world(1).getEntities().size());
    }

    @Test
    void clearSwitchesTurnProtectionsAndArrowAndOrbRulesOff() throws Exception {
        start("auto-clear:", "  protect-named-items: false", "  protect-shulker-boxes: false",
                "  clear-arrows: false", "  clear-excess-xp-orbs: false", "  min-item-age-seconds: 0");
        summon(1, "item 5 5 name=Sword");
        summon(1, "item 5 5 material=SHULKER_BOX");
        summon(1, "arrow 5 5 inblock=true");
        summon(51, "experience_orb 5 5");
        // Only the named item and the shulker box go. The stuck arrow and all 51 orbs stay,
        // leaving 52 of 54.
        assertEquals("[ObviTroOptimizer] Successfully removed 2 ground items/arrows!", run("tmo clear"));
        assertEquals(52, world(0).getEntities().size());
    }

    @Test
    void chunksUnloadsChunksFarFromEveryPlayerButNeverForceLoadedOnes() throws Exception {
        start();
        summon(1, "player 0 0");
        summon(1, "zombie 180 0");
        summon(1, "zombie 200 0");
        // This zombie's chunk is the other one unloaded, as no player is in that world.
        summon(1, "zombie -200 0 world=world_nether");
        run("forceload add 1000 1000");
        summon(1, "item 1000 1000");
        // Centres at 184 and 200 blocks from the player: the second is past (10 + 2) x 16 = 192.
        assertEquals("[ObviTroOptimizer] Requested unload for 2 unused chunks to free up RAM!", run("tmo chunks"));
        String status = run("tmo status");
        // The chunks left are the player's, the one holding the zombie at 180 and the force-loaded
        // one. Their entities are the player, that zombie and the item, and the player isn't
        // counted as a mob.
        assertTrue(status.contains("• Loaded Chunks: 3"), status);
        assertTrue(status.contains("• Total Entities: 3 (Mobs: 1)"), status);
        assertEquals("[ObviTroOptimizer] Requested unload for 0 unused chunks to free up RAM!", run("tmo chunks"));
    }

    @Test
    void mobLimiterCancelsCappedNaturalSpawnsOnly() throws Exception {
        start();
        // The player doesn't count: 31 mobs still take a natural spawn, 32 don't.
        summon(1, "player 5 5");
        summon(31, "zombie 5 5");
        summon(1, "wolf 5 5 reason=NATURAL");
        assertTrue(run("summon zombie 5 5 reason=NATURAL").endsWith(CANCELLED));
        // The cap also covers breeding. Villagers pass it, as do custom, spawn-egg and command
        // spawns.
        assertTrue(run("summon wolf 5 5 reason=BREEDING").endsWith(CANCELLED));
        summon(1, "villager 5 5 reason=NATURAL");
        summon(1, "zombie 5 5 reason=CUSTOM");
        summon(1, "zombie 5 5 reason=SPAWNER_EGG");
        summon(1, "zombie 5 5");
        // Another chunk has its own count.
        summon(1, "zombie 20 5 reason=NATURAL");
        run("tmo auto off");
        // With the engine off, the full chunk takes a natural spawn.
        summon(1, "zombie 5 5 reason=NATURAL");
    }

    @Test
    void itemCapRemovesTheOldestUnprotectedItemOfAnOverfullChunk() throws Exception {
        start("entity-limiter:", "  max-items-per-chunk: 20");
        summon(1, "item 5 5 name=Oldest");
        ticks(5);
        summon(1, "item 5 5");
        // The test takes the second listed entity to be the unprotected item just summoned.
        Item oldestUnprotected = (Item) world(0).getEntities().get(1);
        ticks(5);
        summon(19, "item 5 5");
        // 21 items now share the chunk. The check sees only items already there, so it is the next
        // summon that finds 21, one over the cap of 20.
        assertTrue(oldestUnprotected.isValid());
        summon(1, "item 5 5");
        // The named item is older but protected, so the unnamed one goes instead, leaving 21.
        assertFalse(oldestUnprotected.isValid());
        assertEquals(21, world(0).getEntities().size());
        summon(21, "item 40 40 material=SHULKER_BOX");
        summon(1, "item 40 40");
        // The shulker boxes are protected, so chunk 2,2 stays at 22 items, over the cap: 21 + 21 +
        // 1 = 43.
        assertEquals(43, world(0).getEntities().size());
    }

    @Test
    void trimRemovesExcessMobsButNeverVillagersTamedOrNamedOnes() throws Exception {
        start();
        summon(1, "player 5 5");
        summon(10, "villager 5 5");
        summon(10, "wolf 5 5 tamed=true");
        summon(10, "zombie 5 5 name=Bob");
        summon(6, "wolf 5 5");
        summon(33, "villager 40 40");
        // The chunk holds 36 mobs, since the player isn't counted, which is four over 32. Only the
        // six untamed wolves can go. The 33 villagers elsewhere aren't trimmed.
        assertEquals(4, plugin.trimOvercrowdedChunks());
        int wolvesLeft = 0;
        for (Entity e : world(0).getEntities()) {
            if (e instanceof Wolf && e.getLocation().getX() == 5) wolvesLeft++;
        }
        assertEquals(12, wolvesLeft);
        // 33 villagers, the 32 mobs left in chunk 0,0 and the player remain.
        assertEquals(33 + 32 + 1, world(0).getEntities().size());
    }
}
