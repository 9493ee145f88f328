package com.brisavel.survivalgames.replay;

import org.jetbrains.annotations.Nullable;

/** one recorded thing that happened in the match, at a given tick. */
public sealed interface Action permits Action.Spawn, Action.Move, Action.Despawn, Action.Pose, Action.Equip,
        Action.Swing, Action.Hurt, Action.Health, Action.SetBlock, Action.Message, Action.PropSpawn, Action.PropMove,
        Action.PropRemove, Action.Border, Action.Sky, Action.Clock, Action.Lightning {

    /**
     * Every action carries the tick it happened at.
     */
    int tick();

    /** an entity appeared in the world. */
    record Spawn(int tick, int actor, double x, double y, double z, float yaw, float pitch) implements Action {}

    /**
     * A new position and facing for an entity that already spawned.
     */
    record Move(int tick, int actor, double x, double y, double z, float yaw, float pitch) implements Action {}

    /** an entity left the world. {@code dead} tells whether it died. */
    record Despawn(int tick, int actor, boolean dead) implements Action {}

    /** the entity's pose and its burning and invisible flags. */
    record Pose(int tick, int actor, String pose, boolean burning, boolean invisible) implements Action {}

    /** one gear slot. {@code item} is {@code null} when the slot was emptied. */
    record Equip(int tick, int actor, int slot, byte @Nullable [] item) implements Action {}

    /** an arm swing. */
    record Swing(int tick, int actor, boolean offHand) implements Action {}

    /** the hurt flash. */
    record Hurt(int tick, int actor) implements Action {}

    /** the health changed. */
    record Health(int tick, int actor, float health) implements Action {}

    /** one block changed. */
    record SetBlock(int tick, int x, int y, int z, String before, String after) implements Action {}

    /** a chat line, as JSON. */
    record Message(int tick, String json) implements Action {}

    /** a displayable thing appeared, described by its item. */
    record PropSpawn(int tick, int prop, byte[] item, double x, double y, double z) implements Action {}

    /** a displayable thing was moved. */
    record PropMove(int tick, int prop, double x, double y, double z) implements Action {}

    /** a displayable thing was removed from the world. */
    record PropRemove(int tick, int prop) implements Action {}

    /** the world border changed: its center, and how wide. */
    record Border(int tick, double x, double z, double size) implements Action {}

    /** the world time, and whether it storms. */
    record Sky(int tick, long time, boolean storm) implements Action {}

    /** a clock reading in milliseconds. */
    record Clock(int tick, long millis) implements Action {}

    /** a strike of lightning. */
    record Lightning(int tick, double x, double y, double z) implements Action {}

}
