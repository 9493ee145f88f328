package com.brisavel.survivalgames.lib.lang;

import com.brisavel.survivalgames.Debug;
import com.brisavel.survivalgames.SurvivalGames;
import com.brisavel.survivalgames.files.FileManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import org.bukkit.configuration.file.YamlConfiguration;
import org.jetbrains.annotations.Nullable;

/**
 * The texts of the configured language, from {@code lang/<language>.yml} in the plugin folder,
 * with the jar's copy as fallback for missing keys.
 */
public class TextContainer {

    private static final String DEFAULT_LANGUAGE = "en";

    private final YamlConfiguration texts;
    private final YamlConfiguration defaults;

    public TextContainer() {
        SurvivalGames plugin = SurvivalGames.getInstance();
        String language = plugin.getFileManager().getConfigFile().getString("language");
        if (language == null || language.isBlank()) language = DEFAULT_LANGUAGE;
        String name = "lang/" + language + ".yml";
        YamlConfiguration bundled = resource(plugin, name);
        File file = new File(FileManager.getPluginFolder(), name);
        // The bundled file is copied once, so the user can edit their copy.
        if (!file.exists() && bundled != null) plugin.saveResource(name, false);
        if (!file.isFile()) Debug.warn("The language file " + name + " is missing, using the default texts");
        if (bundled == null) bundled = resource(plugin, "lang/" + DEFAULT_LANGUAGE + ".yml");
        defaults = bundled == null ? new YamlConfiguration() : bundled;
        texts = YamlConfiguration.loadConfiguration(file);
    }

    /**
     * The raw text of the key, lines of a multi-line text joined by "\n"; null if the key is unknown.
     */
    @Nullable
    public String getString(String key) {
        String text = get(texts, key);
        return text != null ? text : get(defaults, key);
    }

    @Nullable
    private static String get(YamlConfiguration yaml, String key) {
        if (yaml.isList(key)) return String.join("\n", yaml.getStringList(key));
        return yaml.getString(key);
    }

    @Nullable
    private static YamlConfiguration resource(SurvivalGames plugin, String name) {
        try (InputStream in = plugin.getResource(name)) {
            if (in == null) return null;
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                return YamlConfiguration.loadConfiguration(reader);
            }
        } catch (IOException e) {
            Debug.warn("Couldn't read " + name + " from the plugin", e);
            return null;
        }
    }

}
