/*
 * Mutable holder for a list of enabled-player entries; the list is stored and returned as given,
 * and starts null with the no-arg constructor.
 */
package com.taltevex.core;

import com.taltevex.data.DataManager;

import java.util.List;

public class PlayerList {

    private List<DataManager.EnabledPlayerEntry> players;

    public PlayerList() {
    }

    public PlayerList(List<DataManager.EnabledPlayerEntry> players) {
        this.players = players;
    }

    public List<DataManager.EnabledPlayerEntry> getPlayers() {
        return players;
    }

    public void setPlayers(List<DataManager.EnabledPlayerEntry> players) {
        this.players = players;
    }
}
