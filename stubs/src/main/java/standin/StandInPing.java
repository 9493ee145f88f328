package standin;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;

import org.bukkit.Bukkit;

/**
 * Stand-in server part, not the real server: answers the server list ping of the Minecraft protocol (handshake,
 * status request) on a port of 127.0.0.1 with the server's motd, on a daemon thread.
 */
public final class StandInPing implements AutoCloseable {

    private final ServerSocket socket;

    public StandInPing(int port) throws IOException {
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve, "Ping " + port);
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    private void serve() {
        while (!socket.isClosed()) {
            try (Socket client = socket.accept()) {
                client.setSoTimeout(2000);
                DataInputStream in = new DataInputStream(client.getInputStream());
                // handshake (length, id 0, protocol, address, port, next state), then the status request
                readVarInt(in);
                readVarInt(in);
                readVarInt(in);
                in.readFully(new byte[readVarInt(in)]);
                in.readUnsignedShort();
                readVarInt(in);
                readVarInt(in);
                readVarInt(in);
                // The status reply holds only the description, where a real server's status also
                // gives version and players, and the ping packet that follows is not answered,
                // since the connection closes right after the status.
                JsonObject status = new JsonObject();
                status.add("description", GsonComponentSerializer.gson().serializeToTree(Bukkit.getServer().motd()));
                byte[] json = status.toString().getBytes(StandardCharsets.UTF_8);
                ByteArrayOutputStream packet = new ByteArrayOutputStream();
                DataOutputStream data = new DataOutputStream(packet);
                writeVarInt(data, 0);
                writeVarInt(data, json.length);
                data.write(json);
                DataOutputStream out = new DataOutputStream(client.getOutputStream());
                writeVarInt(out, packet.size());
                packet.writeTo(out);
                out.flush();
            } catch (IOException | RuntimeException ex) {
                // a closed socket or a broken request
            }
        }
    }

    private static void writeVarInt(DataOutputStream out, int value) throws IOException {
        while ((value & ~0x7F) != 0) {
            out.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.writeByte(value);
    }

    private static int readVarInt(DataInputStream in) throws IOException {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            byte b = in.readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
        throw new IOException("VarInt too long");
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
