/*
 * Text form here differs from the one Bukkit's Color.toString gives.
 */
package org.bukkit;

/**
 * Stand-in for the server API type of this name, not the real one: an RGB color.
 */
public final class Color {

    public static final Color WHITE = fromRGB(0xFFFFFF);
    public static final Color RED = fromRGB(0xFF0000);
    public static final Color ORANGE = fromRGB(0xFFA500);
    public static final Color YELLOW = fromRGB(0xFFFF00);

    private final int rgb;

    private Color(int rgb) {
        this.rgb = rgb;
    }

    public static Color fromRGB(int rgb) {
        if ((rgb >> 24) != 0) throw new IllegalArgumentException("Extraneous data in: " + rgb);
        return new Color(rgb);
    }

    public int asRGB() {
        return rgb;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Color other && other.rgb == rgb;
    }

    @Override
    public int hashCode() {
        return rgb;
    }

    @Override
    public String toString() {
        return String.format("Color[#%06X]", rgb);
    }
}
