// Stand-in for the Bukkit API (no registry here serves it): fired before the held hot-bar slot changes.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerItemHeldEvent extends PlayerEvent {
    private final int current;

    public PlayerItemHeldEvent(Player who, int previous, int current) {
        super(who, false);
        this.current = current;
    }

    public int getNewSlot() {
        return current;
    }
}
