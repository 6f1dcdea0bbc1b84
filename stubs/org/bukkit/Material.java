/* Stand-in for the Bukkit API's Material, not the real one: a handful of item types. */
package org.bukkit;

public enum Material {
    STONE, DIRT, DIAMOND, ROTTEN_FLESH, SHULKER_BOX, BLUE_SHULKER_BOX
}
