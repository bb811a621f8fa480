// Stand-in server part: a world, known by its name only.
package com.taltevex.stubs;

import org.bukkit.World;

public class StandInWorld implements World {

    private final String name;

    public StandInWorld(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "StandInWorld{name=" + name + "}";
    }
}
