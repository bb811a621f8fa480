/*
 * Holds one player's snapshot as a Jackson-mapped bean: private fields reached through getter and
 * setter pairs, three public mcMMO fields, and three nested value classes for feature flags,
 * advancements and potion effects. Every class here carries ignoreUnknown, so stored JSON with
 * extra properties still loads, and each has a public no-argument constructor that Jackson calls
 * before filling values. Nothing validates or copies values: setters store the given references
 * and getters return the same objects. A list taken from a getter and then changed therefore
 * changes the snapshot itself.
 */
package com.taltevex.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;
import java.util.Map;

/**
 * Snapshot of one player as shown on the web: items, vital stats, statistics,
 * advancements, potion effects and group info. Built by {@link DataManager}
 * from a captured snapshot, stored whole as JSON by the storage backends and
 * returned as is by the web API (after {@link DataManager#filterForView}).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class InventoryData {
    /**
     * Only playerUuid and playerName are set by the two-argument constructor; every other field
     * keeps its Java default (null, false or 0) until a setter or Jackson fills it.
     */
    private String playerUuid;
    private String playerName;
    /**
     * Primitive, so a snapshot never marked online reads as offline, and JSON without this
     * property also loads as false.
     */
    private boolean online;
    /** Network server the player is on; null in single-server mode. */
    private String server;
    /** Epoch millis at which this snapshot was taken. */
    private long lastUpdated;

    // Items: one entry per slot, null for an empty slot
    private List<ItemData> inventory;
    private List<ItemData> armor;
    /**
     * A single item rather than a list; it stays null when nothing sets it, just like an empty
     * slot in the lists.
     */
    private ItemData offhand;
    private List<ItemData> enderChest;

    // Vital stats
    private double health;
    private double maxHealth;
    /**
     * Missing numeric properties in stored JSON leave these primitives at 0, so 0 cannot be told
     * apart from "not captured".
     */
    private int foodLevel;
    private float saturation;
    private int level;
    private float experience;
    /**
     * Kept as free text; nothing here checks it against a fixed set of game modes.
     */
    private String gameMode;
    private int armorValue;

    /** Vanilla statistics by key, e.g. "deaths". */
    private Map<String, Integer> statistics;
    /** Custom statistics registered through the API; null when none are registered. */
    private Map<String, Long> customStatistics;

    // Group info
    private String prefix;
    private String suffix;
    /**
     * Stored independently of prefix and suffix; no code here derives one form from the other, so
     * each must be set on its own.
     */
    private String prefixHtml;
    private String suffixHtml;
    private String primaryGroup;

    /**
     * Both lists stay null until set, so readers must handle null as well as empty.
     */
    private List<AdvancementData> advancements;
    private List<PotionEffectData> potionEffects;
    private String dynmapUrl;

    // Bedrock
    private boolean bedrock;
    /**
     * Only meaningful together with bedrock; nothing here enforces that the two agree.
     */
    private String skinTexture;

    /** Feature flags of the filtered view; only set on copies made by filterForView. */
    private EnabledFeatures enabledFeatures;

    // mcMMO - filled on the snapshot, read by the leaderboards
    public boolean mcmmoEnabled;
    /**
     * These three are public fields without accessors, so Jackson reads and writes them directly
     * under their field names, and callers assign them without setters.
     */
    public int mcmmoPowerLevel;
    public Map<String, Integer> mcmmoSkills;

    /**
     * Used by Jackson; unlike the two-argument constructor it leaves lastUpdated at 0 until the
     * stored value is applied.
     */
    public InventoryData() {
    }

    /** New snapshot of the given player, stamped with the current time. */
    public InventoryData(String playerUuid, String playerName) {
        this.playerUuid = playerUuid;
        this.playerName = playerName;
        // The timestamp is taken once at construction; later setter calls do not refresh it, only
        // setLastUpdated changes it.
        this.lastUpdated = System.currentTimeMillis();
    }

    public String getPlayerUuid() {
        return playerUuid;
    }

    public void setPlayerUuid(String playerUuid) {
        this.playerUuid = playerUuid;
    }

    public String getPlayerName() {
        return playerName;
    }

    public void setPlayerName(String playerName) {
        this.playerName = playerName;
    }

    /**
     * The "is" prefix makes Jackson name this property "online", matching the field.
     */
    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    /**
     * Returns the stored list itself, so adding or clearing entries through it edits this
     * snapshot; the same holds for every list and map getter here.
     */
    public List<ItemData> getInventory() {
        return inventory;
    }

    public void setInventory(List<ItemData> inventory) {
        this.inventory = inventory;
    }

    public List<ItemData> getArmor() {
        return armor;
    }

    public void setArmor(List<ItemData> armor) {
        this.armor = armor;
    }

    public ItemData getOffhand() {
        return offhand;
    }

    public void setOffhand(ItemData offhand) {
        this.offhand = offhand;
    }

    public List<ItemData> getEnderChest() {
        return enderChest;
    }

    public void setEnderChest(List<ItemData> enderChest) {
        this.enderChest = enderChest;
    }

    public double getHealth() {
        return health;
    }

    public void setHealth(double health) {
        this.health = health;
    }

    public double getMaxHealth() {
        return maxHealth;
    }

    public void setMaxHealth(double maxHealth) {
        this.maxHealth = maxHealth;
    }

    public int getFoodLevel() {
        return foodLevel;
    }

    public void setFoodLevel(int foodLevel) {
        this.foodLevel = foodLevel;
    }

    public float getSaturation() {
        return saturation;
    }

    public void setSaturation(float saturation) {
        this.saturation = saturation;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public float getExperience() {
        return experience;
    }

    public void setExperience(float experience) {
        this.experience = experience;
    }

    public String getGameMode() {
        return gameMode;
    }

    public void setGameMode(String gameMode) {
        this.gameMode = gameMode;
    }

    public int getArmorValue() {
        return armorValue;
    }

    public void setArmorValue(int armorValue) {
        this.armorValue = armorValue;
    }

    /**
     * May be null when never set; a present map can still lack any given key.
     */
    public Map<String, Integer> getStatistics() {
        return statistics;
    }

    public void setStatistics(Map<String, Integer> statistics) {
        this.statistics = statistics;
    }

    public Map<String, Long> getCustomStatistics() {
        return customStatistics;
    }

    public void setCustomStatistics(Map<String, Long> customStatistics) {
        this.customStatistics = customStatistics;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getSuffix() {
        return suffix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public String getPrefixHtml() {
        return prefixHtml;
    }

    public void setPrefixHtml(String prefixHtml) {
        this.prefixHtml = prefixHtml;
    }

    public String getSuffixHtml() {
        return suffixHtml;
    }

    public void setSuffixHtml(String suffixHtml) {
        this.suffixHtml = suffixHtml;
    }

    public String getPrimaryGroup() {
        return primaryGroup;
    }

    public void setPrimaryGroup(String primaryGroup) {
        this.primaryGroup = primaryGroup;
    }

    public List<AdvancementData> getAdvancements() {
        return advancements;
    }

    public void setAdvancements(List<AdvancementData> advancements) {
        this.advancements = advancements;
    }

    public List<PotionEffectData> getPotionEffects() {
        return potionEffects;
    }

    public void setPotionEffects(List<PotionEffectData> potionEffects) {
        this.potionEffects = potionEffects;
    }

    public String getDynmapUrl() {
        return dynmapUrl;
    }

    public void setDynmapUrl(String dynmapUrl) {
        this.dynmapUrl = dynmapUrl;
    }

    public boolean isBedrock() {
        return bedrock;
    }

    public void setBedrock(boolean bedrock) {
        this.bedrock = bedrock;
    }

    /** Bedrock skin texture id (the part after .../texture/); null when unknown. */
    public String getSkinTexture() {
        return skinTexture;
    }

    public void setSkinTexture(String skinTexture) {
        this.skinTexture = skinTexture;
    }

    public EnabledFeatures getEnabledFeatures() {
        return enabledFeatures;
    }

    public void setEnabledFeatures(EnabledFeatures enabledFeatures) {
        this.enabledFeatures = enabledFeatures;
    }

    /**
     * Per-feature visibility flags, used in the filtered view and in
     * status-change events.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class EnabledFeatures {
        /**
         * All four flags default to false, so a no-argument instance, or one read from JSON
         * missing a flag, hides that feature.
         */
        private boolean inventory;
        private boolean enderchest;
        private boolean statistics;
        private boolean advancements;

        /**
         * Jackson builds instances through this constructor and then sets each flag found in the
         * JSON.
         */
        public EnabledFeatures() {
        }

        /**
         * All four parameters are booleans, so passing them in the wrong order compiles silently;
         * the order is inventory, ender chest, statistics, advancements.
         */
        public EnabledFeatures(boolean inventory, boolean enderchest, boolean statistics, boolean advancements) {
            this.inventory = inventory;
            this.enderchest = enderchest;
            this.statistics = statistics;
            this.advancements = advancements;
        }

        public boolean isInventory() {
            return inventory;
        }

        public void setInventory(boolean inventory) {
            this.inventory = inventory;
        }

        /**
         * The property name comes out as "enderchest" with a lower-case c, which JSON readers must
         * match.
         */
        public boolean isEnderchest() {
            return enderchest;
        }

        public void setEnderchest(boolean enderchest) {
            this.enderchest = enderchest;
        }

        public boolean isStatistics() {
            return statistics;
        }

        public void setStatistics(boolean statistics) {
            this.statistics = statistics;
        }

        public boolean isAdvancements() {
            return advancements;
        }

        public void setAdvancements(boolean advancements) {
            this.advancements = advancements;
        }
    }

    /**
     * One advancement with its completion state.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class AdvancementData {
        /** Namespaced key, e.g. "minecraft:story/mine_stone". */
        private String key;
        private String title;
        private String description;
        /**
         * False until set, so an advancement loaded without this property counts as not completed.
         */
        private boolean done;

        public AdvancementData() {
        }

        /**
         * The three strings share one type, so key, title and description must be passed in this
         * order to land correctly.
         */
        public AdvancementData(String key, String title, String description, boolean done) {
            this.key = key;
            this.title = title;
            this.description = description;
            this.done = done;
        }

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public boolean isDone() {
            return done;
        }

        public void setDone(boolean done) {
            this.done = done;
        }
    }

    /**
     * One active potion effect; the duration is in seconds.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class PotionEffectData {
        /** Effect key in upper case, e.g. "SPEED". */
        private String type;
        /**
         * Stored as given; no range is enforced here for amplifier or duration.
         */
        private int amplifier;
        private int duration;
        private boolean ambient;

        public PotionEffectData() {
        }

        /**
         * Amplifier and duration are both ints, so swapping them compiles without error.
         */
        public PotionEffectData(String type, int amplifier, int duration, boolean ambient) {
            this.type = type;
            this.amplifier = amplifier;
            this.duration = duration;
            this.ambient = ambient;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public int getAmplifier() {
            return amplifier;
        }

        public void setAmplifier(int amplifier) {
            this.amplifier = amplifier;
        }

        public int getDuration() {
            return duration;
        }

        public void setDuration(int duration) {
            this.duration = duration;
        }

        /**
         * Jackson names this property "ambient" because of the "is" prefix.
         */
        public boolean isAmbient() {
            return ambient;
        }

        public void setAmbient(boolean ambient) {
            this.ambient = ambient;
        }
    }
}
