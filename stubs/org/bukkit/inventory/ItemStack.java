/* Stand-in for the Bukkit API's ItemStack, not the real one: a type and, when renamed, its meta. */
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack {

    private final Material type;
    private final ItemMeta itemMeta;

    /**
     * A null display name leaves the stack without meta, as a fresh stack is.
     */
    public ItemStack(Material type, String displayName) {
        this.type = type;
        this.itemMeta = displayName == null ? null : new ItemMeta(displayName);
    }

    public Material getType() {
        return type;
    }

    public boolean hasItemMeta() {
        return itemMeta != null;
    }

    public ItemMeta getItemMeta() {
        return itemMeta;
    }
}
