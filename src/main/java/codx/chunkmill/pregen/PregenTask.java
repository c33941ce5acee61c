package codx.chunkmill.pregen;

import java.util.Locale;

/**
 * A named pregeneration job: a shape around a center over one dimension.
 * Center and radius are in blocks; the iterator converts them to chunks.
 */
public record PregenTask(String name, String dimensionId, Shape shape, int centerX, int centerZ, int radius) {

    public PregenTask {
        if (name == null || name.isBlank()) throw new IllegalArgumentException("Task name is required.");
        if (dimensionId == null || dimensionId.isBlank()) throw new IllegalArgumentException("Dimension is required.");
        if (radius < 0) throw new IllegalArgumentException("Radius must be >= 0.");
        name = name.trim();
        dimensionId = normalizeDimension(dimensionId);
    }

    public String describe() {
        return name + " — " + dimensionId + " " + shape.token() + " @(" + centerX + "," + centerZ + ") r=" + radius;
    }

    /** Accepts {@code end}, {@code the_end} or a full {@code minecraft:the_end}; unnamespaced ids get {@code minecraft:}. */
    public static String normalizeDimension(String raw) {
        String value = raw.trim().toLowerCase(Locale.ROOT);
        value = switch (value) {
            case "overworld", "minecraft:overworld" -> "minecraft:overworld";
            case "the_nether", "nether", "minecraft:the_nether" -> "minecraft:the_nether";
            case "the_end", "end", "minecraft:the_end" -> "minecraft:the_end";
            default -> value;
        };
        return value.indexOf(':') >= 0 ? value : "minecraft:" + value;
    }
}
