// Stand-in for the Bukkit API (no registry here serves it): config.yml from the plug-in's jar and its data folder.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin implements Plugin {
    private File dataFolder;
    private FileConfiguration config;

    // Called by the stand-in server before onEnable; the server does not create the folder.
    public void init(File dataFolder) {
        this.dataFolder = dataFolder;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            File file = new File(dataFolder, "config.yml");
            try (InputStream defaults = getClass().getClassLoader().getResourceAsStream("config.yml");
                 InputStream edited = file.exists() ? new FileInputStream(file) : null) {
                config = new FileConfiguration(new Yaml().load(defaults),
                        edited == null ? null : new Yaml().load(edited));
            } catch (IOException e) {
                // Read errors are thrown here, whereas Bukkit's
                // YamlConfiguration.loadConfiguration logs them and returns a configuration
                // without the file's values.
                throw new UncheckedIOException(e);
            }
        }
        return config;
    }

    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (!file.exists()) {
            try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
                dataFolder.mkdirs();
                Files.copy(in, file.toPath());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
