// Stand-in for the game's world type.
package net.minecraft.world.level;

public abstract class Level {
}
