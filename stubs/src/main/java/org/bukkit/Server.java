// Stand-in for the Bukkit API (no registry here serves it): only what the plug-in and the stand-in server use.
package org.bukkit;

import org.bukkit.plugin.PluginManager;

public interface Server {
    PluginManager getPluginManager();

    int broadcastMessage(String message);
}
