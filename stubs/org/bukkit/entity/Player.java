/* Stand-in for the Bukkit API's Player, not the real one. */
package org.bukkit.entity;

import org.bukkit.Location;

public class Player extends LivingEntity {

    public Player(Location location, String customName) {
        super(location, customName);
    }
}
