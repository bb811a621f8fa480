// Stand-in of the Bukkit API for the stand-in server.
package org.bukkit.entity;

import java.util.Collection;

import org.bukkit.attribute.Attributable;
import org.bukkit.potion.PotionEffect;

public interface LivingEntity extends Entity, Attributable {

    double getHealth();

    Collection<PotionEffect> getActivePotionEffects();
}
