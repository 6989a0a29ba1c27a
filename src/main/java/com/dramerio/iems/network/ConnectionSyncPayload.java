/*
 * Carries the connection list and two grid flags to the client as a custom payload. The outer
 * codec writes a VarInt count, then each entry through ConnectionEntry's codec, then hasCore and
 * isGridShutdown. Decode reads the same fields in the same order, so the two methods must change
 * together.
 */
package com.dramerio.iems.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * 连接数据同步数据包
 * 
 * 将连接数据同步到客户端
 * 
 * 数据包结构：
 * - connectionCount: VarInt，连接数量
 * - connections: 连接列表
 *   - start: BlockPos，起点坐标
 *   - end: BlockPos，终点坐标
 *   - typeName: UTF 字符串，连接类型名称
 *   - dimension: UTF 字符串，维度
 * - hasCore: BOOLEAN，是否存在核心
 * - isGridShutdown: BOOLEAN，电网是否崩溃
 */
public record ConnectionSyncPayload(
    List<ConnectionEntry> connections,
    boolean hasCore,
    boolean isGridShutdown
) implements CustomPacketPayload {
    
    public static final Type<ConnectionSyncPayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("iems", "connection_sync")
    );
    
    /**
     * 自定义 StreamCodec 用于编码/解码连接列表
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ConnectionSyncPayload> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public ConnectionSyncPayload decode(RegistryFriendlyByteBuf buf) {
            // The count prefix tells decode how many entries follow; the two booleans are read
            // only after all entries.
            int count = buf.readVarInt();
            List<ConnectionEntry> connections = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                connections.add(ConnectionEntry.STREAM_CODEC.decode(buf));
            }
            boolean hasCore = buf.readBoolean();
            boolean isGridShutdown = buf.readBoolean();
            return new ConnectionSyncPayload(connections, hasCore, isGridShutdown);
        }
        
        @Override
        public void encode(RegistryFriendlyByteBuf buf, ConnectionSyncPayload payload) {
            buf.writeVarInt(payload.connections.size());
            for (ConnectionEntry entry : payload.connections) {
                ConnectionEntry.STREAM_CODEC.encode(buf, entry);
            }
            buf.writeBoolean(payload.hasCore);
            buf.writeBoolean(payload.isGridShutdown);
        }
    };
    
    @Override
    public Type<?> type() {
        return TYPE;
    }
    
    /**
     * 连接数据条目
     */
    public record ConnectionEntry(
        BlockPos start,
        BlockPos end,
        String typeName,
        ResourceLocation dimension
    ) {
        /**
         * Each entry is written as start, end, type name and dimension string. The type name
         * travels as free text and is not checked against any enum here.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ConnectionEntry> STREAM_CODEC = new StreamCodec<>() {
            @Override
            public ConnectionEntry decode(RegistryFriendlyByteBuf buf) {
                BlockPos start = BlockPos.STREAM_CODEC.decode(buf);
                BlockPos end = BlockPos.STREAM_CODEC.decode(buf);
                String typeName = buf.readUtf();
                // tryParse yields null for a malformed string, so a decoded entry can hold a null
                // dimension.
                ResourceLocation dimension = ResourceLocation.tryParse(buf.readUtf());
                return new ConnectionEntry(start, end, typeName, dimension);
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buf, ConnectionEntry payload) {
                BlockPos.STREAM_CODEC.encode(buf, payload.start);
                BlockPos.STREAM_CODEC.encode(buf, payload.end);
                buf.writeUtf(payload.typeName);
                // A null dimension is sent as "overworld", which tryParse reads back with the
                // default minecraft namespace as minecraft:overworld.
                buf.writeUtf(payload.dimension != null ? payload.dimension.toString() : "overworld");
            }
        };
    }
}
