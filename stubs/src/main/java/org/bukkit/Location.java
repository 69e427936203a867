// Stand-in for the Bukkit API (no registry here serves it): the stand-in server has no world, so no coordinates.
package org.bukkit;

public class Location {
}
