/*
 * Carries grid status from server to client as a custom payload: two flags, two protocol counters
 * and a device count. STREAM_CODEC pairs encode and decode, which must handle the fields in
 * exactly the same order. The device count travels behind a presence flag, so a zero count costs a
 * single boolean. The shorter constructors fill the omitted numbers with 0, and NetworkHandler
 * registers TYPE and STREAM_CODEC and applies what is received to client state.
 */
package com.dramerio.iems.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * 电网关停状态同步包
 * 服务端通知客户端当前电网关停状态
 */
public record GridShutdownPayload(
    boolean hasCore,
    boolean isShutdown,
    long protocolUsed,
    long protocolTotal,
    int deviceCount
) implements CustomPacketPayload {
    
    /** 简化构造函数 */
    public GridShutdownPayload(boolean hasCore, boolean isShutdown) {
        this(hasCore, isShutdown, 0, 0, 0);
    }

    public GridShutdownPayload(boolean hasCore, boolean isShutdown, long protocolUsed, long protocolTotal) {
        this(hasCore, isShutdown, protocolUsed, protocolTotal, 0);
    }
    
    /**
     * The id iems:grid_shutdown has to be the same on both sides, since payloads are matched to
     * their codec and handler by it.
     */
    public static final Type<GridShutdownPayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("iems", "grid_shutdown")
    );
    
    public static final StreamCodec<RegistryFriendlyByteBuf, GridShutdownPayload> STREAM_CODEC = 
        StreamCodec.of(GridShutdownPayload::encode, GridShutdownPayload::decode);
    
    private static GridShutdownPayload decode(RegistryFriendlyByteBuf buf) {
        boolean hasCore = buf.readBoolean();
        boolean isShutdown = buf.readBoolean();
        long protocolUsed = buf.readVarLong();
        long protocolTotal = buf.readVarLong();
        // A false flag yields 0, and encode writes the flag as true only for counts above 0, so a
        // negative count such as -3 also arrives as 0.
        int deviceCount = buf.readBoolean() ? buf.readVarInt() : 0;
        return new GridShutdownPayload(hasCore, isShutdown, protocolUsed, protocolTotal, deviceCount);
    }
    
    private static void encode(RegistryFriendlyByteBuf buf, GridShutdownPayload packet) {
        buf.writeBoolean(packet.hasCore);
        buf.writeBoolean(packet.isShutdown);
        buf.writeVarLong(packet.protocolUsed);
        buf.writeVarLong(packet.protocolTotal);
        // 设备数量仅在大于 0 时写入
        buf.writeBoolean(packet.deviceCount > 0);
        if (packet.deviceCount > 0) {
            buf.writeVarInt(packet.deviceCount);
        }
    }
    
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
