/*
 * Holds one game replay, a header (Info) with its actors plus a list of timed actions, and saves
 * or loads it as a gzip-compressed binary file. write emits the header, the action count, then for
 * each action a varint tick delta followed by Writer's encoding; read mirrors this with readInfo
 * and Reader, summing the deltas back into absolute ticks. Writer and Reader each build a per-file
 * text table in encounter order, so actions must be decoded in the same sequence from the start of
 * the stream. Positions are stored as float offsets from the header's origin, and angles are
 * stored as single bytes.
 */
package com.brisavel.survivalgames.replay;

import com.brisavel.survivalgames.game.GameType;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.bukkit.inventory.EquipmentSlot;
import org.jetbrains.annotations.Nullable;

public final class Recording {

    public static final String EXTENSION = ".sgr";
    public static final EquipmentSlot[] SLOTS = {
            EquipmentSlot.HAND, EquipmentSlot.OFF_HAND, EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD
    };

    /**
     * Written first in every file and checked by readInfo, so a file of any other format fails
     * before anything else is parsed.
     */
    private static final int MAGIC = 0x534752_31;  // "SGR1"
    /**
     * A file with any other version byte is rejected on read, so changing the layout written below
     * means changing this number with it.
     */
    private static final int VERSION = 1;

    /**
     * The header as given at construction; ticks, winner and actors are tracked separately below
     * and merged back by getInfo, while its origin coordinates serve Writer and Reader for
     * relative positions.
     */
    private final Info info;
    /**
     * Mutable copy of the header's actors; an actor's position in this list is the number that
     * actions store to refer to it.
     */
    private final List<Actor> actors = new ArrayList<>();
    private final List<Action> actions = new ArrayList<>();
    private int ticks;
    private @Nullable String winner;

    public Recording(Info info) {
        this.info = info;
        actors.addAll(info.actors());
        ticks = info.ticks();
        winner = info.winner();
    }

    /**
     * Builds a new Info from the original header with the current ticks, winner and an
     * unmodifiable copy of the actor list, so the returned value does not follow later changes.
     */
    public Info getInfo() { return info.with(ticks, winner, actors); }
    public String getId() { return info.id(); }
    /**
     * Both getters return the live lists, so changes made by a caller change what write saves.
     */
    public List<Actor> getActors() { return actors; }
    public List<Action> getActions() { return actions; }
    public int getTicks() { return ticks; }
    void setTicks(int ticks) { this.ticks = ticks; }
    void setWinner(@Nullable String winner) { this.winner = winner; }

    // adds the actor or replaces the one with the same uuid; returns its index within this recording
    int actor(Actor actor) {
        for (var i = 0; i < actors.size(); i++) {
            if (actors.get(i).uuid().equals(actor.uuid())) {
                // Replacing in place keeps the index stable, so actions already recorded for this
                // actor still point at it.
                actors.set(i, actor);
                return i;
            }
        }
        actors.add(actor);
        return actors.size() - 1;
    }

    /**
     * The action list is new but holds the same Action references as this recording.
     */
    Recording copy() {
        var copy = new Recording(getInfo());
        copy.actions.addAll(actions);
        return copy;
    }

    /**
     * Writes to a sibling ".tmp" file and only then moves it over the target, after the stream is
     * closed and the gzip trailer is written; if writing throws, the target is left as it was.
     */
    public void write(File file) throws IOException {
        var folder = file.getParentFile();
        if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("Couldn't create " + folder);
        var temp = new File(folder, file.getName() + ".tmp");
        try (var out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(Files.newOutputStream(temp.toPath()))))) {
            // Uses getInfo rather than the field, so the current ticks, winner and actors are what
            // get saved.
            writeInfo(out, getInfo());
            var writer = new Writer(out, info);
            // Fixed-width count before the actions tells read how many to decode.
            out.writeInt(actions.size());
            var last = 0;
            for (var action : actions) {
                // Each tick is stored as the difference from the previous action; actions at ticks
                // 100, 100 and 105 write 100, 0 and 5, each fitting in one byte.
                writeVarInt(out, action.tick() - last);
                last = action.tick();
                writer.write(action);
            }
        }
        Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Reads the header, then decodes exactly count actions, rebuilding absolute ticks by summing
     * the deltas; malformed data surfaces as an IOException and the partly built recording is
     * dropped.
     */
    public static Recording read(File file) throws IOException {
        try (var in = open(file)) {
            var recording = new Recording(readInfo(in));
            var reader = new Reader(in, recording.info);
            var count = in.readInt();
            var tick = 0;
            for (var i = 0; i < count; i++) {
                tick += readVarInt(in);
                recording.actions.add(reader.read(tick));
            }
            return recording;
        }
    }

    /**
     * Decodes only the header and stops before the actions, so recordings can be listed without
     * loading their actions.
     */
    public static Info readInfo(File file) throws IOException {
        try (var in = open(file)) {
            return readInfo(in);
        }
    }

    private static DataInputStream open(File file) throws IOException {
        return new DataInputStream(new BufferedInputStream(new GZIPInputStream(Files.newInputStream(file.toPath()))));
    }

    /**
     * Field order here is the file layout and must match readInfo exactly; the actor count is
     * written as a short, so only up to 65535 actors can be represented.
     */
    private static void writeInfo(DataOutputStream out, Info info) throws IOException {
        out.writeInt(MAGIC);
        out.writeByte(VERSION);
        out.writeUTF(info.id());
        out.writeUTF(info.arena());
        out.writeUTF(info.type().getKey());
        writeNullable(out, info.map());
        out.writeLong(info.seed());
        out.writeLong(info.start());
        out.writeInt(info.ticks());
        writeNullable(out, info.day());
        writeNullable(out, info.startDay());
        out.writeDouble(info.x());
        out.writeDouble(info.y());
        out.writeDouble(info.z());
        writeNullable(out, info.winner());
        out.writeShort(info.actors().size());
        for (var actor : info.actors()) {
            out.writeLong(actor.uuid().getMostSignificantBits());
            out.writeLong(actor.uuid().getLeastSignificantBits());
            out.writeUTF(actor.name());
            writeNullable(out, actor.team());
            writeNullable(out, actor.color());
            writeNullable(out, actor.skin());
            writeNullable(out, actor.signature());
        }
    }

    /**
     * Magic and version are checked before anything else, and the game type key must parse to a
     * known GameType or the file is refused.
     */
    private static Info readInfo(DataInputStream in) throws IOException {
        if (in.readInt() != MAGIC) throw new IOException("not a recording of SurvivalGames");
        var version = in.readUnsignedByte();
        if (version != VERSION) throw new IOException("unknown version " + version + " (a newer SurvivalGames?)");
        var id = in.readUTF();
        var arena = in.readUTF();
        var typeKey = in.readUTF();
        var type = GameType.parse(typeKey);
        if (type == null) throw new IOException("unknown game type " + typeKey);
        var map = readNullable(in);
        var seed = in.readLong();
        var start = in.readLong();
        var ticks = in.readInt();
        var day = readNullable(in);
        var startDay = readNullable(in);
        var x = in.readDouble();
        var y = in.readDouble();
        var z = in.readDouble();
        var winner = readNullable(in);
        var actors = new ArrayList<Actor>();
        var count = in.readUnsignedShort();
        for (var i = 0; i < count; i++) {
            // Java evaluates arguments left to right, so the reads consume uuid high bits, low
            // bits, name, team, color, skin and signature in the order writeInfo wrote them.
            actors.add(new Actor(new UUID(in.readLong(), in.readLong()), in.readUTF(), readNullable(in), readNullable(in), readNullable(in), readNullable(in)));
        }
        return new Info(id, arena, type, map, seed, start, ticks, day, startDay, x, y, z, winner, actors);
    }

    /**
     * A presence flag precedes the value so null reads back as null rather than as some string.
     */
    private static void writeNullable(DataOutputStream out, @Nullable String value) throws IOException {
        out.writeBoolean(value != null);
        if (value != null) out.writeUTF(value);
    }

    private static @Nullable String readNullable(DataInputStream in) throws IOException {
        return in.readBoolean() ? in.readUTF() : null;
    }

    /**
     * Seven bits per byte, low bits first, with the high bit set on every byte but the last; 300
     * writes 0xAC then 0x02. The unsigned shift makes a negative value end after five bytes.
     */
    private static void writeVarInt(DataOutputStream out, int value) throws IOException {
        while ((value & ~0x7f) != 0) {
            out.writeByte((value & 0x7f) | 0x80);
            value >>>= 7;
        }
        out.writeByte(value);
    }

    /**
     * Reads at most five bytes (shifts 0 to 28), enough for any 32-bit value; a fifth byte still
     * carrying the continuation bit throws. Bytes 0xAC, 0x02 give 0x2C | 2 << 7 = 300.
     */
    private static int readVarInt(DataInputStream in) throws IOException {
        var value = 0;
        for (var shift = 0; shift < 35; shift += 7) {
            int part = in.readUnsignedByte();
            value |= (part & 0x7f) << shift;
            if ((part & 0x80) == 0) return value;
        }
        throw new IOException("invalid number");
    }

    /**
     * Maps a full turn onto 256 steps and wraps into 0..255: 90 gives 64, -90 gives -64 which
     * wraps to 192, and 360 gives 256 which wraps to 0.
     */
    private static int angle(float degrees) {
        return Math.floorMod(Math.round(degrees * 256f / 360f), 256);
    }

    /**
     * Encodes actions one at a time onto the shared stream; its text table lives for the whole
     * file, so one Writer must write every action of a file in order.
     */
    private static final class Writer {

        private final DataOutputStream out;
        private final Info info;
        private final Map<String, Integer> texts = new HashMap<>();

        Writer(DataOutputStream out, Info info) {
            this.out = out;
            this.info = info;
        }

        /**
         * Codes 0 to 16 must match Reader.read; codes 0 to 7 go through type, which adds the actor
         * index, while the others write only their code byte before their fields.
         */
        void write(Action action) throws IOException {
            switch (action) {
                case Action.Spawn spawn -> {
                    type(0, spawn.actor());
                    location(spawn.x(), spawn.y(), spawn.z(), spawn.yaw(), spawn.pitch());
                }
                case Action.Move move -> {
                    type(1, move.actor());
                    location(move.x(), move.y(), move.z(), move.yaw(), move.pitch());
                }
                case Action.Despawn despawn -> {
                    type(2, despawn.actor());
                    out.writeBoolean(despawn.dead());
                }
                case Action.Pose pose -> {
                    type(3, pose.actor());
                    text(pose.pose());
                    // Bit 1 is burning and bit 2 is invisible; Reader tests the same bits.
                    out.writeByte((pose.burning() ? 1 : 0) | (pose.invisible() ? 2 : 0));
                }
                case Action.Equip equip -> {
                    type(4, equip.actor());
                    out.writeByte(equip.slot());
                    bytes(equip.item());
                }
                case Action.Swing swing -> {
                    type(5, swing.actor());
                    out.writeBoolean(swing.offHand());
                }
                case Action.Hurt hurt -> type(6, hurt.actor());
                case Action.Health health -> {
                    type(7, health.actor());
                    out.writeFloat(health.health());
                }
                case Action.SetBlock setBlock -> {
                    out.writeByte(8);
                    out.writeInt(setBlock.x());
                    // Only y is narrowed to 16 bits, and Reader reads it back signed.
                    out.writeShort(setBlock.y());
                    out.writeInt(setBlock.z());
                    text(setBlock.before());
                    text(setBlock.after());
                }
                case Action.Message message -> {
                    out.writeByte(9);
                    // Length-prefixed UTF-8 bytes are used here because writeUTF cannot hold more
                    // than 65535 encoded bytes.
                    bytes(message.json().getBytes(StandardCharsets.UTF_8));
                }
                case Action.PropSpawn propSpawn -> {
                    out.writeByte(10);
                    writeVarInt(out, propSpawn.prop());
                    bytes(propSpawn.item());
                    position(propSpawn.x(), propSpawn.y(), propSpawn.z());
                }
                case Action.PropMove propMove -> {
                    out.writeByte(11);
                    writeVarInt(out, propMove.prop());
                    position(propMove.x(), propMove.y(), propMove.z());
                }
                case Action.PropRemove propRemove -> {
                    out.writeByte(12);
                    writeVarInt(out, propRemove.prop());
                }
                case Action.Border border -> {
                    out.writeByte(13);
                    out.writeDouble(border.x());
                    out.writeDouble(border.z());
                    out.writeDouble(border.size());
                }
                case Action.Sky sky -> {
                    out.writeByte(14);
                    out.writeLong(sky.time());
                    out.writeBoolean(sky.storm());
                }
                case Action.Clock clock -> {
                    out.writeByte(15);
                    out.writeLong(clock.millis());
                }
                case Action.Lightning lightning -> {
                    out.writeByte(16);
                    position(lightning.x(), lightning.y(), lightning.z());
                }
            }
        }

        /**
         * Actor index in two bytes; Reader reads it unsigned, so indices 0 to 65535 round-trip.
         */
        private void type(int type, int actor) throws IOException {
            out.writeByte(type);
            out.writeShort(actor);
        }

        /**
         * Offsets from the header origin keep float precision near the arena; with origin x 1000,
         * x 1003.25 is stored as 3.25.
         */
        private void position(double x, double y, double z) throws IOException {
            out.writeFloat((float) (x - info.x()));
            out.writeFloat((float) (y - info.y()));
            out.writeFloat((float) (z - info.z()));
        }

        private void location(double x, double y, double z, float yaw, float pitch) throws IOException {
            position(x, y, z);
            out.writeByte(angle(yaw));
            out.writeByte(angle(pitch));
        }

        /**
         * Null and zero-length arrays both write length 0, and Reader returns both as null.
         */
        private void bytes(byte @Nullable [] bytes) throws IOException {
            Recording.writeVarInt(out, bytes == null ? 0 : bytes.length);
            if (bytes != null) out.write(bytes);
        }

        // each distinct text is written once; later uses only write its index
        private void text(String value) throws IOException {
            var id = texts.get(value);
            if (id != null) {
                Recording.writeVarInt(out, id);
                return;
            }
            // A new text gets the current table size as its index and is followed by the string
            // itself; writing "a", "b", "a" emits 0 "a", 1 "b", then just 0.
            Recording.writeVarInt(out, texts.size());
            texts.put(value, texts.size());
            out.writeUTF(value);
        }
    }

    /**
     * Decodes what Writer encoded, rebuilding the same text table as it goes, so actions must be
     * read sequentially from the start of the stream.
     */
    private static final class Reader {

        private final DataInputStream in;
        private final Info info;
        private final List<String> texts = new ArrayList<>();

        Reader(DataInputStream in, Info info) {
            this.in = in;
            this.info = info;
        }

        Action read(int tick) throws IOException {
            var type = in.readUnsignedByte();
            return switch (type) {
                case 0 -> {
                    var actor = in.readUnsignedShort();
                    yield new Action.Spawn(tick, actor, x(), y(), z(), degrees(), pitch());
                }
                case 1 -> {
                    var actor = in.readUnsignedShort();
                    yield new Action.Move(tick, actor, x(), y(), z(), degrees(), pitch());
                }
                // Argument order matches the write order, since Java evaluates arguments left to
                // right.
                case 2 -> new Action.Despawn(tick, in.readUnsignedShort(), in.readBoolean());
                case 3 -> {
                    var actor = in.readUnsignedShort();
                    var pose = text();
                    var flags = in.readUnsignedByte();
                    yield new Action.Pose(tick, actor, pose, (flags & 1) != 0, (flags & 2) != 0);
                }
                case 4 -> new Action.Equip(tick, in.readUnsignedShort(), in.readUnsignedByte(), bytes());
                case 5 -> new Action.Swing(tick, in.readUnsignedShort(), in.readBoolean());
                case 6 -> new Action.Hurt(tick, in.readUnsignedShort());
                case 7 -> new Action.Health(tick, in.readUnsignedShort(), in.readFloat());
                case 8 -> {
                    var x = in.readInt();
                    int y = in.readShort();
                    var z = in.readInt();
                    // The two text calls read the before value and then the after value, as Writer
                    // wrote them.
                    yield new Action.SetBlock(tick, x, y, z, text(), text());
                }
                case 9 -> {
                    var json = bytes();
                    // A zero-length body comes back from bytes as null and becomes an empty string
                    // here.
                    yield new Action.Message(tick, json == null ? "" : new String(json, StandardCharsets.UTF_8));
                }
                case 10 -> {
                    var prop = Recording.readVarInt(in);
                    var item = bytes();
                    // A missing item becomes an empty array, so PropSpawn is never given null.
                    yield new Action.PropSpawn(tick, prop, item == null ? new byte[0] : item, x(), y(), z());
                }
                case 11 -> new Action.PropMove(tick, Recording.readVarInt(in), x(), y(), z());
                case 12 -> new Action.PropRemove(tick, Recording.readVarInt(in));
                case 13 -> new Action.Border(tick, in.readDouble(), in.readDouble(), in.readDouble());
                case 14 -> new Action.Sky(tick, in.readLong(), in.readBoolean());
                case 15 -> new Action.Clock(tick, in.readLong());
                case 16 -> new Action.Lightning(tick, x(), y(), z());
                default -> throw new IOException("unknown action " + type);
            };
        }

        /**
         * Adds the header origin back to the stored float offset, undoing Writer.position.
         */
        private double x() throws IOException { return info.x() + in.readFloat(); }
        private double y() throws IOException { return info.y() + in.readFloat(); }
        private double z() throws IOException { return info.z() + in.readFloat(); }
        /**
         * Inverse of angle, exact only to 360/256, about 1.4 degrees: byte 64 gives 90 and 192
         * gives 270.
         */
        private float degrees() throws IOException { return in.readUnsignedByte() * 360f / 256f; }
        /**
         * Folds values above 180 into the negative range, so 192 decodes as -90 and restores the
         * negative pitch that angle wrapped.
         */
        private float pitch() throws IOException {
            var degrees = degrees();
            return degrees > 180 ? degrees - 360 : degrees;
        }

        private byte @Nullable [] bytes() throws IOException {
            int length = Recording.readVarInt(in);
            // Zero length stands for both null and empty input, and is returned as null.
            if (length == 0) return null;
            var bytes = new byte[length];
            in.readFully(bytes);
            return bytes;
        }

        /**
         * An index below the table size repeats a known text, one equal to it means a new string
         * follows and is appended, and a larger one would skip entries, so it is refused.
         */
        private String text() throws IOException {
            var id = Recording.readVarInt(in);
            if (id < texts.size()) return texts.get(id);
            if (id > texts.size()) throw new IOException("invalid text " + id);
            var value = in.readUTF();
            texts.add(value);
            return value;
        }
    }

    public record Actor(UUID uuid, String name, @Nullable String team, @Nullable String color,
                        @Nullable String skin, @Nullable String signature) {
    }

    public record Info(String id,
                       String arena,
                       GameType type,
                       @Nullable String map,
                       long seed,
                       long start,
                       int ticks,
                       @Nullable String day,
                       @Nullable String startDay,
                       double x,
                       double y,
                       double z,
                       @Nullable String winner,
                       List<Actor> actors) {

        /**
         * Counts days from 1, so the same date for startDay and day gives 1 and the following date
         * gives 2; returns 0 when either is missing or not an ISO date.
         */
        public int dayNumber() {
            if (day == null || startDay == null) return 0;
            try {
                return (int) ChronoUnit.DAYS.between(LocalDate.parse(startDay), LocalDate.parse(day)) + 1;
            } catch (DateTimeParseException ignored) {
                return 0;
            }
        }

        /**
         * Uses 20 ticks per second with integer division, so 1219 ticks gives 60.
         */
        public int seconds() {
            return ticks / 20;
        }

        /**
         * List.copyOf gives an unmodifiable list, so Info values handed out cannot be changed
         * through their actor list.
         */
        private Info with(int ticks, @Nullable String winner, List<Actor> actors) {
            return new Info(id, arena, type, map, seed, start, ticks, day, startDay, x, y, z, winner, List.copyOf(actors));
        }
    }
}
