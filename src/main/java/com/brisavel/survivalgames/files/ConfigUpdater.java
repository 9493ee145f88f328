package com.brisavel.survivalgames.files;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Adds the keys of a bundled resource that the user's copy lacks, keeping the user's values.
 */
public final class ConfigUpdater {

    private ConfigUpdater() {
    }

    /**
     * @param openSections sections whose contents belong to the user: the section itself is added
     *                     when missing, but nothing inside it
     */
    public static void update(JavaPlugin plugin, String resource, File file, List<String> openSections) throws IOException {
        YamlConfiguration defaults;
        try (InputStream in = plugin.getResource(resource)) {
            if (in == null) throw new IOException("The resource " + resource + " is missing");
            defaults = YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        boolean changed = false;
        // Parents come before their children, so a new section is created before its keys are set.
        for (String key : defaults.getKeys(true)) {
            if (config.contains(key) || openSections.stream().anyMatch(open -> key.startsWith(open + ".")))
                continue;
            if (defaults.isConfigurationSection(key)) config.createSection(key);
            else config.set(key, defaults.get(key));
            changed = true;
        }
        // Unchanged files are not written, so the user's formatting stays as it is.
        if (changed) config.save(file);
    }

}
