package com.brisavel.survivalgames;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * Job 1: the plugin starts and stops in the server, writes its files, and reloads them.
 */
class PluginTest extends ServerTest {

    @Test
    void startWritesFilesReloadsAndStops() throws Exception {
        Path folder = dir.resolve("plugins/SurvivalGames");
        for (String file : new String[]{"config.yml", "loot.yml", "lang/en.yml", "AGENTS.md"}) {
            assertTrue(Files.exists(folder.resolve(file)), file + " was not written");
        }
        Path config = folder.resolve("config.yml");
        Files.writeString(config, Files.readString(config).replaceFirst("(?m)^prefix: .*$", "prefix: '[Reloaded] '"));
        type("sg reload");
        assertSeen("CONSOLE", "[Reloaded]");
        server.stop();
        assertNoErrors();
        assertFalse(server.getPluginManager().getPlugin("SurvivalGames").isEnabled());
    }
}
