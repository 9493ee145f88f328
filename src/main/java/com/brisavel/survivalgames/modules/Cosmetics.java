/*
 * Handles the cosmetics a player can own and equip, and plays them during games. An unlock rule
 * comes from the config or the enum default, and ownership follows from it. A player owns a
 * cosmetic through a permission, a free rule, a cached achievement or a purchase marker. Both the
 * equipped key per category and the purchase markers live in stats settings keyed by the player's
 * UUID. The menus go from an overview to one page per category, and a click there buys and equips
 * through select. The kill hook, projectile launches and the win hook each read the stored
 * selection and spawn particles and sounds. Trails and win animations run as repeating scheduler
 * tasks that cancel themselves.
 */
package com.brisavel.survivalgames.modules;

import com.brisavel.survivalgames.SurvivalGames;
import com.brisavel.survivalgames.game.Game;
import com.brisavel.survivalgames.game.GameState;
import com.brisavel.survivalgames.game.Menus;
import com.brisavel.survivalgames.game.Rewards;
import com.brisavel.survivalgames.lib.Menu;
import com.brisavel.survivalgames.lib.lang.I;
import com.brisavel.survivalgames.lib.lang.LangText;
import com.brisavel.survivalgames.stats.Achievement;
import com.brisavel.survivalgames.stats.StatsManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitTask;
import org.jetbrains.annotations.Nullable;

/**
 * Cosmetics: players buy or unlock kill effects, projectile trails and win animations
 * and equip one of each. The selections are stored as stats settings. This module
 * handles the menus and plays the effects during games.
 */
public class Cosmetics extends GameModule implements Listener {

    public static final String MODULE = "cosmetics";
    /**
     * Prefix joined either with a cosmetic key, as in sg.cosmetic.soul-flames, or with "*" to
     * grant every cosmetic at once.
     */
    public static final String PERMISSION = "sg.cosmetic.";

    /** Stats setting key prefix for bought cosmetics (value = purchase time). */
    private static final String BOUGHT = "bought-";
    /**
     * Upper bound on trail runs; the trail task runs once per tick, so this is 100 ticks, about
     * five seconds at 20 ticks per second.
     */
    private static final int TRAIL_TICKS = 100;
    /**
     * Multiplied by 20 into a tick limit in playWin, where the counter grows by 5 per run, so 100
     * / 5 gives 20 animation frames.
     */
    private static final int WIN_SECONDS = 5;

    public Cosmetics(SurvivalGames plugin) {
        super(plugin, MODULE);
    }

    private StatsManager stats() {
        return plugin.getStats();
    }

    @Override
    public boolean isEnabled() {
        // Ownership and selections are stored as stats settings, so the module can't work without
        // the stats manager, whatever the config says.
        return stats().isEnabled() && config().getBoolean("enabled", true);
    }

    /** The raw unlock value: {@code free}, a price in the currency, or {@code achievement:<key>}. */
    public String getUnlock(Cosmetic cosmetic) {
        // Reads the override from the main config file, keyed by the cosmetic key, for example
        // modules.cosmetics.unlock.soul-flames.
        String unlock = plugin.getFileManager().getConfigFile().getString("modules.cosmetics.unlock." + cosmetic.getKey());
        // A missing or blank override falls back to the enum default; an override is trimmed and
        // lowercased, so " Achievement:Hunter " becomes "achievement:hunter".
        return unlock != null && !unlock.isBlank() ? unlock.trim().toLowerCase(Locale.ROOT) : cosmetic.getDefaultUnlock();
    }

    /** The price of the cosmetic, or 0 when it isn't bought with money. */
    public double getPrice(Cosmetic cosmetic) {
        try {
            // "free" and "achievement:..." throw NumberFormatException and give 0; a negative
            // price such as "-5" is clamped to 0, so either way the cosmetic can't be bought.
            return Math.max(0, Double.parseDouble(getUnlock(cosmetic)));
        } catch (NumberFormatException x) {
            return 0;
        }
    }

    /** The achievement unlocking the cosmetic or {@code null} when it's not achievement-locked. */
    public @Nullable Achievement getAchievement(Cosmetic cosmetic) {
        String unlock = getUnlock(cosmetic);
        if (!unlock.startsWith("achievement:")) {
            return null;
        }
        // The remainder is matched exactly against the achievement keys; an unknown key gives
        // null, and owns then falls through to the price check, which treats the cosmetic as
        // locked.
        String key = unlock.substring("achievement:".length()).trim();
        for (Achievement achievement : Achievement.values()) {
            if (achievement.getKey().equals(key)) {
                return achievement;
            }
        }
        return null;
    }

    /** Checks whether the player may use the cosmetic (permission, free, achievement or paid). */
    public boolean owns(Player player, Cosmetic cosmetic) {
        // Permissions are checked first, so they grant a cosmetic whatever its configured unlock,
        // achievement locks included.
        if (player.hasPermission(PERMISSION + cosmetic.getKey()) || player.hasPermission(PERMISSION + "*")) {
            return true;
        }
        String unlock = getUnlock(cosmetic);
        if (unlock.equals("free")) {
            return true;
        }
        Achievement achievement = getAchievement(cosmetic);
        if (achievement != null) {
            Map<String, Long> unlocked = stats().getCachedAchievements(player.getUniqueId());
            // A null map, when the player's achievements aren't cached, counts as not unlocked.
            return unlocked != null && unlocked.containsKey(achievement.getKey());
        }
        // The purchase marker only counts while the cosmetic still has a price: if the unlock is
        // later set to "0", a bought cosmetic is no longer owned, and an achievement rule is
        // decided by the branch above instead.
        return getPrice(cosmetic) > 0
                && stats().getSetting(player.getUniqueId(), BOUGHT + cosmetic.getKey()) != null;
    }

    /** Returns the cosmetic the player equipped for the category or {@code null}. */
    public @Nullable Cosmetic getSelected(Player player, Cosmetic.Category category) {
        // Cosmetic.parse gives null both for an unset setting and for a stored key that no longer
        // matches any cosmetic.
        Cosmetic cosmetic = Cosmetic.parse(stats().getSetting(player.getUniqueId(), category.getSetting()));
        // Category and ownership are checked on every read, so a lost permission or a changed
        // unlock hides the selection without clearing the stored setting.
        return cosmetic != null && cosmetic.getCategory() == category && owns(player, cosmetic) ? cosmetic : null;
    }

    /**
     * Equips the cosmetic, buys it first when it's not yet owned. The purchase marker is
     * only stored once the money was withdrawn.
     */
    public void select(Player player, Cosmetic cosmetic) {
        if (!isEnabled()) {
            player.sendMessage(I.prefixed(player, LangText.COSMETICS_DISABLED));
            return;
        }
        if (!owns(player, cosmetic)) {
            double price = getPrice(cosmetic);
            // A price of 0 means the cosmetic is achievement-locked or has an unusable rule, so
            // there is no way to buy it.
            if (price <= 0) {
                player.sendMessage(I.prefixed(player, LangText.COSMETIC_LOCKED, I.i18n(cosmetic.getDisplayName())));
                return;
            }
            // Formatted up front so both the failure and the success message show the same amount.
            String formatted = plugin.getEconomySupport().format(price);
            // When the withdrawal fails, nothing is stored and the selection stays unchanged.
            if (!plugin.getEconomySupport().withdraw(player, price)) {
                player.sendMessage(I.prefixed(player, LangText.COSMETIC_TOO_EXPENSIVE, I.i18n(cosmetic.getDisplayName()), formatted));
                return;
            }
            // The value is the purchase time in milliseconds, but owns only checks that the
            // setting is present.
            stats().setSetting(player.getUniqueId(), player.getName(), BOUGHT + cosmetic.getKey(), String.valueOf(System.currentTimeMillis()));
            player.sendMessage(I.prefixed(player, LangText.COSMETIC_BOUGHT, I.i18n(cosmetic.getDisplayName()), formatted));
        }
        // Overwrites the category's previous selection, which enforces one equipped cosmetic per
        // category.
        stats().setSetting(player.getUniqueId(), player.getName(), cosmetic.getCategory().getSetting(), cosmetic.getKey());
        player.sendMessage(I.prefixed(player, LangText.COSMETIC_SELECTED, I.i18n(cosmetic.getDisplayName())));
        player.playSound(player, Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.6f, 1.2f);
    }

    /** Removes the player's selection of the category again. */
    public void deselect(Player player, Cosmetic.Category category) {
        // A null value clears the setting, so getSelected returns null for this category
        // afterwards.
        stats().setSetting(player.getUniqueId(), player.getName(), category.getSetting(), null);
        player.sendMessage(I.prefixed(player, LangText.COSMETIC_REMOVED, I.i18n(category.getDisplayName())));
    }

    /** Opens the cosmetics overview menu. */
    public void openMenu(Player player) {
        if (!isEnabled()) {
            player.sendMessage(I.prefixed(player, LangText.COSMETICS_DISABLED));
            return;
        }
        Menu menu = new Menu(I.i18n(LangText.GUI_COSMETICS));
        for (Cosmetic.Category category : Cosmetic.Category.values()) {
            Cosmetic selected = getSelected(player, category);
            List<Component> lore = new ArrayList<>(I.itemLines(category.getLore()));
            lore.add(I.i18n(LangText.GUI_COSMETICS_SELECTED,
                    selected == null ? I.i18n(LangText.GUI_COSMETIC_NONE) : I.i18n(selected.getDisplayName())));
            // The button shows the equipped cosmetic's icon, or the category icon when nothing is
            // equipped, and clicking it opens that category's page.
            menu.button(ItemStack.of(selected == null ? category.getIcon() : selected.getIcon()),
                    I.i18n(category.getDisplayName()), lore, p -> openCategory(p, category));
        }
        menu.back(Menus::openMain);
        menu.show(player);
    }

    /** Opens the shop of a single cosmetic category. */
    public void openCategory(Player player, Cosmetic.Category category) {
        Menu menu = new Menu(I.i18n(category.getDisplayName()));
        // Read once before the loop, so every button on the page is compared against the same
        // selection.
        Cosmetic selected = getSelected(player, category);
        for (Cosmetic cosmetic : Cosmetic.values()) {
            if (cosmetic.getCategory() != category) {
                continue;
            }
            // The lore below follows this order: equipped, owned, buyable at a price, then
            // achievement-locked, or plain locked when the achievement key matches none.
            boolean owned = owns(player, cosmetic);
            List<Component> lore = new ArrayList<>();
            if (cosmetic == selected) {
                lore.add(I.i18n(LangText.GUI_COSMETIC_ACTIVE));
            } else if (owned) {
                lore.add(I.i18n(LangText.GUI_COSMETIC_SELECT));
            } else if (getPrice(cosmetic) > 0) {
                lore.add(I.i18n(LangText.GUI_COSMETIC_BUY, plugin.getEconomySupport().format(getPrice(cosmetic))));
            } else {
                Achievement achievement = getAchievement(cosmetic);
                lore.add(achievement != null
                        ? I.i18n(LangText.GUI_COSMETIC_ACHIEVEMENT, I.i18n(achievement.getDisplayName()))
                        : I.i18n(LangText.GUI_COSMETIC_LOCKED));
            }
            // A cosmetic the player doesn't own is shown as gray dye, and its name colour goes
            // green for equipped, yellow for owned and gray otherwise.
            menu.button(ItemStack.of(owned ? cosmetic.getIcon() : Material.GRAY_DYE),
                    I.i18n(cosmetic.getDisplayName()).color(cosmetic == selected ? NamedTextColor.GREEN : owned ? NamedTextColor.YELLOW : NamedTextColor.GRAY),
                    lore, p -> {
                        // The selection is read again at click time, so clicking the equipped
                        // cosmetic only redraws the page instead of selecting it again.
                        if (cosmetic != getSelected(p, category)) {
                            select(p, cosmetic);
                        }
                        openCategory(p, category); // rebuild: selection marker or purchase result changed
                    });
        }
        // The corner button clears the category's selection and goes back to the overview.
        menu.corner(ItemStack.of(Material.BARRIER), I.i18n(LangText.GUI_COSMETIC_NONE), List.of(), p -> {
            deselect(p, category);
            openMenu(p);
        });
        menu.back(this::openMenu);
        menu.show(player);
    }

    /** Shows the killer's kill effect at the victim's location. */
    @Override
    public void onKill(Game game, UUID killer, UUID victim) {
        if (!isEnabled(game) || !stats().isEnabled()) {
            return;
        }
        Player shooter = Bukkit.getPlayer(killer);
        Player dead = Bukkit.getPlayer(victim);
        // Both players must be online, because the effect needs the killer's selection and the
        // victim's location.
        if (shooter == null || dead == null) {
            return;
        }
        Cosmetic cosmetic = getSelected(shooter, Cosmetic.Category.KILL);
        if (cosmetic == null) {
            return;
        }
        // Raised one block so the effect centers on the victim's body rather than the feet.
        Location location = dead.getLocation().add(0, 1, 0);
        World world = location.getWorld();
        // Only kill cosmetics can reach this switch, because getSelected checks the category; the
        // default branch only completes the switch.
        switch (cosmetic) {
            case BLOOD -> {
                world.spawnParticle(Particle.BLOCK, location, 60, 0.3, 0.5, 0.3, Material.REDSTONE_BLOCK.createBlockData());
                world.playSound(location, Sound.BLOCK_STONE_BREAK, 1, 0.8f);
            }
            case HEARTS -> world.spawnParticle(Particle.HEART, location, 12, 0.6, 0.6, 0.6);
            case FIREWORK -> Rewards.burst(location, FireworkEffect.builder().with(FireworkEffect.Type.BALL_LARGE)
                    .withColor(Color.RED, Color.ORANGE).withFade(Color.YELLOW).build());
            case LIGHTNING -> world.strikeLightningEffect(location);
            case SOULS -> {
                world.spawnParticle(Particle.SOUL, location, 30, 0.4, 0.8, 0.4, 0.02);
                world.playSound(location, Sound.PARTICLE_SOUL_ESCAPE, 1, 1);
            }
            case EXPLOSION -> {
                world.spawnParticle(Particle.EXPLOSION, location, 3, 0.5, 0.5, 0.5);
                world.playSound(location, Sound.ENTITY_GENERIC_EXPLODE, 0.8f, 1.2f);
            }
            default -> {
            }
        }
    }

    /** Lets the equipped trail follow the projectiles of the shooter. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onLaunch(ProjectileLaunchEvent event) {
        Projectile projectile = event.getEntity();
        // Only projectiles shot by a player get a trail; mobs and dispensers are ignored.
        if (!(projectile.getShooter() instanceof Player shooter)) {
            return;
        }
        Game game = plugin.getUser(shooter).getGame();
        if (game == null || game.getState() != GameState.RUNNING || !isEnabled(game) || !stats().isEnabled()) {
            return;
        }
        Cosmetic cosmetic = getSelected(shooter, Cosmetic.Category.TRAIL);
        if (cosmetic == null) {
            return;
        }
        // FLAMES, and any other trail not listed, uses the FLAME particle.
        Particle particle = switch (cosmetic) {
            case NOTES -> Particle.NOTE;
            case MAGIC -> Particle.WITCH;
            case SOUL_FLAMES -> Particle.SOUL_FIRE_FLAME;
            case STARS -> Particle.END_ROD;
            default -> Particle.FLAME;
        };
        // Single-element arrays let the lambda change its counter and cancel its own task, whose
        // handle exists only once runTaskTimer returns; the one-tick delay means it is set before
        // the first run.
        BukkitTask[] task = new BukkitTask[1];
        int[] ticks = {0};
        task[0] = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            // Stops after 100 runs, or earlier when the projectile is removed or has landed, so a
            // trail task never outlives its projectile for long.
            if (++ticks[0] > TRAIL_TICKS || !projectile.isValid() || projectile.isOnGround()) {
                task[0].cancel(); // NOSONAR - a repeating task needs its own handle up front
                return;
            }
            // Two particles per tick, with a tiny spread and zero speed, so they stay on the
            // flight path.
            projectile.getWorld().spawnParticle(particle, projectile.getLocation(), 2, 0.05, 0.05, 0.05, 0);
        }, 1, 1);
    }

    /** Runs the equipped win animation on every winner. */
    @Override
    public void onWin(Game game, Collection<Player> winners) {
        if (!isEnabled(game) || !stats().isEnabled()) {
            return;
        }
        for (Player winner : winners) {
            Cosmetic cosmetic = getSelected(winner, Cosmetic.Category.WIN);
            if (cosmetic != null) {
                playWin(winner, cosmetic);
            }
        }
    }

    /** Repeats the win animation of the cosmetic around the winner for a few seconds. */
    private void playWin(Player winner, Cosmetic cosmetic) {
        // The world's UID is kept so the animation stops once the winner changes world, for
        // example when sent back after the game.
        UUID worldId = winner.getWorld().getUID();
        BukkitTask[] task = new BukkitTask[1];
        int[] ticks = {0};
        task[0] = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            // The counter grows by 5 per run, matching the 5-tick period: runs at 5, 10, ..., 100
            // animate, and the run at 105 cancels.
            ticks[0] += 5;
            if (ticks[0] > WIN_SECONDS * 20 || !winner.isOnline() || !winner.getWorld().getUID().equals(worldId)) {
                task[0].cancel(); // NOSONAR - a repeating task needs its own handle up front
                return;
            }
            Location location = winner.getLocation();
            World world = location.getWorld();
            ThreadLocalRandom random = ThreadLocalRandom.current();
            switch (cosmetic) {
                case FLAME_RING -> {
                    for (int i = 0; i < 24; i++) {
                        // 24 points evenly spaced on a circle of radius 1.5; the ticks/10 term
                        // rotates the whole ring by 0.5 radians each frame.
                        double angle = 2.0 * Math.PI * i / 24.0 + ticks[0] / 10.0;
                        world.spawnParticle(Particle.FLAME, location.clone().add(Math.cos(angle) * 1.5, 0.2, Math.sin(angle) * 1.5), 1, 0, 0, 0, 0);
                    }
                }
                case MUSIC -> {
                    world.spawnParticle(Particle.NOTE, location.clone().add(0, 2.2, 0), 4, 0.6, 0.3, 0.6, 1);
                    // The pitch is random in the range 0.5 to 2.0, so every frame plays a
                    // different note.
                    world.playSound(location, Sound.BLOCK_NOTE_BLOCK_PLING, 0.6f, 0.5f + random.nextFloat() * 1.5f);
                }
                case TOTEM -> {
                    world.spawnParticle(Particle.TOTEM_OF_UNDYING, location.clone().add(0, 1, 0), 30, 0.5, 1, 0.5, 0.3);
                    // The totem sound plays only on the first frame, when the counter is 5, while
                    // the particles repeat on every frame.
                    if (ticks[0] == 5) {
                        world.playSound(location, Sound.ITEM_TOTEM_USE, 0.6f, 1);
                    }
                }
                // Each frame drops particles 4 blocks above the winner at a random x and z offset
                // between -2 and 2.
                case STARFALL -> world.spawnParticle(Particle.END_ROD, location.clone().add(random.nextDouble(-2, 2), 4, random.nextDouble(-2, 2)), 6, 0.2, 0.2, 0.2, 0.05);
                default -> {
                }
            }
        }, 0, 5);
    }
}
