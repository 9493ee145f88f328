/*
 * Holds the loaded config, loot and arenas files and exposes the plugin, maps and games folder
 * paths. It also provides recursive folder copy and delete helpers. Construction loads everything
 * in order: config and loot through reloadConfig, then the arenas file, then it makes sure the
 * maps folder exists. A later reloadConfig replaces only the config and loot objects and keeps the
 * arenas file as loaded.
 */
package com.brisavel.survivalgames.files;

import com.brisavel.survivalgames.Debug;
import com.brisavel.survivalgames.SurvivalGames;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class FileManager {

    /**
     * Files of the world folders which are not copied.
     */
    private static final Set<String> SKIPPED_FILES = Set.of("uid.dat", "session.lock", "chunk_tickets.dat", "raids.dat");

    /**
     * Docs written into the plugin folder from the resources folder, unless
     * disabled by the {@code agent-files} config option.
     */
    public static final List<String> AGENT_FILES = List.of("AGENTS.md", "CLAUDE.md");

    /**
     * Replaced by reloadConfig, so a reference obtained from a getter before a reload keeps the
     * old contents.
     */
    private ConfigFile configFile;
    private DataFile arenasFile;
    private ResourceFile lootFile;

    public FileManager() {
        load();
    }

    public static File getPluginFolder() {
        return SurvivalGames.getInstance().getDataFolder();
    }

    public static File getMapsFolder() {
        return new File(getPluginFolder(), "maps");
    }

    public static File getGamesFolder() {
        return new File(getPluginFolder(), "games");
    }

    public void reloadConfig() {
        this.configFile = new ConfigFile();
        this.lootFile = new ResourceFile("loot.yml", "containers", "upgrades");
        // Reads the new config just assigned. A missing option counts as true, so the docs are
        // written by default.
        if (configFile.getData().getBoolean("agent-files", true)) writeAgentFiles();
    }

    /**
     * Rewrites the agent docs only when their content differs from the resources.
     */
    private static void writeAgentFiles() {
        // A name missing from the resources is skipped. An existing file is rewritten only when
        // its bytes differ, and any I/O failure is warned per file without stopping the rest.
        for (String name : AGENT_FILES) {
            try (var in = SurvivalGames.getInstance().getResource("agents/" + name)) {
                if (in == null) continue;
                byte[] content = in.readAllBytes();
                File file = new File(getPluginFolder(), name);
                if (file.isFile() && Arrays.equals(content, Files.readAllBytes(file.toPath())))
                    continue;
                Files.write(file.toPath(), content);
            } catch (IOException e) {
                Debug.warn("Couldn't write " + name + ": " + e);
            }
        }
    }

    /**
     * reloadConfig must run first because it also creates the config that later code reads. The
     * mkdirs result is ignored, since the folder may already exist.
     */
    private void load() {
        reloadConfig();
        this.arenasFile = new DataFile("arenas.yml");
        getMapsFolder().mkdirs();
    }

    public ConfigFile getConfigFile() {
        return configFile;
    }

    public DataFile getArenasFile() {
        return arenasFile;
    }

    public ResourceFile getLootFile() {
        return lootFile;
    }

    /**
     * Recursive, and it returns false at the first failure, leaving whatever was copied so far in
     * place. SKIPPED_FILES are matched by plain name in every subfolder, and existing target files
     * are overwritten.
     */
    public static boolean copyFolder(File source, File destination) {
        try {
            if (source.isDirectory()) {
                if (!destination.isDirectory() && !destination.mkdirs()) return false;
                String[] files = source.list();
                // list() returns null on an I/O error, which is treated as a failed copy.
                if (files == null) return false;
                for (String file : files) {
                    if (SKIPPED_FILES.contains(file)) continue;
                    if (!copyFolder(new File(source, file), new File(destination, file))) return false;
                }
                return true;
            } else {
                Files.copy(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
                return true;
            }
        } catch (IOException | RuntimeException e) {
            Debug.warn("Couldn't copy " + source + " to " + destination, e);
            return false;
        }
    }

    /**
     * Deletes children before the folder itself, since File.delete removes only empty folders.
     * Failed deletes are ignored without any report.
     */
    public static void deleteDirectory(File path) {
        File[] files = path.listFiles();
        if (files != null) {
            for (File file : files) {
                deleteDirectory(file);
            }
        }
        path.delete();
    }

    public static class DataFile extends PluginFile {

        public DataFile(File file) {
            super(file);
        }

        /**
         * Resolves the name inside the plugin folder and loads it right away through PluginFile.
         */
        DataFile(String name) {
            this(new File(getPluginFolder(), name));
        }

    }

}
