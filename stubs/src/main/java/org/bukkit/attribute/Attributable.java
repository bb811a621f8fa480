// Stand-in of the Bukkit API for the stand-in server.
package org.bukkit.attribute;

public interface Attributable {

    AttributeInstance getAttribute(Attribute attribute);
}
