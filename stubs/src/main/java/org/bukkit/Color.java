// Stand-in of the Bukkit API for the stand-in server.
package org.bukkit;

/**
 * An RGB colour.
 */
public final class Color {

    private final int red;
    private final int green;
    private final int blue;

    private Color(int red, int green, int blue) {
        if (red < 0 || red > 255 || green < 0 || green > 255 || blue < 0 || blue > 255) {
            throw new IllegalArgumentException("Colour parts must be 0..255");
        }
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    public int asRGB() {
        return red << 16 | green << 8 | blue;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Color other && asRGB() == other.asRGB();
    }

    @Override
    public int hashCode() {
        return asRGB();
    }
}
