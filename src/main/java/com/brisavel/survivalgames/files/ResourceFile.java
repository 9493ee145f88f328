package com.brisavel.survivalgames.files;

import com.brisavel.survivalgames.SurvivalGames;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * A file shipped in the plugin resources, created from them if missing and
 * updated by the {@link ConfigUpdater} on load.
 */
public class ResourceFile extends PluginFile {

    private final String name;
    private final List<String> openSections;

    ResourceFile(String name, String... openSections) {
        // Loading is deferred until name and sections are set, since createFile and update use
        // them.
        super(new File(FileManager.getPluginFolder(), name), false);
        this.name = name;
        this.openSections = List.of(openSections);
        load();
    }

    @Override
    protected void createFile() throws IOException {
        try {
            // Replaces the file with the bundled resource, only called when it is missing.
            SurvivalGames.getInstance().saveResource(name, true);
        } catch (IllegalArgumentException e) {
            // Turns a missing resource into the IOException that load warns about.
            throw new IOException(e.getMessage());
        }
    }

    @Override
    protected void update() throws IOException {
        // The open sections are passed on, so the updater treats their contents differently from
        // the rest of the file.
        ConfigUpdater.update(SurvivalGames.getInstance(), name, getSourceFile(), openSections);
    }

}
