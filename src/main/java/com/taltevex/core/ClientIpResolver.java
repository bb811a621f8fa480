package com.taltevex.core;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Resolves the real client IP address from an incoming request, and provides
 * CIDR-based proxy trust checking and IPv6 prefix normalisation.
 *
 * <p>
 * For {@link ClientIpHeader#X_FORWARDED_FOR} the chain is walked right to left
 * past the trusted proxies.
 */
public final class ClientIpResolver {

    /**
     * Selects which header resolve believes once the TCP peer is a trusted proxy. The other two
     * header arguments are ignored.
     */
    public enum ClientIpHeader {
        /** Standard {@code X-Forwarded-For} header. Walked right to left; the first untrusted entry wins. */
        X_FORWARDED_FOR,
        /** Cloudflare {@code CF-Connecting-IP} header. */
        CF_CONNECTING_IP,
        /** Simple {@code X-Real-IP} header. */
        X_REAL_IP;

        /**
         * Parses a string case-insensitively, returning {@link #X_FORWARDED_FOR}
         * as a safe default for unrecognised or null values.
         */
        public static ClientIpHeader fromString(String value) {
            if (value == null) {
                return X_FORWARDED_FOR;
            }
            // Trimmed and lower-cased with Locale.ROOT so matching does not depend on the default
            // locale. "cloudflare" is accepted as an alias for the CF header.
            return switch (value.trim().toLowerCase(Locale.ROOT)) {
                case "cf-connecting-ip", "cloudflare" ->
                    CF_CONNECTING_IP;
                case "x-real-ip" ->
                    X_REAL_IP;
                default ->
                    X_FORWARDED_FOR;
            };
        }
    }

    // -----------------------------------------------------------------------
    // CidrRange — IPv4 and IPv6 CIDR matching
    // -----------------------------------------------------------------------
    /**
     * A parsed CIDR network, supporting both IPv4 and IPv6 notation.
     *
     * <h3>Supported formats</h3>
     * <ul>
     * <li>Plain IPv4 / IPv6 address — matches only that exact host (prefix = full bit-length)
     * <li>{@code IPv4/prefix} e.g. {@code 192.168.0.0/24}
     * <li>{@code IPv6/prefix} e.g. {@code 2001:db8::/32}
     * <li>IPv4-mapped IPv6, e.g. {@code ::ffff:1.2.3.4}
     * </ul>
     */
    public static final class CidrRange {

        /**
         * Big-endian network address bytes (4 for IPv4, 16 for IPv6; IPv4-mapped IPv6
         * addresses are normalised to 4-byte IPv4 form).
         */
        private final byte[] network;
        /**
         * Number of leading bits that must match.
         */
        private final int prefixLength;

        /**
         * parse is the only caller, and it hands over the array returned by parseIp.
         */
        private CidrRange(byte[] network, int prefixLength) {
            this.network = network;
            this.prefixLength = prefixLength;
        }

        /**
         * Parses a CIDR string. Returns {@code null} if the string is malformed.
         *
         * @param cidr e.g. {@code "192.168.0.0/24"}, {@code "2001:db8::/32"},
         * {@code "10.0.0.1"} (bare address treated as a /32 or /128)
         */
        public static CidrRange parse(String cidr) {
            if (cidr == null || cidr.isBlank()) {
                return null;
            }
            String trimmed = cidr.trim();

            int slashIdx = trimmed.indexOf('/');
            String ipPart = slashIdx >= 0 ? trimmed.substring(0, slashIdx) : trimmed;

            byte[] raw = parseIp(ipPart);
            if (raw == null) {
                return null;
            }

            int totalBits = raw.length * 8;
            int prefix = totalBits; // default: exact match
            if (slashIdx >= 0) {
                try {
                    prefix = Integer.parseInt(trimmed.substring(slashIdx + 1));
                } catch (NumberFormatException e) {
                    return null;
                }
                if (prefix < 0 || prefix > totalBits) {
                    return null;
                }
            }

            return new CidrRange(raw, prefix);
        }

        /**
         * Returns {@code true} if the given raw IP bytes fall within this CIDR.
         * Both must be the same length (4 for IPv4, 16 for IPv6).
         */
        public boolean matches(byte[] ipBytes) {
            // An IPv4 address never matches an IPv6 range, or the reverse. IPv4-mapped addresses
            // match IPv4 ranges because parseIp reduces them to 4 bytes.
            if (ipBytes.length != network.length) {
                return false;
            }
            int fullBytes = prefixLength / 8;
            for (int i = 0; i < fullBytes; i++) {
                if (ipBytes[i] != network[i]) {
                    return false;
                }
            }
            int remaining = prefixLength % 8;
            if (remaining == 0) {
                return true;
            }
            int mask = (0xFF << (8 - remaining)) & 0xFF;
            return (ipBytes[fullBytes] & mask) == (network[fullBytes] & mask);
        }

        /**
         * Convenience: parse the given textual IP and check membership.
         */
        public boolean contains(String ipText) {
            // Null or unparsable text is never contained.
            byte[] raw = parseIp(ipText);
            return raw != null && matches(raw);
        }
    }

    // -----------------------------------------------------------------------
    // Fields
    // -----------------------------------------------------------------------
    private final List<CidrRange> trustedProxies;
    private final ClientIpHeader headerSource;

    public ClientIpResolver(List<String> trustedProxyCidrs) {
        this(trustedProxyCidrs, ClientIpHeader.X_FORWARDED_FOR);
    }

    /**
     * A null header source falls back to X-Forwarded-For. Malformed CIDR entries are dropped
     * without notice, so a list of only bad entries trusts no proxy and resolve then returns the
     * TCP peer.
     */
    public ClientIpResolver(List<String> trustedProxyCidrs, ClientIpHeader headerSource) {
        this.headerSource = headerSource != null ? headerSource : ClientIpHeader.X_FORWARDED_FOR;
        List<CidrRange> parsed = new ArrayList<>();
        if (trustedProxyCidrs != null) {
            for (String cidr : trustedProxyCidrs) {
                CidrRange r = CidrRange.parse(cidr);
                if (r != null) {
                    parsed.add(r);
                }
            }
        }
        this.trustedProxies = Collections.unmodifiableList(parsed);
    }

    /**
     * Resolves the real client IP.
     *
     * @param remoteAddr immediate TCP peer address
     * @param cfHeader value of {@code CF-Connecting-IP} header (may be null)
     * @param xForwardedFor value of {@code X-Forwarded-For} header (may be null)
     * @param xRealIp value of {@code X-Real-IP} header (may be null)
     * @return the resolved client IP as a normalised string
     *
     * <p>
     * The {@code X-Forwarded-For} chain is walked right-to-left:<br>
     * Each entry whose IP is a trusted proxy is skipped; the first
     * non-trusted entry is taken as the real client.
     */
    public String resolve(String remoteAddr, String cfHeader, String xForwardedFor, String xRealIp) {
        // Headers are consulted only when the direct peer is a trusted proxy; otherwise the client
        // itself could have set them, so the peer is returned. An unparsable peer yields the
        // literal "unknown".
        String peer = normalizeIp(remoteAddr);
        if (peer == null || !isTrusted(peer)) {
            return peer != null ? peer : "unknown";
        }

        switch (headerSource) {
            case CF_CONNECTING_IP -> {
                // A missing or unparsable header falls back to the proxy's own address.
                String cf = normalizeIp(cfHeader);
                return cf != null ? cf : peer;
            }
            case X_REAL_IP -> {
                String xr = normalizeIp(xRealIp);
                return xr != null ? xr : peer;
            }
            default -> {
                // Walk the XFF chain right-to-left; pick the first untrusted IP.
                if (xForwardedFor == null || xForwardedFor.isBlank()) {
                    return peer;
                }
                String[] parts = xForwardedFor.split(",");
                for (int i = parts.length - 1; i >= 0; i--) {
                    String ip = normalizeIp(parts[i]);
                    // An unparsable entry ends the walk; nothing to its left is used and the peer
                    // is returned.
                    if (ip == null) {
                        break;
                    }
                    if (!isTrusted(ip)) {
                        return ip;
                    }
                }
                // Also reached when every entry in the chain is trusted.
                return peer;
            }
        }
    }

    /**
     * Returns {@code true} if {@code ip} matches any configured trusted-proxy CIDR.
     */
    public boolean isTrusted(String ip) {
        // Matching is on parsed bytes, so "::1" and "0:0:0:0:0:0:0:1" are treated alike.
        // Unparsable text is never trusted.
        byte[] raw = parseIp(ip);
        if (raw == null) {
            return false;
        }
        for (CidrRange cidr : trustedProxies) {
            if (cidr.matches(raw)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns {@code true} when at least one trusted-proxy CIDR is configured.
     */
    public boolean hasTrustedProxies() {
        return !trustedProxies.isEmpty();
    }

    // -----------------------------------------------------------------------
    // IPv6 prefix normalisation (/64)
    // -----------------------------------------------------------------------
    /**
     * Truncates an IP to a /64 prefix.
     *
     * <ul>
     * <li>IPv4 addresses are returned unchanged (already a /32).
     * <li>IPv6 addresses are reduced to their first 64 bits and rendered as
     * {@code "xxxx:xxxx:xxxx:xxxx::/64"}.
     * </ul>
     */
    public static String toPrefix64(String ip) {
        byte[] b = parseIp(ip);
        if (b == null || b.length == 4) {
            return ip; // IPv4 or parse failure — return as-is
        }
        // Keep only the first 64 bits (first 8 bytes)
        StringBuilder sb = new StringBuilder();
        // Each byte pair becomes one zero-padded four-digit group, and %x on a byte prints its
        // unsigned value. Example: 2001:db8:1:2::5 becomes "2001:0db8:0001:0002::/64".
        for (int i = 0; i < 8; i += 2) {
            sb.append(String.format("%02x%02x:", b[i], b[i + 1]));
        }
        // The trailing ":" plus ":/64" yields "::/64"
        return sb.append(":/64").toString();
    }

    /**
     * Returns {@code true} if the IP is a loopback address (127.x.x.x or ::1).
     */
    public static boolean isLoopback(String ip) {
        byte[] b = parseIp(ip);
        if (b == null) {
            return false;
        }
        try {
            // getByAddress only builds the address from the 4 or 16 bytes. It makes no name
            // lookup.
            return InetAddress.getByAddress(b).isLoopbackAddress();
        } catch (UnknownHostException e) {
            return false;
        }
    }

    // -----------------------------------------------------------------------
    // Private helpers
    // -----------------------------------------------------------------------
    /**
     * Strips IPv6 zone identifiers ({@code %eth0}), square brackets
     * ({@code [2001:db8::1]}), and normalises the representation.
     *
     * @return canonical lower-case string, or {@code null} on failure
     */
    static String normalizeIp(String raw) {
        if (raw == null) {
            return null;
        }
        raw = raw.trim();
        // Strip optional square brackets from IPv6
        if (raw.startsWith("[") && raw.contains("]")) {
            raw = raw.substring(1, raw.indexOf(']'));
        }
        byte[] bytes = parseIp(raw);
        if (bytes == null) {
            return null;
        }
        try {
            // Rendering through InetAddress gives one textual form per address, so the same client
            // written differently yields equal strings. Zone IDs are already gone because parseIp
            // strips them.
            return InetAddress.getByAddress(bytes).getHostAddress().toLowerCase(Locale.ROOT);
        } catch (UnknownHostException e) {
            return null;
        }
    }

    /**
     * Parses an IPv4 or IPv6 textual address into a big-endian byte array.
     *
     * <ul>
     * <li>4 bytes for IPv4 (and IPv4-mapped IPv6)
     * <li>16 bytes for IPv6
     * </ul>
     *
     * @return null if the address cannot be parsed
     */
    static byte[] parseIp(String ip) {
        if (ip == null || ip.isEmpty() || ip.length() > 45) { // 45 = max IPv6 string length
            return null;
        }

        // Only digits and dots, or hex digits, colons, dots and '%' with at least one colon, get
        // past these checks. Host names are turned away before InetAddress is called, and
        // "fe80::1%eth0" reaches it as fe80::1.
        boolean looksLikeV4 = ip.chars().allMatch(c -> Character.isDigit(c) || c == '.');
        boolean looksLikeV6 = ip.indexOf(':') >= 0
                && ip.chars().allMatch(c -> Character.digit(c, 16) >= 0 || c == ':' || c == '.' || c == '%');

        if (!looksLikeV4 && !looksLikeV6) {
            return null;
        }

        if (looksLikeV4) {
            // IPv4 literal, parsed manually
            String[] parts = ip.split("\\.", -1);
            // The split uses limit -1 so empty trailing parts are kept: "1.2.3." has four parts,
            // one of them empty, and is rejected.
            if (parts.length != 4) {
                return null;
            }
            byte[] result = new byte[4];
            // Each part is at most three digits, so parseInt cannot overflow. Leading zeros are
            // read as decimal: "010" is 10.
            for (int i = 0; i < 4; i++) {
                if (parts[i].isEmpty() || parts[i].length() > 3) {
                    return null;
                }
                int v = Integer.parseInt(parts[i]);
                if (v > 255) {
                    return null;
                }
                result[i] = (byte) v;
            }
            return result;
        }

        // IPv6 — use JDK to handle :: compression
        try {
            // Strip zone ID before passing to InetAddress. Only text with a colon that does not
            // start with a dot is parsed there as a literal; an empty or other name would resolve
            // to loopback or be looked up.
            String cleaned = ip.contains("%") ? ip.substring(0, ip.indexOf('%')) : ip;
            if (cleaned.indexOf(':') < 0 || cleaned.startsWith(".")) {
                return null;
            }
            byte[] bytes = InetAddress.getByName(cleaned).getAddress();
            // IPv4-mapped IPv6 (::ffff:1.2.3.4) → normalise to 4-byte IPv4 form
            if (bytes.length == 16 && isIpv4Mapped(bytes)) {
                return new byte[]{bytes[12], bytes[13], bytes[14], bytes[15]};
            }
            return bytes;
        } catch (UnknownHostException | IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * The caller must pass 16 bytes. This checks the ::ffff:0:0/96 layout: ten zero bytes, then
     * 0xFF 0xFF.
     */
    private static boolean isIpv4Mapped(byte[] bytes /* 16-byte */) {
        for (int i = 0; i < 10; i++) {
            if (bytes[i] != 0x00) {
                return false;
            }
        }
        return bytes[10] == (byte) 0xFF && bytes[11] == (byte) 0xFF;
    }
}
