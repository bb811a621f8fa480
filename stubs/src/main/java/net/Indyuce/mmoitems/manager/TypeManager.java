// Stand-in of the MMOItems API for the stand-in server.
package net.Indyuce.mmoitems.manager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.Indyuce.mmoitems.api.Type;

/** The item types by id. */
public class TypeManager {

    private final Map<String, Type> types = new LinkedHashMap<>();

    public synchronized void register(Type type) {
        types.put(type.getId(), type);
    }

    /** The type of that id; null when there is none. */
    public synchronized Type get(String id) {
        return types.get(id);
    }

    public synchronized Collection<Type> getAll() {
        return new ArrayList<>(types.values());
    }
}
