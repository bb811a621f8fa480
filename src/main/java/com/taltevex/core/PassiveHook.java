package com.taltevex.core;

import com.taltevex.TalteVexPlugin;

/**
 * Every method is a no-op. isAvailable reports true, while isEnabled, isSupported, isPending
 * and isPremium report false.
 */
public class PassiveHook {

    public static final String EMPTY = "";

    public PassiveHook(TalteVexPlugin plugin) {}

    public void load() {}

    public void unload() {}

    public String getLastError() { return null; }

    public boolean isEnabled() { return false; }

    public boolean isSupported() { return false; }

    public boolean isPending() { return false; }

    public boolean isPremium() { return false; }

    public boolean isAvailable() { return true; }
}
