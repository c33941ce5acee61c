// Stand-in for the permissions a player or command source holds: one command level.
package net.minecraft.server.permissions;

public record PermissionSet(PermissionLevel level) {
    public boolean hasPermission(Permission permission) {
        return permission instanceof Permission.HasCommandLevel required
                && level.compareTo(required.level()) >= 0;
    }
}
