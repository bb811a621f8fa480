// Stand-in of the MMOItems API for the stand-in server: the plug-in "MMOItems" itself
// (--standins=MMOItems), its item types and item templates in memory. Console line (command mmoitem):
//   mmoitem <type> <id> <material> [display name]   defines an item (type and id are upper-cased;
//                                                  a new type is made on first use)
package net.Indyuce.mmoitems;

import com.taltevex.stubs.StandInCustomItems;

import java.util.Locale;

import net.Indyuce.mmoitems.api.Type;
import net.Indyuce.mmoitems.api.item.template.MMOItemTemplate;
import net.Indyuce.mmoitems.manager.TemplateManager;
import net.Indyuce.mmoitems.manager.TypeManager;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public class MMOItems extends JavaPlugin {

    /** The plug-in, set when it is made. */
    public static MMOItems plugin;

    private final TypeManager types = new TypeManager();
    private final TemplateManager templates = new TemplateManager();

    public MMOItems() {
        plugin = this;
    }

    @Override
    public void onEnable() {
        getCommand("mmoitem").setExecutor((sender, command, label, args) -> {
            if (args.length < 3) {
                return false;
            }
            String typeId = args[0].toUpperCase(Locale.ROOT);
            String id = args[1].toUpperCase(Locale.ROOT);
            Type type = types.get(typeId);
            if (type != null && templates.getTemplate(type, id) != null) {
                sender.sendMessage("Item " + typeId + " " + id + " already exists");
                return true;
            }
            ItemStack stack = StandInCustomItems.newItem(args[2], StandInCustomItems.rest(args, 3));
            if (stack == null) {
                sender.sendMessage("Unknown item '" + args[2] + "'");
                return true;
            }
            if (type == null) {
                // A new type is named after its id: SWORD is "Sword".
                type = new Type(typeId, typeId.charAt(0) + typeId.substring(1).toLowerCase(Locale.ROOT).replace('_', ' '));
                types.register(type);
            }
            templates.registerTemplate(new MMOItemTemplate(type, id, stack));
            sender.sendMessage(StandInCustomItems.describe("MMOItems", typeId + " " + id, stack));
            return true;
        });
    }

    public TypeManager getTypes() {
        return types;
    }

    public TemplateManager getTemplates() {
        return templates;
    }

    /** One of the item of that type and id; null when there is none. */
    public ItemStack getItem(Type type, String id) {
        MMOItemTemplate template = templates.getTemplate(type, id);
        return template == null ? null : template.newItem();
    }
}
