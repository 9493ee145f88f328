/*
 * Plays a recorded game back into a world by applying a tick-ordered list of actions to per-actor
 * states, prop, border, sky and clock fields, and, when live, to the Stage. tick() runs once per
 * call, adds the speed to a fractional budget and applies every action up to each new tick;
 * negative speeds go through rewind(), which works by seeking. seek() moves the action index
 * forward by applying actions silently, or backward by undoing block changes and replaying
 * everything else from the start, then sync() redraws the stage from the simulated state. Viewers
 * can spectate a present actor's mannequin; the following map is re-checked every tick and pruned
 * when that actor leaves.
 */
package com.brisavel.survivalgames.replay;

import com.brisavel.survivalgames.SurvivalGames;
import com.brisavel.survivalgames.arena.GameWorld;
import com.brisavel.survivalgames.game.Game;
import com.brisavel.survivalgames.game.GameType;
import com.brisavel.survivalgames.lib.lang.I;
import com.brisavel.survivalgames.lib.lang.LangText;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.IntPredicate;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Mannequin;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

public final class Playback {

    /**
     * Selectable replay speeds.
     */
    public static final List<Double> SPEEDS = List.of(-10D, -5D, -2D, -1D, 0.25D, 0.5D,
            1D, 2D, 5D, 10D);

    /**
     * Rewind seeks only on calls where age is a multiple of this, unless 20 or more ticks of
     * budget have built up; at -1 it jumps back 5 ticks every 5 calls, at -10 it jumps 20 ticks
     * every second call.
     */
    static final int REWIND_STEP = 5;

    /**
     * Ticks of footage to start playback at before a death.
     */
    public static final int EVENT_LEAD = 100;

    /**
     * Formats the recorded wall-clock time in the server's default zone for getTimeText.
     */
    private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("HH:mm")
            .withZone(ZoneId.systemDefault());

    private final Recording recording;
    private final Recording.Info info;
    private final GameWorld gameWorld;
    private final Stage stage;
    private final List<Action> actions;
    /**
     * One mutable state per recorded actor, indexed by actor number; this simulation is what sync
     * redraws the stage from after a seek.
     */
    private final Stage.ActorState[] states;
    /**
     * Props by id; the linked map makes sync re-show them in insertion order.
     */
    private final Map<Integer, Stage.PropState> props = new LinkedHashMap<>();

    private final List<Player> viewers = new ArrayList<>();
    /**
     * Viewer UUID to the index of the actor they spectate.
     */
    private final Map<UUID, Integer> following = new HashMap<>();

    /**
     * Position of the next unapplied action; the forward loops stop at the first action stamped
     * after the target, so actions are expected in tick order.
     */
    private int index;
    private int tick;
    /**
     * Fractional ticks owed: at speed 0.25 it reaches 1 on every fourth call, so the tick advances
     * once per four calls.
     */
    private double budget;
    private double speed = 1;
    private boolean paused;
    private boolean ended;
    /**
     * Counts every tick() call, paused or not; it paces action-bar refreshes and rewind seeks.
     */
    private int age;

    private double borderX, borderZ;
    /**
     * The -1 here and for skyTime mean no Border or Sky action has been applied yet, so sync
     * leaves the stage's border and sky alone.
     */
    private double borderSize = -1;
    private long skyTime = -1;
    private boolean storm;
    /**
     * Wall time in millis at clockTick from the last Clock action; 0 means none, which hides it in
     * getTimeText.
     */
    private long clock;
    private int clockTick;

    Playback(SurvivalGames plugin, Recording recording, GameWorld gameWorld, World world) {
        this.recording = recording;
        this.info = recording.getInfo();
        this.gameWorld = gameWorld;
        this.actions = recording.getActions();
        this.stage = new Stage(plugin, world, recording.getActors());
        this.states = new Stage.ActorState[recording.getActors().size()];
        for (int i = 0; i < states.length; i++) {
            states[i] = new Stage.ActorState();
        }
        // Starting at tick 1 (or 0 for an empty recording) applies the actions stamped at ticks 0
        // and 1 and lets sync draw the opening scene.
        seek(Math.min(1, getLength()));
    }

    public Recording.Info getInfo() {
        return info;
    }

    public String getId() {
        return info.id();
    }

    GameWorld getGameWorld() {
        return gameWorld;
    }

    public World getWorld() {
        return stage.getWorld();
    }

    public List<Player> getViewers() {
        return viewers;
    }

    public int getTick() {
        return tick;
    }

    public int getLength() {
        return recording.getTicks();
    }

    public boolean isPaused() {
        return paused;
    }

    public double getSpeed() {
        return speed;
    }

    void add(Player player) {
        if (!viewers.contains(player)) viewers.add(player);
        player.teleport(getStart());
    }

    void remove(Player player) {
        viewers.remove(player);
        if (following.remove(player.getUniqueId()) != null && player.isOnline()) {
            player.setSpectatorTarget(null);
        }
    }

    /**
     * Places the viewer 3 blocks above the first present actor, pitched 30 degrees down, or above
     * the recording's stored position when nobody is present.
     */
    private Location getStart() {
        for (Stage.ActorState state : states) {
            if (state.present) return new Location(getWorld(), state.x, state.y + 3, state.z,
                    state.yaw, 30);
        }
        return new Location(getWorld(), info.x(), info.y() + 3, info.z());
    }

    private void send(Component message) {
        for (Player viewer : viewers) viewer.sendMessage(message);
    }

    void tick() {
        age++;
        // Paused playback still keeps followers attached and refreshes the action bar.
        if (!paused && speed < 0) rewind();
        else if (!paused) {
            budget += speed;
            // At speed 5 this advances five ticks in one call, applying each tick's actions live;
            // it stops at the end and leaves any leftover budget.
            while (budget >= 1 && tick < getLength()) {
                budget -= 1;
                tick++;
                while (index < actions.size() && actions.get(index).tick() <= tick) {
                    apply(actions.get(index++), true);
                }
            }
            // The ended flag makes the end message go out once; seek clears it again.
            if (tick >= getLength() && !ended) {
                ended = true;
                paused = true;
                budget = 0;
                send(I.prefixed(LangText.REPLAY_ENDED));
            }
        }
        follow();
        // Refreshes the action bar on every 10th call.
        if (age % 10 == 0) showTime();
    }

    /**
     * A seek re-simulates everything since the beginning, so rewinding only seeks every few
     * ticks or once enough ticks have piled up.
     */
    private void rewind() {
        // Speed is negative here, so this adds its magnitude: at -2 the budget grows by 2 per
        // call.
        budget -= speed;
        if (age % REWIND_STEP != 0 && budget < 20) return;
        // The cast truncates; the target can fall below 0, which the max clamps while still
        // triggering the stop at the beginning.
        int target = tick - (int) budget;
        seek(Math.max(0, target));
        // Reaching the start pauses and resets the speed to 1, so resuming plays forward.
        if (target <= 0) {
            paused = true;
            speed = 1;
            send(I.prefixed(LangText.REPLAY_BEGINNING));
            ReplayControls.refresh(this);
        }
    }

    private void showTime() {
        Component bar = paused
                ? I.i18n(LangText.REPLAY_ACTIONBAR_PAUSED, getTimeText(), Game.formatTime(getLength() / 20))
                : I.i18n(LangText.REPLAY_ACTIONBAR, getTimeText(), Game.formatTime(getLength() / 20),
                formatSpeed(speed));
        for (Player viewer : viewers) viewer.sendActionBar(bar);
    }

    /**
     * The playback time, for Varo followed by the recorded clock time.
     */
    public String getTimeText() {
        String time = Game.formatTime(tick / 20);
        // For Varo the recorded time is extrapolated at 50 ms per tick since clockTick, e.g. a
        // clock set at tick 200 shown at tick 260 adds 3000 ms.
        if (info.type() == GameType.VARO && clock > 0) {
            return time + " (" + CLOCK.format(Instant.ofEpochMilli(clock + (tick - clockTick) * 50L)) + ")";
        }
        return time;
    }

    public static String formatSpeed(double speed) {
        // Whole speeds print without a decimal part, so 2.0 shows as 2 while 0.25 stays 0.25.
        return speed == Math.rint(speed) ? String.valueOf((int) speed) : String.valueOf(speed);
    }

    /**
     * Out-of-range actor indexes give null, and apply then ignores that action.
     */
    private @Nullable Stage.ActorState state(int actor) {
        return actor >= 0 && actor < states.length ? states[actor] : null;
    }

    /**
     * Applies one action to the simulation, and on screen if live.
     */
    private void apply(Action action, boolean live) {
        // Each case updates the simulated state first and touches the stage only when live; seek
        // passes false and relies on sync to draw the result.
        switch (action) {
            case Action.Spawn a -> {
                Stage.ActorState state = state(a.actor());
                if (state == null) return;
                state.present = true;
                set(state, a.x(), a.y(), a.z(), a.yaw(), a.pitch());
                if (live) stage.show(a.actor(), state);
            }
            case Action.Move a -> {
                Stage.ActorState state = state(a.actor());
                if (state == null) return;
                set(state, a.x(), a.y(), a.z(), a.yaw(), a.pitch());
                // Moves of an absent actor only update coordinates, so a later show uses the
                // latest position.
                if (live && state.present) stage.move(a.actor(), state);
            }
            case Action.Despawn a -> {
                Stage.ActorState state = state(a.actor());
                if (state == null) return;
                state.reset();
                if (!live) return;
                stage.hide(a.actor(), a.dead());
                // Viewers spectating this actor are sent back to free flight.
                unfollow(actor -> actor == a.actor());
            }
            case Action.Pose a -> {
                Stage.ActorState state = state(a.actor());
                if (state == null) return;
                state.pose = a.pose();
                state.burning = a.burning();
                state.invisible = a.invisible();
                if (live) stage.pose(a.actor(), state);
            }
            case Action.Equip a -> {
                Stage.ActorState state = state(a.actor());
                // Slots outside the state's equipment array are ignored.
                if (state == null || a.slot() < 0 || a.slot() >= state.equipment.length) return;
                state.equipment[a.slot()] = a.item();
                if (live) stage.equip(a.actor(), a.slot(), a.item());
            }
            case Action.Swing a -> {
                if (live) stage.swing(a.actor(), a.offHand());
            }
            case Action.Hurt a -> {
                if (live) stage.hurt(a.actor());
            }
            case Action.Health a -> {
                Stage.ActorState state = state(a.actor());
                if (state == null) return;
                state.health = a.health();
                if (live) stage.health(a.actor(), a.health());
            }
            // Blocks have no simulated copy, so this writes to the stage even when not live; seek
            // skips SetBlock when replaying and undoes it with the before value.
            case Action.SetBlock a -> stage.block(a.x(), a.y(), a.z(), a.after());
            case Action.Message a -> {
                if (!live) return;
                // Malformed JSON is dropped so one bad message cannot stop playback.
                try {
                    send(GsonComponentSerializer.gson().deserialize(a.json()));
                } catch (RuntimeException ignored) {
                }
            }
            case Action.PropSpawn a -> {
                // A spawn with an existing id replaces that prop.
                Stage.PropState prop = new Stage.PropState(a.item(), a.x(), a.y(), a.z());
                props.put(a.prop(), prop);
                if (live) stage.showProp(a.prop(), prop);
            }
            case Action.PropMove a -> {
                Stage.PropState old = props.get(a.prop());
                if (old == null) return;
                // The prop keeps its spawned item and only its position changes; moves of unknown
                // props are ignored.
                Stage.PropState prop = new Stage.PropState(old.item(), a.x(), a.y(), a.z());
                props.put(a.prop(), prop);
                if (live) stage.showProp(a.prop(), prop);
            }
            case Action.PropRemove a -> {
                props.remove(a.prop());
                if (live) stage.hideProp(a.prop());
            }
            case Action.Border a -> {
                borderX = a.x();
                borderZ = a.z();
                borderSize = a.size();
                if (live) stage.border(borderX, borderZ, borderSize, true);
            }
            case Action.Sky a -> {
                skyTime = a.time();
                storm = a.storm();
                if (live) stage.sky(skyTime, storm);
            }
            case Action.Clock a -> {
                clock = a.millis();
                clockTick = a.tick();
            }
            case Action.Lightning a -> {
                if (live) stage.lightning(a.x(), a.y(), a.z());
            }
        }
    }

    private static void set(Stage.ActorState state, double x, double y, double z, float yaw,
                            float pitch) {
        state.x = x;
        state.y = y;
        state.z = z;
        state.yaw = yaw;
        state.pitch = pitch;
    }

    public void setPaused(boolean paused) {
        // Resuming at the end while playing forward restarts from 0; resuming at the start while
        // rewinding switches to speed 1, since rewind would otherwise pause again at once.
        if (!paused && speed > 0 && tick >= getLength()) seek(0);
        if (!paused && speed < 0 && tick <= 0) speed = 1;
        this.paused = paused;
        showTime();
    }

    public void setSpeed(double speed) {
        this.speed = speed;
        showTime();
    }

    /**
     * The next speed in the given direction, or 1 if the current speed is not one of the steps.
     */
    public double getNextSpeed(boolean faster) {
        // indexOf uses Double.equals, so only exact list values match; e.g. from 2 faster gives 5,
        // and from 10 it stays 10 because the index is clamped.
        int index = SPEEDS.indexOf(speed);
        if (index < 0) return 1;
        return SPEEDS.get(Math.clamp(index + (faster ? 1 : -1), 0, SPEEDS.size() - 1));
    }

    /**
     * Seeking backwards reverts the block changes and re-simulates everything else since the
     * beginning.
     */
    public void seek(int target) {
        target = Math.clamp(target, 0, getLength());
        if (target < tick) {
            // Undoes SetBlocks newest first, so several changes to one block end at the earliest
            // recorded before value.
            while (index > 0 && actions.get(index - 1).tick() > target) {
                index--;
                if (actions.get(index) instanceof Action.SetBlock block) {
                    stage.block(block.x(), block.y(), block.z(), block.before());
                }
            }
            // All other state is rebuilt by replaying actions before index silently; SetBlocks are
            // skipped because those blocks are already on the stage.
            for (Stage.ActorState state : states) state.reset();
            props.clear();
            clock = 0;
            borderSize = -1;
            skyTime = -1;
            for (int i = 0; i < index; i++) {
                if (!(actions.get(i) instanceof Action.SetBlock)) apply(actions.get(i), false);
            }
        } else {
            // Forward seeks only apply the actions between the current and target tick.
            while (index < actions.size() && actions.get(index).tick() <= target) {
                apply(actions.get(index++), false);
            }
        }
        // Leftover budget is dropped so playback resumes exactly at the target.
        tick = target;
        budget = 0;
        ended = false;
        sync();
        showTime();
    }

    /**
     * Brings the stage in line with the simulation state after a seek.
     */
    private void sync() {
        // Every actor is shown or hidden from the simulated state, so the stage matches the target
        // tick again.
        for (int actor = 0; actor < states.length; actor++) {
            if (states[actor].present) stage.show(actor, states[actor]);
            else stage.hide(actor, false);
        }
        // Passes the surviving prop ids to the stage before re-showing each remaining prop.
        stage.retainProps(props.keySet());
        props.forEach(stage::showProp);
        if (borderSize > 0) stage.border(borderX, borderZ, borderSize, false);
        if (skyTime >= 0) stage.sky(skyTime, storm);
        int actors = states.length;
        // Also drops follow entries whose index lies outside the states array.
        unfollow(actor -> actor >= actors || !states[actor].present);
    }

    /**
     * Flies the viewers following a matching actor back to free flight.
     */
    private void unfollow(IntPredicate actors) {
        for (Player viewer : viewers) {
            Integer actor = following.get(viewer.getUniqueId());
            if (actor == null || !actors.test(actor)) continue;
            following.remove(viewer.getUniqueId());
            // Offline viewers are only removed from the map.
            if (viewer.isOnline()) ReplayControls.fly(viewer, this);
        }
    }

    public List<Recording.Actor> getPresent() {
        List<Recording.Actor> present = new ArrayList<>();
        for (int actor = 0; actor < states.length; actor++) {
            // Returned in actor index order.
            if (states[actor].present) present.add(recording.getActors().get(actor));
        }
        return present;
    }

    /**
     * Spectates the player with that name, if they are in the scene right now.
     */
    public boolean follow(Player viewer, String name) {
        // Names compare case-insensitively, and the first present actor with that name is used;
        // without a mannequin for it the viewer is left unchanged.
        for (int actor = 0; actor < states.length; actor++) {
            if (!states[actor].present || !recording.getActors().get(actor).name().equalsIgnoreCase(name)) {
                continue;
            }
            Mannequin mannequin = stage.getMannequin(actor);
            if (mannequin == null) return false;
            following.put(viewer.getUniqueId(), actor);
            viewer.setGameMode(GameMode.SPECTATOR);
            viewer.setSpectatorTarget(mannequin);
            return true;
        }
        return false;
    }

    void stopFollowing(Player viewer) {
        // The entry is removed now but flying back waits for a scheduled task, which re-checks
        // that the viewer is still online, still watching and not following anyone again.
        if (following.remove(viewer.getUniqueId()) == null) return;
        Bukkit.getScheduler().runTask(SurvivalGames.getInstance(), () -> {
            if (viewer.isOnline() && viewers.contains(viewer)
                    && !following.containsKey(viewer.getUniqueId())) {
                ReplayControls.fly(viewer, this);
            }
        });
    }

    public boolean isFollowing(Player viewer) {
        return following.containsKey(viewer.getUniqueId());
    }

    /**
     * One death in the recording, with the broadcast message when one was found.
     */
    public record Event(int tick, Recording.Actor actor, @Nullable Component message) {

        public @Nullable Component message() {
            return message;
        }
    }

    public List<Event> getEvents() {
        List<Event> events = new ArrayList<>();
        for (int i = 0; i < actions.size(); i++) {
            // Only despawns marked dead with a valid actor index count as events.
            if (!(actions.get(i) instanceof Action.Despawn despawn) || !despawn.dead()
                    || despawn.actor() < 0 || despawn.actor() >= recording.getActors().size()) continue;
            Recording.Actor actor = recording.getActors().get(despawn.actor());
            events.add(new Event(despawn.tick(), actor, message(i, actor.name())));
        }
        return events;
    }

    /**
     * The death message that was broadcast for this death - a nearby message within a couple of
     * ticks that names the actor.
     */
    private @Nullable Component message(int index, String name) {
        int tick = actions.get(index).tick();
        // Scans up to 50 actions either side of the death for a message stamped within 2 ticks
        // whose plain text contains the name, e.g. a death at tick 400 accepts messages from 398
        // to 402; the earliest such action wins.
        for (int i = Math.max(0, index - 50); i < Math.min(actions.size(), index + 50); i++) {
            if (!(actions.get(i) instanceof Action.Message message)
                    || Math.abs(message.tick() - tick) > 2) continue;
            try {
                Component component = GsonComponentSerializer.gson().deserialize(message.json());
                if (!PlainTextComponentSerializer.plainText().serialize(component).contains(name)) continue;
                return component;
            } catch (RuntimeException ignored) {
            }
        }
        return null;
    }

    /**
     * Jumps a moment before the death and follows the actor from there.
     */
    public void watch(Player viewer, Event event) {
        // Starts 100 ticks before the death but not before tick 1, e.g. a death at tick 60 starts
        // at tick 1.
        seek(Math.max(1, event.tick() - EVENT_LEAD));
        // A negative speed would move away from the death, so it switches to normal forward play.
        if (speed < 0) speed = 1;
        paused = false;
        // If the actor is not present at the start tick, follow returns false and the viewer keeps
        // their current mode.
        follow(viewer, event.actor().name());
        showTime();
    }

    /**
     * Keeps the following viewers attached to their actor's mannequin.
     */
    private void follow() {
        if (following.isEmpty()) return;
        for (Player viewer : viewers) {
            Integer actor = following.get(viewer.getUniqueId());
            if (actor == null) continue;
            Mannequin mannequin = stage.getMannequin(actor);
            // Re-targets only when the current target differs, so an unchanged target is not set
            // again every call.
            if (mannequin != null && !mannequin.equals(viewer.getSpectatorTarget())) {
                viewer.setSpectatorTarget(mannequin);
            }
        }
    }

    void close() {
        // Clears follow entries without flying viewers back.
        following.clear();
        stage.clear();
    }
}
