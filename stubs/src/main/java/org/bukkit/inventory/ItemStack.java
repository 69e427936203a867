// Stand-in for the Bukkit API (no registry here serves it): an item is only its material here.
package org.bukkit.inventory;

import org.bukkit.Material;

public class ItemStack {
    private final Material type;

    public ItemStack(Material type) {
        this.type = type;
    }

    public Material getType() {
        return type;
    }
}
