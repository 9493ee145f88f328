/*
 * Decides when a player earns an achievement and what happens next. Stat totals arrive through
 * onStats, and live kills and wins arrive through onKill and onWin. All three end in unlock, which
 * passes the key to the stats manager's unlock along with a callback. That callback pays the
 * configured money, dispatches the configured commands, posts to Discord and notifies the player
 * if they are online. showMenu and sendList render the same per-achievement status from a loaded
 * profile: unlock date, capped goal progress, or locked.
 */
package com.brisavel.survivalgames.stats;

import com.brisavel.survivalgames.SurvivalGames;
import com.brisavel.survivalgames.commands.CommandSurvivalGames;
import com.brisavel.survivalgames.files.ConfigFile;
import com.brisavel.survivalgames.game.Game;
import com.brisavel.survivalgames.game.GameTeam;
import com.brisavel.survivalgames.game.GameType;
import com.brisavel.survivalgames.game.Menus;
import com.brisavel.survivalgames.game.Participant;
import com.brisavel.survivalgames.game.Rewards;
import com.brisavel.survivalgames.integrations.Discord;
import com.brisavel.survivalgames.lib.Menu;
import com.brisavel.survivalgames.lib.lang.I;
import com.brisavel.survivalgames.lib.lang.LangText;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

/**
 * Achievement system. Stat milestones are checked against the player's totals, live-event
 * milestones (kill streaks, naked victory, …) come from the game hooks below.
 */
public class Achievements {

    private final SurvivalGames plugin;

    public Achievements(SurvivalGames plugin) {
        this.plugin = plugin;
    }

    public boolean isEnabled() {
        // Both switches must be on, so turning stats off also turns achievements off, whatever the
        // achievements flag says.
        return plugin.getStats().isEnabled() && plugin.getFileManager().getConfigFile().getBoolean("stats.achievements.enabled");
    }

    /**
     * Stores the unlock; the callback rewards and announces it.
     */
    public void unlock(UUID uuid, String name, Achievement achievement) {
        // onStats has no check of its own, so this check is what gates stat milestones too.
        if (!isEnabled()) {
            return;
        }
        // Rewards and announcements run only inside the callback given to the stats manager, so
        // that method decides whether and when they happen.
        plugin.getStats().unlock(uuid, name, achievement.getKey(), () -> {
            reward(uuid, name, achievement);
            plugin.getDiscord().post(Discord.Event.ACHIEVEMENT, null, I.plain(LangText.DISCORD_ACHIEVEMENT,
                    name, I.i18n(achievement.getDisplayName()), I.i18n(achievement.getDescription())));
            // The player may be offline here. The Discord post has already been sent, so only the
            // chat message and the sound are skipped.
            Player player = Bukkit.getPlayer(uuid);
            if (player == null) {
                return;
            }
            player.sendMessage(I.prefixed(player, LangText.ACHIEVEMENT_UNLOCKED,
                    I.i18n(achievement.getDisplayName()), I.i18n(achievement.getDescription())));
            player.playSound(player, Sound.UI_TOAST_CHALLENGE_COMPLETE, 0.6F, 1F);
        });
    }

    private void reward(UUID uuid, String name, Achievement achievement) {
        ConfigFile config = plugin.getFileManager().getConfigFile();

        // virtual currency reward
        double money = config.getDouble("stats.achievements.money");
        // A money value of zero or less skips payment. The message is sent only when pay reports
        // success and the player is online.
        if (money > 0 && plugin.getEconomySupport().pay(uuid, money)) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null) {
                player.sendMessage(I.prefixed(player, LangText.ACHIEVEMENT_REWARD,
                        plugin.getEconomySupport().format(money), I.i18n(achievement.getDisplayName())));
            }
        }

        // command rewards: executed for every unlock ("all") and for the specific achievement
        List<String> commands = new ArrayList<>(config.getData().getStringList("stats.achievements.commands.all"));
        commands.addAll(config.getData().getStringList("stats.achievements.commands." + achievement.getKey()));
        Rewards.dispatch(plugin, commands, Map.of(
                "{player}", name,
                "{uuid}", uuid.toString(),
                "{achievement}", achievement.getKey()));
    }

    /** Unlocks every stat milestone the given totals have reached. */
    void onStats(PlayerStats total) {
        // Every reached milestone is requested on each call, and ones already unlocked are not
        // skipped here. For example, 12 wins requests FIRST_WIN and CHAMPION but not LEGEND.
        for (Achievement achievement : Achievement.values()) {
            Stat stat = achievement.getStat();
            if (stat != null && total.get(stat) >= achievement.getGoal()) {
                unlock(total.uuid(), total.name(), achievement);
            }
        }
    }

    /** Kill milestones while a game is live. */
    public void onKill(Game game, Participant killer) {
        if (!isEnabled()) {
            return;
        }
        int kills = killer.getKills();
        // First blood is detected when the kills of all participants sum to exactly 1. This holds
        // only if the killer's kill was counted before this hook runs.
        if (game.getParticipants().stream().mapToInt(Participant::getKills).sum() == 1) {
            unlock(killer.getUuid(), killer.getName(), Achievement.FIRST_BLOOD);
        }
        // The thresholds are cumulative: at 5 kills both RAMPAGE and UNSTOPPABLE are requested,
        // and every later kill requests them again.
        if (kills >= Achievement.RAMPAGE_KILLS) {
            unlock(killer.getUuid(), killer.getName(), Achievement.RAMPAGE);
        }
        if (kills >= Achievement.UNSTOPPABLE_KILLS) {
            unlock(killer.getUuid(), killer.getName(), Achievement.UNSTOPPABLE);
        }
    }

    /** Victory milestones. For a team win each surviving member gets credited. */
    public void onWin(Game game, GameTeam winner) {
        if (!isEnabled()) {
            return;
        }
        // Only members who are still alive get credit; eliminated teammates and members without a
        // participant entry are skipped.
        for (UUID uuid : winner.getMembers()) {
            Participant participant = game.getParticipant(uuid);
            if (participant == null || !participant.isAlive()) {
                continue;
            }
            String name = participant.getName();
            if (participant.getKills() == 0) {
                unlock(uuid, name, Achievement.PACIFIST);
            }
            if (game.getType() == GameType.VARO) {
                unlock(uuid, name, Achievement.VARO_SURVIVOR);
                if (participant.getStrikes().isEmpty()) {
                    unlock(uuid, name, Achievement.VARO_SPOTLESS);
                }
            }
            Player player = Bukkit.getPlayer(uuid);
            // The armor and health checks need the online player still in this game. An offline
            // player, or one in another game, misses NAKED and LAST_BREATH but keeps the unlocks
            // above.
            if (player == null || plugin.getUser(player).getGame() != game) {
                continue;
            }
            boolean armor = false;
            // Any non-air item in an armor slot counts as armor, and null slots count as empty.
            for (ItemStack stack : player.getInventory().getArmorContents()) {
                if (stack != null && !stack.getType().isAir()) {
                    armor = true;
                }
            }
            if (!armor) {
                unlock(uuid, name, Achievement.NAKED);
            }
            // Two health points or less is one heart or less.
            if (player.getHealth() <= 2) {
                unlock(uuid, name, Achievement.LAST_BREATH);
            }
        }
    }

    /**
     * Only stored keys that match a current constant are counted, so the result never exceeds the
     * number of constants.
     */
    public static int count(Map<String, Long> unlocked) {
        int count = 0;
        for (Achievement achievement : Achievement.values()) {
            if (unlocked.containsKey(achievement.getKey())) {
                count++;
            }
        }
        return count;
    }

    private static @Nullable String progress(Achievement achievement, StatsManager.Profile profile) {
        Stat stat = achievement.getStat();
        // Progress is shown only for stat milestones that are not yet unlocked and only when
        // totals were loaded.
        if (stat == null || profile.total() == null || profile.unlocked().containsKey(achievement.getKey())) {
            return null;
        }
        // The shown value is capped at the goal: 73 kills toward HUNTER shows "73/100", and 130
        // kills not yet stored as unlocked shows "100/100".
        return Math.min(profile.total().get(stat), achievement.getGoal()) + "/" + achievement.getGoal();
    }

    /**
     * Menu of all achievements with unlock date or goal progress.
     */
    public void showMenu(Player player, StatsManager.Profile profile) {
        Map<String, Long> unlocked = profile.unlocked();
        Menu menu = new Menu(I.i18n(LangText.GUI_ACHIEVEMENTS, count(unlocked), Achievement.values().length));
        for (Achievement achievement : Achievement.values()) {
            Long date = unlocked.get(achievement.getKey());
            List<Component> lore = new ArrayList<>();
            lore.add(I.i18n(achievement.getDescription()));
            lore.add(date != null
                    ? I.i18n(LangText.GUI_ACHIEVEMENT_UNLOCKED, CommandSurvivalGames.formatDate(date))
                    : I.i18n(LangText.GUI_ACHIEVEMENT_LOCKED));
            String progress = progress(achievement, profile);
            if (progress != null) {
                lore.add(I.i18n(LangText.GUI_ACHIEVEMENT_PROGRESS, progress));
            }
            // An unlocked entry shows its own icon with a gold name. A locked entry shows gray dye
            // with a gray name. Clicking does nothing.
            menu.button(new ItemStack(date != null ? achievement.getIcon() : Material.GRAY_DYE),
                    I.i18n(achievement.getDisplayName()).color(date != null ? NamedTextColor.GOLD : NamedTextColor.GRAY),
                    lore, clicker -> {
                    });
        }
        menu.back(Menus::openMain);
        menu.show(player);
    }

    /** Chat listing of all achievements with unlock date or goal progress. */
    public void sendList(CommandSender sender, String target, StatsManager.Profile profile) {
        Map<String, Long> unlocked = profile.unlocked();
        sender.sendMessage(I.i18n(LangText.ACHIEVEMENTS_TITLE, target, count(unlocked), Achievement.values().length));
        for (Achievement achievement : Achievement.values()) {
            Long date = unlocked.get(achievement.getKey());
            Component name = I.i18n(achievement.getDisplayName());
            Component description = I.i18n(achievement.getDescription());
            String progress = progress(achievement, profile);
            // Unlocked takes precedence over progress, and progress over locked. Live-event
            // achievements have no progress, so while locked they always use the plain locked
            // line.
            sender.sendMessage(date != null
                    ? I.i18n(LangText.ACHIEVEMENTS_ENTRY_UNLOCKED, name, description, CommandSurvivalGames.formatDate(date))
                    : progress != null
                    ? I.i18n(LangText.ACHIEVEMENTS_ENTRY_PROGRESS, name, description, progress)
                    : I.i18n(LangText.ACHIEVEMENTS_ENTRY_LOCKED, name, description));
        }
    }
}
