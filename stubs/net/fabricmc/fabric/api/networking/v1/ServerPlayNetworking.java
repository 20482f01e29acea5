// Stand-in for Fabric API's ServerPlayNetworking: receivers for payloads from clients, and sending
// payloads to a player's client.
package net.fabricmc.fabric.api.networking.v1;

import java.util.HashMap;
import java.util.Map;

import io.netty.buffer.ByteBuf;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

public final class ServerPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new HashMap<>();

    private ServerPlayNetworking() {}

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
                                                                                  PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    /**
     * Fabric sends the payload as a packet over the player's connection; this stub encodes it and
     * hands it straight to the client stub in the same call.
     */
    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        ByteBuf buf = PayloadTypeRegistry.clientboundPlay().encode(payload);
        ClientPlayNetworking.deliver(player, payload.type().id(), buf);
    }

    /** A payload from the player's client: decoded with its codec, then handed to the receiver. */
    @SuppressWarnings("unchecked")
    public static void deliver(ServerPlayer player, Identifier id, ByteBuf buf) {
        Object payload = PayloadTypeRegistry.serverboundPlay().decode(id, buf);
        PlayPayloadHandler<Object> handler = (PlayPayloadHandler<Object>) RECEIVERS.get(id);
        if (handler != null) handler.receive(payload, new Context(player));
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T> {
        void receive(T payload, Context context);
    }

    public record Context(ServerPlayer player) {
    }
}
