/* Stand-in for the Bukkit API's Tameable, not the real one. */
package org.bukkit.entity;

public interface Tameable {

    boolean isTamed();
}
