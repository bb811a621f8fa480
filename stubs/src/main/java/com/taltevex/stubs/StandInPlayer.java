// Stand-in server part: a player. Made once per name (offline-mode UUID) and kept while the server
// runs; join and quit switch it on and off line. Survival; starts with full health and food, level 0,
// no potion effects and no advancement done, which the console lines set (StandInServer); play time
// counts up and effects run down every tick while on line.
package com.taltevex.stubs;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Statistic;
import org.bukkit.World;
import org.bukkit.advancement.Advancement;
import org.bukkit.advancement.AdvancementProgress;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;
import org.bukkit.profile.PlayerProfile;

public class StandInPlayer implements Player {

    private final StandInServer server;
    private final String name;
    private final UUID uniqueId;
    private final StandInPlayerInventory inventory = new StandInPlayerInventory();
    private final StandInInventory enderChest = new StandInInventory(27);
    private final Map<Statistic, Integer> statistics = new ConcurrentHashMap<>();
    private final Map<String, Boolean> grants = new ConcurrentHashMap<>();
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private volatile boolean op;
    private volatile boolean online;
    private volatile java.net.URL skin;
    private volatile int level;
    private volatile float exp;
    private volatile double health = 20.0;
    private volatile int foodLevel = 20;
    private volatile float saturation = 5f;
    /** Active effects by their type's key. */
    private final Map<NamespacedKey, PotionEffect> effects = new ConcurrentHashMap<>();
    private final Set<NamespacedKey> advancementsDone = ConcurrentHashMap.newKeySet();

    public StandInPlayer(StandInServer server, String name) {
        this.server = server;
        this.name = name;
        this.uniqueId = offlineUuid(name);
    }

    /** The UUID an offline-mode server gives this name. */
    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** Every message this player was sent, as sent (colour codes kept), oldest first. */
    public List<String> getMessages() {
        return new ArrayList<>(messages);
    }

    void setOnline(boolean online) {
        this.online = online;
    }

    void setOp(boolean op) {
        this.op = op;
    }

    void setPermission(String node, boolean value) {
        grants.put(node, value);
    }

    void incrementStatistic(Statistic statistic) {
        statistics.merge(statistic, 1, Integer::sum);
    }

    void setStatistic(Statistic statistic, int value) {
        statistics.put(statistic, value);
    }

    /** The level and the progress (0 to 1) towards the next one. */
    void setExperience(int level, float progress) {
        if (level < 0 || progress < 0 || progress > 1) {
            throw new IllegalArgumentException("The level is at least 0, the progress 0 to 1");
        }
        this.level = level;
        this.exp = progress;
    }

    void setHealth(double health) {
        if (health < 0 || health > 20) {
            throw new IllegalArgumentException("Health is 0 to 20");
        }
        this.health = health;
    }

    void setFood(int foodLevel, float saturation) {
        if (foodLevel < 0 || foodLevel > 20 || saturation < 0 || saturation > foodLevel) {
            throw new IllegalArgumentException("Food is 0 to 20, saturation 0 to the food level");
        }
        this.foodLevel = foodLevel;
        this.saturation = saturation;
    }

    /** Replaces an active effect of the same type. */
    void addEffect(PotionEffect effect) {
        effects.put(effect.getType().getKey(), effect);
    }

    /** A tick off every effect's duration; an effect ends at zero. */
    void tickEffects() {
        for (PotionEffect effect : effects.values()) {
            NamespacedKey key = effect.getType().getKey();
            if (effect.getDuration() <= 1) {
                effects.remove(key, effect);
            } else {
                effects.replace(key, effect, new PotionEffect(effect.getType(), effect.getDuration() - 1,
                        effect.getAmplifier(), effect.isAmbient()));
            }
        }
    }

    void awardAdvancement(NamespacedKey key) {
        advancementsDone.add(key);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public boolean isValid() {
        return online;
    }

    @Override
    public EntityScheduler getScheduler() {
        return server.getRegionScheduler().getEntityScheduler(this);
    }

    @Override
    public Player getPlayer() {
        return online ? this : null;
    }

    /** Offline mode: a profile without a skin, unless a stand-in plug-in gave one (setSkin). */
    @Override
    public PlayerProfile getPlayerProfile() {
        return () -> () -> skin;
    }

    /** The skin texture URL the profile carries (as Geyser gives a Bedrock player's skin). */
    public void setSkin(java.net.URL skin) {
        this.skin = skin;
    }

    @Override
    public int getStatistic(Statistic statistic) {
        if (statistic == null) {
            throw new IllegalArgumentException("Statistic cannot be null");
        }
        return statistics.getOrDefault(statistic, 0);
    }

    /** Null while not connected. */
    @Override
    public InetSocketAddress getAddress() {
        return online ? new InetSocketAddress(InetAddress.getLoopbackAddress(), 0) : null;
    }

    @Override
    public boolean performCommand(String command) {
        return server.dispatchCommand(this, command);
    }

    @Override
    public int getLevel() {
        return level;
    }

    @Override
    public float getExp() {
        return exp;
    }

    @Override
    public AdvancementProgress getAdvancementProgress(Advancement advancement) {
        if (advancement == null) {
            throw new IllegalArgumentException("advancement");
        }
        return () -> advancementsDone.contains(advancement.getKey());
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public Inventory getEnderChest() {
        return enderChest;
    }

    @Override
    public GameMode getGameMode() {
        return GameMode.SURVIVAL;
    }

    @Override
    public float getSaturation() {
        return saturation;
    }

    @Override
    public int getFoodLevel() {
        return foodLevel;
    }

    @Override
    public double getHealth() {
        return health;
    }

    @Override
    public Collection<PotionEffect> getActivePotionEffects() {
        return List.copyOf(effects.values());
    }

    /** A player has every attribute of the registry, at its base value. */
    @Override
    public AttributeInstance getAttribute(Attribute attribute) {
        if (attribute instanceof StandInRegistry.StandInAttribute known) {
            return known::getPlayerValue;
        }
        return null;
    }

    @Override
    public Location getLocation() {
        return server.getSpawn();
    }

    @Override
    public World getWorld() {
        return server.getWorld();
    }

    /** Kept for {@link #getMessages()} and printed as "[name] message" while on line. */
    @Override
    public void sendMessage(String message) {
        if (!online) {
            return;
        }
        messages.add(message);
        server.print("[" + name + "] " + message);
    }

    @Override
    public boolean isOp() {
        return op;
    }

    @Override
    public boolean isPermissionSet(String name) {
        return server.getPermissions().isPermissionSet(op, grants, name);
    }

    @Override
    public boolean hasPermission(String name) {
        return server.getPermissions().hasPermission(op, grants, name);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof OfflinePlayer other && uniqueId.equals(other.getUniqueId());
    }

    @Override
    public int hashCode() {
        return uniqueId.hashCode();
    }

    @Override
    public String toString() {
        return "StandInPlayer{name=" + name + "}";
    }
}
