package codx.chunkmill.pregen;

import net.minecraft.world.level.ChunkPos;

/**
 * Produces the chunk coordinates of a {@link PregenTask} in expanding-ring
 * order from the center chunk, clipped to the task's chunk bounding box and,
 * for circles, to chunks whose center block lies within the radius.
 */
public final class RegionChunkIterator {

    private final int centerChunkX;
    private final int centerChunkZ;
    private final int minChunkX;
    private final int maxChunkX;
    private final int minChunkZ;
    private final int maxChunkZ;
    private final int maxRing;
    private final Shape shape;

    /** Circle containment inputs, in block units. */
    private final long centerBlockX;
    private final long centerBlockZ;
    private final long radiusSq;

    private int ring;
    private int edge;
    private int step;
    private boolean exhausted;

    public RegionChunkIterator(PregenTask task) {
        this.shape = task.shape();
        this.centerBlockX = task.centerX();
        this.centerBlockZ = task.centerZ();
        this.radiusSq = (long) task.radius() * task.radius();
        this.centerChunkX = Math.floorDiv(task.centerX(), 16);
        this.centerChunkZ = Math.floorDiv(task.centerZ(), 16);
        this.minChunkX = Math.floorDiv(task.centerX() - task.radius(), 16);
        this.maxChunkX = Math.floorDiv(task.centerX() + task.radius(), 16);
        this.minChunkZ = Math.floorDiv(task.centerZ() - task.radius(), 16);
        this.maxChunkZ = Math.floorDiv(task.centerZ() + task.radius(), 16);
        this.maxRing = Math.max(Math.max(centerChunkX - minChunkX, maxChunkX - centerChunkX),
                Math.max(centerChunkZ - minChunkZ, maxChunkZ - centerChunkZ));
        this.ring = 0;
        this.edge = 0;
        this.step = 0;
    }

    /** Exact number of chunks the task covers (matches the iterator output). */
    public long totalChunks() {
        long width = maxChunkX - minChunkX + 1;
        long height = maxChunkZ - minChunkZ + 1;
        if (shape == Shape.SQUARE) return width * height;
        long count = 0;
        for (int cz = minChunkZ; cz <= maxChunkZ; cz++) {
            for (int cx = minChunkX; cx <= maxChunkX; cx++) {
                if (inShape(cx, cz)) count++;
            }
        }
        return count;
    }

    /** Skips the first {@code count} results. */
    public void fastForward(long count) {
        for (long i = 0; i < count && !exhausted; i++) {
            next();
        }
    }

    /** Next chunk in expanding-ring order, or {@code null} when exhausted. */
    public ChunkPos next() {
        while (!exhausted) {
            long offset = nextSpiralOffset();
            if (offset == Long.MIN_VALUE) {
                exhausted = true;
                return null;
            }
            int cx = centerChunkX + (int) (offset >> 32);
            int cz = centerChunkZ + (int) offset;
            if (cx < minChunkX || cx > maxChunkX || cz < minChunkZ || cz > maxChunkZ) continue;
            if (shape == Shape.CIRCLE && !inShape(cx, cz)) continue;
            return new ChunkPos(cx, cz);
        }
        return null;
    }

    private boolean inShape(int chunkX, int chunkZ) {
        if (shape == Shape.SQUARE) return true;
        // measure from the chunk's center block to the circle's center
        long dx = (long) chunkX * 16 + 8 - centerBlockX;
        long dz = (long) chunkZ * 16 + 8 - centerBlockZ;
        return dx * dx + dz * dz <= radiusSq;
    }

    /**
     * Walks a square spiral ring by ring, up to {@code maxRing}; returns the
     * packed (x, z) chunk offset, or {@code Long.MIN_VALUE} at the end.
     */
    private long nextSpiralOffset() {
        if (ring == 0) {
            ring = 1;
            edge = 0;
            step = 0;
            return pack(0, 0);
        }
        if (ring > maxRing) return Long.MIN_VALUE;
        int r = ring;
        int ox;
        int oz;
        switch (edge) {
            case 0 -> {
                ox = -r + step;
                oz = -r;
            }
            case 1 -> {
                ox = r;
                oz = -r + step;
            }
            case 2 -> {
                ox = r - step;
                oz = r;
            }
            default -> {
                ox = -r;
                oz = r - step;
            }
        }
        step++;
        if (step >= 2 * r) {
            step = 0;
            edge++;
            if (edge >= 4) {
                edge = 0;
                ring++;
            }
        }
        return pack(ox, oz);
    }

    private static long pack(int ox, int oz) {
        return ((long) ox << 32) | (oz & 0xFFFFFFFFL);
    }
}
