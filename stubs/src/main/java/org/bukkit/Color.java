// Stand-in for the Paper server (not Paper's code): an RGB color.
package org.bukkit;

public final class Color {
    private final int rgb;

    private Color(int rgb) {
        this.rgb = rgb;
    }

    /**
     * Bukkit throws for bits above 0xFFFFFF; this stub keeps them.
     */
    public static Color fromRGB(int rgb) {
        return new Color(rgb);
    }

    public int asRGB() {
        return rgb;
    }
}
