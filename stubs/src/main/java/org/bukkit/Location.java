// Stand-in of the Bukkit API for the stand-in server.
package org.bukkit;

/**
 * A point in a world.
 */
public class Location {

    private final World world;
    private final double x;
    private final double y;
    private final double z;

    public Location(World world, double x, double y, double z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getBlockX() {
        return locToBlock(x);
    }

    public int getBlockY() {
        return locToBlock(y);
    }

    public int getBlockZ() {
        return locToBlock(z);
    }

    public static int locToBlock(double loc) {
        return (int) Math.floor(loc);
    }
}
