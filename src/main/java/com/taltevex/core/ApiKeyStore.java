package com.taltevex.core;

import com.taltevex.TalteVexPlugin;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Holds named Developer API keys for external tools, bots and integrations.
 *
 * <p>Only the SHA-256 hash of each key is ever written to disk, so a leaked {@code api-keys.yml} does not leak working
 * keys. Every key carries an explicit set of {@link Scope scopes} and is managed with {@code /winv admin apikey}.
 *
 * <p>The legacy {@code api.secret-key} (at least {@value #MIN_SECRET_LENGTH} characters) is adopted as an implicit
 * full-access key named {@code legacy-secret-key}. Shorter values are ignored with a console warning.
 */
public final class ApiKeyStore {

    public static final String KEY_PREFIX = "winv_";
    static final int MIN_SECRET_LENGTH = 24;

    private static final Pattern KEY_NAME_PATTERN = Pattern.compile("^[a-z0-9_-]{1,32}$");
    private static final String LEGACY_KEY_NAME = "legacy-secret-key";

    private final TalteVexPlugin plugin;
    private final File keysFile;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, ApiKey> keys = new ConcurrentHashMap<>(); // keyed by sha256 hex of the secret
    private volatile String legacyHash;

    public ApiKeyStore(TalteVexPlugin plugin) {
        this.plugin = plugin;
        this.keysFile = new File(plugin.getDataFolder(), "api-keys.yml");
        reload();
    }

    /**
     * (Re)loads the keys file and adopts the legacy secret when it is eligible.
     */
    public synchronized void reload() {
        keys.clear();

        YamlConfiguration yml = YamlConfiguration.loadConfiguration(keysFile);
        ConfigurationSection section = yml.getConfigurationSection("keys");

        if (section != null) {
            for (String name : section.getKeys(false)) {
                String hash = section.getString(name + ".hash", "");
                Set<Scope> scopes = parseScopes(section.getStringList(name + ".scopes"));

                if (hash.matches("^[0-9a-f]{64}$") && !scopes.isEmpty()) {
                    keys.put(hash, new ApiKey(name, scopes, section.getLong(name + ".created", 0)));
                }
            }
        }

        this.legacyHash = null;

        String legacy = plugin.getSettings().getApiSecretKey();

        if (legacy == null || legacy.isBlank()) {
            return;
        }

        if (legacy.length() < MIN_SECRET_LENGTH) {
            plugin.getLogger().warning("api.secret-key is shorter than " + MIN_SECRET_LENGTH + " characters and is ignored. Create a key with /winv admin apikey create <name> <scopes>.");
            return;
        }

        this.legacyHash = sha256Hex(legacy);
        keys.put(legacyHash, new ApiKey(LEGACY_KEY_NAME, EnumSet.allOf(Scope.class), 0));
        plugin.getLogger().warning("api.secret-key is deprecated: replace it with named keys (/winv admin apikey create <name> <scopes>).");
    }

    /**
     * Finds the stored key matching a presented secret string.
     *
     * @param presented the presented secret; returns {@code null} for empty, oversized or unknown secrets
     */
    public ApiKey findKey(String presented) {
        if (presented == null || presented.isEmpty() || presented.length() > 256) {
            return null;
        }

        return keys.get(sha256Hex(presented));
    }

    /**
     * Whether a string looks like a TalteVex-managed key rather than a legacy secret.
     */
    public static boolean hasKeyPrefix(String value) {
        return value != null && value.startsWith(KEY_PREFIX);
    }

    public static boolean isValidKeyName(String name) {
        return name != null && KEY_NAME_PATTERN.matcher(name).matches();
    }

    /**
     * Parses scope wire names (from the YAML file or a command). Unknown values are silently dropped.
     */
    public static Set<Scope> parseScopes(Collection<String> names) {
        Set<Scope> result = EnumSet.noneOf(Scope.class);

        if (names == null) {
            return result;
        }

        for (String name : names) {
            Scope scope = Scope.fromWireName(name.trim());

            if (scope != null) {
                result.add(scope);
            }
        }

        return result;
    }

    /**
     * Creates a key and returns the one-time secret (always prefixed with {@link #KEY_PREFIX}).
     *
     * @param name an existing key with the same name is replaced
     */
    public synchronized String createKey(String name, Set<Scope> scopes) {
        byte[] buffer = new byte[32];
        random.nextBytes(buffer);
        String secret = KEY_PREFIX + Base64.getUrlEncoder().withoutPadding().encodeToString(buffer);

        keys.values().removeIf(existing -> existing.name().equals(name));
        keys.put(sha256Hex(secret), new ApiKey(name, EnumSet.copyOf(scopes), System.currentTimeMillis()));
        save();
        return secret;
    }

    /**
     * Removes a key by name. The legacy secret key (configured in {@code api.secret-key}) cannot be revoked this
     * way — remove it from the configuration instead.
     *
     * @return whether a matching key existed
     */
    public synchronized boolean revokeKey(String name) {
        boolean removed = keys.values().removeIf(key -> key.name().equals(name) && !LEGACY_KEY_NAME.equals(name));

        if (removed) {
            save();
        }

        return removed;
    }

    /**
     * All keys, sorted by name (secrets are never included).
     */
    public List<ApiKey> listKeys() {
        List<ApiKey> all = new ArrayList<>(keys.values());
        all.sort((a, b) -> a.name().compareTo(b.name()));
        return all;
    }

    /**
     * Looks up a stored key by the SHA-256 hash of its secret.
     */
    public ApiKey findByHash(String hash) {
        return hash != null ? keys.get(hash) : null;
    }

    /**
     * Whether any key (file or legacy) is configured.
     */
    public boolean hasKeys() {
        return !keys.isEmpty();
    }

    private void save() {
        YamlConfiguration yml = new YamlConfiguration();
        yml.options().setHeader(List.of(
            "TalteVex Developer API keys. Only SHA-256 hashes are stored here.",
            "Manage them with /winv admin apikey create|list|revoke - do not edit by hand."
        ));

        keys.forEach((hash, key) -> {
            if (hash.equals(legacyHash)) {
                return; // the legacy secret comes from the plugin settings, not this file
            }

            String path = "keys." + key.name();
            yml.set(path + ".hash", hash);
            yml.set(path + ".scopes", key.scopes().stream().map(Scope::wireName).toList());
            yml.set(path + ".created", key.createdAt());
        });

        try {
            plugin.getDataFolder().mkdirs();

            // Write to a temporary file and move it atomically so a crash mid-write never leaves a truncated file.
            File tmp = new File(keysFile.getParentFile(), keysFile.getName() + ".tmp");
            yml.save(tmp);
            java.nio.file.Files.move(tmp.toPath(), keysFile.toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING,
                java.nio.file.StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception e) {
            plugin.getLogger().warning("Could not save api-keys.yml: " + e.getMessage());
        }
    }

    static String sha256Hex(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e); // SHA-256 is mandatory on every JVM
        }
    }

    /**
     * Permissions that can be granted to a Developer API key.
     */
    public enum Scope {
        READ,
        LIVE,
        ADMIN;

        public String wireName() {
            return name().toLowerCase(Locale.ROOT);
        }

        public static Scope fromWireName(String name) {
            for (Scope scope : values()) {
                if (scope.wireName().equalsIgnoreCase(name)) {
                    return scope;
                }
            }

            return null;
        }
    }

    /**
     * A stored key: the display name and the scopes it grants ({@code createdAt} is epoch millis, {@code 0} for the
     * implicit legacy key).
     */
    public record ApiKey(String name, Set<Scope> scopes, long createdAt) {

        public boolean hasScope(Scope scope) {
            return scopes.contains(scope);
        }

        public Set<Scope> getScopes() {
            return scopes;
        }

        public long getCreatedAt() {
            return createdAt;
        }
    }
}
