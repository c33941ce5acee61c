// Stand-in for the maker's networking: a loopback between the host's one client and its server.
// Each payload is written with its registered codec and read back before its handler runs;
// serverbound handlers get the local player as sender, and a payload for any other player is
// dropped.
package codx.codxlib.api.network;

import io.netty.buffer.Unpooled;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public final class CodxNetwork {
    private static final Map<CustomPacketPayload.Type<?>, Consumer<CustomPacketPayload>> SERVERBOUND = new HashMap<>();
    private static final Map<CustomPacketPayload.Type<?>, Consumer<CustomPacketPayload>> CLIENTBOUND = new HashMap<>();
    private static ServerPlayer localPlayer;

    private CodxNetwork() {}

    public static <T extends CustomPacketPayload> void registerServerbound(CustomPacketPayload.Type<T> type,
            StreamCodec<RegistryFriendlyByteBuf, T> codec, BiConsumer<T, ServerPlayer> handler) {
        SERVERBOUND.put(type, payload -> handler.accept(roundTrip(codec, payload), localPlayer));
    }

    public static <T extends CustomPacketPayload> void registerClientbound(CustomPacketPayload.Type<T> type,
            StreamCodec<RegistryFriendlyByteBuf, T> codec, Consumer<T> handler) {
        CLIENTBOUND.put(type, payload -> handler.accept(roundTrip(codec, payload)));
    }

    // The host connects its player's client here; null disconnects it.
    public static void connect(ServerPlayer player) {
        localPlayer = player;
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        if (player != null && player == localPlayer) {
            CLIENTBOUND.get(payload.type()).accept(payload);
        }
    }

    public static void sendToServer(CustomPacketPayload payload) {
        if (localPlayer != null) {
            SERVERBOUND.get(payload.type()).accept(payload);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T roundTrip(StreamCodec<RegistryFriendlyByteBuf, T> codec, CustomPacketPayload payload) {
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer());
        codec.encode(buffer, (T) payload);
        return codec.decode(buffer);
    }
}
