package com.brisavel.survivalgames.files;

import com.brisavel.survivalgames.Debug;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A YAML file held in memory, where each set writes the whole file back.
 */
public abstract class PluginFile {

    /**
     * Shared by all files, so a version is unique across them and grows with every change.
     */
    private static final AtomicInteger CHANGES = new AtomicInteger();

    /**
     * The file on disk behind {@link #data}.
     */
    private final File sourceFile;
    private YamlConfiguration data;
    /**
     * Volatile so other threads see the newest version without locking.
     */
    private volatile int version;

    public PluginFile(File sourceFile) {
        this(sourceFile, true);
    }

    /**
     * @param load whether the file gets created, updated and loaded right away,
     *             false leaves calling {@link #load()} to the subclass
     */
    protected PluginFile(File sourceFile, boolean load) {
        this.sourceFile = sourceFile;
        // Subclasses that need their own fields in createFile or update pass false and call load
        // themselves.
        if (load) load();
    }

    public YamlConfiguration getData() {
        return data;
    }

    /**
     * Creates the file if missing, updates it and loads it from the disk.
     */
    protected final void load() {
        if (!sourceFile.exists()) {
            try {
                // A failed create or update is only warned, loading still goes ahead, leaving
                // empty data for a file that doesn't exist.
                createFile();
            } catch (IOException e) {
                Debug.warn("Couldn't create file '" + sourceFile.getName() + "'", e);
            }
        }
        try {
            update();
        } catch (IOException e) {
            Debug.warn("Couldn't update file '" + sourceFile.getName() + "'", e);
        }
        data = YamlConfiguration.loadConfiguration(sourceFile);
        version = CHANGES.incrementAndGet();
    }

    /**
     * Bumped by every {@code load} and {@code set} of any {@link PluginFile}.
     */
    public int getVersion() {
        return version;
    }

    public void set(String path, @Nullable Object value) {
        data.set(path, value);
        version = CHANGES.incrementAndGet();
        // Saved synchronously on the calling thread.
        save();
    }

    public void save() {
        try {
            data.save(sourceFile);
        } catch (IOException e) {
            Debug.warn("Couldn't save file '" + sourceFile.getName() + "'", e);
        }
    }

    public File getSourceFile() {
        return sourceFile;
    }

    @Nullable
    public String getString(@NotNull String key) {
        return data.getString(key);
    }

    public int getInt(@NotNull String key) {
        return data.getInt(key);
    }

    public boolean getBoolean(@NotNull String key) {
        return data.getBoolean(key);
    }

    public double getDouble(@NotNull String key) {
        return data.getDouble(key);
    }

    @Nullable
    public ConfigurationSection getSection(@NotNull String key) {
        return data.getConfigurationSection(key);
    }

    @NotNull
    public List<String> getList(@NotNull String key) {
        return data.getStringList(key);
    }

    protected void createFile() throws IOException {
        File parent = sourceFile.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs())
            throw new IOException("Couldn't create the folder " + parent);
        // Fails if the file appeared in between, the caller only warns then.
        if (!sourceFile.createNewFile()) throw new IOException("Couldn't create " + sourceFile);
    }

    /**
     * Brings this file up to date before it is loaded, does nothing by default.
     */
    protected void update() throws IOException {
    }

}
