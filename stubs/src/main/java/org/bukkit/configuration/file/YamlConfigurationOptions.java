package org.bukkit.configuration.file;

import java.util.List;

/**
 * Stand-in for the server API type of this name, not the real one: the header written above the YAML.
 */
public class YamlConfigurationOptions {

    private List<String> header = List.of();
    private boolean copyDefaults;

    public boolean copyDefaults() {
        return copyDefaults;
    }

    public YamlConfigurationOptions copyDefaults(boolean copyDefaults) {
        this.copyDefaults = copyDefaults;
        return this;
    }

    public YamlConfigurationOptions header(String header) {
        return setHeader(header == null ? null : List.of(header.split("\n", -1)));
    }

    public List<String> getHeader() {
        return header;
    }

    public YamlConfigurationOptions setHeader(List<String> header) {
        this.header = header == null ? List.of() : List.copyOf(header);
        return this;
    }
}
