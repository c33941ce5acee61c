// Stand-in for a level's chunk source: a requested chunk is generated, and its future completed,
// on the level's next tick, which records it in order.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public final class ServerChunkCache {
    private final Map<CompletableFuture<ChunkPos>, ChunkPos> pending = new LinkedHashMap<>();
    private final List<ChunkPos> generated = new ArrayList<>();

    public CompletableFuture<ChunkPos> getChunkFuture(int x, int z, ChunkStatus status, boolean load) {
        CompletableFuture<ChunkPos> future = new CompletableFuture<>();
        pending.put(future, new ChunkPos(x, z));
        return future;
    }

    void tick() {
        Map<CompletableFuture<ChunkPos>, ChunkPos> due = new LinkedHashMap<>(pending);
        pending.clear();
        due.forEach((future, pos) -> {
            generated.add(pos);
            future.complete(pos);
        });
    }

    public int pendingCount() {
        return pending.size();
    }

    public List<ChunkPos> generated() {
        return generated;
    }
}
