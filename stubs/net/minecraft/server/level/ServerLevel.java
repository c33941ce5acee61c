// Stand-in for a server world: its key, its server and its chunk source.
package net.minecraft.server.level;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

public final class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ResourceKey<Level> dimension;
    private final ServerChunkCache chunkSource = new ServerChunkCache();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        this.server = server;
        this.dimension = dimension;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    /**
     * This only finishes chunk requests queued since the last tick, while the game's tick also
     * runs the world.
     */
    public void tick() {
        chunkSource.tick();
    }
}
