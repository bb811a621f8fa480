// Stand-in of the MMOItems API for the stand-in server.
package net.Indyuce.mmoitems.manager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.Indyuce.mmoitems.api.Type;
import net.Indyuce.mmoitems.api.item.template.MMOItemTemplate;

/** The item templates by type and id. */
public class TemplateManager {

    private final Map<Type, Map<String, MMOItemTemplate>> templates = new LinkedHashMap<>();

    public synchronized void registerTemplate(MMOItemTemplate template) {
        templates.computeIfAbsent(template.getType(), type -> new LinkedHashMap<>()).put(template.getId(), template);
    }

    /** The template of that type and id; null when there is none. */
    public synchronized MMOItemTemplate getTemplate(Type type, String id) {
        Map<String, MMOItemTemplate> ofType = templates.get(type);
        return ofType == null ? null : ofType.get(id);
    }

    public synchronized Collection<MMOItemTemplate> getTemplates(Type type) {
        return new ArrayList<>(templates.getOrDefault(type, Map.of()).values());
    }

    /** Every template, for reading items back (NBTItem). */
    public synchronized List<MMOItemTemplate> all() {
        List<MMOItemTemplate> all = new ArrayList<>();
        templates.values().forEach(ofType -> all.addAll(ofType.values()));
        return all;
    }
}
