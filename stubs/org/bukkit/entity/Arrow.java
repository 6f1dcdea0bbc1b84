/* Stand-in for the Bukkit API's Arrow, not the real one: stuck in a block or still flying. */
package org.bukkit.entity;

import org.bukkit.Location;

public class Arrow extends Entity {

    private final boolean inBlock;

    public Arrow(Location location, boolean inBlock) {
        super(location, null);
        this.inBlock = inBlock;
    }

    public boolean isInBlock() {
        return inBlock;
    }
}
