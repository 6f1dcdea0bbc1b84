/* Stand-in for the Bukkit API's World, not the real one: loaded chunks, entities and a view distance. */
package org.bukkit;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public class World {

    private final Server server;
    private final String name;
    /**
     * Keyed by the chunk's x and z, in the order the chunks were loaded.
     */
    private final Map<List<Integer>, Chunk> chunks = new LinkedHashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private int viewDistance = Bukkit.getViewDistance();

    World(Server server, String name) {
        this.server = server;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * A copy, so callers may remove entities while they walk it; removed ones are dropped here.
     */
    public List<Entity> getEntities() {
        entities.removeIf(e -> !e.isValid());
        return new ArrayList<>(entities);
    }

    public Chunk[] getLoadedChunks() {
        return chunks.values().toArray(new Chunk[0]);
    }

    public List<Player> getPlayers() {
        List<Player> players = new ArrayList<>();
        for (Entity e : getEntities()) {
            if (e instanceof Player) {
                players.add((Player) e);
            }
        }
        return players;
    }

    /**
     * Unloads at once instead of queueing: the chunk and its entities other than players leave
     * the world. A chunk that isn't loaded answers false.
     */
    public boolean unloadChunkRequest(int x, int z) {
        if (chunks.remove(List.of(x, z)) == null) return false;
        for (Entity e : entitiesIn(x, z)) {
            if (!(e instanceof Player)) {
                e.remove();
            }
        }
        return true;
    }

    public int getViewDistance() {
        return viewDistance;
    }

    /**
     * Prints the new distance on the console, since no client shows it here.
     */
    public void setViewDistance(int viewDistance) {
        this.viewDistance = viewDistance;
        server.getConsoleSender().sendMessage("View distance of " + name + " is now " + viewDistance);
    }

    /**
     * Ticks since the server started; entities count their age from it.
     */
    public long getFullTime() {
        return server.getCurrentTick();
    }

    Chunk getChunkAt(int x, int z) {
        return chunks.computeIfAbsent(List.of(x, z), key -> new Chunk(this, x, z));
    }

    List<Entity> entitiesIn(int x, int z) {
        List<Entity> inChunk = new ArrayList<>();
        for (Entity e : getEntities()) {
            if (e.getLocation().chunkX() == x && e.getLocation().chunkZ() == z) {
                inChunk.add(e);
            }
        }
        return inChunk;
    }

    void addEntity(Entity entity) {
        entity.getLocation().getChunk();
        entities.add(entity);
    }
}
