package com.taltevex.core;

import java.util.Locale;

import org.bukkit.Material;

/**
 * Utilities for formatting Minecraft Material names into human-readable display names.
 */
public class MaterialNames {

    private MaterialNames() {
    }

    /**
     * Formats an enum/material name like {@code DIAMOND_SWORD} into {@code "Diamond Sword"}.
     *
     * @param enumName a Material/enum name in {@code UPPER_SNAKE_CASE} form (may be null)
     * @return the formatted name, or the input unchanged if null or empty
     */
    public static String toTitleCase(String enumName) {
        if (enumName == null || enumName.isEmpty()) return enumName;
        // Lowercases with the root locale. Consecutive underscores leave empty words that still
        // add a space. For example, "A__B" becomes "A  B", and trailing underscores are dropped by
        // split.
        String[] words = enumName.toLowerCase(Locale.ROOT).split("_");
        StringBuilder formatted = new StringBuilder();
        for (String word : words) {
            if (formatted.length() > 0) formatted.append(" ");
            if (!word.isEmpty()) {
                formatted.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
            }
        }
        return formatted.toString();
    }

    /**
     * Returns a human-readable display name for a Minecraft {@link Material}.
     *
     * <p>Returns {@code "Unknown"} if the material is null.
     * Converts enum names like {@code DIAMOND_SWORD} to {@code "Diamond Sword"}.
     *
     * @param material The material to get the name for
     * @return The formatted display name, or {@code "Unknown"} if material is null
     */
    public static String getMaterialName(Material material) {
        if (material == null) return "Unknown";
        // Uses toDisplayName, so the result follows its capitalisation rules rather than
        // toTitleCase's.
        return toDisplayName(material.name());
    }

    /**
     * Converts an {@code UPPER_SNAKE_CASE} identifier to a {@code "Capitalised Words"} string,
     * capitalising each letter that follows a space.
     *
     * @param enumName The UPPER_SNAKE_CASE name to format (e.g. {@code "NETHERITE_SWORD"})
     * @return The formatted name (e.g. {@code "Netherite Sword"}), or {@code "Unknown"} for
     *         null or empty input
     */
    public static String toDisplayName(String enumName) {
        // Unlike toTitleCase, null and empty input return "Unknown" rather than the input.
        if (enumName == null || enumName.isEmpty()) return "Unknown";
        // Locale.ROOT keeps the lowercasing locale-invariant.
        char[] chars = enumName.toLowerCase(Locale.ROOT).replace('_', ' ').toCharArray();
        boolean capitalizeNext = true;
        for (int i = 0; i < chars.length; i++) {
            if (capitalizeNext && Character.isLetter(chars[i])) {
                chars[i] = Character.toUpperCase(chars[i]);
            }
            // Only a space re-arms capitalisation. A leading digit disarms it, so "3D_ITEM" gives
            // "3d Item".
            capitalizeNext = (chars[i] == ' ');
        }
        return new String(chars);
    }
}
