/*
 * Names the two task shapes and parses them from text: a null or blank token means SQUARE, aliases
 * match ignoring case and surrounding spaces, and unknown tokens throw.
 */
package codx.chunkmill.pregen;

import java.util.Locale;

public enum Shape {
    SQUARE,
    CIRCLE;

    public String token() {
        return name().toLowerCase(Locale.ROOT);
    }

    public static Shape parse(String token) {
        if (token == null || token.isBlank()) return SQUARE;
        return switch (token.trim().toLowerCase(Locale.ROOT)) {
            case "square", "rect", "rectangle" -> SQUARE;
            case "circle", "round", "disc", "radius" -> CIRCLE;
            default -> throw new IllegalArgumentException("Unknown shape '" + token + "' — use square or circle.");
        };
    }
}
