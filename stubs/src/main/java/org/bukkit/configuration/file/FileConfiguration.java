// Stand-in for the Bukkit API (no registry here serves it): flat YAML keys read with snakeyaml, over defaults.
package org.bukkit.configuration.file;

import java.util.HashMap;
import java.util.Map;

public class FileConfiguration {
    private final Map<String, Object> values = new HashMap<>();
    private final FileConfigurationOptions options = new FileConfigurationOptions();

    // Each map read later overrides the earlier ones.
    public FileConfiguration(Map<String, Object> defaults, Map<String, Object> file) {
        values.putAll(defaults);
        if (file != null) {
            values.putAll(file);
        }
    }

    public FileConfigurationOptions options() {
        return options;
    }

    public int getInt(String path) {
        return values.get(path) instanceof Number n ? n.intValue() : 0;
    }
}
