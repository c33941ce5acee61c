/*
 * Checks the iterator that yields a task's chunks one at a time and gives null when done: which
 * chunks a circle keeps, that the count matches totalChunks(), that no chunk repeats, and that
 * fastForward skips ahead.
 */
package codx.chunkmill.pregen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.world.level.ChunkPos;

import org.junit.jupiter.api.Test;

class RegionChunkIteratorTest {

    private static List<ChunkPos> all(RegionChunkIterator iterator) {
        List<ChunkPos> chunks = new ArrayList<>();
        // Draws chunks until next() returns null.
        for (ChunkPos pos = iterator.next(); pos != null; pos = iterator.next()) chunks.add(pos);
        return chunks;
    }

    @Test
    void circleKeepsChunksWhoseCentreIsInside() {
        List<ChunkPos> chunks = all(new RegionChunkIterator(new PregenTask("c", "overworld", Shape.CIRCLE, 0, 0, 24)));
        // Chunk centres sit at ±8 blocks, about 11.3 from the origin, inside 24; the next centres
        // out are at 24 on one axis, so (24,8) lies about 25.3 away and is left out.
        assertEquals(Set.of(new ChunkPos(-1, -1), new ChunkPos(0, -1), new ChunkPos(0, 0), new ChunkPos(-1, 0)),
                Set.copyOf(chunks));
        assertEquals(4, chunks.size());
    }

    @Test
    void totalMatchesWhatItYieldsAndFastForwardSkips() {
        for (Shape shape : Shape.values()) {
            // An off-origin centre with a radius of 100 blocks, checked for every shape.
            PregenTask task = new PregenTask("t", "overworld", shape, 37, -200, 100);
            List<ChunkPos> chunks = all(new RegionChunkIterator(task));
            assertEquals(Set.copyOf(chunks).size(), chunks.size());
            assertEquals(new RegionChunkIterator(task).totalChunks(), chunks.size());
            RegionChunkIterator skipped = new RegionChunkIterator(task);
            // After skipping 5, next() gives index 5 of the full list, the sixth chunk; skipping
            // past the end then leaves nothing.
            skipped.fastForward(5);
            assertEquals(chunks.get(5), skipped.next());
            skipped.fastForward(chunks.size());
            assertNull(skipped.next());
        }
    }
}
