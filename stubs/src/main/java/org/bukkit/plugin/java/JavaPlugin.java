package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.jetbrains.annotations.Nullable;

/**
 * Stand-in for the server API type of this name, not the real one: the base of a plugin's main class.
 * The stand-in server calls {@link #init} before {@link #onLoad}.
 */
public abstract class JavaPlugin implements Plugin {

    private Server server;
    private PluginDescriptionFile meta;
    private File dataFolder;
    private Logger logger;
    private boolean enabled;

    public final void init(Server server, PluginDescriptionFile meta, File dataFolder) {
        this.server = server;
        this.meta = meta;
        this.dataFolder = dataFolder;
        this.logger = Logger.getLogger(meta.getName());
    }

    @Override
    public String getName() {
        return meta.getName();
    }

    @Override
    public PluginMeta getPluginMeta() {
        return meta;
    }

    @Override
    public PluginDescriptionFile getDescription() {
        return meta;
    }

    @Override
    public File getDataFolder() {
        return dataFolder;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public Server getServer() {
        return server;
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable();
        else onDisable();
    }

    public @Nullable InputStream getResource(String name) {
        return getClass().getClassLoader().getResourceAsStream(name);
    }

    public void saveResource(String name, boolean replace) {
        File out = new File(dataFolder, name);
        try (InputStream in = getResource(name)) {
            if (in == null) throw new IllegalArgumentException("The embedded resource '" + name + "' cannot be found");
            if (out.exists() && !replace) {
                logger.warning("Could not save " + out.getName() + " to " + out + " because it already exists.");
                return;
            }
            Files.createDirectories(out.toPath().getParent());
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ex) {
            // Bukkit logs a failed copy at SEVERE and returns; this stub throws it instead.
            throw new UncheckedIOException(ex);
        }
    }

    @Override
    public void onLoad() {
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }

    @Override
    public String toString() {
        return meta == null ? getClass().getName() : meta.getFullName();
    }
}
