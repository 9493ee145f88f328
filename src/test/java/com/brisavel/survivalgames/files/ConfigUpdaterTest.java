/*
 * Checks how ConfigUpdater merges bundled defaults into a user's config file. The plugin's
 * getResource is overridden to serve the defaults from a text block, and the user file is written
 * into a JUnit temporary directory. update then runs with rules and kits as open sections, and the
 * result is read back with YamlConfiguration. A second update after a hand edit checks that the
 * file is left as it was when every default key is already present.
 */
package com.brisavel.survivalgames.files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigUpdaterTest {

    @TempDir
    File dir;

    @Test
    void addsMissingKeysAndKeepsUserValuesAndOpenSections() throws IOException {
        // Only getResource is overridden, and it returns the same defaults whatever name is asked
        // for; each call builds a new stream, so every read starts at the beginning.
        JavaPlugin plugin = new JavaPlugin() {
            @Override
            public InputStream getResource(String name) {
                return new ByteArrayInputStream(("""
                        language: en
                        lobby:
                          time: 60
                          size: 8
                        rules:
                          default-rule:
                            grace: 0
                        kits:
                          starter: [stone_sword]
                        """).getBytes(StandardCharsets.UTF_8));
            }
        };
        File file = new File(dir, "config.yml");
        // The user file lacks lobby.size and kits and holds a rule under another name, so keys
        // that were added can be told apart from keys that were kept.
        Files.writeString(file.toPath(), """
                language: de
                lobby:
                  time: 30
                rules:
                  my-rule:
                    grace: 5
                """);
        ConfigUpdater.update(plugin, "config.yml", file, List.of("rules", "kits"));
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        assertEquals("de", config.getString("language"));
        assertEquals(30, config.getInt("lobby.time"));
        assertEquals(8, config.getInt("lobby.size"));
        // getKeys(false) lists direct children only, so this shows that default-rule was not
        // merged in next to the user's my-rule.
        assertEquals(Set.of("my-rule"), config.getConfigurationSection("rules").getKeys(false));
        // a missing open section is added, but empty
        assertTrue(config.isConfigurationSection("kits"));
        assertFalse(config.contains("kits.starter"));

        // nothing missing: the file is left as the user wrote it
        String updated = Files.readString(file.toPath()) + "# mine\n";
        Files.writeString(file.toPath(), updated);
        ConfigUpdater.update(plugin, "config.yml", file, List.of("rules", "kits"));
        assertEquals(updated, Files.readString(file.toPath()));
    }
}
