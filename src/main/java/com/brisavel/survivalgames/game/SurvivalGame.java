package com.brisavel.survivalgames.game;

import com.brisavel.survivalgames.SurvivalGames;
import com.brisavel.survivalgames.arena.Arena;
import com.brisavel.survivalgames.lib.Items;
import com.brisavel.survivalgames.lib.lang.I;
import com.brisavel.survivalgames.lib.lang.LangText;
import com.brisavel.survivalgames.modules.Quell;
import com.brisavel.survivalgames.user.GamePlayer;

import java.util.HashSet;
import java.util.Set;

import net.kyori.adventure.title.Title;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.jetbrains.annotations.Nullable;

/**
 * The survival games mode: optional periodic chest refills, map voting in the
 * lobby and quell rules chosen per game.
 */
public class SurvivalGame extends RoundGame {

    /** Containers already filled this game; refills clear it again. */
    private final Set<Block> filledContainers = new HashSet<>();
    /**
     * Counts the refills done so far this game; it is passed to the loot table lookup, so later
     * fills can use different tables.
     */
    private int refills = 0;
    @Nullable private MapVoting mapVoting;
    @Nullable private String quell;
    @Nullable private ConfigurationSection quellSettings;

    public SurvivalGame(SurvivalGames plugin, Arena arena) {
        super(plugin, arena);
        // Called while the state is still the lobby, so the quell rule for this round is applied
        // and announced here.
        this.setQuell(plugin.getQuell().nextRound(arena));
        if (MapVoting.isEnabled(plugin, arena)) {
            this.mapVoting = new MapVoting(plugin, this);
            // With fewer than two maps to pick from the voting is dropped, and the lobby gets no
            // vote item or hint.
            if (!this.mapVoting.hasChoice()) this.mapVoting = null; // nothing to vote for
        }
    }

    /** The game mode settings the game actually runs on - with quell rules applied. */
    @Override
    public ConfigurationSection settings() {
        // The quell settings are derived from the base settings in setQuell, so clearing the rule
        // falls back to the plain mode settings.
        return this.quellSettings != null ? this.quellSettings : super.settings();
    }

    /** Set in the lobby only - once running the rules are fixed. */
    @Nullable
    public String getQuell() {
        return this.quell;
    }

    public void setQuell(@Nullable String rule) {
        if (this.getState() != GameState.LOBBY) return;
        this.quell = rule;
        // Always applied to super.settings(), never to settings(), so changing the rule twice does
        // not stack one quell on another.
        this.quellSettings = rule == null ? null : this.plugin.getQuell().apply(super.settings(), rule);
        if (rule != null) this.broadcast(LangText.QUELL_ANNOUNCED, Quell.describe(rule));
    }

    @Override
    public GameType getType() {
        return GameType.SURVIVAL_GAMES;
    }

    @Override
    protected void onLobbyJoin(GamePlayer gamePlayer) {
        super.onLobbyJoin(gamePlayer);
        if (this.getMapVoting() != null) gamePlayer.getPlayer().sendMessage(prefixed(LangText.MAP_VOTE_HINT));
        if (this.quell != null) gamePlayer.getPlayer().sendMessage(prefixed(LangText.QUELL_ANNOUNCED, Quell.describe(this.quell)));
    }

    @Override
    protected void giveLobbyItems(Player player) {
        super.giveLobbyItems(player);
        if (this.getMapVoting() != null) {
            player.getInventory().setItem(2, Items.create(Material.MAP, I.i18n(LangText.ITEM_VOTE),
                I.itemLines(LangText.ITEM_VOTE_LORE), "vote"));
        }
    }

    /** The voting while it is open in the lobby, otherwise null. */
    @Nullable
    public MapVoting getMapVoting() {
        // Null once the voting is over or the game has left the lobby, so callers need only one
        // null check.
        return this.mapVoting != null && !this.mapVoting.isOver() && this.getState() == GameState.LOBBY ? this.mapVoting : null;
    }

    void closeVoting() {
        this.mapVoting = null;
    }

    public void voteMap(Player player, Arena map) {
        MapVoting voting = this.getMapVoting();
        if (voting == null) {
            player.sendMessage(prefixed(LangText.MAP_VOTE_NONE));
            return;
        }
        if (this.getParticipant(player.getUniqueId()) == null) {
            player.sendMessage(prefixed(LangText.NOT_PLAYING));
            return;
        }
        if (!voting.vote(player, map)) {
            player.sendMessage(prefixed(LangText.MAP_VOTE_UNKNOWN, map.getName()));
            return;
        }
        player.sendMessage(prefixed(LangText.MAP_VOTED, map.getDisplayName()));
    }

    /**
     * Finishes the voting and moves the lobby to the winning map, unless it is
     * this one. Returns the game that is waiting in the lobby afterwards.
     */
    private Game finishVoting() {
        MapVoting voting = this.getMapVoting();
        // Without an open voting the lobby stays on this game.
        if (voting == null) return this;
        Arena map = voting.finish();
        this.broadcast(LangText.MAP_VOTE_WON, map.getDisplayName(), voting.getVotes(map));
        // When the current arena wins, no lobby move happens.
        if (map == this.arena) return this;
        Game next = this.plugin.getGameManager().moveLobby(this, map);
        // If the lobby cannot be moved, this game keeps the lobby.
        return next != null ? next : this;
    }

    @Override
    public void start() {
        // A voting still open at start is decided now.
        if (this.getMapVoting() != null) {
            Game next = this.finishVoting();
            // The lobby moved to another map, so that game is started in place of this one; this
            // game does not start.
            if (next != this) {
                next.start();
                return;
            }
        }
        super.start();
    }

    @Override
    protected void onBegin() {
        this.plugin.getGameManager().setLastPlayed(this.arena);
        if (this.quell != null) this.showTitle(Title.title(I.i18n(LangText.QUELL_TITLE), Quell.describe(this.quell)), null);
        super.onBegin();
    }

    @Override
    protected void onTick() {
        if (this.getState() == GameState.LOBBY) {
            // The voting closes once the countdown reaches the configured end
            int end = settings().getInt("map-voting.end-seconds", 10);
            // The check on a countdown above zero keeps a stopped countdown (zero) from closing
            // the voting. With end 10, the voting closes on the first tick at 10 seconds or fewer.
            if (this.getMapVoting() != null && this.getCountdown() > 0 && this.getCountdown() <= end) this.finishVoting();
            return;
        }
        super.onTick();
    }

    @Override
    protected void onRunningTick() {
        int refill = settings().getInt("refill-minutes");
        // With refill-minutes at 5, a refill happens at running seconds 300, 600, ... but never
        // during the final phase. A value of zero or less turns refills off.
        if (refill > 0 && this.getRunningSeconds() % (refill * 60) == 0 && !this.isFinalPhase()) {
            this.filledContainers.clear();
            this.refills++;
            this.broadcast(LangText.CHESTS_REFILLED);
        }
    }

    public void fillContainer(Inventory inventory) {
        if (this.getState() != GameState.RUNNING) return;
        Location location = inventory.getLocation();
        // Inventories without a location are skipped and never filled.
        if (location == null) return;
        Block block = location.getBlock();

        // Player-placed containers are never filled
        if (this.isPlaced(block)) return;
        // Each container is filled once until the next refill
        if (!this.filledContainers.add(block)) return;

        Location center = this.arena.getCenter(this.getWorld());
        Loot loot = this.plugin.getLoot();
        double radius = loot.getCenterRadius();
        // Squared distances are compared, so no square root is needed. A radius of zero or less
        // means no container counts as center loot.
        boolean isCenter = radius > 0 && horizontalDistanceSquared(location, center) <= radius * radius;

        loot.fill(inventory, loot.getTableName(block.getType(), isCenter, this.refills));
    }

    /** Squared distance on the x/z plane; height is ignored. */
    private static double horizontalDistanceSquared(Location a, Location b) {
        double x = a.getX() - b.getX();
        double z = a.getZ() - b.getZ();
        return x * x + z * z;
    }

    public static boolean isLootContainer(Material type) {
        return type == Material.CHEST || type == Material.TRAPPED_CHEST || type == Material.BARREL;
    }

}
