// Stand-in for the Bukkit API (no registry here serves it).
package org.bukkit.configuration.file;

public class FileConfigurationOptions {
    // Copying defaults only matters when a configuration is saved, which the plug-in never does.
    public FileConfigurationOptions copyDefaults(boolean value) {
        return this;
    }
}
