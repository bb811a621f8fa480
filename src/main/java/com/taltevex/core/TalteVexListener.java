/*
 * Registers no event handlers; the constructor ignores the plugin and keeps no state.
 */
package com.taltevex.core;

import com.taltevex.TalteVexPlugin;

import org.bukkit.event.Listener;

public class TalteVexListener implements Listener {

    public TalteVexListener(TalteVexPlugin plugin) {
    }
}
