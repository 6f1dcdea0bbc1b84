/* Stand-in for the Bukkit API's LivingEntity, not the real one. */
package org.bukkit.entity;

import org.bukkit.Location;

public class LivingEntity extends Entity {

    public LivingEntity(Location location, String customName) {
        super(location, customName);
    }
}
