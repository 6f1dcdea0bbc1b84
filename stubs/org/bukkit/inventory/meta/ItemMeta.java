/* Stand-in for the Bukkit API's ItemMeta, not the real one: only the display name. */
package org.bukkit.inventory.meta;

public class ItemMeta {

    private final String displayName;

    public ItemMeta(String displayName) {
        this.displayName = displayName;
    }

    public boolean hasDisplayName() {
        return displayName != null;
    }
}
