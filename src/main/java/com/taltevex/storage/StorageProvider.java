/*
 * Factory that names a storage type and builds its Storage for the plugin.
 */
package com.taltevex.storage;

import com.taltevex.TalteVexPlugin;

public interface StorageProvider {
  String getType();

  Storage create(TalteVexPlugin plugin);
}
