package org.bukkit.potion;

/**
 * Stand-in for the server API type of this name, not the real one: an effect kind with duration and level.
 */
public class PotionEffect {

    public static final int INFINITE_DURATION = -1;

    private final PotionEffectType type;
    private final int duration;
    private final int amplifier;
    private final boolean ambient;
    private final boolean particles;

    public PotionEffect(PotionEffectType type, int duration, int amplifier) {
        this(type, duration, amplifier, false, true);
    }

    /**
     * Bukkit rejects a null type here with IllegalArgumentException; this stub stores it, and
     * toString then prints null.
     */
    public PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles) {
        this.type = type;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.particles = particles;
    }

    public PotionEffectType getType() {
        return type;
    }

    public int getDuration() {
        return duration;
    }

    public int getAmplifier() {
        return amplifier;
    }

    public boolean isInfinite() {
        return duration == INFINITE_DURATION;
    }

    public boolean isAmbient() {
        return ambient;
    }

    public boolean hasParticles() {
        return particles;
    }

    @Override
    public String toString() {
        return type + (ambient ? ":(" : ":") + duration + "t-x" + amplifier + (ambient ? ")" : "");
    }
}
