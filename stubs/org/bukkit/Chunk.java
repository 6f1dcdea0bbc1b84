/* Stand-in for the Bukkit API's Chunk, not the real one: a 16 x 16 block column of a world. */
package org.bukkit;

import org.bukkit.entity.Entity;

public class Chunk {

    private final World world;
    private final int x;
    private final int z;
    boolean forceLoaded;

    Chunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public int getX() {
        return x;
    }

    public int getZ() {
        return z;
    }

    public Entity[] getEntities() {
        return world.entitiesIn(x, z).toArray(new Entity[0]);
    }

    public boolean isForceLoaded() {
        return forceLoaded;
    }
}
