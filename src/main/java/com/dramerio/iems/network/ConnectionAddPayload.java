/*
 * Tells the client that a connection now exists between two positions, with a type name and a
 * dimension. A hand-written codec writes the dimension as a string and parses it back, so the
 * field order in `encode` and `decode` must stay matched.
 */
package com.dramerio.iems.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * 服务器到客户端：添加新连接
 */
public record ConnectionAddPayload(BlockPos start, BlockPos end, String typeName, ResourceLocation dimension) implements CustomPacketPayload {
    public static final Type<ConnectionAddPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("iems", "connection_add"));
    
    /**
     * The codec is written out by hand rather than built from members so that a null dimension can
     * be replaced with a default string before it is sent.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ConnectionAddPayload> STREAM_CODEC = 
            new StreamCodec<>() {
                @Override
                public ConnectionAddPayload decode(RegistryFriendlyByteBuf buf) {
                    BlockPos start = BlockPos.STREAM_CODEC.decode(buf);
                    BlockPos end = BlockPos.STREAM_CODEC.decode(buf);
                    String typeName = buf.readUtf();
                    // `tryParse` returns null for a malformed string, so a bad id reaches the
                    // payload as a null dimension instead of throwing.
                    ResourceLocation dimension = ResourceLocation.tryParse(buf.readUtf());
                    return new ConnectionAddPayload(start, end, typeName, dimension);
                }
                
                @Override
                public void encode(RegistryFriendlyByteBuf buf, ConnectionAddPayload payload) {
                    BlockPos.STREAM_CODEC.encode(buf, payload.start);
                    BlockPos.STREAM_CODEC.encode(buf, payload.end);
                    buf.writeUtf(payload.typeName);
                    // A null dimension is sent as "overworld". With no namespace, this parses back
                    // as `minecraft:overworld`, so a null sent by the server arrives as the
                    // overworld rather than as null.
                    buf.writeUtf(payload.dimension != null ? payload.dimension.toString() : "overworld");
                }
            };
    
    @Override
    public Type<?> type() {
        return TYPE;
    }
}
