package org.bukkit.configuration.file;

import java.util.List;

/**
 * Stand-in for the server API type of this name, not the real one: the header written above the YAML.
 */
public class YamlConfigurationOptions {

    private List<String> header = List.of();

    public List<String> getHeader() {
        return header;
    }

    public YamlConfigurationOptions setHeader(List<String> header) {
        this.header = header == null ? List.of() : List.copyOf(header);
        return this;
    }
}
