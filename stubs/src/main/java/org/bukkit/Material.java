// Stand-in for the Bukkit API (no registry here serves it): a few materials for the plug-in and the console.
package org.bukkit;

public enum Material {
    AIR, FISHING_ROD, COD, DIAMOND
}
