package org.bukkit;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the server API type of this name, not the real one: a firework explosion description.
 */
public final class FireworkEffect {

    public enum Type {
        BALL, BALL_LARGE, STAR, BURST, CREEPER
    }

    private final Type type;
    private final boolean flicker;
    private final boolean trail;
    private final List<Color> colors;
    private final List<Color> fadeColors;

    private FireworkEffect(Type type, boolean flicker, boolean trail, List<Color> colors, List<Color> fadeColors) {
        this.type = type;
        this.flicker = flicker;
        this.trail = trail;
        this.colors = List.copyOf(colors);
        this.fadeColors = List.copyOf(fadeColors);
    }

    public static Builder builder() {
        return new Builder();
    }

    public Type getType() {
        return type;
    }

    public boolean hasFlicker() {
        return flicker;
    }

    public boolean hasTrail() {
        return trail;
    }

    public List<Color> getColors() {
        return colors;
    }

    public List<Color> getFadeColors() {
        return fadeColors;
    }

    /**
     * No equals or hashCode is defined, so effects built with the same settings compare by
     * identity here, unlike Bukkit's FireworkEffect, which compares them by value.
     */
    @Override
    public String toString() {
        return "FireworkEffect[" + type + ", colors=" + colors + ", fade=" + fadeColors + ", flicker=" + flicker
                + ", trail=" + trail + "]";
    }

    public static final class Builder {

        private Type type = Type.BALL;
        private boolean flicker;
        private boolean trail;
        private final List<Color> colors = new ArrayList<>();
        private final List<Color> fadeColors = new ArrayList<>();

        public Builder with(Type type) {
            // A null type is stored as is here, while Bukkit's builder rejects it with
            // IllegalArgumentException.
            this.type = type;
            return this;
        }

        public Builder flicker(boolean flicker) {
            this.flicker = flicker;
            return this;
        }

        public Builder trail(boolean trail) {
            this.trail = trail;
            return this;
        }

        public Builder withColor(Color... colors) {
            this.colors.addAll(List.of(colors));
            return this;
        }

        public Builder withFade(Color... colors) {
            this.fadeColors.addAll(List.of(colors));
            return this;
        }

        public FireworkEffect build() {
            if (colors.isEmpty()) throw new IllegalStateException("Firework effect must have at least one color");
            return new FireworkEffect(type, flicker, trail, colors, fadeColors);
        }
    }
}
