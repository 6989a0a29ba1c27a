/*
 * Carries a client's request to connect two block positions, tagged with a type name, to the
 * server. The codec uses the record's `write` and buffer constructor, so both must handle the
 * fields in the same order.
 */
package com.dramerio.iems.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

/**
 * 客户端到服务器的连接请求
 */
public record C2SConnectionRequestPayload(BlockPos startPos, BlockPos endPos, String typeName) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<C2SConnectionRequestPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("iems", "c2s_connection_request"));
    
    /**
     * `ofMember` pairs `write` as the encoder with the buffer constructor as the decoder, so both
     * share one field layout.
     */
    public static final StreamCodec<FriendlyByteBuf, C2SConnectionRequestPayload> STREAM_CODEC = 
            StreamCodec.ofMember(C2SConnectionRequestPayload::write, C2SConnectionRequestPayload::new);
    
    public C2SConnectionRequestPayload(FriendlyByteBuf buf) {
        // The reads must follow `write`'s order (start, end, type name), or the two positions and
        // the string are read from the wrong bytes.
        this(buf.readBlockPos(), buf.readBlockPos(), buf.readUtf());
    }
    
    public void write(FriendlyByteBuf buf) {
        buf.writeBlockPos(startPos);
        buf.writeBlockPos(endPos);
        buf.writeUtf(typeName);
    }
    
    @Override
    public @NotNull Type<C2SConnectionRequestPayload> type() {
        return TYPE;
    }
}
