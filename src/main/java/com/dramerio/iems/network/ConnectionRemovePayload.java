/*
 * Carries one block position from server to clients to announce that connections at that position
 * were removed.
 */
package com.dramerio.iems.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * 连接移除同步 Payload（服务端 -> 客户端）
 */
public record ConnectionRemovePayload(
        BlockPos pos
) implements CustomPacketPayload {

    /**
     * Identified as iems:connection_remove.
     */
    public static final Type<ConnectionRemovePayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("iems", "connection_remove"));

    /**
     * Writes and reads the single pos with BlockPos.STREAM_CODEC and rebuilds the record through
     * its constructor.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ConnectionRemovePayload> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, ConnectionRemovePayload::pos,
            ConnectionRemovePayload::new
    );

    @Override
    public Type<?> type() {
        return TYPE;
    }
}
