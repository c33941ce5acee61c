// Stand-in for the game's server: its levels, its players, its singleplayer owner and the average
// tick time, which the host measures and a test may set to stand for a loaded server.
package net.minecraft.server;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.NameAndId;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;

public final class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final NameAndId singleplayerOwner;
    private long averageTickTimeNanos;

    public MinecraftServer(Collection<String> levelIds, NameAndId singleplayerOwner) {
        for (String id : levelIds) {
            ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, Identifier.parse(id));
            levels.put(key, new ServerLevel(this, key));
        }
        this.singleplayerOwner = singleplayerOwner;
    }

    public ServerLevel getLevel(ResourceKey<Level> key) {
        return levels.get(key);
    }

    public Set<ResourceKey<Level>> levelKeys() {
        return levels.keySet();
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public boolean isSingleplayerOwner(NameAndId player) {
        return player.equals(singleplayerOwner);
    }

    public long getAverageTickTimeNanos() {
        return averageTickTimeNanos;
    }

    /**
     * The game has no such setter and works the average out from its own recent tick times.
     */
    public void setAverageTickTimeNanos(long nanos) {
        averageTickTimeNanos = nanos;
    }
}
