// Stand-in of the Bukkit API for the stand-in server.
package org.bukkit;

import org.bukkit.attribute.Attribute;
import org.bukkit.enchantments.Enchantment;

/**
 * Keyed values of one kind, served by the running server.
 */
public interface Registry<T extends Keyed> extends Iterable<T> {

    Registry<Enchantment> ENCHANTMENT = Bukkit.getRegistry(Enchantment.class);

    Registry<Attribute> ATTRIBUTE = Bukkit.getRegistry(Attribute.class);

    T get(NamespacedKey key);
}
