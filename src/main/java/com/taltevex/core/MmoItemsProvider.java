/*
 * Connects the MMOItems plugin to the item-provider interface entirely through reflection, so this
 * code loads without that plugin on the classpath. The constructor resolves the plugin singleton
 * and the reflective handles once, and the public methods then invoke them. createItem looks up a
 * type by id through the types manager and builds the item. isItem reads the type and id back from
 * the stack's NBT wrapper. getAvailableItems walks every type and its templates into ProviderItem
 * entries. A failed setup leaves handles null while enabled stays true, so each method checks the
 * handle it needs, and reflection errors become null, false or a partial list.
 */
package com.taltevex.core;

import com.taltevex.providers.ItemProvider;
import com.taltevex.providers.ProviderItem;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.inventory.ItemStack;

public class MmoItemsProvider implements ItemProvider {

    private final Logger logger;
    private final boolean enabled;
    /**
     * Value of the static "plugin" field on the main MMOItems class. It stays null if
     * initialization failed, and createItem and getAvailableItems use that as their guard.
     */
    private Object mmoItemsPlugin;
    private Method getTypesMethod;
    private Method getItemMethod;

    /**
     * Stays null when neither candidate NBT class loads, which turns isItem into a constant false.
     */
    private Class<?> nbtItemClass;
    private Method nbtGetMethod;
    private Method hasTypeMethod;
    private Method getTypeMethod;
    private Method getStringMethod;

    public MmoItemsProvider(Logger logger) {
        this.logger = logger;
        // The enabled state is read once at construction, so a plugin enabled later is not seen.
        this.enabled = Bukkit.getPluginManager().isPluginEnabled("MMOItems");

        if (enabled) {
            try {
                Class<?> mmoItemsClass = Class.forName("net.Indyuce.mmoitems.MMOItems");
                mmoItemsPlugin = mmoItemsClass.getField("plugin").get(null);
                getTypesMethod = mmoItemsClass.getMethod("getTypes");

                Class<?> itemType = Class.forName("net.Indyuce.mmoitems.api.Type");
                getItemMethod = mmoItemsClass.getMethod("getItem", itemType, String.class);

                // Tries the MythicLib location first and falls back to the MMOItems-internal
                // class. If both fail, the outer catch logs the error and the NBT handles stay
                // null.
                try {
                    nbtItemClass = Class.forName("io.lumine.mythic.lib.api.item.NBTItem");
                } catch (ClassNotFoundException e) {
                    nbtItemClass = Class.forName("net.Indyuce.mmoitems.api.item.NBTItem");
                }

                nbtGetMethod = nbtItemClass.getMethod("get", ItemStack.class);
                hasTypeMethod = nbtItemClass.getMethod("hasType");
                getTypeMethod = nbtItemClass.getMethod("getType");
                getStringMethod = nbtItemClass.getMethod("getString", String.class);

                logger.info("MMOItems provider initialized.");
            } catch (Exception e) {
                logger.log(Level.WARNING, "Failed to initialize MMOItems reflection", e);
            }
        }
    }

    @Override
    public String getName() {
        return "MMOITEMS";
    }

    @Override
    public boolean isAvailable() {
        // Reports only the plugin's enabled state, so this can be true even when reflection setup
        // failed.
        return enabled;
    }

    @Override
    public ItemStack createItem(String itemId, String type, int amount) {
        if (!enabled || mmoItemsPlugin == null) return null;

        try {
            Object typesManager = getTypesMethod.invoke(mmoItemsPlugin);
            // The types manager's get(String) is looked up on every call rather than cached.
            Method getTypeById = typesManager.getClass().getMethod("get", String.class);
            // Type ids are uppercased, so "sword" resolves as "SWORD". An unknown type gives null
            // and no item.
            Object mmoType = getTypeById.invoke(typesManager, type.toUpperCase());

            if (mmoType == null) return null;

            // The item id is uppercased too. The amount is applied only when an item came back.
            ItemStack item = (ItemStack) getItemMethod.invoke(mmoItemsPlugin, mmoType, itemId.toUpperCase());
            if (item != null) {
                item.setAmount(amount);
            }
            return item;

        } catch (Exception e) {
            logger.warning("Failed to create MMOItem: " + type + " " + itemId);
            return null;
        }
    }

    @Override
    public boolean isItem(ItemStack stack, String itemId, String type) {
        if (!enabled || stack == null || nbtItemClass == null) return false;

        try {
            // The static get(ItemStack) wraps the stack so its NBT tags can be read.
            Object nbtItem = nbtGetMethod.invoke(null, stack);

            Boolean hasType = (Boolean) hasTypeMethod.invoke(nbtItem);
            if (!hasType) return false;

            String foundType = (String) getTypeMethod.invoke(nbtItem);
            String foundId = (String) getStringMethod.invoke(nbtItem, "MMOITEMS_ITEM_ID");

            // Type and id are both compared without case, which matches the uppercasing done in
            // createItem.
            return foundType.equalsIgnoreCase(type) && foundId.equalsIgnoreCase(itemId);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public List<ProviderItem> getAvailableItems() {
        List<ProviderItem> items = new ArrayList<>();
        logger.log(Level.INFO, "MMOItemsProvider: getAvailableItems called. Available: {0}", enabled);

        if (!enabled || mmoItemsPlugin == null) {
            return items;
        }

        try {
            Collection<Object> types = getAllTypes();
            logger.log(Level.INFO, "MMOItemsProvider: Found {0} types.", types.size());

            Object templatesManager = getTemplatesManager();
            // Matches by name and a single parameter rather than an exact signature, so the first
            // such public method the class reports is used.
            Method getTemplatesMethod = findGetTemplatesMethod(templatesManager);
            if (getTemplatesMethod == null) {
                logger.warning("MMOItemsProvider: Could not find getTemplates(Type) method");
                return items;
            }

            TypeAccessors typeAccessors = reflectTypeMethods();

            // Failures for one type stay inside addTemplateItems, so the remaining types are still
            // listed.
            for (Object type : types) {
                addTemplateItems(items, type, templatesManager, getTemplatesMethod, typeAccessors);
            }

            logger.log(Level.INFO, "MMOItemsProvider: Total items loaded: {0}", items.size());
        } catch (Exception e) {
            logger.log(Level.WARNING, "Failed to load MMOItems list", e);
        }

        return items;
    }

    private Collection<Object> getAllTypes() throws ReflectiveOperationException {
        Object typesManager = getTypesMethod.invoke(mmoItemsPlugin);
        return (Collection<Object>) typesManager.getClass().getMethod("getAll").invoke(typesManager);
    }

    private Object getTemplatesManager() throws ReflectiveOperationException {
        return mmoItemsPlugin.getClass().getMethod("getTemplates").invoke(mmoItemsPlugin);
    }

    private Method findGetTemplatesMethod(Object templatesManager) {
        for (Method method : templatesManager.getClass().getMethods()) {
            if (method.getName().equals("getTemplates") && method.getParameterCount() == 1) {
                return method;
            }
        }
        return null;
    }

    /**
     * Resolves the Type class's getId and getName once per listing and shares them across all
     * types.
     */
    private TypeAccessors reflectTypeMethods() throws ReflectiveOperationException {
        Class<?> typeClass = Class.forName("net.Indyuce.mmoitems.api.Type");
        return new TypeAccessors(typeClass.getMethod("getId"), typeClass.getMethod("getName"));
    }

    private void addTemplateItems(List<ProviderItem> items, Object type, Object templatesManager,
            Method getTemplatesMethod, TypeAccessors accessors) {
        String typeId = invokeToString(accessors.idMethod, type);
        String typeName = invokeToString(accessors.nameMethod, type);
        // A type whose id or name cannot be read is skipped as a whole.
        if (typeId == null || typeName == null) return;

        try {
            Collection<?> templates = (Collection<?>) getTemplatesMethod.invoke(templatesManager, type);
            for (Object template : templates) {
                String templateId = getItemId(template);
                if (templateId != null) {
                    // The display name joins the type name and the template id: type name "Sword"
                    // with template "KATANA" gives "Sword KATANA".
                    items.add(new ProviderItem(templateId, typeId, typeName + " " + templateId));
                }
            }
        } catch (Exception e) {
            // Logged at FINE, so per-type failures stay hidden at default log levels.
            logger.fine("MMOItemsProvider: Failed to get templates for type " + typeId + ": " + e.getMessage());
        }
    }

    /**
     * Uses getId() when the template class has it and falls back to getKey() only when that method
     * is missing. A getId() that exists but returns null gives null, and getKey is not tried.
     */
    private String getItemId(Object template) {
        try {
            return invokeToString(template.getClass().getMethod("getId"), template);
        } catch (NoSuchMethodException e) {
            return getItemKey(template);
        }
    }

    private String getItemKey(Object template) {
        try {
            Object key = template.getClass().getMethod("getKey").invoke(template);
            return key != null ? key.toString() : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Turns the invoked result into a string through toString. A null result or any invocation
     * error gives null.
     */
    private String invokeToString(Method method, Object target) {
        try {
            Object value = method.invoke(target);
            return value != null ? value.toString() : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Carries the Type getId and getName handles so they are looked up once per listing, not once
     * per type.
     */
    static final class TypeAccessors {
        final Method idMethod;
        final Method nameMethod;

        TypeAccessors(Method idMethod, Method nameMethod) {
            this.idMethod = idMethod;
            this.nameMethod = nameMethod;
        }
    }
}
