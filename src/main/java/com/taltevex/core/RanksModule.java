package com.taltevex.core;

import com.taltevex.TalteVexPlugin;

public class RanksModule implements Module {
    private final TalteVexPlugin plugin;

    public RanksModule(TalteVexPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getName() {
        return "ranks";
    }

    @Override
    public boolean isEnabled() {
        return plugin.getSettings().isRanksEnabled();
    }

    @Override
    public void enable() {
        // RankManager loads ranks.yml and its pending grants itself.
        plugin.setRankManager(new RankManager(plugin));
    }

    @Override
    public void disable() {
        plugin.setRankManager(null);
    }
}
