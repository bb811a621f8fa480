package com.taltevex.core;

/**
 * Utility to detect the server platform (Spigot, Paper, Folia).
 * Detection is cached.
 */
public final class ServerPlatform {

    /**
     * A null value means not yet probed. Unsynchronized concurrent first calls may each probe, but
     * they reach the same result.
     */
    private static Boolean folia = null;
    private static Boolean paper = null;

    private ServerPlatform() {
        // Utility class; no instances
    }

    /**
     * Checks if the server is running Folia.
     *
     * @return true if Folia is detected
     */
    public static boolean isFolia() {
        if (folia == null) {
            try {
                Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
                folia = true;
            } catch (ClassNotFoundException e) {
                folia = false;
            }
        }
        return folia;
    }

    /**
     * Checks if the server is running Paper.
     *
     * @return true if a Paper configuration class is found
     */
    public static boolean isPaper() {
        if (paper == null) {
            // Check Paper-specific classes
            try {
                // Either of the two Paper configuration classes counts as Paper.
                Class.forName("com.destroystokyo.paper.PaperConfig");
                paper = true;
            } catch (ClassNotFoundException e) {
                // Fall back to the other Paper configuration class
                try {
                    Class.forName("io.papermc.paper.configuration.Configuration");
                    paper = true;
                } catch (ClassNotFoundException e2) {
                    paper = false;
                }
            }
        }
        return paper;
    }

    /**
     * Gets the name of the detected server platform.
     *
     * @return "Folia", "Paper", or "Spigot"
     */
    public static String getName() {
        // Folia is checked first because a Folia server also carries Paper classes and would
        // otherwise report Paper.
        if (isFolia()) {
            return "Folia";
        }
        if (isPaper()) {
            return "Paper";
        }
        return "Spigot";
    }
}
