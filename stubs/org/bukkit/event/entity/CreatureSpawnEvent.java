/* Stand-in for the Bukkit API's CreatureSpawnEvent, not the real one. */
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;

/**
 * Carries a spawning living entity and why it spawned; this stub's SpawnReason holds only six
 * values, far fewer than Bukkit's.
 */
public class CreatureSpawnEvent extends EntitySpawnEvent {

    private final SpawnReason spawnReason;

    public CreatureSpawnEvent(LivingEntity entity, SpawnReason spawnReason) {
        super(entity);
        this.spawnReason = spawnReason;
    }

    @Override
    public LivingEntity getEntity() {
        return (LivingEntity) super.getEntity();
    }

    public SpawnReason getSpawnReason() {
        return spawnReason;
    }

    public enum SpawnReason {
        NATURAL, SPAWNER, BREEDING, COMMAND, CUSTOM, SPAWNER_EGG
    }
}
