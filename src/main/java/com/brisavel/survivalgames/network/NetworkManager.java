/*
 * Connects several servers behind a proxy in one of three modes read from the config. The
 * constructor parses the mode and the server list. Outside standalone mode it registers the proxy
 * channel and this listener, then schedules one of two tasks: in lobby mode an asynchronous ping
 * of every listed server, and in game-server mode a once-a-second motd update from the local
 * game's status. Pings fill a concurrent map of statuses keyed by lower-cased server name, which
 * the join methods read to pick a target before sending a Connect plugin message through the
 * player. A game server puts every player who joins into the game of its configured arena.
 */
package com.brisavel.survivalgames.network;

import com.brisavel.survivalgames.Debug;
import com.brisavel.survivalgames.SurvivalGames;
import com.brisavel.survivalgames.UsageStats;
import com.brisavel.survivalgames.arena.Arena;
import com.brisavel.survivalgames.files.PluginFile;
import com.brisavel.survivalgames.game.Game;
import com.brisavel.survivalgames.lib.lang.I;
import com.brisavel.survivalgames.lib.lang.LangText;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.jetbrains.annotations.Nullable;

/**
 * Several servers behind a proxy: a lobby lists the game servers by their status and sends
 * players there, a game server runs the game of one arena and announces its status in its motd.
 */
public class NetworkManager implements Listener {

    /** The proxy's plugin channel; players move with its "Connect" message. */
    public static final String CHANNEL = "BungeeCord";
    /**
     * Milliseconds, used both as the connect timeout and as the read timeout of each ping.
     */
    private static final int PING_TIMEOUT = 2000;

    public enum Mode {
        STANDALONE, LOBBY, GAME_SERVER
    }

    /**
     * One entry of network.servers: the name the proxy knows it by, which Connect uses, and the
     * host and port that are pinged for its status.
     */
    public record Server(String name, String host, int port) {
    }

    private final SurvivalGames plugin;
    private final Mode mode;
    private final @Nullable String arena;
    private final @Nullable String lobby;
    /**
     * Filled only in the constructor and handed out as is by getServers.
     */
    private final List<Server> servers = new ArrayList<>();
    /**
     * Written by the asynchronous ping task and read on the server thread, hence the concurrent
     * map; keys are lower-cased so lookups ignore case.
     */
    private final Map<String, ServerStatus> statuses = new ConcurrentHashMap<>();

    public NetworkManager(SurvivalGames plugin) {
        this.plugin = plugin;
        PluginFile config = plugin.getFileManager().getConfigFile();
        Mode mode;
        try {
            // Accepts any case and dashes, so " game-server " becomes GAME_SERVER; a value naming
            // no mode, or any exception while reading it, falls back to STANDALONE.
            mode = Mode.valueOf(config.getString("network.mode").trim().replace('-', '_').toUpperCase(Locale.ROOT));
        } catch (RuntimeException ex) {
            mode = Mode.STANDALONE;
        }
        this.mode = mode;
        this.arena = blankToNull(config.getString("network.arena"));
        this.lobby = blankToNull(config.getString("network.lobby"));
        ConfigurationSection section = config.getSection("network.servers");
        if (section != null) {
            for (String name : section.getKeys(false)) {
                // host:port, the port defaulting to the Minecraft one
                String address = section.getString(name, "");
                // Splitting on the last colon means "host:25570" gives port 25570 and a bare
                // "host" gets 25565; an empty value becomes host "" with port 25565, and a
                // non-numeric port skips that server with a warning.
                int colon = address.lastIndexOf(':');
                try {
                    servers.add(colon < 0 ? new Server(name, address, 25565)
                            : new Server(name, address.substring(0, colon), Integer.parseInt(address.substring(colon + 1))));
                } catch (NumberFormatException ex) {
                    Debug.warn("Invalid address of server '" + name + "': " + address);
                }
            }
        }
        // A standalone server neither talks to the proxy nor listens for joins, so nothing below
        // is set up.
        if (mode == Mode.STANDALONE) return;
        Bukkit.getMessenger().registerOutgoingPluginChannel(plugin, CHANNEL);
        Bukkit.getPluginManager().registerEvents(this, plugin);
        if (mode == Mode.LOBBY) {
            // At least one second between rounds: a missing, zero or negative setting gives 20
            // ticks, and 5 gives 100. Pings block on sockets, so they run off the server thread.
            long ticks = 20L * Math.max(1, config.getInt("network.ping-seconds"));
            Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, this::pingAll, 0L, ticks);
        } else {
            // Setting the motd goes through the Bukkit API, so the announcement runs on the main
            // thread, first after 20 ticks and then every 20.
            Bukkit.getScheduler().runTaskTimer(plugin, this::announce, 20L, 20L);
        }
    }

    private static @Nullable String blankToNull(@Nullable String value) {
        // Trims what it keeps, so " arena1 " and "arena1" name the same arena, and whitespace only
        // counts as unset.
        return value == null || value.isBlank() ? null : value.trim();
    }

    public Mode getMode() {
        return mode;
    }

    public boolean isLobby() {
        return mode == Mode.LOBBY;
    }

    public boolean isGameServer() {
        return mode == Mode.GAME_SERVER;
    }

    // Game server

    public @Nullable Arena getArena() {
        // Only a game server with a configured arena has one; the lookup runs on every call, so an
        // arena created or removed later is seen.
        return isGameServer() && arena != null ? plugin.getArenaManager().get(arena) : null;
    }

    public @Nullable Game getGame() {
        Arena arena = getArena();
        return arena == null ? null : plugin.getGameManager().getGame(arena);
    }

    /** Creates the game of a game server when it has none. */
    public void ensureGame() {
        Arena arena = getArena();
        // On a game server whose arena is unknown it only warns. Otherwise it creates a game only
        // when there is none and the arena is playable. Outside game-server mode getArena is null,
        // so nothing happens.
        if (isGameServer() && arena == null) {
            Debug.warn("The arena '" + this.arena + "' of this game server doesn't exist");
        } else if (arena != null && getGame() == null && arena.isPlayable()) {
            plugin.getGameManager().createGame(arena);
        }
    }

    /** The status of the game goes out in the motd, which the lobby reads by pinging. */
    private void announce() {
        // ServerStatus.of receives null when there is no game; the motd is replaced only when it
        // differs, so an unchanged status is not set again every second.
        Component motd = Component.text(ServerStatus.of(getGame()).toMotd());
        if (!motd.equals(Bukkit.motd())) Bukkit.motd(motd);
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onJoin(PlayerJoinEvent e) {
        // Every player who arrives at a game server is counted as a network join and put straight
        // into the arena's game.
        if (!isGameServer()) return;
        plugin.getUsageStats().joined(UsageStats.Join.NETWORK);
        plugin.getGameManager().join(plugin.getUser(e.getPlayer()), getArena());
    }

    // Lobby

    public List<Server> getServers() {
        return servers;
    }

    public ServerStatus getStatus(String server) {
        // A server that hasn't been pinged yet, or a name not in the list, reads as OFFLINE.
        return statuses.getOrDefault(server.toLowerCase(Locale.ROOT), ServerStatus.OFFLINE);
    }

    private @Nullable Server getServer(String name) {
        // Case-insensitive; if two names differ only in case, the first one listed wins.
        return servers.stream().filter(server -> server.name().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    /**
     * Servers are pinged one after another, so an unreachable host holds up the round for at least
     * the connect timeout. Any failure, including a malformed reply, records OFFLINE instead of
     * keeping the last status.
     */
    private void pingAll() {
        for (Server server : servers) {
            ServerStatus status;
            try {
                status = ServerStatus.parse(ping(server.host(), server.port()));
            } catch (IOException | RuntimeException ex) {
                status = ServerStatus.OFFLINE;
            }
            statuses.put(server.name().toLowerCase(Locale.ROOT), status);
        }
    }

    /** The motd of a server, by the server list ping of the Minecraft protocol. */
    static String ping(String host, int port) throws IOException {
        // Runs the status exchange of the Minecraft protocol: a length-prefixed handshake with
        // next state 1, an empty status request, then one response whose packet id must be 0 and
        // whose body is a UTF-8 JSON string. Only its description field is used, flattened to
        // plain text.
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), PING_TIMEOUT);
            socket.setSoTimeout(PING_TIMEOUT);
            OutputStream out = socket.getOutputStream();
            // handshake: protocol version (any), address, port, next state 1 = status
            ByteArrayOutputStream handshake = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(handshake);
            writeVarInt(data, 0);
            // The unsigned shift in writeVarInt makes -1 go out as five bytes.
            writeVarInt(data, -1);
            writeString(data, host);
            // writeShort keeps the low 16 bits, so ports above 32767 still go out as the unsigned
            // value the protocol reads.
            data.writeShort(port);
            writeVarInt(data, 1);
            writePacket(out, handshake.toByteArray());
            // status request: an empty packet 0
            writePacket(out, new byte[]{0});
            DataInputStream in = new DataInputStream(socket.getInputStream());
            // The packet length is read and discarded; the id and the string length that follow
            // are enough to find the JSON.
            readVarInt(in);
            if (readVarInt(in) != 0) throw new IOException("Unexpected status packet");
            // A negative length throws NegativeArraySizeException, a RuntimeException that pingAll
            // turns into OFFLINE.
            byte[] json = new byte[readVarInt(in)];
            in.readFully(json);
            GsonComponentSerializer gson = GsonComponentSerializer.gson();
            JsonObject status = gson.serializer().fromJson(new String(json, StandardCharsets.UTF_8), JsonObject.class);
            return I.plain(gson.deserializeFromTree(status.get("description")));
        }
    }

    private static void writePacket(OutputStream out, byte[] packet) throws IOException {
        DataOutputStream data = new DataOutputStream(out);
        // Each packet is its VarInt length followed by its bytes, flushed at once so the server
        // answers without waiting for more.
        writeVarInt(data, packet.length);
        data.write(packet);
        data.flush();
    }

    private static void writeString(DataOutputStream out, String value) throws IOException {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        writeVarInt(out, bytes.length);
        out.write(bytes);
    }

    private static void writeVarInt(DataOutputStream out, int value) throws IOException {
        // Seven bits per byte, lowest first, with the top bit set on every byte but the last; 300
        // becomes 0xAC 0x02.
        while ((value & ~0x7F) != 0) {
            out.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.writeByte(value);
    }

    private static int readVarInt(DataInputStream in) throws IOException {
        int value = 0;
        // Reverses writeVarInt: 0xAC then 0x02 gives 44 | (2 << 7) = 300. At most five bytes are
        // read (shifts 0 to 28); a longer value throws, and end of stream throws EOFException from
        // readByte.
        for (int shift = 0; shift < 35; shift += 7) {
            byte b = in.readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
        throw new IOException("VarInt too long");
    }

    // Moving players

    /** Sends the player to a server of the network, if it can be joined or watched. */
    public void joinServer(Player player, String name) {
        Server server = getServer(name);
        if (server == null) {
            player.sendMessage(I.prefixed(player, LangText.SERVER_NOT_FOUND, name));
            return;
        }
        ServerStatus status = getStatus(server.name());
        // A running game can still be entered to watch, so only a server that is neither joinable
        // nor running is refused.
        if (!status.isJoinable() && !status.isRunning()) {
            player.sendMessage(I.prefixed(player, LangText.SERVER_NOT_AVAILABLE, server.name()));
            return;
        }
        connect(player, server.name());
    }

    /** Sends the player to the fullest joinable server, or to the busiest running one. */
    public void joinAnyServer(Player player, boolean spectate) {
        // Ranks servers by their last pinged player count. A join picks the fullest joinable
        // server, so players fill one game before another. Spectating skips that step, and so does
        // a join that finds nothing joinable; both then take the running server with the most
        // players.
        Comparator<Server> players = Comparator.comparingInt(server -> getStatus(server.name()).players());
        Server server = spectate ? null : servers.stream().filter(s -> getStatus(s.name()).isJoinable()).max(players).orElse(null);
        if (server == null) {
            server = servers.stream().filter(s -> getStatus(s.name()).isRunning()).max(players).orElse(null);
        }
        if (server == null) {
            player.sendMessage(I.prefixed(player, spectate ? LangText.NO_GAME_TO_SPECTATE : LangText.NO_GAME_TO_JOIN));
            return;
        }
        connect(player, server.name());
    }

    /** Sends a player of a game server back to the lobby. */
    public void sendToLobby(Player player) {
        // Does nothing outside game-server mode or without a configured lobby.
        if (isGameServer() && lobby != null) connect(player, lobby);
    }

    /** Sends the player to the lobby with the message, or kicks them with it when there is none. */
    public void sendAway(Player player, Component message) {
        // Without a lobby the message becomes the kick reason, so the player sees it either way.
        if (isGameServer() && lobby != null) {
            player.sendMessage(message);
            connect(player, lobby);
        } else {
            player.kick(message);
        }
    }

    private void connect(Player player, String server) {
        player.sendMessage(I.prefixed(player, LangText.NETWORK_CONNECTING, server));
        // The proxy reads "Connect" followed by the target name, both written with writeUTF, and
        // the message travels through the player's own connection.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeUTF("Connect");
            out.writeUTF(server);
        } catch (IOException ex) {
            // writeUTF throws UTFDataFormatException for a string over 65535 encoded bytes; here
            // that would surface as an IllegalStateException.
            throw new IllegalStateException(ex);
        }
        player.sendPluginMessage(plugin, CHANNEL, bytes.toByteArray());
    }
}
