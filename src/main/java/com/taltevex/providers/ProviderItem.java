/*
 * Immutable holder of an item's id, type and name, as listed by a provider; each field is set once
 * by the constructor.
 */
package com.taltevex.providers;

public class ProviderItem {
    private final String id;
    private final String type;
    private final String name;

    public ProviderItem(String id, String type, String name) {
        this.id = id;
        this.type = type;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }
}
