/*
 * Names the throttle modes and parses them from text: a null or blank token means ADAPTIVE,
 * aliases match ignoring case and surrounding spaces, and unknown tokens throw.
 */
package codx.chunkmill.pregen;

import java.util.Locale;

public enum ThrottleMode {
    ADAPTIVE,
    FIXED;

    public String token() {
        return name().toLowerCase(Locale.ROOT);
    }

    public static ThrottleMode parse(String token) {
        if (token == null || token.isBlank()) return ADAPTIVE;
        return switch (token.trim().toLowerCase(Locale.ROOT)) {
            case "adaptive", "auto", "tps" -> ADAPTIVE;
            case "fixed", "rate", "manual" -> FIXED;
            default -> throw new IllegalArgumentException("Unknown throttle mode '" + token + "' — use adaptive or fixed.");
        };
    }
}
