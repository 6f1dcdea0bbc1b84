/* Stand-in for the Bukkit API's ExperienceOrb, not the real one. */
package org.bukkit.entity;

import org.bukkit.Location;

public class ExperienceOrb extends Entity {

    public ExperienceOrb(Location location) {
        super(location, null);
    }
}
