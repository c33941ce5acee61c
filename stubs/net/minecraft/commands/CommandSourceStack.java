// Stand-in for the source of a command: the server, the player if any, its permissions, and where
// its answers go.
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;

public final class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerPlayer player;
    private final PermissionSet permissions;
    private final Consumer<String> output;

    public CommandSourceStack(MinecraftServer server, ServerPlayer player, PermissionSet permissions,
                              Consumer<String> output) {
        this.server = server;
        this.player = player;
        this.permissions = permissions;
        this.output = output;
    }

    /**
     * The stub ignores broadcastToOps and only hands the text to output, while the game also
     * relays it to operators.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToOps) {
        output.accept(message.get().getString());
    }

    public void sendFailure(Component message) {
        output.accept(message.getString());
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    public PermissionSet permissions() {
        return permissions;
    }
}
