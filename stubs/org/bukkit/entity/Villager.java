/* Stand-in for the Bukkit API's Villager, not the real one. */
package org.bukkit.entity;

import org.bukkit.Location;

public class Villager extends LivingEntity {

    public Villager(Location location, String customName) {
        super(location, customName);
    }
}
