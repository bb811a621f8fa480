// Stand-in of the server's potion meta for the stand-in server.
package com.taltevex.stubs;

import java.util.Objects;

import org.bukkit.Color;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionType;

public class StandInPotionMeta extends StandInItemMeta implements PotionMeta {

    private PotionType type;
    private Color color;

    @Override
    public PotionType getBasePotionType() {
        return type;
    }

    @Override
    public boolean hasColor() {
        return color != null;
    }

    @Override
    public Color getColor() {
        return color;
    }

    /**
     * Only the base type and the colour count here, whereas the server's potion meta also counts
     * custom effects.
     */
    @Override
    public boolean isEmpty() {
        return super.isEmpty() && type == null && color == null;
    }

    @Override
    public StandInPotionMeta clone() {
        return (StandInPotionMeta) super.clone();
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && type == ((StandInPotionMeta) o).type
                && Objects.equals(color, ((StandInPotionMeta) o).color);
    }

    @Override
    public int hashCode() {
        return 31 * (31 * super.hashCode() + Objects.hashCode(type)) + Objects.hashCode(color);
    }
}
