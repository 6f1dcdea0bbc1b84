/* Stand-in for the Bukkit API's Location, not the real one: a horizontal place in a world. */
package org.bukkit;

public class Location {

    private final World world;
    private final double x;
    private final double z;

    Location(World world, double x, double z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    public double getX() {
        return x;
    }

    public double getZ() {
        return z;
    }

    /**
     * Loads the chunk this location lies in, if it isn't loaded yet.
     */
    public Chunk getChunk() {
        return world.getChunkAt(chunkX(), chunkZ());
    }

    int chunkX() {
        return (int) Math.floor(x) >> 4;
    }

    int chunkZ() {
        return (int) Math.floor(z) >> 4;
    }
}
