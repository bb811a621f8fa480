// Stand-in of the Bukkit API for the stand-in server.
package org.bukkit.attribute;

import org.bukkit.Keyed;

/**
 * An entity attribute, looked up by key through {@link org.bukkit.Registry#ATTRIBUTE}.
 */
public interface Attribute extends Keyed {
}
