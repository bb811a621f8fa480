/*
 * Loads a shop catalogue of categories and items from YAML files in the plugin's data folder. When
 * categories.yml or items.yml is missing, it moves the matching section of store.yml into that
 * file. It holds the catalogue in memory as immutable StoreItem and StoreCategory records. Buying
 * and selling look an item up by material, check its price, stock, funds and provider, build an
 * ItemStack through an ItemProvider, then run the money, item and stock steps inside a
 * PlayerTransaction that is either committed or rolled back. Runtime edits swap in new records
 * under write locks, queue a rewrite of the YAML file, and fire change events on the scheduler's
 * async path once the lock is released. Queued writes are merged per file, and reload flushes them
 * before clearing and rereading everything.
 */
package com.taltevex.store;

import com.taltevex.TalteVexPlugin;
import com.taltevex.core.MaterialNames;
import com.taltevex.core.PlayerTransaction;
import com.taltevex.core.FileUtils;
import com.taltevex.core.TransactionException;
import com.taltevex.economy.EconomyProvider;
import com.taltevex.providers.ItemProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;

import org.bukkit.Material;
import org.bukkit.Registry;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Manages store functionality including buying and selling items.
 * Supports vanilla and MMO items from third-party providers.
 */
public class StoreManager {
    /**
     * Names both the file in the data folder and the bundled resource that supplies the first-run
     * copy and the fallback defaults.
     */
    private static final String STORE_FILE_NAME = "store.yml";
    private static final String CATEGORIES_KEY = "categories";
    private static final String ITEMS_KEY = "items";
    private static final String STOCK_KEY = "stock";
    private static final String NAME_SUFFIX = ".name";
    private static final String ICON_SUFFIX = ".icon";
    private static final String ORDER_SUFFIX = ".order";
    /**
     * Used only when saving, to build full paths such as categories.<id>.name; reading uses keys
     * relative to the categories section instead.
     */
    private static final String CATEGORIES_PREFIX = "categories.";
    /**
     * Provider id for plain items. A null provider is turned into this value by StoreItem and
     * providerOf. Parsing compares it ignoring case, while createItemStack, applyEnchantments and
     * serialization compare it exactly.
     */
    private static final String VANILLA_PROVIDER = "VANILLA";
    private static final String ITEM_NOT_FOUND_MESSAGE = "Item not found in store";
    
    private final TalteVexPlugin plugin;
    /**
     * Replaced on every initialize, so a reload rereads store.yml. It is also where legacy
     * categories and items come from during migration.
     */
    private FileConfiguration storeConfig;
    /**
     * Keyed by category id and kept in insertion order, which is also the order categories.yml is
     * written in. The public snapshot and all edits go through categoryLock.
     */
    private final Map<String, StoreCategory> categories = new LinkedHashMap<>();
    /**
     * A copy-on-write list, so the unlocked loops in findItem and the add methods iterate a stable
     * snapshot. Each mutation still takes itemLock's write lock so a find-by-index followed by set
     * or remove cannot be interleaved.
     */
    private final List<StoreItem> items = new CopyOnWriteArrayList<>();
    /**
     * When both locks are needed, removeCategory and reload take this one first and the item lock
     * second, and release them in reverse.
     */
    private final ReadWriteLock categoryLock = new ReentrantReadWriteLock();
    private final ReadWriteLock itemLock = new ReentrantReadWriteLock();
    /**
     * False skips all loading in initialize and makes isTradingAvailable report false.
     */
    private boolean storeEnabled = false;
    
    // Enchantment name aliases, resolved in both directions
    private static final Map<String, String> ENCHANTMENT_ALIASES = Map.of(
        "sweeping", "sweeping_edge"
    );
    
    /**
     * Holds the newest serialized content for each file. A later scheduleWrite for the same file
     * overwrites the entry, so earlier queued tasks end up writing the newest text or finding
     * nothing.
     */
    private final Map<File, String> pendingWrites = new ConcurrentHashMap<>();
    /**
     * Shared by every writeFileNow call, so at most one file write runs at a time, whether from an
     * async task or from flushPendingWrites.
     */
    private final Object writeMonitor = new Object();
    
    /**
     * Represents a store item configuration.
     */
    public static class StoreItem {
        /**
         * Works as the item's unique key: every lookup compares it ignoring case. For vanilla
         * items it is also the id handed to the provider when building the stack.
         */
        public final String material;
        public final String icon; // Icon to display in store (can differ from actual item)
        public final String provider;
        /**
         * For non-vanilla items, mmoType and mmoId are what createItemStack passes to the
         * provider. parseItem copies material into mmoId when mmo_id is absent.
         */
        public final String mmoType;
        public final String mmoId;
        public final String category;
        /**
         * A buy price of zero or below makes the item unbuyable (validatePurchasable). A sell
         * price of zero or below makes it unsellable (sellItem).
         */
        public final double buyPrice;
        public final double sellPrice;
        public final String displayName;
        /**
         * Caps the amount of a single purchase in clampPurchaseAmount. It defaults to 64 when
         * loaded without max_stack.
         */
        public final int maxStack;
        /**
         * A purchase lowers this through the transaction's reserveStock with a negative amount,
         * and a sale raises it with a positive one.
         */
        public final int stock; // Stock limit (-1 = unlimited)
        public final double priceReal; // Real money price - optional
        public final boolean allowRealMoney; // Allow purchase with real money
        /**
         * Applied only to vanilla items. Keys are uppercased when read from YAML but lowercased by
         * updateItem; findEnchantment lowercases every key, so both forms resolve the same way.
         */
        public final Map<String, Integer> enchantments;
        /**
         * Zero means none. It is written to YAML only when positive.
         */
        public final int customModelData;
        public final List<String> lore;
        
        /**
         * Builds an item with the icon falling back to material, unlimited stock (-1), empty
         * enchantments and lore, and no real-money price.
         */
        public StoreItem(String material, String provider, String mmoType, String mmoId, 
                        String category, double buyPrice, double sellPrice, String displayName, int maxStack) {
            this(material, null, provider, mmoType, mmoId, category, buyPrice, sellPrice, displayName, maxStack, -1, new HashMap<>(), 0, new ArrayList<>());
        }
        
        // Vanilla item constructor with enchantments
        public StoreItem(String material, String category, double buyPrice, double sellPrice, 
                        String displayName, int maxStack, Map<String, Integer> enchantments) {
            // Vanilla shortcut: provider is fixed to VANILLA and there are no mmo fields, with
            // unlimited stock.
            this(material, null, VANILLA_PROVIDER, null, null, category, buyPrice, sellPrice, displayName, maxStack, -1,
                enchantments != null ? enchantments : new HashMap<>(), 0, new ArrayList<>());
        }
        
        // Constructor with enchantments
        public StoreItem(String material, String provider, String mmoType, String mmoId, 
                        String category, double buyPrice, double sellPrice, String displayName, int maxStack, Map<String, Integer> enchantments) {
            this(material, null, provider, mmoType, mmoId, category, buyPrice, sellPrice, displayName, maxStack, -1, 
                enchantments != null ? enchantments : new HashMap<>(), 0, new ArrayList<>());
        }
        
        // Constructor with icon
        public StoreItem(String material, String icon, String provider, String mmoType, String mmoId, 
                        String category, double buyPrice, double sellPrice, String displayName, int maxStack, int stock,
                        Map<String, Integer> enchantments, int customModelData, List<String> lore) {
            // Delegates with a real-money price of 0 and real-money purchase turned off.
            this(material, icon, provider, mmoType, mmoId, category, buyPrice, sellPrice, displayName, maxStack, stock,
                enchantments, customModelData, lore, 0.0, false);
        }

        // Full constructor including real-money purchase fields.
        public StoreItem(String material, String icon, String provider, String mmoType, String mmoId,
                        String category, double buyPrice, double sellPrice, String displayName, int maxStack, int stock,
                        Map<String, Integer> enchantments, int customModelData, List<String> lore,
                        double priceReal, boolean allowRealMoney) {
            // Normalizes its inputs: a null icon becomes material, a null provider becomes
            // VANILLA, a negative priceReal becomes 0, and null enchantments or lore become new
            // empty collections. Non-null collections are kept as passed in.
            this.material = material;
            this.icon = icon != null ? icon : material; // Default to material if no icon specified
            this.provider = provider != null ? provider : VANILLA_PROVIDER;
            this.mmoType = mmoType;
            this.mmoId = mmoId;
            this.category = category;
            this.buyPrice = buyPrice;
            this.sellPrice = sellPrice;
            this.displayName = displayName;
            this.maxStack = maxStack;
            this.stock = stock;
            this.priceReal = Math.max(0.0, priceReal);
            this.allowRealMoney = allowRealMoney;
            this.enchantments = enchantments != null ? enchantments : new HashMap<>();
            this.customModelData = customModelData;
            this.lore = lore != null ? lore : new ArrayList<>();
        }
    }
    
    /**
     * Represents a store category.
     */
    public static class StoreCategory {
        /**
         * The id is both the key in the categories map and the YAML key under categories. Items
         * refer to a category by this id.
         */
        public final String id;
        public final String name;
        public final String icon;
        public final int order;
        
        public StoreCategory(String id, String name, String icon, int order) {
            this.id = id;
            this.name = name;
            this.icon = icon;
            this.order = order;
        }
    }
    
    /**
     * Result of a store operation.
     */
    public static class OperationResult {
        /**
         * The message is meant for the player on success and on failure alike, for example
         * "Purchased 3x Stone for ..." or "Not enough stock! Available: 2".
         */
        public final boolean success;
        public final String message;
        
        public OperationResult(boolean success, String message) {
            this.success = success;
            this.message = message;
        }
    }
    
    /**
     * Loading happens inside the constructor, so file reads, migrations and the first queued
     * writes all take place before the object is returned.
     */
    public StoreManager(TalteVexPlugin plugin) {
        this.plugin = plugin;
        initialize();
    }
    
    /**
     * Rereads store.yml and, unless the store is disabled, fills categories and then items. Called
     * from the constructor without locks and from reload while holding both write locks.
     */
    private void initialize() {
        // Load store configuration
        File storeFile = getStoreFile();
        // getStoreFile copies the bundled store.yml into place on first run, so this read always
        // has a file to load.
        storeConfig = loadYamlWithDefaults(storeFile);
        
        // Check if store is enabled
        storeEnabled = storeConfig.getBoolean("store.enabled", true);
        // The default of true applies when store.enabled is absent. When it is false, categories
        // and items stay empty; after a reload they have already been cleared.
        if (!storeEnabled) {
            plugin.getLogger().info("Store feature is disabled in store.yml");
            return;
        }
        
        loadCategories();
        loadItems();
        
        // Counts only what was loaded. Items dropped by parseItem are not included.
        plugin.getLogger().info("Store loaded: " + categories.size() + " categories, " + items.size() + " items");
    }
    
    /**
     * The copy happens only when the file is missing, and replace is false, so an existing
     * store.yml is never overwritten.
     */
    private File getStoreFile() {
        File storeFile = new File(plugin.getDataFolder(), STORE_FILE_NAME);
        
        // Save default store.yml if it doesn't exist
        if (!storeFile.exists()) {
            plugin.saveResource(STORE_FILE_NAME, false);
        }
        
        return storeFile;
    }
    
    /**
     * Attaches the bundled store.yml as the defaults layer, so some lookups on keys missing from
     * the user's file can be answered by the bundled copy.
     */
    private FileConfiguration loadYamlWithDefaults(File file) {
        FileConfiguration config = YamlConfiguration.loadConfiguration(file);
        InputStream defaultStream = plugin.getResource(STORE_FILE_NAME);
        if (defaultStream != null) {
            config.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(defaultStream)));
        }
        return config;
    }
    
    /**
     * categories.yml takes precedence whenever it exists, even if it is empty. Otherwise the
     * categories section of store.yml is migrated and written out.
     */
    private void loadCategories() {
        File categoriesFile = new File(plugin.getDataFolder(), "categories.yml");
        
        if (categoriesFile.exists()) {
            loadCategoriesFile(categoriesFile);
            return;
        }
        
        migrateCategoriesFromStore();
    }
    
    /**
     * Returns quietly if store.yml has no categories section. Otherwise it copies each entry and
     * queues an async write of categories.yml, so the new file appears only once the scheduler has
     * run the write.
     */
    private void migrateCategoriesFromStore() {
        ConfigurationSection categoriesSection = storeConfig.getConfigurationSection(CATEGORIES_KEY);
        if (categoriesSection == null) {
            return;
        }
        
        plugin.getLogger().info("Migrating categories from store.yml to categories.yml...");
        
        // getKeys(false) yields only the direct children, and each one is a category id.
        for (String key : categoriesSection.getKeys(false)) {
            categories.put(key, readCategory(categoriesSection, key));
        }
        
        saveCategories();
    }
    
    private void loadCategoriesFile(File categoriesFile) {
        FileConfiguration categoriesConfig = YamlConfiguration.loadConfiguration(categoriesFile);
        ConfigurationSection categoriesSection = categoriesConfig.getConfigurationSection(CATEGORIES_KEY);
        
        if (categoriesSection == null) {
            return;
        }
        
        for (String key : categoriesSection.getKeys(false)) {
            categories.put(key, readCategory(categoriesSection, key));
        }
    }
    
    /**
     * Missing fields fall back to defaults: the name becomes the id, the icon becomes CHEST and
     * the order becomes 99. For example, a key "tools" that sets only an icon loads as name
     * "tools" with order 99.
     */
    private StoreCategory readCategory(ConfigurationSection section, String key) {
        String name = section.getString(key + NAME_SUFFIX, key);
        String icon = section.getString(key + ICON_SUFFIX, "CHEST");
        int order = section.getInt(key + ORDER_SUFFIX, 99);
        return new StoreCategory(key, name, icon, order);
    }
    
    /**
     * items.yml wins whenever it exists, even with an empty list. Migration from store.yml runs
     * only when items.yml is absent and the legacy list has entries.
     */
    private void loadItems() {
        File itemsFile = new File(plugin.getDataFolder(), "items.yml");
        
        List<Map<?, ?>> itemMaps = readItemMaps(itemsFile);
        addItemsFromMaps(itemMaps);
        
        // The migrated file is written from the parsed records rather than the raw maps, so
        // entries that parseItem rejected do not carry over.
        if (!itemsFile.exists() && !itemMaps.isEmpty()) {
            saveItems();
        }
    }
    
    /**
     * Reads the items list from items.yml when that file exists, and otherwise from store.yml. The
     * legacy list is copied into a new ArrayList before being returned.
     */
    private List<Map<?, ?>> readItemMaps(File itemsFile) {
        if (itemsFile.exists()) {
            return YamlConfiguration.loadConfiguration(itemsFile).getMapList(ITEMS_KEY);
        }
        
        List<Map<?, ?>> legacyItems = storeConfig.getMapList(ITEMS_KEY);
        if (legacyItems == null || legacyItems.isEmpty()) {
            return new ArrayList<>();
        }
        
        plugin.getLogger().info("Migrating items from store.yml to items.yml...");
        return new ArrayList<>(legacyItems);
    }
    
    /**
     * Entries without a material or category are skipped. Duplicate materials are all kept, but
     * every lookup by material returns the first one.
     */
    private void addItemsFromMaps(List<Map<?, ?>> itemMaps) {
        for (Map<?, ?> itemMap : itemMaps) {
            StoreItem item = parseItem(itemMap);
            if (item != null) {
                items.add(item);
            }
        }
    }
    
    /**
     * Turns one YAML map into a StoreItem, or returns null when material or category is missing.
     * Both are cast directly to String, so those two keys must hold text.
     */
    private StoreItem parseItem(Map<?, ?> itemMap) {
        String material = (String) itemMap.get("material");
        String category = (String) itemMap.get("category");
        if (material == null || category == null) {
            return null;
        }
        
        String provider = (String) itemMap.get("provider");
        String mmoType = (String) itemMap.get("mmo_type");
        // Resolved before lore, because provider lore lookup needs the final mmoId.
        String mmoId = resolveMmoId(itemMap, provider, material);
        String icon = resolveIcon(itemMap, material);
        
        // Only YAML numbers are accepted. A quoted value such as "10" falls back to the default,
        // here 0.0.
        double buyPrice = numberOrDouble(itemMap.get("buy_price"), 0.0);
        double sellPrice = numberOrDouble(itemMap.get("sell_price"), 0.0);
        // numberOrInt truncates, so max_stack: 12.9 becomes 12.
        int maxStack = numberOrInt(itemMap.get("max_stack"), 64);
        int customModelData = numberOrInt(itemMap.get("custom_model_data"), 0);
        // Defaults to -1 (unlimited) both when the key is absent and when its value is not a
        // number.
        int stock = itemMap.containsKey(STOCK_KEY) ? numberOrInt(itemMap.get(STOCK_KEY), -1) : -1;
        String displayName = (String) itemMap.get("display_name");
        Map<String, Integer> enchantments = parseEnchantments(itemMap.get("enchantments"));
        // Lore written in the map wins. Only non-vanilla items with no lore ask their provider,
        // which may build an item during loading.
        List<String> lore = resolveLore(itemMap, provider, mmoId, mmoType, material);
        double priceReal = numberOrDouble(itemMap.get("price_real"), 0.0);
        // Only a real YAML boolean true turns this on. A missing key or the text "true" leaves it
        // off.
        boolean allowRealMoney = Boolean.TRUE.equals(itemMap.get("allow_real_money"));
        
        return new StoreItem(material, icon, provider, mmoType, mmoId, category, 
            buyPrice, sellPrice, displayName, maxStack, stock, enchantments, customModelData, lore, priceReal, allowRealMoney);
    }
    
    /**
     * Example: provider "X", material "SWORD_A" and no mmo_id gives mmoId "SWORD_A". With no
     * provider or the vanilla provider, mmoId stays null.
     */
    private String resolveMmoId(Map<?, ?> itemMap, String provider, String material) {
        String mmoId = (String) itemMap.get("mmo_id");
        return (mmoId == null && provider != null && !provider.equalsIgnoreCase(VANILLA_PROVIDER)) ? material : mmoId;
    }
    
    private String resolveIcon(Map<?, ?> itemMap, String material) {
        String icon = (String) itemMap.get("icon");
        return icon != null ? icon : material;
    }
    
    private double numberOrDouble(Object value, double defaultValue) {
        return value instanceof Number ? ((Number) value).doubleValue() : defaultValue;
    }
    
    private int numberOrInt(Object value, int defaultValue) {
        return value instanceof Number ? ((Number) value).intValue() : defaultValue;
    }
    
    /**
     * Keys are uppercased, entries whose level is not a number are dropped, and any value that is
     * not a map yields an empty map. Keys are cast to String.
     */
    private Map<String, Integer> parseEnchantments(Object value) {
        Map<String, Integer> enchantments = new HashMap<>();
        if (!(value instanceof Map)) {
            return enchantments;
        }
        
        Map<?, ?> enchantsMap = (Map<?, ?>) value;
        for (Map.Entry<?, ?> entry : enchantsMap.entrySet()) {
            if (entry.getValue() instanceof Number) {
                enchantments.put(((String) entry.getKey()).toUpperCase(Locale.ROOT), ((Number) entry.getValue()).intValue());
            }
        }
        return enchantments;
    }
    
    /**
     * Returns the lore from the map if it has any lines. Vanilla items and items without a
     * provider never call a provider.
     */
    private List<String> resolveLore(Map<?, ?> itemMap, String provider, String mmoId, String mmoType, String material) {
        List<String> lore = (List<String>) itemMap.get("lore");
        List<String> resolvedLore = lore != null ? lore : new ArrayList<>();
        if (!resolvedLore.isEmpty() || provider == null || provider.equalsIgnoreCase(VANILLA_PROVIDER)) {
            return resolvedLore;
        }
        
        return loadLoreFromProvider(provider, mmoId, mmoType, material, resolvedLore);
    }
    
    /**
     * Builds a single item through the provider only to read its lore. If the provider is missing
     * or unavailable, the item has no lore, or any exception is thrown, it logs and returns
     * currentLore, which is the empty list passed in by resolveLore.
     */
    private List<String> loadLoreFromProvider(String provider, String mmoId, String mmoType,
                                             String material, List<String> currentLore) {
        try {
            com.taltevex.providers.ItemProvider itemProvider = plugin.getItemProvider(provider);
            if (itemProvider == null || !itemProvider.isAvailable()) {
                return currentLore;
            }
            
            ItemStack itemStack = itemProvider.createItem(mmoId, mmoType, 1);
            if (itemStack == null || !itemStack.hasItemMeta() || !itemStack.getItemMeta().hasLore()) {
                return currentLore;
            }
            
            return itemStack.getItemMeta().getLore();
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to load lore for " + material + ": " + e.getMessage());
            return currentLore;
        }
    }
    
    /**
     * Requires the store to be enabled and the active economy provider to exist and report itself
     * available.
     */
    public boolean isTradingAvailable() {
        return storeEnabled && plugin.getEconomyManager().getActiveProvider() != null
                && plugin.getEconomyManager().getActiveProvider().isAvailable();
    }
    
    /**
     * Copies the map under the read lock and wraps the copy, so callers cannot change the live map
     * and do not see later edits.
     */
    public Map<String, StoreCategory> getCategories() {
        categoryLock.readLock().lock();
        try {
            return Collections.unmodifiableMap(new LinkedHashMap<>(categories));
        } finally {
            categoryLock.readLock().unlock();
        }
    }
    
    /**
     * The same snapshot approach as getCategories: a copy of the list taken under the read lock.
     */
    public List<StoreItem> getItems() {
        itemLock.readLock().lock();
        try {
            return Collections.unmodifiableList(new ArrayList<>(items));
        } finally {
            itemLock.readLock().unlock();
        }
    }
    
    /**
     * Buy an item from the store with transaction safety.
     */
    public OperationResult buyItem(Player player, String materialStr, int amount) {
        // A case-insensitive, unlocked lookup over the copy-on-write list. It returns the first
        // match.
        StoreItem storeItem = findItem(materialStr);
        OperationResult preflightFailure = validatePurchasable(storeItem);
        if (preflightFailure != null) {
            return preflightFailure;
        }
        
        // Example: a request for 100 with maxStack 64 buys 64, and a request of 0 or less buys 1.
        amount = clampPurchaseAmount(amount, storeItem.maxStack);
        
        // A check against the clamped amount before any money moves. Example: stock 5 and amount 8
        // fails with "Available: 5". The actual decrement happens later inside the transaction.
        OperationResult stockFailure = checkStock(storeItem, amount);
        if (stockFailure != null) {
            return stockFailure;
        }
        
        // BigDecimal.valueOf uses the double's shortest decimal form, so a price of 0.1 times 3
        // gives exactly 0.3.
        BigDecimal totalCost = totalPrice(storeItem.buyPrice, amount);
        
        EconomyProvider economy = plugin.getEconomyManager().getActiveProvider();
        // Also rejects the purchase when the economy is missing or unavailable, before checking
        // the balance.
        OperationResult fundsFailure = checkFunds(player, economy, totalCost);
        if (fundsFailure != null) {
            return fundsFailure;
        }
        
        String provider = providerOf(storeItem);
        ItemProvider itemProvider = plugin.getItemProvider(provider);
        if (!isProviderAvailable(itemProvider)) {
            return new OperationResult(false, "Provider unavailable");
        }
        
        // The stack is built with the full amount, and enchantments are added for vanilla items,
        // before the transaction starts. A null stack aborts the purchase without touching money.
        ItemStack boughtItem = createItemStack(storeItem, provider, itemProvider, amount);
        if (boughtItem == null) {
            return new OperationResult(false, "Failed to create item");
        }
        
        return executePurchase(player, storeItem, economy, boughtItem, amount, totalCost);
    }
    
    /**
     * A null return means the item exists and can be bought; any other value is the failure to
     * report.
     */
    private OperationResult validatePurchasable(StoreItem storeItem) {
        if (storeItem == null) {
            return new OperationResult(false, ITEM_NOT_FOUND_MESSAGE);
        }
        if (storeItem.buyPrice <= 0) {
            return new OperationResult(false, "This item cannot be purchased");
        }
        return null;
    }
    
    /**
     * Caps the request at maxStack and turns zero or negative results into 1.
     */
    private int clampPurchaseAmount(int requestedAmount, int maxStack) {
        int amount = Math.min(requestedAmount, maxStack);
        return amount > 0 ? amount : 1;
    }
    
    private OperationResult checkStock(StoreItem storeItem, int amount) {
        // -1 means unlimited and always passes. Otherwise the stock must be at least the amount.
        if (storeItem.stock == -1) return null;
        if (storeItem.stock < amount) {
            return new OperationResult(false, "Not enough stock! Available: " + storeItem.stock);
        }
        return null;
    }
    
    private BigDecimal totalPrice(double unitPrice, int amount) {
        return BigDecimal.valueOf(unitPrice).multiply(BigDecimal.valueOf(amount));
    }
    
    /**
     * A null return means the economy is usable and the player can pay totalCost.
     */
    private OperationResult checkFunds(Player player, EconomyProvider economy, BigDecimal totalCost) {
        if (!isEconomyAvailable(economy)) {
            return new OperationResult(false, "Economy system unavailable");
        }
        if (!economy.has(player, totalCost)) {
            return new OperationResult(false, "Insufficient funds. Need " + economy.format(totalCost));
        }
        return null;
    }
    
    private String providerOf(StoreItem item) {
        return item.provider != null ? item.provider : VANILLA_PROVIDER;
    }
    
    
    /**
     * Vanilla items are created from material; every other provider gets mmoId together with
     * mmoType. The provider receives the amount directly.
     */
    private ItemStack createItemStack(StoreItem storeItem, String provider, ItemProvider itemProvider, int amount) {
        String itemId = VANILLA_PROVIDER.equals(provider) ? storeItem.material : storeItem.mmoId;
        ItemStack itemStack = itemProvider.createItem(itemId, storeItem.mmoType, amount);
        if (itemStack == null) {
            return null;
        }
        applyEnchantments(storeItem, provider, itemStack);
        return itemStack;
    }
    
    /**
     * Resolve an enchantment by name from the Minecraft registry, accepting a few
     * commonly-used aliases.
     */
    public static Enchantment findEnchantment(String name) {
        // Lowercases the name and looks it up in the minecraft namespace. If that fails, it tries
        // the alias table in both directions. Example: "SWEEPING" becomes "sweeping", which maps
        // to "sweeping_edge" if the first lookup finds nothing. The name must not be null.
        String key = name.toLowerCase(java.util.Locale.ROOT);
        Enchantment ench = Registry.ENCHANTMENT.get(org.bukkit.NamespacedKey.minecraft(key));
        if (ench != null) {
            return ench;
        }
        // Each alias pair is checked from either side. The first pair that matches decides the
        // result, even if that second lookup also returns null.
        for (Map.Entry<String, String> alias : ENCHANTMENT_ALIASES.entrySet()) {
            String match = key.equals(alias.getKey()) ? alias.getValue()
                : key.equals(alias.getValue()) ? alias.getKey() : null;
            if (match != null) {
                return Registry.ENCHANTMENT.get(org.bukkit.NamespacedKey.minecraft(match));
            }
        }
        return null;
    }

    /**
     * Does nothing for non-vanilla providers or when there are no enchantments.
     */
    private void applyEnchantments(StoreItem storeItem, String provider, ItemStack itemStack) {
        if (!VANILLA_PROVIDER.equals(provider) || storeItem.enchantments.isEmpty()) {
            return;
        }
        
        ItemMeta meta = itemStack.getItemMeta();
        if (meta == null) {
            return;
        }
        
        // Each entry is resolved separately; names that are unknown or throw are skipped without
        // stopping the others. The true flag lets levels above the normal maximum be applied.
        for (Map.Entry<String, Integer> entry : storeItem.enchantments.entrySet()) {
            try {
                Enchantment enchantment = findEnchantment(entry.getKey());
                if (enchantment != null) {
                    meta.addEnchant(enchantment, entry.getValue(), true);
                }
            } catch (Exception e) {
                // Skip invalid enchantments
            }
        }
        // The edited meta is a copy, so it has to be set back for the enchantments to appear on
        // the stack.
        itemStack.setItemMeta(meta);
    }
    
    /**
     * Steps run in a fixed order: take money, hand over the item, reserve stock, commit. Any
     * TransactionException makes the transaction roll back the steps already done and returns its
     * message. Logging, the event and the success message happen only after commit.
     */
    private OperationResult executePurchase(Player player, StoreItem storeItem, EconomyProvider economy, 
                                          ItemStack boughtItem, int amount, BigDecimal totalCost) {
        PlayerTransaction transaction = new PlayerTransaction(player, economy, this, plugin);
        try {
            transaction.withdraw(totalCost);
            transaction.giveItem(boughtItem);
            applyStockChange(transaction, storeItem, amount);
            transaction.commit();
            logPurchase(player, storeItem, amount, totalCost);
            firePurchaseEvent(player, storeItem, amount);
            return purchaseResult(storeItem, amount, economy, totalCost);
        } catch (TransactionException e) {
            transaction.rollback();
            return new OperationResult(false, e.getMessage());
        }
    }
    
    /**
     * Unlimited items skip the stock step. Otherwise the negative amount asks the transaction to
     * lower the stock by the number bought.
     */
    private void applyStockChange(PlayerTransaction transaction, StoreItem storeItem, int amount) throws TransactionException {
        if (storeItem.stock == -1) return;
        transaction.reserveStock(storeItem, -amount);
    }
    
    /**
     * Only records successful purchases; failures return before this point. The total is converted
     * to double for the log.
     */
    private void logPurchase(Player player, StoreItem storeItem, int amount, BigDecimal totalCost) {
        if (plugin.getTransactionLog() != null) {
            plugin.getTransactionLog().recordTransaction(player.getName(), player.getUniqueId(), "buy", 
                storeItem.material, amount, totalCost.doubleValue(), true, "Success");
        }
    }
    
    /**
     * Called on the current thread, unlike the change events that go through the scheduler. It
     * carries the unit buy price, not the total.
     */
    private void firePurchaseEvent(Player player, StoreItem storeItem, int amount) {
        plugin.getServer().getPluginManager().callEvent(
            new com.taltevex.events.StoreTransactionEvent(player, storeItem.material, amount, 
                com.taltevex.events.StoreTransactionEvent.TransactionType.BUY, storeItem.buyPrice));
    }
    
    /**
     * Prefers the display name. Otherwise it looks up a Material by the stored name and passes the
     * result, which may be null for non-vanilla names, to MaterialNames.
     */
    private OperationResult purchaseResult(StoreItem storeItem, int amount, EconomyProvider economy, BigDecimal totalCost) {
        String itemName = storeItem.displayName != null ? storeItem.displayName : 
            materialName(Material.getMaterial(storeItem.material));
        return new OperationResult(true, "Purchased " + amount + "x " + itemName + " for " + economy.format(totalCost));
    }
    
    /**
     * Sell an item to the store with transaction safety.
     * Handles both vanilla and MMO items.
     */
    public OperationResult sellItem(Player player, String materialStr, int amount) {
        StoreItem storeItem = findItem(materialStr);
        if (storeItem == null) {
            return new OperationResult(false, ITEM_NOT_FOUND_MESSAGE);
        }
        
        if (storeItem.sellPrice <= 0) {
            return new OperationResult(false, "This item cannot be sold");
        }
        
        EconomyProvider economy = plugin.getEconomyManager().getActiveProvider();
        if (!isEconomyAvailable(economy)) {
            return new OperationResult(false, "Economy system unavailable");
        }
        
        // Same null-to-VANILLA rule as providerOf.
        String provider = storeItem.provider != null ? storeItem.provider : VANILLA_PROVIDER;
        ItemProvider itemProvider = plugin.getItemProvider(provider);
        if (!isProviderAvailable(itemProvider)) {
            return new OperationResult(false, "Item provider " + provider + " is not available.");
        }
        
        // Builds a single unit to serve as the template for matching. isSimilar ignores stack
        // size, so one unit is enough to compare.
        ItemStack sellingItem = createItemStack(storeItem, provider, itemProvider, 1);
        if (sellingItem == null) {
            return new OperationResult(false, "Failed to create item");
        }
        
        // Counts only the main storage slots, so matching items in the ender chest or in armor and
        // off-hand slots are not counted here.
        int playerAmount = countSimilar(player.getInventory().getStorageContents(), sellingItem);
        if (playerAmount <= 0) {
            return notOwnedResult(storeItem);
        }
        
        // Example: asking to sell 50 while holding 20 sells 20, and asking for 0 or less sells 1.
        amount = clampSellAmount(amount, playerAmount);
        
        BigDecimal totalEarnings = BigDecimal.valueOf(storeItem.sellPrice).multiply(BigDecimal.valueOf(amount));
        // A copy is used so the template built above is left at amount 1.
        ItemStack itemToRemove = sellingItem.clone();
        itemToRemove.setAmount(amount);
        return executeSale(player, storeItem, economy, totalEarnings, itemToRemove, amount);
    }
    
    private boolean isEconomyAvailable(EconomyProvider economy) {
        return economy != null && economy.isAvailable();
    }
    
    private boolean isProviderAvailable(ItemProvider itemProvider) {
        return itemProvider != null && itemProvider.isAvailable();
    }
    
    /**
     * Uses the same naming fallback as purchaseResult.
     */
    private OperationResult notOwnedResult(StoreItem storeItem) {
        String itemName = storeItem.displayName != null ? storeItem.displayName :
            materialName(Material.getMaterial(storeItem.material));
        return new OperationResult(false, "You don't have any " + itemName);
    }
    
    /**
     * Caps the request at what the player holds and turns non-positive requests into 1.
     */
    private int clampSellAmount(int requestedAmount, int playerAmount) {
        int amount = Math.min(requestedAmount, playerAmount);
        return amount > 0 ? amount : 1;
    }
    
    /**
     * The mirror of executePurchase: take the items first, then pay, then raise stock for limited
     * items, then commit. A failure rolls back through the transaction.
     */
    private OperationResult executeSale(Player player, StoreItem storeItem, EconomyProvider economy,
                                      BigDecimal totalEarnings, ItemStack itemToRemove, int amount) {
        PlayerTransaction transaction = new PlayerTransaction(player, economy, this, plugin);
        try {
            transaction.takeItem(itemToRemove);
            transaction.deposit(totalEarnings);
            if (storeItem.stock != -1) {
                // A positive amount returns the sold units to the stock.
                transaction.reserveStock(storeItem, amount);
            }
            transaction.commit();
            logSale(player, storeItem, amount, totalEarnings);
            fireSaleEvent(player, storeItem, amount);
            return saleResult(storeItem, amount, economy, totalEarnings);
        } catch (TransactionException e) {
            transaction.rollback();
            return new OperationResult(false, e.getMessage());
        }
    }
    
    /**
     * Records only completed sales, as "sell", with the total earnings converted to double.
     */
    private void logSale(Player player, StoreItem storeItem, int amount, BigDecimal totalEarnings) {
        if (plugin.getTransactionLog() != null) {
            plugin.getTransactionLog().recordTransaction(player.getName(), player.getUniqueId(), "sell",
                storeItem.material, amount, totalEarnings.doubleValue(), true, "Success");
        }
    }
    
    /**
     * Dispatched on the current thread with the unit sell price.
     */
    private void fireSaleEvent(Player player, StoreItem storeItem, int amount) {
        plugin.getServer().getPluginManager().callEvent(
            new com.taltevex.events.StoreTransactionEvent(player, storeItem.material, amount,
                com.taltevex.events.StoreTransactionEvent.TransactionType.SELL, storeItem.sellPrice));
    }
    
    private OperationResult saleResult(StoreItem storeItem, int amount, EconomyProvider economy, BigDecimal totalEarnings) {
        String itemName = storeItem.displayName != null ? storeItem.displayName :
            materialName(Material.getMaterial(storeItem.material));
        return new OperationResult(true, "Sold " + amount + "x " + itemName + " for " + economy.format(totalEarnings));
    }
    
    /**
     * Find a store item by material (unique identifier).
     */
    public StoreItem findItem(String material) {
        // Linear and case-insensitive. It returns the first match or null, and takes no lock
        // because the list iterator works on a snapshot.
        for (StoreItem item : items) {
            if (item.material.equalsIgnoreCase(material)) {
                return item;
            }
        }
        return null;
    }
    
    /**
     * Give items to player with overflow to ender chest.
     * Returns true if all items could be given, false otherwise.
     */
    public boolean giveItem(Player player, ItemStack item) {
        // Checks up front that the main inventory plus the ender chest can hold the whole amount,
        // then fills the main inventory first and puts the rest in the ender chest. Example: 100
        // items, 40 free in main and 100 free in the ender chest gives 40 to main and 60 to the
        // ender chest.
        org.bukkit.inventory.PlayerInventory inv = player.getInventory();
        int toGive = item.getAmount();
        
        int mainInvSpace = countSpace(inv.getStorageContents(), item);
        // The sum is done in long so two large space counts cannot overflow before the comparison.
        if ((long) mainInvSpace + countSpace(player.getEnderChest().getContents(), item) < toGive) return false;
        
        int fillMain = Math.min(toGive, mainInvSpace);
        if (fillMain > 0) {
            ItemStack mainCopy = item.clone();
            mainCopy.setAmount(fillMain);
            // Returns false if the main inventory gave anything back. Items already added to it
            // stay there.
            if (!inv.addItem(mainCopy).isEmpty()) return false;
        }
        
        int remaining = toGive - fillMain;
        if (remaining > 0) {
            ItemStack ecCopy = item.clone();
            ecCopy.setAmount(remaining);
            return player.getEnderChest().addItem(ecCopy).isEmpty();
        }
        
        return true;
    }
    
    /**
     * Empty slots count a full stack, matching stacks count their remaining room, and other items
     * count nothing. Example with max 16: one empty slot plus a stack of 10 gives 16 + 6 = 22. The
     * result is capped at Integer.MAX_VALUE.
     */
    static int countSpace(ItemStack[] contents, ItemStack item) {
        long space = 0;
        // Forces a minimum of 1 per slot, so the maximum stack size can never make a slot count
        // for zero or less.
        int maxStack = Math.max(1, item.getMaxStackSize());
        for (ItemStack stack : contents) {
            if (stack == null || stack.getType().isAir()) {
                space += maxStack;
                continue;
            }
            if (stack.isSimilar(item)) space += Math.max(0, maxStack - stack.getAmount());
        }
        return (int) Math.min(Integer.MAX_VALUE, space);
    }
    
    /**
     * Remove items from player's inventory.
     * Returns true if all items could be removed.
     */
    public boolean removeItems(Player player, ItemStack item) {
        // Takes from the main inventory first and then from the ender chest for whatever is still
        // missing. Items are removed as they are found, so a false result can come after part of
        // the amount was already taken.
        int toRemove = item.getAmount();
        int remaining = removeSimilar(player.getInventory(), item, toRemove);
        if (remaining > 0) {
            remaining = removeSimilar(player.getEnderChest(), item, remaining);
        }
        return remaining == 0;
    }
    
    /**
     * Verify the main inventory holds enough matching items, then remove them.
     */
    public boolean takeItems(Player player, ItemStack stack) {
        // Counts first so nothing is removed unless the storage slots hold the full amount. Then
        // it removes and reports whether the whole amount came out.
        if (countSimilar(player.getInventory().getStorageContents(), stack) < stack.getAmount()) return false;
        return removeSimilar(player.getInventory(), stack, stack.getAmount()) == 0;
    }

    /**
     * Adds up the amounts of all stacks similar to the given one; empty slots are skipped.
     */
    static int countSimilar(ItemStack[] contents, ItemStack stack) {
        int count = 0;
        for (ItemStack content : contents) {
            if (content != null && content.isSimilar(stack)) count += content.getAmount();
        }
        return count;
    }
    
    /**
     * Walks the slots in index order, taking from each matching stack until the amount is met, and
     * returns the shortfall. Example: needing 10 with stacks of 4 and 8 empties the first slot,
     * leaves 2 in the second, and returns 0.
     */
    private int removeSimilar(Inventory inventory, ItemStack similar, int amount) {
        int remaining = amount;
        for (int i = 0; i < inventory.getSize() && remaining > 0; i++) {
            ItemStack stack = inventory.getItem(i);
            if (stack == null || !stack.isSimilar(similar)) continue;
            int amountToRemove = Math.min(stack.getAmount(), remaining);
            stack.setAmount(stack.getAmount() - amountToRemove);
            remaining -= amountToRemove;
            // Slots that reach zero are cleared explicitly rather than left holding an empty
            // stack.
            if (stack.getAmount() <= 0) {
                inventory.setItem(i, null);
            }
        }
        return remaining;
    }
    
    private String materialName(Material material) {
        return MaterialNames.getMaterialName(material);
    }
    
    /**
     * Add a new vanilla item to the store at runtime.
     */
    public boolean addVanillaItem(String material, String category, double buyPrice, double sellPrice, 
                                  String displayName, int maxStack) {
        // Adds with no enchantments, no custom model data, no lore and unlimited stock. It fails
        // if the category is unknown or the material already exists.
        return addMmoItem(material, VANILLA_PROVIDER, null, null, category, buyPrice, sellPrice, displayName, maxStack, null, 0, null);
    }
    
    /**
     * Add a new MMO item (from any provider) to the store at runtime.
     */
    public boolean addMmoItem(String material, String provider, String mmoType, String mmoId,
                              String category, double buyPrice, double sellPrice,
                              String displayName, int maxStack, Map<String, Integer> enchantments,
                              int customModelData, List<String> lore) {
        // Uses the material itself as the icon, then goes through the same category and duplicate
        // checks.
        return addCategorizedItem(material, material, provider, mmoType, mmoId,
                category, buyPrice, sellPrice, displayName, maxStack, enchantments, customModelData, lore);
    }
    
    /**
     * Update an existing item, keeping its current icon and stock.
     */
    public boolean addMmoItemNoIcon(String material, String provider, String mmoType, String mmoId,
                              String category, double buyPrice, double sellPrice,
                              String displayName, int maxStack, Map<String, Integer> enchantments,
                              int customModelData, List<String> lore) {
        // Only updates an existing item and never creates one. The null icon keeps the current
        // icon, and stock is kept.
        return addItemDefaultStock(material, null, provider, mmoType, mmoId,
                category, buyPrice, sellPrice, displayName, maxStack, enchantments, customModelData, lore);
    }

    /**
     * Update an existing item, keeping its current stock.
     */
    public boolean addItemDefaultStock(String material, String icon, String provider, String mmoType, String mmoId,
                                       String category, double buyPrice, double sellPrice,
                                       String displayName, int maxStack, Map<String, Integer> enchantments,
                                       int customModelData, List<String> lore) {
        // Passes a null stock so mergeItem keeps the current stock. It returns false if no item
        // matches.
        return updateItemFields(material, icon, provider, mmoType, mmoId,
                category, buyPrice, sellPrice, displayName, maxStack, null, enchantments, customModelData, lore);
    }

    /**
     * Update an existing item, setting a specific stock value.
     */
    public boolean addItemWithStockValue(String material, String icon, String provider, String mmoType, String mmoId,
                                         String category, double buyPrice, double sellPrice,
                                         String displayName, int maxStack, int stock,
                                         Map<String, Integer> enchantments,
                                         int customModelData, List<String> lore) {
        // Replaces the stock with the given value, so -1 makes the item unlimited. Other fields
        // follow mergeItem's rules.
        return updateItemFields(material, icon, provider, mmoType, mmoId,
                category, buyPrice, sellPrice, displayName, maxStack, stock, enchantments, customModelData, lore);
    }
    
    /**
     * Add a new categorized item (with icon support) to the store at runtime.
     */
    public boolean addCategorizedItem(String material, String icon, String provider, String mmoType, String mmoId,
                                      String category, double buyPrice, double sellPrice,
                                      String displayName, int maxStack, Map<String, Integer> enchantments,
                                      int customModelData, List<String> lore) {
        // An early rejection for an unknown category or an existing material. addItemWithStock
        // repeats both checks under the write lock, and the item is added with unlimited stock.
        if (!categories.containsKey(category)) {
            return false;
        }
        for (StoreItem existing : items) {
            if (existing.material.equalsIgnoreCase(material)) {
                return false;
            }
        }
        return addItemWithStock(material, icon, provider, mmoType, mmoId, category,
                buyPrice, sellPrice, displayName, maxStack, -1, enchantments, customModelData, lore);
    }
    
    /**
     * Add a new categorized item with specific stock value to the store.
     */
    public boolean addItemWithStock(String material, String icon, String provider, String mmoType, String mmoId,
                                    String category, double buyPrice, double sellPrice,
                                    String displayName, int maxStack, int stock,
                                    Map<String, Integer> enchantments,
                                    int customModelData, List<String> lore) {
        // Adds one item under the item write lock and fires ADDED after the lock is released. It
        // returns false, with nothing saved or fired, when the category is unknown or the material
        // already exists.
        StoreItem added = null;
        itemLock.writeLock().lock();
        try {
            // This check looks at categories while holding only the item lock.
            if (!categories.containsKey(category)) {
                return false;
            }
            for (StoreItem existing : items) {
                if (existing.material.equalsIgnoreCase(material)) {
                    return false;
                }
            }
            // Material and icon are stored uppercased, so "diamond_sword" is saved as
            // "DIAMOND_SWORD". A null icon takes the uppercased material.
            added = new StoreItem(material.toUpperCase(Locale.ROOT), icon != null ? icon.toUpperCase(Locale.ROOT) : material.toUpperCase(Locale.ROOT),
                provider, mmoType, mmoId, category, buyPrice, sellPrice,
                displayName, maxStack, stock, enchantments, customModelData, lore != null ? lore : new ArrayList<>());
            items.add(added);
            // Serialized while still holding the lock, so the queued file content matches the list
            // including the new item.
            saveItems();
        } finally {
            itemLock.writeLock().unlock();
        }
        fireItemChange(null, added, com.taltevex.events.StoreItemChangeEvent.ChangeType.ADDED);
        return true;
    }
    
    /**
     * Result of an atomic item update, carrying the before/after snapshots.
     */
    public static final class ItemUpdateResult {
        /** Human-readable error when the update was rejected, {@code null} on success. */
        public final String errorMessage;
        /**
         * oldItem is filled whenever the item was found, even on rejection. newItem is non-null
         * only after a successful update.
         */
        public final StoreItem oldItem;
        public final StoreItem newItem;

        /**
         * A null errorMessage means the update succeeded.
         */
        ItemUpdateResult(String errorMessage, StoreItem oldItem, StoreItem newItem) {
            this.errorMessage = errorMessage;
            this.oldItem = oldItem;
            this.newItem = newItem;
        }
    }

    /** Field-level changes for {@link #updateItem}. A {@code null} field keeps the current value. */
    public static final class ItemUpdate {
        /**
         * Each field left null keeps the item's current value. lore and enchantments replace the
         * whole collection when given.
         */
        public String icon;
        public String provider;
        public String mmoType;
        public String mmoId;
        public String category;
        public Double buyPrice;
        public Double sellPrice;
        public String displayName;
        public Integer maxStack;
        /** New stock value; {@code null} keeps the current stock. */
        public Integer stock;
        /**
         * Stock seen by the editor when the form was opened. When provided and it differs from
         * {@code stock}, the caller is trying to change stock — the update is rejected if live
         * stock no longer matches this value (e.g. another edit changed it meanwhile).
         */
        public Integer expectedStock;
        public Map<String, Integer> enchantments;
        public Integer customModelData;
        public List<String> lore;
        public Double priceReal;
        public Boolean allowRealMoney;
    }

    /**
     * Atomically validate and apply a set of changes to one item (stock included) under the
     * item write lock. Rejects updates that would set the sell price above the buy price.
     */
    public ItemUpdateResult updateItem(String material, ItemUpdate update) {
        // Validation and replacement happen together under the item write lock, so adjustStock
        // cannot change stock between the check and the write. The UPDATED event fires after
        // unlocking.
        StoreItem oldItem;
        StoreItem newItem;
        itemLock.writeLock().lock();
        try {
            int index = findItemIndex(material);
            if (index < 0) {
                return new ItemUpdateResult("Item not found", null, null);
            }
            oldItem = items.get(index);

            int newStock = oldItem.stock;
            // Stock counts as changed only when the new value differs from expectedStock. Example:
            // opened at 10 and submitted 10, the live value is kept even if it is now 7. Submitted
            // 20 while live is 7, the update is rejected. With no expectedStock, 20 is applied
            // unconditionally.
            if (update.stock != null && !update.stock.equals(update.expectedStock)) {
                // The editor intended to change stock — bail if live stock moved since opening.
                if (update.expectedStock != null && oldItem.stock != update.expectedStock) {
                    return new ItemUpdateResult("Stock changed while you were editing (now "
                            + oldItem.stock + "). Reload and try again.", oldItem, null);
                }
                newStock = update.stock;
            }

            // Missing prices and stack size fall back to the current values before validation, so
            // checks always run on the final numbers.
            double newBuy = update.buyPrice != null ? update.buyPrice : oldItem.buyPrice;
            double newSell = update.sellPrice != null ? update.sellPrice : oldItem.sellPrice;
            double newPriceReal = update.priceReal != null ? update.priceReal : oldItem.priceReal;
            int newMaxStack = update.maxStack != null ? update.maxStack : oldItem.maxStack;

            // Validate the final values.
            if (!Double.isFinite(newBuy) || !Double.isFinite(newSell) || !Double.isFinite(newPriceReal)
                    || newBuy < 0 || newSell < 0 || newPriceReal < 0) {
                // NaN, infinite and negative prices are rejected. Zero is allowed, and a zero buy
                // price makes the item unbuyable.
                return new ItemUpdateResult("Prices must be positive numbers", oldItem, null);
            }
            // The sell cap only applies when the item can be bought. Buy 10 with sell 12 is
            // rejected, while buy 0 with sell 12 is accepted.
            if (newBuy > 0 && newSell > newBuy) {
                return new ItemUpdateResult("Sell price cannot be higher than buy price", oldItem, null);
            }
            // Stack size must be 1–64, and stock must be -1 (unlimited) or at least 0.
            if (newMaxStack < 1 || newMaxStack > 64 || newStock < -1) {
                return new ItemUpdateResult("Invalid stack size or stock", oldItem, null);
            }

            // Material never changes, since it is the lookup key. A blank display name clears it
            // to null so messages fall back to the material name. Enchantment keys are lowercased.
            // Custom model data is replaced only by a positive value, so this path cannot reset it
            // to 0.
            newItem = new StoreItem(oldItem.material,
                update.icon != null ? update.icon : oldItem.icon,
                update.provider != null ? update.provider : oldItem.provider,
                update.mmoType != null ? update.mmoType : oldItem.mmoType,
                update.mmoId != null ? update.mmoId : oldItem.mmoId,
                update.category != null ? update.category : oldItem.category,
                newBuy, newSell,
                update.displayName != null ? (update.displayName.isBlank() ? null : update.displayName) : oldItem.displayName,
                newMaxStack, newStock,
                update.enchantments != null ? lowercaseKeys(update.enchantments) : oldItem.enchantments,
                update.customModelData != null && update.customModelData > 0 ? update.customModelData : oldItem.customModelData,
                update.lore != null ? update.lore : oldItem.lore,
                newPriceReal,
                update.allowRealMoney != null ? update.allowRealMoney : oldItem.allowRealMoney);
            // The index is still valid because the lock has been held since findItemIndex.
            items.set(index, newItem);
            saveItems();
        } finally {
            itemLock.writeLock().unlock();
        }
        // Listeners are called through the scheduler after the lock is released, so they never run
        // while item edits are blocked.
        fireItemChange(oldItem, newItem, com.taltevex.events.StoreItemChangeEvent.ChangeType.UPDATED);
        return new ItemUpdateResult(null, oldItem, newItem);
    }

    /**
     * Atomically adjust stock by {@code delta} under the item write lock. Returns
     * {@code false} if the item is gone or the adjustment would push stock negative.
     * Unlimited-stock items (stock == -1) always succeed and are left untouched.
     */
    public boolean adjustStock(String material, int delta) {
        // Example: stock 5 with delta -3 becomes 2, while delta -6 returns false and changes
        // nothing. Unlimited items return true with no save and no event.
        StoreItem oldItem;
        StoreItem newItem;
        itemLock.writeLock().lock();
        try {
            int index = findItemIndex(material);
            if (index < 0) return false;
            oldItem = items.get(index);
            if (oldItem.stock == -1) return true; // unlimited stock, nothing to reserve/restore
            int newStock = oldItem.stock + delta;
            if (newStock < 0) return false;
            newItem = new StoreItem(oldItem.material, oldItem.icon, oldItem.provider, oldItem.mmoType, oldItem.mmoId,
                oldItem.category, oldItem.buyPrice, oldItem.sellPrice, oldItem.displayName,
                oldItem.maxStack, newStock, oldItem.enchantments, oldItem.customModelData, oldItem.lore,
                oldItem.priceReal, oldItem.allowRealMoney);
            items.set(index, newItem);
            saveItems();
        } finally {
            itemLock.writeLock().unlock();
        }
        fireItemChange(oldItem, newItem, com.taltevex.events.StoreItemChangeEvent.ChangeType.UPDATED);
        return true;
    }

    /**
     * Case-insensitive first match, or -1. Callers hold the item write lock so the index stays
     * correct until they use it.
     */
    private int findItemIndex(String material) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).material.equalsIgnoreCase(material)) return i;
        }
        return -1;
    }

    /**
     * Builds a new insertion-ordered map with lowercased keys and drops entries whose key or value
     * is null.
     */
    private static Map<String, Integer> lowercaseKeys(Map<String, Integer> source) {
        Map<String, Integer> out = new LinkedHashMap<>();
        source.forEach((k, v) -> {
            if (k != null && v != null) out.put(k.toLowerCase(Locale.ROOT), v);
        });
        return out;
    }

    /**
     * Update the matching item; null or out-of-range arguments keep the existing values.
     */
    private boolean updateItemFields(String material, String icon, String provider, String mmoType, String mmoId,
                                     String category, double buyPrice, double sellPrice,
                                     String displayName, int maxStack, Integer stockValue,
                                     Map<String, Integer> enchantments, int customModelData, List<String> lore) {
        // Merges the given values into the first item whose material matches, then saves and fires
        // UPDATED after unlocking. It returns false when no item matches.
        StoreItem oldItem = null;
        StoreItem newItem = null;
        
        itemLock.writeLock().lock();
        try {
            for (int i = 0; i < items.size(); i++) {
                StoreItem existing = items.get(i);
                if (existing.material.equalsIgnoreCase(material)) {
                    StoreItem updated = mergeItem(existing, icon, provider, mmoType, mmoId, category,
                        buyPrice, sellPrice, displayName, maxStack, stockValue, enchantments, customModelData, lore);
                    items.set(i, updated);
                    oldItem = existing;
                    newItem = updated;
                    saveItems();
                    break;
                }
            }
        } finally {
            itemLock.writeLock().unlock();
        }
        
        if (newItem != null) {
            fireItemChange(oldItem, newItem, com.taltevex.events.StoreItemChangeEvent.ChangeType.UPDATED);
            return true;
        }
        return false;
    }
    
    /**
     * Sentinel rules: buy price replaces only when above 0, so it cannot be set to 0 here. Sell
     * price replaces at 0 or more, so 0 disables selling and a negative value keeps the old one.
     * maxStack and customModelData replace only when positive. priceReal and allowRealMoney are
     * always kept.
     */
    private StoreItem mergeItem(StoreItem existing, String icon, String provider, String mmoType, String mmoId,
                               String category, double buyPrice, double sellPrice, String displayName,
                               int maxStack, Integer stockValue, Map<String, Integer> enchantments,
                               int customModelData, List<String> lore) {
        return new StoreItem(existing.material,
            icon != null ? icon : existing.icon,
            provider != null ? provider : existing.provider,
            mmoType != null ? mmoType : existing.mmoType,
            mmoId != null ? mmoId : existing.mmoId,
            category != null ? category : existing.category,
            buyPrice > 0 ? buyPrice : existing.buyPrice,
            sellPrice >= 0 ? sellPrice : existing.sellPrice,
            displayName != null ? displayName : existing.displayName,
            maxStack > 0 ? maxStack : existing.maxStack,
            stockValue != null ? stockValue : existing.stock,
            enchantments != null ? enchantments : existing.enchantments,
            customModelData > 0 ? customModelData : existing.customModelData,
            lore != null ? lore : existing.lore,
            existing.priceReal,
            existing.allowRealMoney);
    }
    
    /**
     * Update an existing category.
     */
    public boolean updateCategory(String id, String name, String icon, int order) {
        // Replaces name and icon exactly as given, null included, and turns an order of 0 or less
        // into 99. Putting over an existing key keeps the category's place in the ordered map.
        StoreCategory oldCategory = null;
        StoreCategory newCategory = null;
        categoryLock.writeLock().lock();
        try {
            if (!categories.containsKey(id)) {
                return false;
            }
            oldCategory = categories.get(id);
            newCategory = new StoreCategory(id, name, icon, order > 0 ? order : 99);
            categories.put(id, newCategory);
            saveCategories();
        } finally {
            categoryLock.writeLock().unlock();
        }
        fireCategoryChange(oldCategory, newCategory, com.taltevex.events.StoreCategoryChangeEvent.ChangeType.UPDATED);
        return true;
    }
    
    /**
     * Remove an item from the store.
     */
    public boolean removeItem(String material) {
        // Removes only the first match. Saving and the REMOVED event happen only when something
        // was removed.
        StoreItem removed = null;
        itemLock.writeLock().lock();
        try {
            // Find and remove the item first
            for (int i = 0; i < items.size(); i++) {
                StoreItem item = items.get(i);
                if (item.material.equalsIgnoreCase(material)) {
                    removed = item;
                    items.remove(i);
                    break;
                }
            }
            if (removed != null) {
                saveItems();
            }
        } finally {
            itemLock.writeLock().unlock();
        }
        if (removed != null) {
            fireItemChange(removed, null, com.taltevex.events.StoreItemChangeEvent.ChangeType.REMOVED);
            return true;
        }
        return false;
    }
    
    /**
     * Add a new category.
     */
    public boolean addCategory(String id, String name, String icon, int order) {
        // Ids are matched exactly, including case, unlike item materials. An order of 0 or less
        // becomes 99.
        StoreCategory added = null;
        categoryLock.writeLock().lock();
        try {
            if (categories.containsKey(id)) {
                return false;
            }
            added = new StoreCategory(id, name, icon, order > 0 ? order : 99);
            categories.put(id, added);
            saveCategories();
        } finally {
            categoryLock.writeLock().unlock();
        }
        fireCategoryChange(null, added, com.taltevex.events.StoreCategoryChangeEvent.ChangeType.ADDED);
        return true;
    }
    
    /**
     * Remove a category.
     */
    public boolean removeCategory(String id) {
        // Takes the category lock and then the item lock, removes the category and every item
        // whose category equals the id, and collects one REMOVED event per item inside the lock.
        // All events are fired only after both locks are released.
        StoreCategory removedCategory = null;
        List<com.taltevex.events.StoreItemChangeEvent> itemEvents = new ArrayList<>();
        categoryLock.writeLock().lock();
        itemLock.writeLock().lock();
        try {
            if (!categories.containsKey(id)) {
                return false;
            }
            removedCategory = categories.remove(id);
            boolean itemsRemoved = items.removeIf(item -> {
                if (item.category.equals(id)) {
                    itemEvents.add(new com.taltevex.events.StoreItemChangeEvent(
                        com.taltevex.events.StoreItemChangeEvent.ChangeType.REMOVED, item, null));
                    return true;
                }
                return false;
            });
            // categories.yml is always rewritten, while items.yml is rewritten only if items were
            // actually dropped.
            saveCategories();
            if (itemsRemoved) {
                saveItems();
            }
        } finally {
            itemLock.writeLock().unlock();
            categoryLock.writeLock().unlock();
        }
        if (!itemEvents.isEmpty()) {
            fireItemChanges(itemEvents);
        }
        if (removedCategory != null) {
            fireCategoryChange(removedCategory, null, com.taltevex.events.StoreCategoryChangeEvent.ChangeType.REMOVED);
            return true;
        }
        return false;
    }
    
    /**
     * A null change type fires nothing.
     */
    private void fireItemChange(StoreItem oldItem, StoreItem newItem, 
                               com.taltevex.events.StoreItemChangeEvent.ChangeType changeType) {
        if (changeType == null) return;
        fireEvent(new com.taltevex.events.StoreItemChangeEvent(changeType, oldItem, newItem));
    }
    
    private void fireCategoryChange(StoreCategory oldCategory, StoreCategory newCategory,
                                   com.taltevex.events.StoreCategoryChangeEvent.ChangeType changeType) {
        if (changeType == null) return;
        fireEvent(new com.taltevex.events.StoreCategoryChangeEvent(changeType, oldCategory, newCategory));
    }
    
    private void fireItemChanges(List<com.taltevex.events.StoreItemChangeEvent> events) {
        if (events == null || events.isEmpty()) return;
        fireEventsAsync(events);
    }
    
    /**
     * Runs callEvent inside a task on the scheduler's async path, so listeners run on another
     * thread and after the caller's locks are released.
     */
    private void fireEvent(org.bukkit.event.Event event) {
        if (event == null) return;
        
        plugin.getScheduler().runAsync(() -> plugin.getServer().getPluginManager().callEvent(event));
    }
    
    /**
     * Calls every event of the batch in list order within a single async task.
     */
    private void fireEventsAsync(List<? extends org.bukkit.event.Event> events) {
        if (events == null || events.isEmpty()) return;
        
        plugin.getScheduler().runAsync(() -> {
            for (org.bukkit.event.Event event : events) {
                plugin.getServer().getPluginManager().callEvent(event);
            }
        });
    }

    /**
     * Rebuilds the whole items.yml from the current list in list order. Every caller that edits
     * items holds the item write lock at this point.
     */
    private void saveItems() {
        File file = new File(plugin.getDataFolder(), "items.yml");
        FileConfiguration config = new YamlConfiguration();
        List<Map<String, Object>> itemList = new ArrayList<>();
        for (StoreItem item : items) {
            itemList.add(serializeItem(item));
        }
        config.set(ITEMS_KEY, itemList);
        // Converting to text happens here on the calling thread, so the snapshot reflects this
        // moment. Only the disk write is deferred.
        scheduleWrite(file, config.saveToString());
    }
    
    /**
     * Queue a write (coalescing so only the latest content is written), then flush asynchronously.
     */
    private void scheduleWrite(File file, String content) {
        // Example: two saves before the first task runs. The first task writes the newer text, and
        // the second finds no entry and returns.
        pendingWrites.put(file, content);
        plugin.getScheduler().runAsync(() -> writeFileNow(file));
    }

    /**
     * Write a queued file to disk.
     */
    private void writeFileNow(File file) {
        // The entry is taken and written under the monitor, so a flush and an async task cannot
        // both write the same content.
        synchronized (writeMonitor) {
            String content = pendingWrites.remove(file);
            if (content == null) {
                return;
            }
            try {
                FileUtils.writeString(file.toPath(), content);
            } catch (IOException e) {
                // A failed write is logged, and the content is not queued again.
                plugin.getLogger().log(Level.SEVERE, "Failed to save " + file.getName(), e);
            }
        }
    }

    /**
     * Write any queued file changes synchronously.
     */
    public void flushPendingWrites() {
        // Copies the keys first because the loop removes entries. Writes run on the calling
        // thread, so this returns only after every queued file has been handled.
        for (File file : new ArrayList<>(pendingWrites.keySet())) {
            writeFileNow(file);
        }
    }
    
    /**
     * Serialize a StoreItem to a Map for YAML storage.
     */
    private Map<String, Object> serializeItem(StoreItem item) {
        // Writes only values that differ from what parseItem would assume anyway. Example: an item
        // with stock -1 and max_stack 64 gets neither key.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("material", item.material);
        map.put("category", item.category);
        putIconIfDifferent(map, item);
        putProviderAndMmo(map, item);
        map.put("buy_price", item.buyPrice);
        map.put("sell_price", item.sellPrice);
        putIfNotNull(map, "display_name", item.displayName);
        putIfChanged(map, "max_stack", item.maxStack, 64);
        putIfChanged(map, STOCK_KEY, item.stock, -1);
        putMapIfNotEmpty(map, "enchantments", item.enchantments);
        putIfPositive(map, "custom_model_data", item.customModelData);
        putListIfNotEmpty(map, "lore", item.lore);
        // priceReal is saved only when positive, and allow_real_money only when true, which
        // matches the parse defaults.
        if (item.priceReal > 0) {
            map.put("price_real", item.priceReal);
        }
        if (item.allowRealMoney) {
            map.put("allow_real_money", true);
        }
        return map;
    }
    
    /**
     * The icon is left out when it equals the material ignoring case, because loading falls back
     * to the material.
     */
    private void putIconIfDifferent(Map<String, Object> map, StoreItem item) {
        if (item.icon != null && !item.icon.equalsIgnoreCase(item.material)) {
            map.put("icon", item.icon);
        }
    }
    
    private void putProviderAndMmo(Map<String, Object> map, StoreItem item) {
        // The vanilla provider is left out; on reload the missing provider becomes VANILLA again
        // in the constructor.
        if (item.provider != null && !item.provider.equals(VANILLA_PROVIDER)) {
            map.put("provider", item.provider);
        }
        putIfNotNull(map, "mmo_type", item.mmoType);
        putIfNotNull(map, "mmo_id", item.mmoId);
    }
    
    private void putIfNotNull(Map<String, Object> map, String key, Object value) {
        if (value != null) {
            map.put(key, value);
        }
    }
    
    private void putIfChanged(Map<String, Object> map, String key, int value, int defaultValue) {
        if (value != defaultValue) {
            map.put(key, value);
        }
    }
    
    private void putMapIfNotEmpty(Map<String, Object> map, String key, Map<?, ?> value) {
        if (value != null && !value.isEmpty()) {
            map.put(key, value);
        }
    }
    
    private void putListIfNotEmpty(Map<String, Object> map, String key, List<?> value) {
        if (value != null && !value.isEmpty()) {
            map.put(key, value);
        }
    }
    
    private void putIfPositive(Map<String, Object> map, String key, int value) {
        if (value > 0) {
            map.put(key, value);
        }
    }

    /**
     * Builds a new document from the in-memory map, so categories removed in memory disappear from
     * the file. Entries are written in the map's order.
     */
    private void saveCategories() {
        File file = new File(plugin.getDataFolder(), "categories.yml");
        FileConfiguration config = new YamlConfiguration();
        config.set(CATEGORIES_KEY, null);
        for (StoreCategory category : categories.values()) {
            // Each category becomes three keys under its id, which readCategory reads back with
            // the same suffixes.
            config.set(CATEGORIES_PREFIX + category.id + NAME_SUFFIX, category.name);
            config.set(CATEGORIES_PREFIX + category.id + ICON_SUFFIX, category.icon);
            config.set(CATEGORIES_PREFIX + category.id + ORDER_SUFFIX, category.order);
        }
        scheduleWrite(file, config.saveToString());
    }
    
    /**
     * Reload store data, flushing any queued writes first.
     */
    public void reload() {
        // Flushing first puts the latest edits on disk before they are reread. Any async tasks
        // still queued will then find nothing to write.
        flushPendingWrites();
        // Category first, then item, as in removeCategory.
        categoryLock.writeLock().lock();
        itemLock.writeLock().lock();
        try {
            // Both collections are emptied before initialize runs. If the store is now disabled,
            // they stay empty.
            categories.clear();
            items.clear();
            initialize();
        } finally {
            itemLock.writeLock().unlock();
            categoryLock.writeLock().unlock();
        }
    }
}
