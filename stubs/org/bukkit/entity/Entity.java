/* Stand-in for the Bukkit API's Entity, not the real one: something that stays where it was summoned. */
package org.bukkit.entity;

import org.bukkit.Location;

public class Entity {

    private final Location location;
    private final String customName;
    private final long spawnTime;
    private boolean removed;

    /**
     * Made on the tick it joins its world, so its age counts from here.
     */
    public Entity(Location location, String customName) {
        this.location = location;
        this.customName = customName;
        this.spawnTime = location.getWorld().getFullTime();
    }

    public Location getLocation() {
        return location;
    }

    public String getCustomName() {
        return customName;
    }

    public int getTicksLived() {
        return (int) (location.getWorld().getFullTime() - spawnTime);
    }

    public void remove() {
        removed = true;
    }

    public boolean isValid() {
        return !removed;
    }
}
