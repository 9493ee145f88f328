package org.bukkit;

/**
 * Stand-in for the server API type of this name, not the real one: the sounds this project plays.
 */
public interface Sound {

    Sound BLOCK_BEACON_DEACTIVATE = of("block.beacon.deactivate");

    Sound BLOCK_BELL_USE = of("block.bell.use");

    Sound BLOCK_NOTE_BLOCK_BASS = of("block.note_block.bass");

    Sound BLOCK_NOTE_BLOCK_BELL = of("block.note_block.bell");

    Sound BLOCK_NOTE_BLOCK_HAT = of("block.note_block.hat");

    Sound BLOCK_NOTE_BLOCK_PLING = of("block.note_block.pling");

    Sound BLOCK_STONE_BREAK = of("block.stone.break");

    Sound ENTITY_ELDER_GUARDIAN_CURSE = of("entity.elder_guardian.curse");

    Sound ENTITY_ENDER_DRAGON_GROWL = of("entity.ender_dragon.growl");

    Sound ENTITY_EXPERIENCE_ORB_PICKUP = of("entity.experience_orb.pickup");

    Sound ENTITY_GENERIC_EXPLODE = of("entity.generic.explode");

    Sound ENTITY_PLAYER_DEATH = of("entity.player.death");

    Sound ENTITY_PLAYER_HURT = of("entity.player.hurt");

    Sound ENTITY_PLAYER_LEVELUP = of("entity.player.levelup");

    Sound ENTITY_WARDEN_SONIC_BOOM = of("entity.warden.sonic_boom");

    Sound ENTITY_WITHER_SPAWN = of("entity.wither.spawn");

    Sound ITEM_ARMOR_EQUIP_LEATHER = of("item.armor.equip_leather");

    Sound ITEM_TOTEM_USE = of("item.totem.use");

    Sound PARTICLE_SOUL_ESCAPE = of("particle.soul_escape");

    Sound UI_BUTTON_CLICK = of("ui.button.click");

    Sound UI_TOAST_CHALLENGE_COMPLETE = of("ui.toast.challenge_complete");

    NamespacedKey getKey();

    /**
     * Each sound here is a lambda fixed to a minecraft key, made without Bukkit's registry, and
     * equal only to itself.
     */
    private static Sound of(String key) {
        NamespacedKey namespacedKey = NamespacedKey.minecraft(key);
        return () -> namespacedKey;
    }
}
