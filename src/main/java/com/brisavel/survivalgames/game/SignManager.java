/*
 * Keeps a list of join signs stored in signs.yml, loaded once in the constructor and rewritten
 * whole after each add or remove. An admin creates one by writing [sg] on the first line and a
 * target on the second. On a lobby the target must match a network server; elsewhere it must match
 * an arena. A repeating task rewrites the front lines of signs in loaded chunks from status, which
 * asks the network on a lobby and the game manager otherwise. Clicks join the target, and only
 * sneaking admins may break a sign.
 */
package com.brisavel.survivalgames.game;

import com.brisavel.survivalgames.Debug;
import com.brisavel.survivalgames.SurvivalGames;
import com.brisavel.survivalgames.UsageStats;
import com.brisavel.survivalgames.arena.Arena;
import com.brisavel.survivalgames.files.FileManager;
import com.brisavel.survivalgames.lib.lang.I;
import com.brisavel.survivalgames.lib.lang.LangText;
import com.brisavel.survivalgames.network.NetworkManager;
import com.brisavel.survivalgames.network.ServerStatus;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.jetbrains.annotations.Nullable;

/**
 * Join signs: a click joins the game of an arena, or on a lobby a server of the network. Their
 * lines show the state of that game, refreshed every second.
 */
public class SignManager implements Listener {

    /**
     * Compared with the plain text of the first line, trimmed and ignoring case, so "[SG]" works
     * as well.
     */
    public static final String SIGN_KEY = "[sg]";

    private final SurvivalGames plugin;
    private final File file;
    /**
     * Kept in creation order with at most one entry per block position, because onSignChange
     * removes an existing entry first.
     */
    private final List<JoinSign> signs = new ArrayList<>();

    /** A sign at a block, joining an arena or, on a lobby, a server. */
    public record JoinSign(String world, int x, int y, int z, String target) {

        /**
         * Matches by world name and block coordinates, so the record holds no world or block
         * object.
         */
        boolean is(Block block) {
            return block.getWorld().getName().equals(world())
                    && block.getX() == x() && block.getY() == y() && block.getZ() == z();
        }
    }

    public SignManager(SurvivalGames plugin) {
        this.plugin = plugin;
        this.file = new File(FileManager.getPluginFolder(), "signs.yml");
        // loadConfiguration yields an empty config when the file is missing, so a first start
        // begins with no signs.
        YamlConfiguration data = YamlConfiguration.loadConfiguration(file);
        for (Map<?, ?> raw : data.getMapList("signs")) {
            // Each list entry is a raw map; copying it into a throwaway YamlConfiguration gives
            // typed getters with defaults, so missing keys become "" or 0.
            YamlConfiguration s = new YamlConfiguration();
            raw.forEach((key, value) -> s.set(String.valueOf(key), value));
            signs.add(new JoinSign(s.getString("world", ""), s.getInt("x"), s.getInt("y"), s.getInt("z"),
                    s.getString("target", "")));
        }
        Bukkit.getPluginManager().registerEvents(this, plugin);
        // First refresh after 20 ticks, then every 20 ticks, which is one second at 20 ticks per
        // second.
        Bukkit.getScheduler().runTaskTimer(plugin, this::update, 20L, 20L);
    }

    public List<JoinSign> getSigns() {
        // A copy, so callers cannot change the list.
        return List.copyOf(signs);
    }

    private void save() {
        // Every sign is rewritten, and each entry is a LinkedHashMap, so its keys are saved in a
        // fixed order.
        List<Map<String, Object>> list = new ArrayList<>();
        for (JoinSign sign : signs) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("world", sign.world());
            entry.put("x", sign.x());
            entry.put("y", sign.y());
            entry.put("z", sign.z());
            entry.put("target", sign.target());
            list.add(entry);
        }
        YamlConfiguration data = new YamlConfiguration();
        data.set("signs", list);
        try {
            data.save(file);
        } catch (IOException ex) {
            // A failed write is only logged; the list in memory keeps the change.
            Debug.warn("Couldn't save " + file, ex);
        }
    }

    /** The short text of a state, or the opening time of a game outside its play hours. */
    public static Component stateText(ServerStatus status) {
        // A set opening time takes the place of the state text.
        if (status.opens() != null) return I.i18n(LangText.SIGN_STATUS_OPENS, VaroGame.formatOpening(status.opens()));
        return I.i18n(switch (status.state()) {
            case LOBBY -> LangText.SIGN_STATUS_LOBBY;
            case INGAME -> LangText.SIGN_STATUS_INGAME;
            case ENDING -> LangText.SIGN_STATUS_ENDING;
            case OFFLINE -> LangText.SIGN_STATUS_OFFLINE;
        });
    }

    private NetworkManager network() {
        return plugin.getNetworkManager();
    }

    /**
     * The status of a join target: a server on a lobby, an arena elsewhere.
     */
    public ServerStatus status(String target) {
        // On a lobby the target is a server name; elsewhere an unknown arena shows as OFFLINE.
        if (network().isLobby()) return network().getStatus(target);
        Arena arena = plugin.getArenaManager().get(target);
        return arena == null ? ServerStatus.OFFLINE : ServerStatus.of(plugin.getGameManager().getGame(arena));
    }

    private List<Component> lines(JoinSign sign) {
        ServerStatus status = status(sign.target());
        // The type comes from the status text. If that parses to no GameType outside a lobby, the
        // arena's own type is used, and when there is neither, the raw status text is shown.
        GameType type = GameType.parse(status.type());
        if (type == null && !network().isLobby()) {
            Arena arena = plugin.getArenaManager().get(sign.target());
            type = arena == null ? null : arena.getType();
        }
        return List.of(
                I.i18n(LangText.SIGN_TITLE),
                I.i18n(LangText.SIGN_NAME, sign.target()),
                I.i18n(LangText.SIGN_TYPE, type == null ? Component.text(status.type()) : I.i18n(type.getDisplayName())),
                I.i18n(LangText.SIGN_PLAYERS, status.players(), status.maxPlayers(), stateText(status)));
    }

    private void update() {
        for (JoinSign joinSign : signs) {
            // Unknown or unloaded worlds are skipped; below, >> 4 turns a block coordinate into
            // its chunk, e.g. -17 >> 4 = -2.
            World world = Bukkit.getWorld(joinSign.world());
            // Only signs in loaded chunks are refreshed, so the refresh never loads chunks.
            if (world == null || !world.isChunkLoaded(joinSign.x() >> 4, joinSign.z() >> 4)) continue;
            // The state is asked for without a snapshot; if the block is no longer a sign, its
            // entry is kept but skipped.
            if (!(world.getBlockAt(joinSign.x(), joinSign.y(), joinSign.z()).getState(false) instanceof Sign sign)) continue;
            List<Component> lines = lines(joinSign);
            boolean changed = false;
            // Each line is compared with the front side, and sign.update() is called only when one
            // differs, so unchanged signs are left alone every second.
            for (int i = 0; i < lines.size(); i++) {
                if (lines.get(i).equals(sign.getSide(Side.FRONT).line(i))) continue;
                sign.getSide(Side.FRONT).line(i, lines.get(i));
                changed = true;
            }
            if (changed) sign.update();
        }
    }

    /**
     * A linear search that returns the first match; positions are unique anyway.
     */
    private @Nullable JoinSign getSign(Block block) {
        return signs.stream().filter(sign -> sign.is(block)).findFirst().orElse(null);
    }

    @EventHandler(ignoreCancelled = true)
    public void onSignChange(SignChangeEvent e) {
        Component trigger = e.line(0);
        Player player = e.getPlayer();
        // Without the key or the admin permission the event is left alone, and the sign keeps the
        // typed text.
        if (trigger == null || !I.plain(trigger).trim().equalsIgnoreCase(SIGN_KEY)
                || !player.hasPermission(SurvivalGames.ADMIN_PERMISSION)) return;
        Component line = e.line(1);
        // A missing second line becomes "", which fails the lookup below with a not-found message.
        String name = line == null ? "" : I.plain(line).trim();
        String target;
        if (network().isLobby()) {
            // Server names match ignoring case, but the stored target keeps the configured
            // spelling, as arena.getName() does for arenas.
            target = network().getServers().stream().map(NetworkManager.Server::name)
                    .filter(server -> server.equalsIgnoreCase(name)).findFirst().orElse(null);
            if (target == null) {
                player.sendMessage(I.prefixed(player, LangText.SERVER_NOT_FOUND, name));
                return;
            }
        } else {
            Arena arena = plugin.getArenaManager().get(name);
            if (arena == null) {
                player.sendMessage(I.prefixed(player, LangText.ARENA_NOT_FOUND, name));
                return;
            }
            target = arena.getName();
        }
        Block block = e.getBlock();
        JoinSign old = getSign(block);
        // Writing a sign again at the same position replaces its entry instead of adding a second
        // one.
        if (old != null) signs.remove(old);
        JoinSign sign = new JoinSign(block.getWorld().getName(), block.getX(), block.getY(), block.getZ(), target);
        signs.add(sign);
        save();
        List<Component> lines = lines(sign);
        // The lines are set on the event, so the new sign shows its status at once instead of the
        // typed text until the next refresh.
        for (int i = 0; i < lines.size(); i++) e.line(i, lines.get(i));
        player.sendMessage(I.prefixed(player, network().isLobby() ? LangText.SIGN_CREATED_SERVER : LangText.SIGN_CREATED, target));
    }

    @EventHandler
    public void onClick(PlayerInteractEvent e) {
        // The interact event also fires for the off hand, so this check keeps one click from
        // joining twice.
        if (e.getAction() != Action.RIGHT_CLICK_BLOCK || e.getHand() != EquipmentSlot.HAND || e.getClickedBlock() == null) return;
        JoinSign sign = getSign(e.getClickedBlock());
        if (sign == null) return;
        // No sign editing by clicking it
        e.setCancelled(true);
        Player player = e.getPlayer();
        if (network().isLobby()) {
            // On a lobby a click sends the player to the server, and no usage stat is recorded.
            network().joinServer(player, sign.target());
            return;
        }
        Arena arena = plugin.getArenaManager().get(sign.target());
        // The arena may have been deleted after the sign was made.
        if (arena == null) {
            player.sendMessage(I.prefixed(player, LangText.ARENA_NOT_FOUND, sign.target()));
            return;
        }
        // The join is counted as coming from a sign before the game manager handles it.
        plugin.getUsageStats().joined(UsageStats.Join.SIGN);
        plugin.getGameManager().join(plugin.getUser(player), arena);
    }

    @EventHandler(ignoreCancelled = true)
    public void onBreak(BlockBreakEvent e) {
        JoinSign sign = getSign(e.getBlock());
        if (sign == null) return;
        // Only a sneaking admin may break a join sign
        if (e.getPlayer().hasPermission(SurvivalGames.ADMIN_PERMISSION) && e.getPlayer().isSneaking()) {
            // The entry is removed and saved, and the block then breaks normally.
            signs.remove(sign);
            save();
            e.getPlayer().sendMessage(I.prefixed(e.getPlayer(), LangText.SIGN_REMOVED));
        } else {
            // Anyone else cannot break the sign; because of ignoreCancelled, breaks already
            // cancelled elsewhere never get here.
            e.setCancelled(true);
        }
    }
}
