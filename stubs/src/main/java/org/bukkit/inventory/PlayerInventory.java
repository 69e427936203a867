// Stand-in for the Bukkit API (no registry here serves it): only what the plug-in calls.
package org.bukkit.inventory;

public interface PlayerInventory {
    ItemStack getItemInMainHand();

    ItemStack getItemInOffHand();

    ItemStack getItem(int slot);

    void clear();
}
