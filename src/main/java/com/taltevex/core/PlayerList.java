package com.taltevex.core;

import java.util.List;

/**
 * Wraps a player entry list; the no-arg constructor leaves it null.
 */
public class PlayerList {

    private List<PlayerEntry> players;

    public PlayerList() {
    }

    public PlayerList(List<PlayerEntry> players) {
        this.players = players;
    }

    public List<PlayerEntry> getPlayers() {
        return players;
    }

    public void setPlayers(List<PlayerEntry> players) {
        this.players = players;
    }
}
