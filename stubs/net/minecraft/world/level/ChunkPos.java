// Stand-in for the game's chunk coordinates.
package net.minecraft.world.level;

public record ChunkPos(int x, int z) {
}
