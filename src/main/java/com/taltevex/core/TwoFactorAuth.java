/*
 * Adds time-based one-time codes to the admin dashboard login. beginSetup draws a secret and keeps
 * it pending per session token, and confirmSetup saves it to the plugin config and turns the
 * feature on once a code from it checks out. verifyCode then checks login codes against the saved
 * secret. Both go through matchTimeStep, which compares against HMAC-SHA1 codes for the current
 * 30-second step and one step either side, and both raise a shared highest-used step persisted to
 * a state file, so verifyCode rejects any code already accepted. A background task drops pending
 * secrets older than ten minutes until stop cancels it.
 */
package com.taltevex.core;

import com.taltevex.TalteVexPlugin;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.StandardCopyOption;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * TOTP-based two-factor authentication for admin dashboard.
 * Implements RFC 6238 TOTP with 6-digit codes, 30-second time step.
 */
public class TwoFactorAuth {

    private final TalteVexPlugin plugin;
    private final SecureRandom random = new SecureRandom();
    /**
     * Keyed by the caller's session token; a second beginSetup for the same token replaces the
     * earlier secret.
     */
    private final Map<String, PendingSecret> pendingSecrets = new ConcurrentHashMap<>();

    private static final String CONFIG_PREFIX = "admin.security.2fa";
    private static final String ENABLED_SUFFIX = ".enabled";
    private static final String SECRET_SUFFIX = ".secret";

    private static final int CODE_DIGITS = 6;
    private static final int TIME_STEP_SECONDS = 30;
    private static final int DRIFT_WINDOW = 1;
    private static final String BASE32_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
    private int taskId = -1;
    /**
     * Highest time step already accepted, -1 when none; it only ever increases.
     */
    private final AtomicLong lastUsedStep = new AtomicLong(-1L);
    private final java.nio.file.Path stateFile;

    public TwoFactorAuth(TalteVexPlugin plugin) {
        this.plugin = plugin;
        this.stateFile = new File(plugin.getDataFolder(), "2fa-state.txt").toPath();
        // Reloading it keeps a restart from accepting a code whose step was already used.
        lastUsedStep.set(readStateFile(stateFile));
        // Clean up stale pending secrets every 60s
        this.taskId = plugin.getScheduler().runAsyncRepeating(() -> {
            long now = System.currentTimeMillis();
            // 600,000 ms is ten minutes; the 1200-tick period runs this every 60 seconds.
            pendingSecrets.entrySet().removeIf(e -> now - e.getValue().createdAt > 600_000);
        }, 20L * 60, 20L * 60);
    }

    public boolean isEnabled() {
        return plugin.getConfig().getBoolean(CONFIG_PREFIX + ENABLED_SUFFIX, false);
    }

    public boolean hasSecret() {
        return !plugin.getConfig().getString(CONFIG_PREFIX + SECRET_SUFFIX, "").isEmpty();
    }

    /**
     * Generates a new TOTP secret and returns the setup data.
     * This does NOT enable 2FA until the user confirms with a valid code.
     */
    public TotpSetup beginSetup(String sessionToken) {
        // 20 bytes are 160 bits, which base32 turns into exactly 32 characters.
        byte[] buffer = new byte[20]; // 160 bits
        random.nextBytes(buffer);
        String secret = base32Encode(buffer);
        pendingSecrets.put(sessionToken, new PendingSecret(secret, System.currentTimeMillis()));

        String issuer = "TalteVex";
        String accountName = "Admin";
        // The algorithm, digit count and period in the URL match what computeHotp and
        // matchTimeStep use, so the authenticator app produces codes this class accepts.
        String otpAuthUrl = String.format("otpauth://totp/%s:%s?secret=%s&issuer=%s&algorithm=SHA1&digits=%d&period=%d",
            issuer, accountName, secret, issuer, CODE_DIGITS, TIME_STEP_SECONDS);

        return new TotpSetup(secret, otpAuthUrl);
    }

    /**
     * Confirms setup with a code from the authenticator app.
     */
    public boolean confirmSetup(String sessionToken, String code) {
        PendingSecret pending = pendingSecrets.get(sessionToken);
        if (pending == null) return false;

        long usedStep = matchTimeStep(pending.secret, code);
        if (usedStep >= 0) {
            // Recording the confirming step means verifyCode rejects that same code if it is
            // replayed at login.
            saveLastUsedStep(lastUsedStep.accumulateAndGet(usedStep, Math::max));
            synchronized (plugin.getConfig()) {
                plugin.getConfig().set(CONFIG_PREFIX + SECRET_SUFFIX, pending.secret);
                plugin.getConfig().set(CONFIG_PREFIX + ENABLED_SUFFIX, true);
                plugin.saveConfig();
            }
            pendingSecrets.remove(sessionToken);
            plugin.getLogger().info("[Admin Audit] 2FA enabled for admin dashboard");
            return true;
        }
        return false;
    }

    /**
     * Verifies a TOTP code. Call this during admin login if 2FA is enabled.
     */
    public boolean verifyCode(String code) {
        String secret = plugin.getConfig().getString(CONFIG_PREFIX + SECRET_SUFFIX, "");
        // No saved secret means every code fails, whatever the enabled flag says.
        if (secret.isEmpty()) return false;

        long step = matchTimeStep(secret, code);
        if (step < 0) return false;

        // Compare-and-set loop: the step is taken only if it is newer than the last accepted one
        // and no other thread raised the counter in between, so a concurrent login with the same
        // code sees its step as used and fails.
        while (true) {
            long last = lastUsedStep.get();
            if (step <= last) return false; // Already used
            if (lastUsedStep.compareAndSet(last, step)) break;
        }
        saveLastUsedStep(step);
        return true;
    }

    static long readStateFile(java.nio.file.Path f) {
        try {
            if (!java.nio.file.Files.exists(f)) return -1L;
            return Long.parseLong(java.nio.file.Files.readString(f).trim());
        } catch (Exception ignored) {
            return -1L;
        }
    }

    private synchronized void saveLastUsedStep(long step) { // serialized + monotonic: overlapping logins can't regress the counter
        try {
            // Compare against the file under the monitor so an older step never overwrites a newer one.
            if (step < readStateFile(stateFile)) return;
            // Writing a temporary sibling and moving it over the target means readers see either
            // the old or the new number, never a half-written file.
            java.nio.file.Files.createDirectories(stateFile.getParent());
            java.nio.file.Path temp = stateFile.resolveSibling(stateFile.getFileName() + ".tmp");
            java.nio.file.Files.writeString(temp, Long.toString(step));
            java.nio.file.Files.move(temp, stateFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception e) {
            plugin.getLogger().warning("Could not save 2FA replay state: " + e.getMessage());
        }
    }

    /**
     * The replay counter is left as it is, so steps already used stay rejected after 2FA is set up
     * again.
     */
    public void disable() {
        plugin.getConfig().set(CONFIG_PREFIX + SECRET_SUFFIX, "");
        plugin.getConfig().set(CONFIG_PREFIX + ENABLED_SUFFIX, false);
        plugin.saveConfig();
        plugin.getLogger().info("[Admin Audit] 2FA disabled for admin dashboard");
    }

    public void stop() {
        if (taskId != -1) {
            plugin.getScheduler().cancelTask(taskId);
            taskId = -1;
        }
    }

    private long matchTimeStep(String secret, String code) {
        // Character.isDigit also accepts non-ASCII digits, but those encode to '?' under US_ASCII
        // and so never equal an expected code.
        if (code == null || code.length() != CODE_DIGITS || !code.chars().allMatch(Character::isDigit)) return -1;

        byte[] key = base32Decode(secret);
        // Example: 95 seconds into the epoch gives step 3, and the loop checks steps 2, 3 and 4.
        long currentTimeStep = System.currentTimeMillis() / 1000 / TIME_STEP_SECONDS;
        byte[] supplied = code.getBytes(StandardCharsets.US_ASCII);
        long matched = -1;

        // Check current time step and drift windows, accumulating match so the digest loop always completes
        for (int drift = -DRIFT_WINDOW; drift <= DRIFT_WINDOW; drift++) {
            long step = currentTimeStep + drift;
            int expected = computeHotp(key, step);
            String expectedStr = String.format("%06d", expected);
            // When more than one step matches, the later one overwrites, so the highest matching
            // step is returned.
            if (MessageDigest.isEqual(supplied, expectedStr.getBytes(StandardCharsets.US_ASCII))) matched = step;
        }
        return matched;
    }

    private int computeHotp(byte[] key, long counter) {
        try {
            byte[] data = ByteBuffer.allocate(8).putLong(counter).array();
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, "HmacSHA1"));
            byte[] hash = mac.doFinal(data);

            // The low four bits of the last byte pick an offset from 0 to 15; with a 20-byte SHA-1
            // result the four bytes read end at index 18 at most.
            int offset = hash[hash.length - 1] & 0x0F;
            // Masking the first byte with 0x7F drops the sign bit, so the value is a non-negative
            // 31-bit integer.
            int binary = ((hash[offset] & 0x7F) << 24)
                       | ((hash[offset + 1] & 0xFF) << 16)
                       | ((hash[offset + 2] & 0xFF) << 8)
                       | (hash[offset + 3] & 0xFF);
            // The remainder modulo 1,000,000 keeps the last six decimal digits.
            return binary % (int) Math.pow(10, CODE_DIGITS);
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            // -1 formats as "-00001", which can never equal an all-digit code, so a failure here
            // never matches.
            return -1;
        }
    }

    private String base32Encode(byte[] data) {
        StringBuilder result = new StringBuilder();
        int buffer = 0;
        int bits = 0;
        for (byte b : data) {
            buffer = (buffer << 8) | (b & 0xFF);
            bits += 8;
            while (bits >= 5) {
                bits -= 5;
                result.append(BASE32_ALPHABET.charAt((buffer >> bits) & 0x1F));
            }
        }
        if (bits > 0) {
            // Leftover bits are padded with zeros on the right; no '=' padding is added.
            result.append(BASE32_ALPHABET.charAt((buffer << (5 - bits)) & 0x1F));
        }
        return result.toString();
    }

    private byte[] base32Decode(String encoded) {
        // Upper-casing and stripping other characters lets a secret typed in lower case or with
        // spaces or '=' decode the same.
        String clean = encoded.toUpperCase().replaceAll("[^A-Z2-7]", "");
        List<Byte> out = new ArrayList<>();
        int buffer = 0;
        int bits = 0;
        for (char c : clean.toCharArray()) {
            int val = BASE32_ALPHABET.indexOf(c);
            if (val < 0) continue;
            buffer = (buffer << 5) | val;
            bits += 5;
            // Each 8 collected bits yield a byte and fewer than 8 left at the end are dropped, so
            // 32 characters give back exactly 20 bytes.
            if (bits >= 8) {
                bits -= 8;
                out.add((byte) ((buffer >> bits) & 0xFF));
            }
        }
        byte[] result = new byte[out.size()];
        for (int i = 0; i < out.size(); i++) result[i] = out.get(i);
        return result;
    }

    // ---- Data classes ----

    static class PendingSecret {
        final String secret;
        final long createdAt;

        PendingSecret(String secret, long createdAt) {
            this.secret = secret;
            this.createdAt = createdAt;
        }
    }

    public static class TotpSetup {
        public final String secret;
        public final String otpauthUrl;

        public TotpSetup(String secret, String otpauthUrl) {
            this.secret = secret;
            this.otpauthUrl = otpauthUrl;
        }
    }
}
