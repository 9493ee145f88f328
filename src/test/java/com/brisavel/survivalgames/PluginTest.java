/*
 * Checks the plugin's life cycle through the console: enabling writes its default files, sg reload
 * re-reads config.yml and the language file, and stopping disables the plugin without logged
 * errors. The second test shows a user's language file overriding single keys.
 */
package com.brisavel.survivalgames;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.brisavel.survivalgames.lib.lang.I;
import com.brisavel.survivalgames.lib.lang.LangText;

/**
 * Job 1: the plugin starts and stops in the server, writes its files, and reloads them and its texts.
 */
class PluginTest extends ServerTest {

    @Test
    void startWritesFilesReloadsAndStops() throws Exception {
        Path folder = dir.resolve("plugins/SurvivalGames");
        for (String file : new String[]{"config.yml", "loot.yml", "lang/en.yml", "AGENTS.md"}) {
            assertTrue(Files.exists(folder.resolve(file)), file + " was not written");
        }
        Path config = folder.resolve("config.yml");
        // The multi-line flag lets ^ and $ match the prefix line alone, so only that setting
        // changes.
        Files.writeString(config, Files.readString(config).replaceFirst("(?m)^prefix: .*$", "prefix: '[Reloaded] '"));
        type("sg reload");
        // The new prefix in the console output shows that the reload re-read config.yml.
        assertSeen("CONSOLE", "[Reloaded]");
        server.stop();
        assertNoErrors();
        assertFalse(server.getPluginManager().getPlugin("SurvivalGames").isEnabled());
    }

    @Test
    void textsComeFromTheUsersLanguageFileWithTheJarsAsFallback() throws Exception {
        Path texts = dir.resolve("plugins/SurvivalGames/lang/en.yml");
        // the user's copy: one text made multi-line, every other key missing
        Files.writeString(texts, "gui_back:\n- '<red>Back to {0}'\n- 'page {1}'\n");
        type("sg reload");
        // Each list entry becomes one line, with {0} and {1} filled and the colour tag stripped by
        // plain.
        List<String> lines = I.itemLines(LangText.GUI_BACK, "the menu", 2).stream().map(I::plain).toList();
        assertEquals(List.of("Back to the menu", "page 2"), lines);
        // RELOADED is absent from the user's file, so this text must come from the fallback.
        assertEquals("Configuration reloaded.", I.plain(LangText.RELOADED));
    }
}
