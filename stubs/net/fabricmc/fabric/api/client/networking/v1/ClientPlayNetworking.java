// Stand-in for Fabric API's ClientPlayNetworking: receivers for payloads from the server, and
// sending payloads from the attached client to its player's server side.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.HashMap;
import java.util.Map;

import io.netty.buffer.ByteBuf;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

public final class ClientPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new HashMap<>();

    private ClientPlayNetworking() {}

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
                                                                                  PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    public static void send(CustomPacketPayload payload) {
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.serverPlayer() == null) throw new IllegalStateException("Cannot send a payload while not in game");
        // Unlike Fabric, which writes the payload to the connection, this encodes it and hands it
        // straight to the server side for the attached player, in the same call.
        ByteBuf buf = PayloadTypeRegistry.serverboundPlay().encode(payload);
        ServerPlayNetworking.deliver(client.serverPlayer(), payload.type().id(), buf);
    }

    /** A payload from the server for {@code target}: handled when that player's client is attached. */
    @SuppressWarnings("unchecked")
    public static void deliver(ServerPlayer target, Identifier id, ByteBuf buf) {
        Minecraft client = Minecraft.getInstance();
        // A payload meant for another player, or one with no registered receiver, is dropped. The
        // handler runs at once on the calling thread, not queued to the client thread.
        if (client == null || client.serverPlayer() != target) return;
        Object payload = PayloadTypeRegistry.clientboundPlay().decode(id, buf);
        PlayPayloadHandler<Object> handler = (PlayPayloadHandler<Object>) RECEIVERS.get(id);
        if (handler != null) handler.receive(payload, new Context(client));
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T> {
        void receive(T payload, Context context);
    }

    public record Context(Minecraft client) {
    }
}
