// Stand-in for the Bukkit API (no registry here serves it).
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerJoinEvent extends PlayerEvent {
    public PlayerJoinEvent(Player who) {
        super(who, false);
    }
}
