/* Stand-in for the Bukkit API's EntitySpawnEvent, not the real one: fired before the entity joins its world. */
package org.bukkit.event.entity;

import org.bukkit.Location;
import org.bukkit.entity.Entity;

public abstract class EntitySpawnEvent {

    private final Entity entity;
    private boolean cancelled;

    protected EntitySpawnEvent(Entity entity) {
        this.entity = entity;
    }

    public Entity getEntity() {
        return entity;
    }

    public Location getLocation() {
        return entity.getLocation();
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * A cancelled spawn adds nothing to the world.
     */
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
