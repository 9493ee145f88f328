/*
 * Lists only the player calls this project makes; the Paper interface has far more, and nothing
 * here carries behaviour.
 */
package org.bukkit.entity;

import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.plugin.Plugin;
import org.bukkit.scoreboard.Scoreboard;

/**
 * Stand-in for the server API type of this name, not the real one: only what this project calls.
 */
public interface Player extends HumanEntity, OfflinePlayer {

    Component playerListName();

    void playerListName(Component name);

    int getPing();

    Scoreboard getScoreboard();

    void setScoreboard(Scoreboard scoreboard);

    Entity getSpectatorTarget();

    void setSpectatorTarget(Entity entity);

    boolean canSee(Player player);

    void hidePlayer(Plugin plugin, Player player);

    void showPlayer(Plugin plugin, Player player);

    void playSound(Location location, Sound sound, float volume, float pitch);

    void playSound(Entity entity, Sound sound, float volume, float pitch);

    int getLevel();

    void setLevel(int level);

    float getExp();

    void setExp(float exp);

    void setAllowFlight(boolean flight);

    void setCompassTarget(Location location);

    void setFlying(boolean value);

    void kick(Component message);

    void sendPluginMessage(Plugin source, String channel, byte[] message);

    Component displayName();
}
