// Stand-in for the game's command permission levels, lowest first.
package net.minecraft.server.permissions;

public enum PermissionLevel {
    ALL,
    GAMEMASTERS
}
