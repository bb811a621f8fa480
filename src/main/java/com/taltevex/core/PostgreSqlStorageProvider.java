/*
 * Registers PostgreSQL storage under the type key "postgresql"; create builds a new
 * PostgresStorage for the given plugin on each call.
 */
package com.taltevex.core;

import com.taltevex.TalteVexPlugin;
import com.taltevex.storage.Storage;
import com.taltevex.storage.StorageProvider;

public class PostgreSqlStorageProvider implements StorageProvider {

    @Override
    public String getType() {
        return "postgresql";
    }

    @Override
    public Storage create(TalteVexPlugin plugin) {
        return new PostgresStorage(plugin);
    }
}
