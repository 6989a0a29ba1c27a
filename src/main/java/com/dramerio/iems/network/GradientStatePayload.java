/*
 * Carries timing for the power-on and power-off transitions to the client. It holds a core start
 * time with per-device ready times, and optionally a power-off start time with per-device off
 * times, both maps keyed by string. A negative powerOffStartTime means no power-off data, and the
 * codec uses it to decide whether the power-off block is sent.
 */
package com.dramerio.iems.network;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * 渐变状态同步包（服务端 → 客户端）
 *
 * 包含三类渐变时间戳：
 * - corePowerStartTime：核心放电引导起点（全局）
 * - deviceReadyTime：每个设备的通电完成时间
 * - powerOffStartTime + devicePowerOffTime：断电渐变起点和各设备断电完成时间
 */
public record GradientStatePayload(
    long corePowerStartTime,
    Map<String, Long> deviceReadyTime,
    long powerOffStartTime,
    Map<String, Long> devicePowerOffTime
) implements CustomPacketPayload {

    /** 构造便捷方法：仅通电渐变，无断电数据 */
    public GradientStatePayload(long corePowerStartTime, Map<String, Long> deviceReadyTime) {
        // -1 marks that there is no power-off phase, so encode writes only the flag for it.
        this(corePowerStartTime, deviceReadyTime, -1, Map.of());
    }

    // 将为 null 的 Map 替换为空 Map
    public GradientStatePayload {
        // Runs for every construction, including the convenience constructor and decode, so the
        // codec can rely on non-null maps.
        if (deviceReadyTime == null) deviceReadyTime = Map.of();
        if (devicePowerOffTime == null) devicePowerOffTime = Map.of();
    }

    public static final Type<GradientStatePayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("iems", "gradient_state")
    );

    /**
     * 自定义 StreamCodec，手动读写。
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, GradientStatePayload> STREAM_CODEC = StreamCodec.of(
        GradientStatePayload::encode,
        GradientStatePayload::decode
    );

    private static GradientStatePayload decode(RegistryFriendlyByteBuf buf) {
        long corePowerStartTime = buf.readLong();

        int size = buf.readVarInt();
        Map<String, Long> deviceReadyTime = new HashMap<>();
        for (int i = 0; i < size; i++) {
            String key = buf.readUtf();
            long value = buf.readLong();
            deviceReadyTime.put(key, value);
        }

        long powerOffStartTime = -1;
        Map<String, Long> devicePowerOffTime = Map.of();
        // The flag written by encode decides whether the power-off block follows; when it is false
        // the fields keep -1 and an empty map.
        boolean hasPowerOff = buf.readBoolean();
        if (hasPowerOff) {
            powerOffStartTime = buf.readLong();
            int offSize = buf.readVarInt();
            devicePowerOffTime = new HashMap<>();
            for (int i = 0; i < offSize; i++) {
                String key = buf.readUtf();
                long value = buf.readLong();
                devicePowerOffTime.put(key, value);
            }
        }

        return new GradientStatePayload(corePowerStartTime, deviceReadyTime, powerOffStartTime, devicePowerOffTime);
    }

    private static void encode(RegistryFriendlyByteBuf buf, GradientStatePayload packet) {
        buf.writeLong(packet.corePowerStartTime);

        // Each map is written as a VarInt size followed by key/long pairs. The map's iteration
        // order does not matter, because decode rebuilds a HashMap.
        Map<String, Long> readyTime = packet.deviceReadyTime;
        buf.writeVarInt(readyTime.size());
        for (Map.Entry<String, Long> entry : readyTime.entrySet()) {
            buf.writeUtf(entry.getKey());
            buf.writeLong(entry.getValue());
        }

        // Any negative powerOffStartTime is sent as absent, so it and its map decode as -1 and
        // empty. For example, -5 with {a=3} arrives as -1 with no entries.
        buf.writeBoolean(packet.powerOffStartTime >= 0);
        if (packet.powerOffStartTime >= 0) {
            buf.writeLong(packet.powerOffStartTime);
            Map<String, Long> offTime = packet.devicePowerOffTime;
            buf.writeVarInt(offTime.size());
            for (Map.Entry<String, Long> entry : offTime.entrySet()) {
                buf.writeUtf(entry.getKey());
                buf.writeLong(entry.getValue());
            }
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
