/*
 * Registers MySQL storage under the type key "mysql"; create builds a new MySqlStorage for the
 * given plugin on each call.
 */
package com.taltevex.core;

import com.taltevex.TalteVexPlugin;
import com.taltevex.storage.Storage;
import com.taltevex.storage.StorageProvider;

public class MySqlStorageProvider implements StorageProvider {

    @Override
    public String getType() {
        return "mysql";
    }

    @Override
    public Storage create(TalteVexPlugin plugin) {
        return new MySqlStorage(plugin);
    }
}
