/*
 * Registers JSON storage under the type key "json"; create builds a new JsonStorage for the given
 * plugin on each call.
 */
package com.taltevex.core;

import com.taltevex.TalteVexPlugin;
import com.taltevex.storage.Storage;
import com.taltevex.storage.StorageProvider;

public class JsonStorageProvider implements StorageProvider {

    @Override
    public String getType() {
        return "json";
    }

    @Override
    public Storage create(TalteVexPlugin plugin) {
        return new JsonStorage(plugin);
    }
}
