// Stand-in for a connected player: the level it is in, its profile and its permissions.
package net.minecraft.server.level;

import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.server.players.NameAndId;

public final class ServerPlayer {
    private final ServerLevel level;
    private final NameAndId nameAndId;
    private final PermissionSet permissions;

    public ServerPlayer(ServerLevel level, NameAndId nameAndId, PermissionSet permissions) {
        this.level = level;
        this.nameAndId = nameAndId;
        this.permissions = permissions;
    }

    public ServerLevel level() {
        return level;
    }

    public NameAndId nameAndId() {
        return nameAndId;
    }

    public PermissionSet permissions() {
        return permissions;
    }
}
