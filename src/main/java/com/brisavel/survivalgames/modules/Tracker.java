/*
 * Hands out a tracking compass and keeps it pointed at the closest living opponent. give adds one
 * compass only when the module is enabled for the game and the player carries none. tick then
 * visits every game player, calls findTarget for anyone who carries a tracker, and shows the
 * target's name and distance on the action bar while the compass is in either hand. findTarget is
 * static and reads the game's teams and the plugin's alliances.
 */
package com.brisavel.survivalgames.modules;

import com.brisavel.survivalgames.SurvivalGames;
import com.brisavel.survivalgames.game.Game;
import com.brisavel.survivalgames.game.GameTeam;
import com.brisavel.survivalgames.game.Participant;
import com.brisavel.survivalgames.lib.Items;
import com.brisavel.survivalgames.lib.lang.I;
import com.brisavel.survivalgames.lib.lang.LangText;
import com.brisavel.survivalgames.user.GamePlayer;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.jetbrains.annotations.Nullable;

/** The compass that points at the nearest opponent. */
public class Tracker extends GameModule {

    public static final String MODULE = "tracker";

    public Tracker(SurvivalGames plugin) {
        super(plugin, MODULE);
    }

    public void give(Game game, Player player) {
        // The inventory check keeps repeated calls from stacking a second compass.
        if (!isEnabled(game) || hasTracker(player.getInventory())) return;
        player.getInventory().addItem(Items.create(Material.COMPASS,
                I.i18n(LangText.ITEM_TRACKER), I.itemLines(LangText.ITEM_TRACKER_LORE), MODULE));
        player.sendMessage(I.prefixed(player, LangText.TRACKER_GIVEN));
    }

    private static boolean hasTracker(PlayerInventory inventory) {
        // A stack counts when Items.is matches it against the MODULE tag, so a tracker anywhere in
        // the inventory is found.
        for (ItemStack item : inventory.getContents()) if (Items.is(item, MODULE)) return true;
        return false;
    }

    @Nullable
    public static Player findTarget(Game game, Player player) {
        GameTeam team = game.getTeam(player.getUniqueId());
        Player nearest = null;
        // Starting at Double.MAX_VALUE lets the first eligible candidate always win; if nobody
        // qualifies, the method returns null.
        double nearestDistance = Double.MAX_VALUE;
        for (GamePlayer gamePlayer : game.getPlayers()) {
            Player candidate = gamePlayer.getPlayer();
            // A candidate must be someone else, in the same world and not dead; distance to
            // another world would be meaningless.
            if (candidate == player || !candidate.getWorld().equals(player.getWorld()) || candidate.isDead()) continue;
            if (team != null && team.isMember(candidate.getUniqueId())) continue;

            if (SurvivalGames.getInstance().getAlliances().areAllies(game, player.getUniqueId(), candidate.getUniqueId())) continue;
            Participant participant = game.getParticipant(candidate.getUniqueId());
            // A player missing from the participants, or not alive in the game, is skipped even
            // when their entity is up.
            if (participant == null || !participant.isAlive()) continue;
            // Squared distance keeps the same order as real distance without a square root:
            // opponents at 3 and 5 blocks compare as 9 and 25.
            double distance = candidate.getLocation().distanceSquared(player.getLocation());
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearest = candidate;
            }
        }
        return nearest;
    }

    @Override
    public void tick(Game game) {
        for (GamePlayer gamePlayer : game.getPlayers()) {
            Player player = gamePlayer.getPlayer();
            PlayerInventory inventory = player.getInventory();
            boolean holding = Items.is(inventory.getItemInMainHand(), MODULE)
                    || Items.is(inventory.getItemInOffHand(), MODULE);
            if (!holding && !hasTracker(inventory)) continue;

            Player target = findTarget(game, player);
            // The compass is re-aimed even when not held, so it already points right when drawn;
            // with no target it keeps its last heading.
            if (target != null) player.setCompassTarget(target.getLocation());
            if (!holding) continue;

            if (target == null) {
                player.sendActionBar(I.i18n(LangText.TRACKER_NO_TARGET));
            } else {
                player.sendActionBar(I.i18n(LangText.TRACKER_TARGET, target.getName(),
                        (int) Math.round(target.getLocation().distance(player.getLocation()))));
            }
        }
    }

}
