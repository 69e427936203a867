// Stand-in for the Bukkit API (no registry here serves it): the sounds the plug-in plays.
package org.bukkit;

public enum Sound {
    BLOCK_ANVIL_PLACE, ENTITY_EXPERIENCE_ORB_PICKUP
}
