/*
 * Registers every payload the mod exchanges with clients and holds their handlers. Six
 * server-to-client payloads rewrite client-side ConnectionData state: the connection list, grid
 * state, gradient and power-off timers, and energy totals. One client-to-server request adds a
 * connection, but only after the server's own checks. Each handler defers its body with
 * enqueueWork, so it runs on the main thread rather than on the network thread that received the
 * packet. Registration happens on the mod event bus through RegisterPayloadHandlersEvent.
 */
package com.dramerio.iems.network;

import com.dramerio.iems.IEMSMod;
import com.dramerio.iems.energy.EnergyGrid;

import java.math.BigInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * 网络通信处理器
 * 
 * 通过 RegisterPayloadHandlersEvent 注册网络包
 */
@EventBusSubscriber(bus = EventBusSubscriber.Bus.MOD)
public class NetworkHandler {
    
    /**
     * 注册所有网络包处理器
     */
    @SubscribeEvent
    public static void registerPayloadHandlers(RegisterPayloadHandlersEvent event) {
        // 获取注册器
        PayloadRegistrar registrar = event.registrar("iems");
        
        // 注册 Server -> Client 连接同步包
        registrar.playToClient(
            ConnectionSyncPayload.TYPE,
            ConnectionSyncPayload.STREAM_CODEC,
            NetworkHandler::handleConnectionSync
        );
        
        // 注册 Server -> Client 添加连接包
        registrar.playToClient(
            ConnectionAddPayload.TYPE,
            ConnectionAddPayload.STREAM_CODEC,
            NetworkHandler::handleConnectionAdd
        );
        
        // 注册 Server -> Client 移除连接包
        registrar.playToClient(
            ConnectionRemovePayload.TYPE,
            ConnectionRemovePayload.STREAM_CODEC,
            NetworkHandler::handleConnectionRemove
        );
        
        // 注册 Server -> Client 电网关停状态包
        registrar.playToClient(
            GridShutdownPayload.TYPE,
            GridShutdownPayload.STREAM_CODEC,
            NetworkHandler::handleGridShutdown
        );
        
        // 注册 Server -> Client 能量同步包
        registrar.playToClient(
            EnergySyncPayload.TYPE,
            EnergySyncPayload.STREAM_CODEC,
            NetworkHandler::handleEnergySync
        );
        
        // 注册 Server -> Client 扩散状态同步包
        registrar.playToClient(
            GradientStatePayload.TYPE,
            GradientStatePayload.STREAM_CODEC,
            NetworkHandler::handleGradientState
        );
        
        // ==================== Server -> Client 包注册完毕 ====================
        
        // ==================== Client -> Server 包注册 ====================
        
        // 注册 Client -> Server 连接请求包
        registrar.playToServer(
            C2SConnectionRequestPayload.TYPE,
            C2SConnectionRequestPayload.STREAM_CODEC,
            NetworkHandler::handleC2SConnectionRequest
        );
        
        // Logged after all seven payload types have been handed to the registrar under the iems
        // namespace.
        IEMSMod.LOGGER.info("已注册网络包处理器");
    }
    
    /**
     * 处理客户端发送的连接请求（在服务端执行）
     */
    private static void handleC2SConnectionRequest(C2SConnectionRequestPayload packet, IPayloadContext context) {
        // The whole body runs inside enqueueWork, so world and storage access happen on the server
        // thread. A missing player or level drops the request without a log entry.
        context.enqueueWork(() -> {
            Player player = context.player();
            if (player == null) {
                return;
            }
            
            Level level = player.level();
            if (level == null) {
                return;
            }
            
            BlockPos startPos = packet.startPos();
            BlockPos endPos = packet.endPos();
            // typeName must exactly equal a ConnectionType constant name. Any other string makes
            // valueOf throw IllegalArgumentException, which ends the request before any check or
            // storage change.
            ConnectionData.ConnectionType type = ConnectionData.ConnectionType.valueOf(packet.typeName());
            ResourceLocation dimension = level.dimension().location();
            
            // 距离校验（服务端必须校验）
            double distSqr = startPos.distSqr(endPos);
            // The allowed range is the larger of the two endpoints' limits, compared in squared
            // form so no square root is needed. With limits 16 and 32, maxDist is 32, so a
            // 30-block span (distSqr 900) passes against 1024, while a 33-block span (1089) is
            // rejected.
            int maxDist = Math.max(ConnectionManager.getMaxConnectionDistance(level, startPos),
                ConnectionManager.getMaxConnectionDistance(level, endPos));
            if (distSqr > maxDist * maxDist) {
                IEMSMod.LOGGER.warn("客户端连接请求距离超限: {} -> {}, 距离={}", startPos, endPos, Math.sqrt(distSqr));
                return;
            }
            
            // 两端须已加载，且玩家有权编辑
            if (!level.isLoaded(startPos) || !level.isLoaded(endPos)
                    || !level.mayInteract(player, startPos) || !level.mayInteract(player, endPos)) {
                IEMSMod.LOGGER.warn("客户端连接请求位置未加载或无权编辑: {} -> {}", startPos, endPos);
                return;
            }
            
            // 使用服务端存储添加连接
            ConnectionStorage storage = ConnectionManager.getServerStorage();
            // The storage reference is cached in ConnectionManager. On a miss it is fetched from
            // the server and cached, so later requests reuse it.
            if (storage == null) {
                storage = ConnectionStorage.getServerStorage(level.getServer());
                ConnectionManager.setServerStorage(storage);
            }
            
            if (storage != null) {
                // Client sync and energy-grid registration happen only when addConnection returns
                // true. When it returns false, which the log treats as already present or failed,
                // nothing is sent or registered.
                boolean added = storage.addConnection(startPos, endPos, type, dimension);
                if (added && level.getServer() != null) {
                    // 同步到所有客户端
                    ConnectionManager.syncConnectionToAllClients(startPos, endPos, type, dimension, level.getServer());
                    
                    // 注册到能量网络
                    EnergyGrid.getInstance().addConnection(level, startPos, endPos);
                    
                    IEMSMod.LOGGER.info("服务端处理客户端连接请求成功: {} -> {}", startPos, endPos);
                } else {
                    IEMSMod.LOGGER.warn("连接已存在或添加失败: {} -> {}", startPos, endPos);
                }
            } else {
                IEMSMod.LOGGER.error("无法获取服务端存储，连接请求失败");
            }
        });
    }
    
    // ==================== Server -> Client 处理器 ====================
    
    /**
     * 处理服务端发送的连接同步包（网络线程）
     */
    private static void handleConnectionSync(ConnectionSyncPayload packet, IPayloadContext context) {
        // 切换到主线程执行业务逻辑
        context.enqueueWork(() -> {
            // 清空现有数据
            ConnectionData.clearAll();
            
            // 添加所有连接
            for (ConnectionSyncPayload.ConnectionEntry entry : packet.connections()) {
                // This runs after clearAll, so the packet's list fully replaces the client's
                // connections. An unknown type name throws here, leaving the list only partly
                // rebuilt and the grid state not updated.
                ConnectionData.ConnectionType type = ConnectionData.ConnectionType.valueOf(entry.typeName());
                ConnectionData.addConnectionData(new ConnectionData(
                    entry.start(),
                    entry.end(),
                    type,
                    entry.dimension()
                ));
            }
            
            // 更新电网状态
            ConnectionData.setGridState(packet.hasCore(), packet.isGridShutdown());
            
            IEMSMod.LOGGER.info("已同步 {} 个连接，核心状态：{}, 关停状态：{}",
                packet.connections().size(),
                packet.hasCore(),
                packet.isGridShutdown());
        });
    }
    
    /**
     * 处理服务端发送的添加连接包（网络线程）
     */
    private static void handleConnectionAdd(ConnectionAddPayload packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            ConnectionData.ConnectionType type = ConnectionData.ConnectionType.valueOf(packet.typeName());
            // Adds a single connection without clearing anything, so it builds on the last full
            // sync.
            ConnectionData.addConnection(packet.start(), packet.end(), type, packet.dimension());
            
            IEMSMod.LOGGER.debug("客户端添加连接：{} - {} [{}]",
                packet.start(), packet.end(), packet.dimension());
        });
    }
    
    /**
     * 处理服务端发送的移除连接包（网络线程）
     */
    private static void handleConnectionRemove(ConnectionRemovePayload packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Removal is keyed by one position, whereas adding a connection takes both ends.
            ConnectionData.removeConnection(packet.pos());
            
            IEMSMod.LOGGER.debug("客户端移除连接：{}", packet.pos());
        });
    }
    
    /**
     * 处理服务端发送的电网关停状态包（网络线程）
     */
    private static void handleGridShutdown(GridShutdownPayload packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            IEMSMod.LOGGER.debug("收到电网状态同步：hasCore={}, isShutdown={}, protocol={}/{}, deviceCount={}", 
                packet.hasCore(), packet.isShutdown(), packet.protocolUsed(), packet.protocolTotal(), packet.deviceCount());
            // This uses the five-argument setGridState, so the protocol and device figures are
            // updated as well. The full connection sync passes only the two flags.
            ConnectionData.setGridState(packet.hasCore(), packet.isShutdown(), 
                                      packet.protocolUsed(), packet.protocolTotal(), packet.deviceCount());
        });
    }
    
    /**
     * 处理服务端发送的扩散状态同步包（网络线程）
     */
    private static void handleGradientState(GradientStatePayload packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            IEMSMod.LOGGER.debug("收到扩散状态同步：corePowerStartTime={}, deviceCount={}, powerOffStartTime={}", 
                packet.corePowerStartTime(), packet.deviceReadyTime().size(), packet.powerOffStartTime());
            // Both timer sets come from the same packet and are applied back to back within one
            // queued task.
            ConnectionData.syncGradientState(packet.corePowerStartTime(), packet.deviceReadyTime());
            ConnectionData.syncPowerOffState(packet.powerOffStartTime(), packet.devicePowerOffTime());
        });
    }
    
    /**
     * 处理服务端发送的能量同步包（网络线程）
     */
    private static void handleEnergySync(EnergySyncPayload packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            try {
                // Energy values arrive as decimal strings and are parsed to BigInteger, so totals
                // are not limited to the range of long. A malformed string such as "12a" throws
                // NumberFormatException before setClientEnergy runs, leaving the previous client
                // totals in place.
                BigInteger current = new BigInteger(packet.currentEnergySE());
                BigInteger capacity = new BigInteger(packet.totalCapacitySE());
                ConnectionData.setClientEnergy(current, capacity);
                
                IEMSMod.LOGGER.debug("收到能量同步：{} / {} SE", current, capacity);
            } catch (NumberFormatException e) {
                IEMSMod.LOGGER.warn("能量同步包解析失败：current={}, capacity={}", 
                    packet.currentEnergySE(), packet.totalCapacitySE());
            }
        });
    }
}
