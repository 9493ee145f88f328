package org.bukkit;

/**
 * Stand-in for the server API type of this name, not the real one: the game rules this project sets.
 */
public final class GameRules {

    public static final GameRule<Boolean> ADVANCE_TIME = rule("advance_time");
    public static final GameRule<Boolean> ADVANCE_WEATHER = rule("advance_weather");
    public static final GameRule<Boolean> KEEP_INVENTORY = rule("keep_inventory");
    public static final GameRule<Boolean> NATURAL_HEALTH_REGENERATION = rule("natural_health_regeneration");
    public static final GameRule<Boolean> SHOW_ADVANCEMENT_MESSAGES = rule("show_advancement_messages");
    public static final GameRule<Boolean> SHOW_DEATH_MESSAGES = rule("show_death_messages");
    public static final GameRule<Boolean> SPAWN_MOBS = rule("spawn_mobs");
    public static final GameRule<Boolean> SPAWN_MONSTERS = rule("spawn_monsters");

    private GameRules() {
    }

    private static GameRule<Boolean> rule(String name) {
        return new GameRule<>(name, Boolean.class);
    }
}
