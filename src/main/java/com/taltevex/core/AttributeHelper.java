package com.taltevex.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.attribute.Attributable;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;

/**
 * Version-safe lookups for entity attributes. Attributes are resolved by namespaced key at
 * runtime, trying the bare key and the "generic." prefixed one, so no {@code Attribute}
 * constant is referenced directly.
 */
public final class AttributeHelper {

    /** Namespaced attribute keys without the "generic." prefix. */
    public static final String MAX_HEALTH_ATTRIBUTE = "max_health";
    /**
     * Keys without the "generic." prefix. getAttribute adds the prefix itself when the bare key
     * does not resolve.
     */
    public static final String ARMOR_ATTRIBUTE = "armor";

    private AttributeHelper() {
    }

    /**
     * Holds only successful lookups, so a key that fails to resolve is looked up again on every
     * call.
     */
    private static final Map<String, Attribute> ATTRIBUTE_CACHE = new ConcurrentHashMap<>();

    /**
     * Resolves an attribute by its minecraft-namespaced key (e.g. "max_health", "armor"),
     * trying both the bare path and the "generic." prefixed path. Resolved attributes are cached.
     *
     * @return the attribute, or null if it cannot be resolved on this server version
     */
    public static Attribute getAttribute(String key) {
        // Entries are stored under the caller's bare key, even when the attribute resolved through
        // "generic." + key.
        Attribute cached = ATTRIBUTE_CACHE.get(key);
        if (cached != null) return cached;
        Attribute resolved = lookupAttribute(key);
        if (resolved == null) {
            resolved = lookupAttribute("generic." + key);
        }
        if (resolved != null) {
            ATTRIBUTE_CACHE.put(key, resolved);
        }
        return resolved;
    }

    private static Attribute lookupAttribute(String key) {
        try {
            // Invalid key syntax, or a registry missing on this server, yields null instead of an
            // exception.
            return Registry.ATTRIBUTE.get(NamespacedKey.minecraft(key));
        } catch (RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    /** Reads an attribute's effective value, or {@code fallback} if unavailable. */
    public static double getAttributeValue(Attributable entity, String key, double fallback) {
        // Any failure, from a null entity to a missing attribute or instance to an API error,
        // produces the fallback.
        if (entity == null) {
            return fallback;
        }
        try {
            Attribute attribute = getAttribute(key);
            if (attribute == null) {
                return fallback;
            }
            AttributeInstance instance = entity.getAttribute(attribute);
            return instance != null ? instance.getValue() : fallback;
        } catch (RuntimeException | LinkageError ignored) {
            // Fall through to the default value if the API is unavailable on this server version.
            return fallback;
        }
    }

    /** Max health, defaulting to the vanilla value of 20. */
    public static double getMaxHealth(Attributable entity) {
        return getAttributeValue(entity, MAX_HEALTH_ATTRIBUTE, 20.0);
    }

    /** Armor points, defaulting to 0. */
    public static double getArmor(Attributable entity) {
        return getAttributeValue(entity, ARMOR_ATTRIBUTE, 0.0);
    }
}
