/* Stand-in for the Bukkit API's Wolf, not the real one: the one tameable mob. */
package org.bukkit.entity;

import org.bukkit.Location;

public class Wolf extends LivingEntity implements Tameable {

    private final boolean tamed;

    public Wolf(Location location, String customName, boolean tamed) {
        super(location, customName);
        this.tamed = tamed;
    }

    @Override
    public boolean isTamed() {
        return tamed;
    }
}
