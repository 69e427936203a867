// Stand-in for the Bukkit API (no registry here serves it): only what the plug-in calls.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.inventory.PlayerInventory;

public interface Player {
    UUID getUniqueId();

    String getDisplayName();

    PlayerInventory getInventory();

    Location getLocation();

    void sendMessage(String message);

    void playSound(Location location, Sound sound, float volume, float pitch);

    int getLevel();

    void setLevel(int level);

    void kickPlayer(String message);
}
