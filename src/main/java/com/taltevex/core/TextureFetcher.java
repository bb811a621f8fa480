/*
 * Resolves texture bytes for an item ID by checking sources in order: an operator-managed textures
 * folder, a disk cache of earlier downloads, an in-memory record of recent misses, and finally a
 * list of remote URLs tried one at a time. fetchTexture is the entry point for vanilla-style IDs.
 * A successful download is written to the cache, and a failure is recorded in missUntil so that
 * repeat requests within the backoff return empty without network traffic. Custom plugin items go
 * through fetchCustomItemTexture, which searches ItemsAdder and MMOItems folders by fixed path
 * patterns and, for ItemsAdder, also reads texture paths through its API by reflection.
 * getItemMaterial uses the same reflective approach to report an item's Bukkit material name.
 */
package com.taltevex.core;

import com.taltevex.TalteVexPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/**
 * Fetches item textures from ItemsAdder/MMOItems resource packs,
 * Minecraft vanilla assets via InventivetalentDev, or external CDNs.
 * Caches textures locally and manages the texture whitelist directory.
 */
public class TextureFetcher {

    // Plugin names
    private static final String ITEMS_ADDER_PLUGIN = "ItemsAdder";
    private static final String MMOITEMS_PLUGIN = "MMOItems";

    // Path constants
    private static final String ITEMSADDER_CONTENTS_DIR = "contents/";
    private static final String RESOURCEPACK_DIR = "/resourcepack/";
    private static final String ITEM_TEXTURE_DIR = "/textures/items/";
    private static final String BLOCK_TEXTURE_DIR = "/textures/blocks/";
    private static final String TEXTURE_DIR = "/textures/";
    private static final String DATA_ASSETS_DIR = "data/resource_pack/assets/";
    private static final String RESOURCEPACK_ASSETS_DIR = "resourcepack/assets/";
    private static final String TEXTURES_DIR = "textures/";

    // Material suffix constants
    private static final String PLANKS_SUFFIX = "_planks";
    private static final String WALL_SUFFIX = "_wall";

    /**
     * Shared zero-length result for every miss; callers test the length, so an empty array and
     * null both mean "no texture".
     */
    private static final byte[] EMPTY_BYTES = new byte[0];

    /**
     * Accepts only lowercase letters, digits, underscore and colon, so an ID passing isValidId
     * contains no slash, dot or uppercase letter.
     */
    private static final Pattern ID_PATTERN = Pattern.compile("^[a-z0-9_:]+$");

    /**
     * A cached download whose file modification time is older than this is deleted and fetched
     * again.
     */
    private static final long CACHE_MAX_AGE_MS = 86_400_000L; // 24 h

    private final TalteVexPlugin plugin;
    private final File textureCacheDir;
    private final HttpClient httpClient;

    // Negative-lookup cache: texture IDs already queried from the download sources
    // without a result. Entries expire after MISS_BACKOFF_MS so the item is looked
    // up again later.
    private static final long MISS_BACKOFF_MS = 600_000L; // 10 min
    /**
     * Maps an item ID to the epoch-millisecond time until which downloads for it are skipped; a
     * concurrent map, so reads and writes need no outside locking.
     */
    private final Map<String, Long> missUntil = new ConcurrentHashMap<>();
    private static final String DEFAULT_VERSION = "1.20.1";
    private static final String MOB_EFFECT_PREFIX = "mob_effect_";
    /**
     * Captures the leading "major.minor" or "major.minor.patch" of the Bukkit version string; for
     * example "1.20.4-R0.1-SNAPSHOT" yields "1.20.4".
     */
    private static final Pattern VERSION_PATTERN = Pattern.compile("^(\\d+\\.\\d+(?:\\.\\d+)?)");
    /**
     * Filled lazily by getSupportedVersions; volatile so a list published by one thread is seen by
     * others, and two threads racing just build the same list twice.
     */
    private volatile List<String> versions;

    public TextureFetcher(TalteVexPlugin plugin, HttpClient httpClient) {
        this.plugin = plugin;
        this.httpClient = httpClient;
        this.textureCacheDir = new File(plugin.getDataFolder(), "cache/textures");
        if (!textureCacheDir.exists()) {
            // The cache directory must exist before cacheTexture opens files in it, since
            // FileOutputStream does not create parent folders.
            textureCacheDir.mkdirs();
        }
        // Auto-create authorized textures directory
        File textureDir = new File(plugin.getDataFolder(), "textures");
        if (!textureDir.exists()) {
            textureDir.mkdirs();
        }
    }

    /**
     * Returns the directory for authorized/whitelisted textures.
     * Textures placed here are looked up before any other source.
     */
    public File getTextureDir() {
        return new File(plugin.getDataFolder(), "textures");
    }

    /**
     * Returns as soon as a source yields bytes, so a whitelisted file always beats a cached or
     * downloaded one; any exception is logged at FINE and becomes an empty result rather than
     * propagating.
     */
    public byte[] fetchTexture(String itemId) {
        try {
            // Strategy 1: Check local whitelisted textures directory first
            File whitelistedTexture = new File(getTextureDir(), itemId + ".png");
            // The canonical-path check rejects a name whose resolved file lands outside the
            // textures folder, for example one containing "../".
            if (whitelistedTexture.exists() && isInside(whitelistedTexture, getTextureDir())) {
                return readFileBytes(whitelistedTexture);
            }

            // Also check subfolder matching category (item/, block/)
            String baseId = getBaseTextureName(itemId);
            // Order is item/ then block/ for the exact ID, then the same two folders for the base
            // name; the first existing file inside the folder wins.
            for (File candidate : new File[]{
                    new File(getTextureDir(), "item/" + itemId + ".png"),
                    new File(getTextureDir(), "block/" + itemId + ".png"),
                    new File(getTextureDir(), "item/" + baseId + ".png"),
                    new File(getTextureDir(), "block/" + baseId + ".png")
            }) {
                if (candidate.exists() && isInside(candidate, getTextureDir())) {
                    return readFileBytes(candidate);
                }
            }

            // Strategy 2: Check runtime cache (auto-downloaded textures)
            File cached = new File(textureCacheDir, itemId + ".png");
            if (cached.exists()) {
                // Example: a file written 25 hours ago is 90,000,000 ms old, which exceeds
                // 86,400,000, so it is deleted and the lookup falls through to download.
                if (System.currentTimeMillis() - cached.lastModified() < CACHE_MAX_AGE_MS) {
                    return readFileBytes(cached);
                }
                // The stale copy is removed even though the download below may fail, in which case
                // the item ends up with no texture and a backoff entry.
                Files.deleteIfExists(cached.toPath());
            }

            // Strategy 3: Negative cache — skip downloads for item IDs that recently
            // had no result until their backoff expires.
            Long until = missUntil.get(itemId);
            // Example: a miss recorded at time T stores T + 600,000; any request before then
            // returns empty immediately, and after it the download is attempted again.
            if (until != null && until > System.currentTimeMillis()) {
                return EMPTY_BYTES;
            }

            // Strategy 4: Download from external sources
            byte[] data = downloadTexture(itemId);
            // Only non-empty results are cached, so a miss never writes a zero-byte file that
            // would later be served as a hit.
            if (data != null && data.length > 0) {
                cacheTexture(itemId, data);
                return data;
            }

            // Remember the miss so the same item isn't downloaded again on every request
            if (missUntil.size() > 10000) {
                missUntil.clear(); // bound memory under heavy custom-item variety
            }
            missUntil.put(itemId, System.currentTimeMillis() + MISS_BACKOFF_MS);

            return EMPTY_BYTES;
        } catch (Exception e) {
            plugin.getLogger().log(Level.FINE, "Texture fetch failed for " + itemId, e);
            return EMPTY_BYTES;
        }
    }

    /**
     * Fetches a texture for a custom ItemsAdder/MMOItems item from the plugin's
     * files or, for ItemsAdder, its API.
     */
    public byte[] fetchCustomItemTexture(String namespace, String itemId) {
        try {
            // Try ItemsAdder first
            byte[] data = fetchItemsAdderTexture(namespace, itemId);
            if (data != null && data.length > 0) return data;

            // Try MMOItems
            data = fetchMmoItemsTexture(namespace, itemId);
            if (data != null && data.length > 0) return data;

            return EMPTY_BYTES;
        } catch (Exception e) {
            plugin.getLogger().log(Level.FINE, "Failed to fetch custom item texture for " + namespace + ":" + itemId, e);
            return EMPTY_BYTES;
        }
    }

    private byte[] fetchItemsAdderTexture(String namespace, String itemId) {
        Plugin ia = getEnabledPlugin(ITEMS_ADDER_PLUGIN);
        if (ia == null) return EMPTY_BYTES;
        try {
            File iaFolder = ia.getDataFolder();
            // Files on disk are searched first; the reflective API lookup runs only when none of
            // the fixed paths holds a PNG.
            byte[] result = fetchItemsAdderFromFolder(iaFolder, namespace, itemId);
            if (hasBytes(result)) return result;
            return fetchItemsAdderApiTexture(iaFolder, namespace, itemId);
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "[Texture] Exception in fetchItemsAdderTexture for " + namespace + ":" + itemId, e);
            return EMPTY_BYTES;
        }
    }

    private Plugin getEnabledPlugin(String name) {
        // Checking enabled state first makes a loaded but disabled plugin count as absent.
        if (!Bukkit.getPluginManager().isPluginEnabled(name)) return null;
        return Bukkit.getPluginManager().getPlugin(name);
    }

    private byte[] fetchItemsAdderFromFolder(File iaFolder, String namespace, String itemId) throws IOException {
        return firstValidPng(itemsAdderCandidates(iaFolder, getItemsAdderRoot(iaFolder), namespace, itemId));
    }

    private File getItemsAdderRoot(File iaFolder) {
        // Treats the folder two levels above the ItemsAdder data folder (the server root for a
        // plugins/ItemsAdder layout) as the root, falling back to the working directory when
        // either parent is missing.
        return iaFolder.getParentFile() != null && iaFolder.getParentFile().getParentFile() != null
                ? iaFolder.getParentFile().getParentFile()
                : new File(".");
    }

    private File[] itemsAdderCandidates(File iaFolder, File root, String namespace, String itemId) {
        // Order matters: the first existing PNG wins, so content-pack sources beat the data,
        // generated output and server-root resource-pack copies.
        return new File[]{
            // Original structure: contents/namespace/resourcepack/namespace/textures/*.png
            new File(iaFolder, ITEMSADDER_CONTENTS_DIR + namespace + RESOURCEPACK_DIR + namespace + ITEM_TEXTURE_DIR + itemId + ".png"),
            new File(iaFolder, ITEMSADDER_CONTENTS_DIR + namespace + RESOURCEPACK_DIR + namespace + BLOCK_TEXTURE_DIR + itemId + ".png"),
            new File(iaFolder, ITEMSADDER_CONTENTS_DIR + namespace + RESOURCEPACK_DIR + namespace + "/textures/hat/" + itemId + ".png"),
            new File(iaFolder, ITEMSADDER_CONTENTS_DIR + namespace + RESOURCEPACK_DIR + namespace + "/textures/back/" + itemId + ".png"),
            new File(iaFolder, ITEMSADDER_CONTENTS_DIR + namespace + RESOURCEPACK_DIR + namespace + TEXTURE_DIR + itemId + ".png"),
            // Data structure: data/resource_pack/assets/namespace/textures/*.png
            new File(iaFolder, DATA_ASSETS_DIR + namespace + ITEM_TEXTURE_DIR + itemId + ".png"),
            new File(iaFolder, DATA_ASSETS_DIR + namespace + BLOCK_TEXTURE_DIR + itemId + ".png"),
            new File(iaFolder, DATA_ASSETS_DIR + namespace + TEXTURE_DIR + itemId + ".png"),
            // Generated output assets
            new File(iaFolder, "output/assets/" + namespace + ITEM_TEXTURE_DIR + itemId + ".png"),
            new File(iaFolder, "output/assets/" + namespace + BLOCK_TEXTURE_DIR + itemId + ".png"),
            // External resourcepack folder in server root
            new File(root, RESOURCEPACK_ASSETS_DIR + namespace + ITEM_TEXTURE_DIR + itemId + ".png"),
            new File(root, RESOURCEPACK_ASSETS_DIR + namespace + BLOCK_TEXTURE_DIR + itemId + ".png"),
            new File(root, RESOURCEPACK_ASSETS_DIR + namespace + TEXTURE_DIR + itemId + ".png")
        };
    }

    /**
     * Missing paths and directories are skipped; a file that exists but lacks the PNG header is
     * also skipped rather than treated as an error.
     */
    private byte[] firstValidPng(File[] candidates) throws IOException {
        for (File candidate : candidates) {
            if (!candidate.exists() || !candidate.isFile()) continue;
            byte[] data = readFileBytes(candidate);
            if (isPngBytes(data)) return data;
        }
        return EMPTY_BYTES;
    }

    private boolean isPngBytes(byte[] data) {
        // Requires at least 8 bytes but compares only the first four against the start of the PNG
        // signature.
        return data != null && data.length >= 8
            && data[0] == (byte) 0x89 && data[1] == 0x50 && data[2] == 0x4E && data[3] == 0x47;
    }

    private byte[] fetchItemsAdderApiTexture(File iaFolder, String namespace, String itemId) {
        try {
            // Reflection lets this class run without ItemsAdder on the classpath; a missing class
            // surfaces as ClassNotFoundException and is logged at FINE below.
            Class<?> customStackClass = Class.forName("dev.lone.itemsadder.api.CustomStack");
            Method getInstance = customStackClass.getMethod("getInstance", String.class);
            Object customStack = getInstance.invoke(null, namespace + ":" + itemId);
            // Tries the namespaced form "ns:id" first, then the bare ID.
            if (customStack == null) customStack = getInstance.invoke(null, itemId);
            if (customStack == null) return EMPTY_BYTES;

            // getTexturePath is consulted before getTexture; a getter that is absent throws
            // NoSuchMethodException, which ends the lookup silently with an empty result.
            byte[] result = readApiTexture(customStackClass, customStack, "getTexturePath", iaFolder);
            if (hasBytes(result)) return result;
            return readApiTexture(customStackClass, customStack, "getTexture", iaFolder);
        } catch (NoSuchMethodException e) {
            return EMPTY_BYTES;
        } catch (Exception e) {
            plugin.getLogger().log(Level.FINE, "[Texture] ItemsAdder API texture fetch failed", e);
            return EMPTY_BYTES;
        }
    }

    private byte[] readApiTexture(Class<?> customStackClass, Object customStack, String getterName, File baseFolder)
            throws ReflectiveOperationException, IOException {
        // A getter returning a non-String fails the cast with ClassCastException, which the
        // caller's generic catch logs at FINE.
        String texturePath = invokeStringGetter(customStackClass, customStack, getterName);
        if (texturePath == null || texturePath.isEmpty()) return EMPTY_BYTES;

        File textureFile = resolveTexturePath(baseFolder, texturePath);
        if (!isExistingFile(textureFile)) return EMPTY_BYTES;
        byte[] data = readFileBytes(textureFile);
        return hasBytes(data) ? data : EMPTY_BYTES;
    }

    private String invokeStringGetter(Class<?> holderClass, Object instance, String methodName)
            throws ReflectiveOperationException {
        return (String) holderClass.getMethod(methodName).invoke(instance);
    }

    private File resolveTexturePath(File baseFolder, String texturePath) {
        // A path starting with "/" or containing ":" (such as a Windows drive path) is used as
        // given; anything else is resolved against the ItemsAdder data folder.
        return texturePath.startsWith("/") || texturePath.contains(":")
                ? new File(texturePath) : new File(baseFolder, texturePath);
    }

    private boolean isExistingFile(File file) {
        return file.exists() && file.isFile();
    }

    private byte[] fetchMmoItemsTexture(String type, String itemId) {
        Plugin mmo = getEnabledPlugin(MMOITEMS_PLUGIN);
        if (mmo == null) return EMPTY_BYTES;
        try {
            File mmoFolder = mmo.getDataFolder();
            byte[] result = fetchMmoFromRoot(mmoFolder, type, itemId);
            if (hasBytes(result)) return result;
            return fetchMmoResourcePack(mmoFolder, type, itemId);
        } catch (Exception e) {
            plugin.getLogger().log(Level.FINE, "Failed to fetch MMOItems texture for " + type + ":" + itemId, e);
            return EMPTY_BYTES;
        }
    }

    private byte[] fetchMmoFromRoot(File mmoFolder, String type, String itemId) {
        // The namespace serves as the MMOItems type. Four case combinations are tried; for type
        // "sword" and ID "katana" the first candidate is textures/SWORD/KATANA.png and the last is
        // textures/sword/KATANA.png.
        return firstValidTexture(mmoTextureCandidates(mmoFolder, type, itemId, type.toUpperCase(), itemId.toUpperCase()), mmoFolder);
    }

    private byte[] fetchMmoResourcePack(File mmoFolder, String type, String itemId) {
        // The resource pack is looked for beside the MMOItems folder, under the same parent, and
        // only upper-case names are tried there.
        if (mmoFolder.getParentFile() == null) return EMPTY_BYTES;
        File resourcePack = new File(mmoFolder.getParentFile(), "resourcepack");
        if (!resourcePack.exists()) return EMPTY_BYTES;
        return firstValidTexture(mmoResourcePackCandidates(resourcePack, type.toUpperCase(), itemId.toUpperCase()), resourcePack);
    }

    private File[] mmoTextureCandidates(File mmoFolder, String type, String itemId, String upperType, String upperItemId) {
        return new File[]{
            new File(mmoFolder, TEXTURES_DIR + upperType + "/" + upperItemId + ".png"),
            new File(mmoFolder, TEXTURES_DIR + type + "/" + itemId + ".png"),
            new File(mmoFolder, TEXTURES_DIR + upperType + "/" + itemId + ".png"),
            new File(mmoFolder, TEXTURES_DIR + type + "/" + upperItemId + ".png")
        };
    }

    private File[] mmoResourcePackCandidates(File resourcePack, String upperType, String upperItemId) {
        return new File[]{
            new File(resourcePack, "assets/mmoitems/textures/items/" + upperType + "/" + upperItemId + ".png"),
            new File(resourcePack, "assets/mmoitems/textures/" + upperType + "/" + upperItemId + ".png")
        };
    }

    /**
     * Unlike firstValidPng, this accepts any non-empty file without a header check, but each
     * candidate must resolve inside the given base folder.
     */
    private byte[] firstValidTexture(File[] candidates, File baseFolder) {
        for (File candidate : candidates) {
            byte[] data = loadIfValidTexture(candidate, baseFolder);
            if (hasBytes(data)) return data;
        }
        return EMPTY_BYTES;
    }

    private byte[] loadIfValidTexture(File candidate, File baseFolder) {
        try {
            // A read failure on one candidate is logged at WARNING and skipped so the remaining
            // candidates are still tried.
            return isValidTexturePath(candidate, baseFolder) ? readFileBytes(candidate) : EMPTY_BYTES;
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Exception checking texture path: " + candidate.getAbsolutePath(), e);
            return EMPTY_BYTES;
        }
    }

    private boolean isValidTexturePath(File candidate, File baseFolder) {
        return candidate.exists() && candidate.isFile() && isInside(candidate, baseFolder);
    }

    private boolean hasBytes(byte[] data) {
        return data != null && data.length > 0;
    }

    private List<String> getSupportedVersions() {
        // The versions list is read once into a local so the null check and the return use the
        // same value.
        List<String> v = versions;
        if (v != null) return v;
        List<String> detected = new ArrayList<>();
        try {
            Matcher m = VERSION_PATTERN.matcher(Bukkit.getBukkitVersion());
            // The detected version is added only when it differs from the default, so the list
            // never holds duplicates; on a "1.21.1-R0.1-SNAPSHOT" server it becomes ["1.21.1",
            // "1.20.1"], and on 1.20.1 just ["1.20.1"].
            if (m.find() && !DEFAULT_VERSION.equals(m.group(1))) {
                detected.add(m.group(1));
            }
        } catch (RuntimeException ignored) {
            // Bukkit version unavailable → fallback to default only
        }
        detected.add(DEFAULT_VERSION);
        versions = Collections.unmodifiableList(detected);
        return versions;
    }

    /**
     * Looks up the Bukkit material for a given item ID, trying all supported sources.
     */
    public String getItemMaterial(String itemId) {
        try {
            // The split limit of 2 keeps later colons in the ID, so "ns:a:b" gives namespace "ns"
            // and ID "a:b"; an ID without a colon returns null.
            String[] parts = itemId.split(":", 2);
            if (parts.length != 2) return null;
            String namespace = parts[0];
            String id = parts[1];
            // ItemsAdder is asked first; MMOItems is consulted only when that yields no material.
            String result = resolveItemsAdderMaterial(itemId, id);
            if (result != null) return result;
            return resolveMmoItemsMaterial(namespace, id);
        } catch (Exception ignored) {
            return null;
        }
    }

    private String resolveItemsAdderMaterial(String itemId, String id) {
        if (!Bukkit.getPluginManager().isPluginEnabled(ITEMS_ADDER_PLUGIN)) return null;
        try {
            Class<?> customStackClass = Class.forName("dev.lone.itemsadder.api.CustomStack");
            Method getInstance = customStackClass.getMethod("getInstance", String.class);
            // The full namespaced ID is tried before the bare ID, the reverse of nothing else here
            // but matching fetchItemsAdderApiTexture.
            Object customStack = getInstance.invoke(null, itemId);
            if (customStack == null) customStack = getInstance.invoke(null, id);
            if (customStack == null) return null;

            ItemStack itemStack = (ItemStack) customStackClass
                    .getMethod("getItemStack").invoke(customStack);
            return itemStack != null ? itemStack.getType().name() : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    private String resolveMmoItemsMaterial(String namespace, String id) {
        if (!Bukkit.getPluginManager().isPluginEnabled(MMOITEMS_PLUGIN)) return null;
        try {
            Class<?> mmoItemsClass = Class.forName("net.Indyuce.mmoitems.MMOItems");
            // Reads the static "plugin" field to reach the MMOItems instance, then looks up the
            // type in upper case; an unknown type returns null before getItem is called.
            Object mmoItems = mmoItemsClass.getField("plugin").get(null);
            Object typeManager = mmoItemsClass.getMethod("getTypes").invoke(mmoItems);
            Object type = typeManager.getClass().getMethod("get", String.class)
                    .invoke(typeManager, namespace.toUpperCase());
            if (type == null) return null;

            ItemStack item = (ItemStack)
                    mmoItemsClass.getMethod("getItem", Class.forName("net.Indyuce.mmoitems.api.Type"), String.class)
                            .invoke(mmoItems, type, id.toUpperCase());
            return item != null ? item.getType().name() : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    private byte[] downloadTexture(String itemId) {
        String baseName = getBaseTextureName(itemId);

        List<String> urls = new ArrayList<>();

        // Mob effects go only to the raw asset repository, one URL per supported version, skipping
        // the other sources.
        if (itemId.startsWith(MOB_EFFECT_PREFIX)) {
            // Handle mob effects
            String effectId = itemId.substring(MOB_EFFECT_PREFIX.length());
            for (String ver : getSupportedVersions()) {
                urls.add("https://raw.githubusercontent.com/InventivetalentDev/minecraft-assets/"
                        + ver + "/assets/minecraft/textures/mob_effect/" + effectId + ".png");
            }
            return downloadFirstValid(urls);
        }

        // nerothe.com pre-rasterized vanilla item images (JE 1.20.1)
        urls.add("https://mc.nerothe.com/img/" + DEFAULT_VERSION + "/" + itemId + ".png");

        // InventivetalentDev raw assets from GitHub
        for (String ver : getSupportedVersions()) {
            String base = "https://raw.githubusercontent.com/InventivetalentDev/minecraft-assets/"
                    + ver + "/assets/minecraft/textures/";
            urls.add(base + "item/" + itemId + ".png");
            urls.add(base + "block/" + itemId + ".png");
            // Also try with base name if it differs from itemId
            if (!baseName.equals(itemId)) {
                urls.add(base + "item/" + baseName + ".png");
                urls.add(base + "block/" + baseName + ".png");
            }
        }

        // Fallback: external CDN
        urls.add("https://mc-heads.net/item/" + itemId);

        return downloadFirstValid(urls);
    }

    /**
     * URLs are tried strictly in order and one at a time, each with a 5 second request timeout, so
     * a long list of unreachable hosts can delay the caller by several timeouts.
     */
    private byte[] downloadFirstValid(List<String> urls) {
        for (String url : urls) {
            try {
                HttpRequest req = HttpRequest.newBuilder()
                        .uri(URI.create(url))
                        .timeout(Duration.ofSeconds(5))
                        .header("User-Agent", "TalteVex/1.0")
                        .GET()
                        .build();
                HttpResponse<byte[]> resp = httpClient.send(req, HttpResponse.BodyHandlers.ofByteArray());
                // A 200 response must carry more than 100 bytes and start with a PNG or JPEG
                // marker; any other body, such as an HTML error page, is skipped and the next URL
                // tried.
                if (resp.statusCode() == 200 && resp.body().length > 100) {
                    byte[] b = resp.body();
                    if (b[0] == (byte) 0x89 && b[1] == (byte) 0x50) return b; // PNG
                    if (b[0] == (byte) 0xFF && b[1] == (byte) 0xD8) return b; // JPEG
                }
            } catch (InterruptedException e) {
                // Interrupted I/O means shutdown/cancellation; do not keep trying more URLs.
                Thread.currentThread().interrupt();
                return EMPTY_BYTES;
            } catch (Exception ignored) {
                // Continue trying next URL when this one fails.
            }
        }
        return EMPTY_BYTES;
    }

    /**
     * Checks run in order and the first match returns. String.replace removes every occurrence,
     * not only the suffix; for example "red_carpet" gives "red_wool" and "cobblestone_wall" gives
     * "cobblestone". Wall signs such as "oak_wall_sign" are caught by the sign branch before the
     * wall branch, giving "oak_planks".
     */
    private String getBaseTextureName(String itemId) {
        if (isFenceGate(itemId)) return stripSuffixToPlanks(itemId, "_fence_gate");
        if (isFence(itemId)) return stripSuffixToPlanks(itemId, "_fence");
        if (isSignName(itemId)) return signToPlanks(itemId);
        if (isButton(itemId)) return stripSuffixToPlanks(itemId, "_button");
        if (isPressurePlate(itemId)) return stripSuffixToPlanks(itemId, "_pressure_plate");
        if (itemId.endsWith("_carpet")) return itemId.replace("_carpet", "_wool");
        if (itemId.endsWith("_stairs")) return itemId.replace("_stairs", "");
        if (itemId.endsWith("_slab")) return itemId.replace("_slab", "");
        if (itemId.endsWith(WALL_SUFFIX)) return itemId.replace(WALL_SUFFIX, "");
        if (itemId.endsWith("_spawn_egg")) return "spawn_egg";
        if (itemId.endsWith("_sherd")) return "pottery_sherd";
        if (itemId.endsWith("_trim")) return "netherite_trim";
        return itemId;
    }

    // -- Block suffix resolution helpers --

    private boolean isFenceGate(String itemId) {
        return itemId.endsWith("_fence_gate");
    }

    private boolean isFence(String itemId) {
        // Names containing "nether" keep their own name, so only the other fences map to a planks
        // texture.
        return itemId.endsWith("_fence") && !itemId.contains("nether");
    }

    private boolean isSignName(String itemId) {
        return itemId.endsWith("_sign") || itemId.endsWith("_hanging_sign");
    }

    private boolean isButton(String itemId) {
        // "stone_button" keeps its own name; other buttons such as "oak_button" become
        // "oak_planks".
        return itemId.endsWith("_button") && !itemId.equals("stone_button");
    }

    private boolean isPressurePlate(String itemId) {
        // Names containing "stone", "iron" or "gold" are left unchanged; "oak_pressure_plate"
        // becomes "oak_planks".
        return itemId.endsWith("_pressure_plate")
                && !itemId.contains("stone") && !itemId.contains("iron") && !itemId.contains("gold");
    }

    private String stripSuffixToPlanks(String itemId, String suffix) {
        return itemId.replace(suffix, "") + PLANKS_SUFFIX;
    }

    private String signToPlanks(String itemId) {
        // Removes "_sign", "_hanging" and "_wall" in that order before adding the planks suffix;
        // "birch_hanging_sign" gives "birch_planks".
        return itemId.replace("_sign", "").replace("_hanging", "").replace(WALL_SUFFIX, "") + PLANKS_SUFFIX;
    }

    /**
     * Returns the 32 lowercase hex digits of the MD5 digest wrapped in double quotes; if MD5 is
     * unavailable the quoted String hashCode is used instead. getBytes() uses the platform default
     * charset.
     */
    public String md5Quoted(String input) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] digest = md5.digest(input.getBytes());
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return "\"" + hex + "\"";
        } catch (Exception e) {
            return "\"" + input.hashCode() + "\"";
        }
    }

    public void cacheTexture(String itemId, byte[] data) {
        try {
            File cacheFile = new File(textureCacheDir, itemId + ".png");
            // An existing cache file is overwritten; a write failure is logged at FINE and the
            // caller still returns the downloaded bytes.
            try (FileOutputStream fos = new FileOutputStream(cacheFile)) {
                fos.write(data);
            }
        } catch (Exception e) {
            plugin.getLogger().log(Level.FINE, "Failed to cache texture: " + itemId, e);
        }
    }

    public boolean isValidId(String id) {
        // Null and empty IDs are rejected before the pattern runs.
        if (id == null || id.isEmpty()) return false;
        return ID_PATTERN.matcher(id).matches();
    }

    private boolean isInside(File file, File parent) {
        try {
            // Canonical paths resolve ".." and symbolic links; Path.startsWith compares whole name
            // elements, so "textures2/x.png" does not count as inside "textures". An IOException
            // during resolution counts as outside.
            return file.getCanonicalFile().toPath().startsWith(parent.getCanonicalFile().toPath());
        } catch (IOException e) {
            return false;
        }
    }

    private byte[] readFileBytes(File file) throws IOException {
        try (FileInputStream fis = new FileInputStream(file)) {
            // Reads the whole file into memory in one call; the stream is closed by
            // try-with-resources.
            return fis.readAllBytes();
        }
    }
}
