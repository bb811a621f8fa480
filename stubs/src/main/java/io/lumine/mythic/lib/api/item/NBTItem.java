// Stand-in of the MythicLib API (shipped with MMOItems) for the stand-in server: the tags an
// MMOItems item carries, read back from a stack of one of the MMOItems stand-in's items.
package io.lumine.mythic.lib.api.item;

import java.util.HashMap;
import java.util.Map;

import net.Indyuce.mmoitems.MMOItems;
import net.Indyuce.mmoitems.api.item.template.MMOItemTemplate;
import org.bukkit.inventory.ItemStack;

public abstract class NBTItem {

    private final Map<String, String> tags;

    private NBTItem(Map<String, String> tags) {
        this.tags = tags;
    }

    /** The tags of the stack: MMOITEMS_ITEM_TYPE and MMOITEMS_ITEM_ID for an MMOItems item, else none. */
    public static NBTItem get(ItemStack item) {
        Map<String, String> tags = new HashMap<>();
        for (MMOItemTemplate template : MMOItems.plugin.getTemplates().all()) {
            if (template.newItem().isSimilar(item)) {
                tags.put("MMOITEMS_ITEM_TYPE", template.getType().getId());
                tags.put("MMOITEMS_ITEM_ID", template.getId());
                break;
            }
        }
        return new NBTItem(tags) {
        };
    }

    public boolean hasType() {
        return tags.containsKey("MMOITEMS_ITEM_TYPE");
    }

    /** The MMOItems type id; null when the stack has none. */
    public String getType() {
        return tags.get("MMOITEMS_ITEM_TYPE");
    }

    /** The tag's text; empty when the stack has no such tag. */
    public String getString(String path) {
        return tags.getOrDefault(path, "");
    }
}
