/*
 * Sends two energy figures, current stored energy and total capacity, to the client as text rather
 * than as numbers.
 */
package com.dramerio.iems.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * 能量同步数据包
 * 
 * 将能量数据同步到客户端
 * 
 * 数据包结构：
 * - currentEnergySE: UTF 字符串，当前存储能量
 * - totalCapacitySE: UTF 字符串，存储容量
 */
public record EnergySyncPayload(
    String currentEnergySE,
    String totalCapacitySE
) implements CustomPacketPayload {
    
    public static final Type<EnergySyncPayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("iems", "energy_sync")
    );
    
    /**
     * Both values are written as UTF strings in field order, current then capacity. The codec does
     * no numeric parsing, so the strings arrive exactly as sent.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, EnergySyncPayload> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public EnergySyncPayload decode(RegistryFriendlyByteBuf buf) {
            String current = buf.readUtf();
            String capacity = buf.readUtf();
            return new EnergySyncPayload(current, capacity);
        }
        
        @Override
        public void encode(RegistryFriendlyByteBuf buf, EnergySyncPayload payload) {
            buf.writeUtf(payload.currentEnergySE);
            buf.writeUtf(payload.totalCapacitySE);
        }
    };
    
    @Override
    public Type<?> type() {
        return TYPE;
    }
}
