// Stand-in for NeoForge's NetworkRegistry: registered payloads are encoded, decoded and handed to their handler.
package net.neoforged.neoforge.network.registration;

import java.util.HashMap;
import java.util.Map;

import io.netty.buffer.Unpooled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class NetworkRegistry {
    private record Entry(StreamCodec<? super RegistryFriendlyByteBuf, ?> codec, IPayloadHandler<?> handler, boolean toClient) {}

    private static final Map<ResourceLocation, Entry> ENTRIES = new HashMap<>();

    private NetworkRegistry() {}

    static void register(CustomPacketPayload.Type<?> type, StreamCodec<? super RegistryFriendlyByteBuf, ?> codec,
                         IPayloadHandler<?> handler, boolean toClient) {
        if (ENTRIES.putIfAbsent(type.id(), new Entry(codec, handler, toClient)) != null) {
            throw new IllegalStateException("Payload " + type.id() + " registered twice");
        }
    }

    public static int registeredCount() {
        return ENTRIES.size();
    }

    /** 编码、解码后交给接收方的处理器，如同经过网络 */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static void deliver(CustomPacketPayload payload, boolean toClient, IPayloadContext receiver) {
        ResourceLocation id = payload.type().id();
        Entry entry = ENTRIES.get(id);
        if (entry == null || entry.toClient() != toClient) {
            throw new IllegalStateException("Payload " + id + " is not registered to be sent "
                    + (toClient ? "to the client" : "to the server"));
        }
        // No connection is used: the payload is encoded to a heap buffer, decoded in the same
        // call, then handled on the caller's thread.
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
        StreamCodec codec = entry.codec();
        codec.encode(buf, payload);
        CustomPacketPayload decoded = (CustomPacketPayload) codec.decode(buf);
        if (buf.readableBytes() > 0) {
            throw new IllegalStateException("Payload " + id + " left " + buf.readableBytes() + " bytes unread");
        }
        ((IPayloadHandler) entry.handler()).handle(decoded, receiver);
    }
}
