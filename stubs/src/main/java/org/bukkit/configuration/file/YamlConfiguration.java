package org.bukkit.configuration.file;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.Map;
import java.util.stream.Collectors;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemoryConfiguration;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.representer.Representer;

/**
 * Stand-in for the server API type of this name, not the real one: a configuration read from and written as YAML
 * with SnakeYAML.
 */
public class YamlConfiguration extends MemoryConfiguration {

    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
        } catch (NoSuchFileException ignored) {
        } catch (IOException | InvalidConfigurationException e) {
            // Errors go to standard error rather than the server logger, as in Bukkit, and the
            // empty configuration is still returned.
            System.err.println("Cannot load " + file + ": " + e);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try (BufferedReader in = new BufferedReader(reader)) {
            config.loadFromString(in.lines().collect(Collectors.joining("\n")));
        } catch (IOException | UncheckedIOException | InvalidConfigurationException e) {
            System.err.println("Cannot load configuration from stream: " + e);
        }
        return config;
    }

    public YamlConfigurationOptions options() {
        return options;
    }

    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object loaded;
        try {
            LoaderOptions options = new LoaderOptions();
            options.setCodePointLimit(Integer.MAX_VALUE);
            options.setMaxAliasesForCollections(Integer.MAX_VALUE);
            // Comments in the text are lost here, while Bukkit keeps the header and, by default,
            // other comments for saving.
            loaded = new Yaml(new SafeConstructor(options)).load(contents);
        } catch (RuntimeException e) {
            throw new InvalidConfigurationException("Invalid YAML", e);
        }
        if (loaded != null && !(loaded instanceof Map)) throw new InvalidConfigurationException("Top level is not a map", null);
        map.clear();
        if (loaded != null) load((Map<?, ?>) loaded);
    }

    public String saveToString() {
        DumperOptions dump = new DumperOptions();
        dump.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dump.setIndent(2);
        dump.setWidth(Integer.MAX_VALUE);
        if (options.copyDefaults()) defaults.forEach((path, value) -> {
            if (!isSet(path)) set(path, value);
        });
        Map<String, Object> values = toMap();
        String body = values.isEmpty() ? "" : new Yaml(new Representer(dump), dump).dump(values);
        StringBuilder header = new StringBuilder();
        for (String line : options.getHeader()) header.append(line.isEmpty() ? "#" : "# " + line).append('\n');
        return header + body;
    }

    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) Files.createDirectories(parent.toPath());
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }
}
