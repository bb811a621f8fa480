// Stand-in of the MMOItems API for the stand-in server.
package net.Indyuce.mmoitems.api.item.template;

import net.Indyuce.mmoitems.api.Type;
import org.bukkit.inventory.ItemStack;

/** One item of a type: the stack it makes. */
public class MMOItemTemplate {

    private final Type type;
    private final String id;
    private final ItemStack item;

    public MMOItemTemplate(Type type, String id, ItemStack item) {
        this.type = type;
        this.id = id;
        this.item = item;
    }

    public Type getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    /** A new stack of one of this item. */
    public ItemStack newItem() {
        return item.clone();
    }
}
