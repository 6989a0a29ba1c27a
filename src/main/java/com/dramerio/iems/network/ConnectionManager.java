/*
 * Runs the two-click flow that links energy devices and keeps clients in step with it.
 * startConnecting stores one start position and forces its chunk. tryConnect then checks the
 * clicked pair, orders the two ends, picks a connection type, saves the link on whichever side it
 * runs, adds it to EnergyGrid and ends connecting mode through cancelConnecting.
 * cleanupConnectionsOnBreak undoes the links of a removed device, and the sync methods send
 * payloads to every online player. The start position and the server ConnectionStorage are static
 * fields, so one pending start is held per process and the storage is filled in lazily on first
 * need.
 */
package com.dramerio.iems.network;

import com.dramerio.iems.IEMSMod;
import com.dramerio.iems.blocks.EnergyRelayBlock;
import com.dramerio.iems.blocks.GridCoreBlock;
import com.dramerio.iems.blocks.entity.EnergyBroadcastTowerBlockEntity;
import com.dramerio.iems.blocks.entity.EnergyConnectionManager;
import com.dramerio.iems.blocks.entity.EnergyRelayBlockEntity;
import com.dramerio.iems.blocks.entity.EnergyStorageBlockEntity;
import com.dramerio.iems.client.EnergyOverlayRenderer;
import com.dramerio.iems.energy.EnergyGrid;
import com.dramerio.iems.energy.GridCoreRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * 连接管理器 - 统一处理所有连接相关逻辑
 * 只负责核心逻辑，不包含渲染代码
 */
public class ConnectionManager {
    
    // 当前连接模式的起始位置
    private static BlockPos connectingStartPos = null;
    
    // 服务端连接存储（单人模式或专用服务器）
    private static ConnectionStorage serverStorage = null;
    
    /**
     * 设置服务端存储
     */
    public static void setServerStorage(ConnectionStorage storage) {
        // Installs the storage that tryConnect and cleanupConnectionsOnBreak write to.
        // cleanupConnectionsOnBreak never fetches storage itself, so it only works once this
        // method or a server-side tryConnect has set the field.
        serverStorage = storage;
        IEMSMod.LOGGER.info("已初始化连接持久化存储");
    }
    
    /**
     * 获取服务端存储
     */
    public static ConnectionStorage getServerStorage() {
        // Returns null until storage has been set, so every caller here checks for null before
        // using it.
        return serverStorage;
    }
    
    /**
     * 强制加载区块
     */
    public static void forceLoadChunk(Level level, BlockPos pos) {
        if (level instanceof ServerLevel serverLevel) {
            // Shifting right by 4 floor-divides block coordinates into chunk coordinates,
            // negatives included: x = 37 gives chunk 2, and x = -1 gives chunk -1. On a client
            // level nothing happens.
            serverLevel.setChunkForced(pos.getX() >> 4, pos.getZ() >> 4, true);
            IEMSMod.LOGGER.debug("强制加载区块: {}, chunk ({},{})", pos, pos.getX() >> 4, pos.getZ() >> 4);
        }
    }
    
    /**
     * 释放区块
     */
    public static void releaseChunk(Level level, BlockPos pos) {
        if (level instanceof ServerLevel serverLevel) {
            // Uses the same division by 16 as forceLoadChunk, so it clears the flag on the chunk
            // that call set. Client levels are ignored.
            serverLevel.setChunkForced(pos.getX() >> 4, pos.getZ() >> 4, false);
            IEMSMod.LOGGER.debug("释放区块强制加载: {}", pos);
        }
    }
    
    /**
     * 获取当前连接模式的起始位置
     */
    public static BlockPos getConnectingStartPos() {
        return connectingStartPos;
    }
    
    /**
     * 开始连接模式
     */
    public static void startConnecting(BlockPos pos, int maxDistance, Player player) {
        // 如果已有起点，先释放区块（核心区块保持加载，与 cancelConnecting 相同）
        if (connectingStartPos != null && !connectingStartPos.equals(EnergyGrid.getInstance().getCorePos())) {
            // A second start click replaces the first, so the old start's chunk is unforced first,
            // unless it is the grid core's position. A null core position never equals the start,
            // so the release runs.
            releaseChunk(player.level(), connectingStartPos);
        }
        
        connectingStartPos = pos;
        // 使用 setChunkForced 强制加载区块，避免连接时卸载
        forceLoadChunk(player.level(), pos);
        IEMSMod.LOGGER.debug("连接管理器：已进入连接模式，位置：{}", pos);
        
        // 通知覆盖层渲染器
        EnergyOverlayRenderer.setConnectingMode(true, pos, maxDistance);
        
        // The true argument shows the hint in the action bar instead of in chat.
        player.displayClientMessage(
            Component.literal("§b 已进入连接模式，右键另一个中继器或广播塔完成连接"),
            true
        );
    }
    
    /**
     * 取消连接模式
     */
    public static void cancelConnecting(Player player) {
        // Same as the two-argument form with the cancel message shown.
        cancelConnecting(player, true);
    }
    
    /**
     * 取消连接模式（可选择是否显示消息）
     * @param player 玩家
     * @param showMessage 是否显示"已取消连接"消息
     */
    public static void cancelConnecting(Player player, boolean showMessage) {
        IEMSMod.LOGGER.debug("连接管理器：取消连接模式，当前起点：{}", connectingStartPos);
        
        // 如果起点有区块强制加载，释放它
        if (connectingStartPos != null) {
            // 检查该位置是否是核心方块（核心区块保持加载）
            EnergyGrid grid = EnergyGrid.getInstance();
            // With no core, corePos is null and the start chunk is always released. Only the
            // core's own chunk is left forced.
            BlockPos corePos = grid.getCorePos();
            
            // 如果该位置是核心方块，不要释放区块
            if (corePos == null || !corePos.equals(connectingStartPos)) {
                releaseChunk(player.level(), connectingStartPos);
            }
        }
        
        // Reset even when no start was set, so calling this again does no further work.
        connectingStartPos = null;
        EnergyOverlayRenderer.setConnectingMode(false, null, 0);
        
        // tryConnect passes false on its failure and success paths because it shows its own
        // message instead.
        if (showMessage) {
            player.displayClientMessage(
                Component.literal("§c 已取消连接模式"),
                true
            );
        }
    }
    
    /**
     * 尝试建立连接
     * @return true 如果连接成功
     */
    public static boolean tryConnect(Level level, Player player, BlockPos clickPos, BlockPos targetPos) {
        // 1. 检查是否连接到自身
        if (clickPos.equals(targetPos)) {
            // Clicking the start block again ends connecting mode and frees its chunk, like the
            // range and duplicate failures.
            player.displayClientMessage(
                Component.literal("§c 不能连接到自身！"),
                true
            );
            // 连接失败，取消连接模式并释放区块
            cancelConnecting(player, false);
            return false;
        }
        
        // 2. 检查目标是否是有效的能源设备
        BlockEntity targetBE = level.getBlockEntity(targetPos);
        // clickPos is the start device and targetPos the other end; both block entities are read
        // once and reused for the validity checks and the type checks.
        BlockEntity clickBE = level.getBlockEntity(clickPos);
        
        boolean isTargetValid = false;
        boolean isClickValid = false;
        
        // A position counts as a device if its block entity is a relay, broadcast tower or
        // storage, or if isCoreBlock accepts it; the core test does not need a block entity.
        if (targetBE instanceof EnergyRelayBlockEntity || 
            targetBE instanceof EnergyBroadcastTowerBlockEntity ||
            targetBE instanceof EnergyStorageBlockEntity ||
            isCoreBlock(level, targetPos)) {
            isTargetValid = true;
        }
        
        if (clickBE instanceof EnergyRelayBlockEntity || 
            clickBE instanceof EnergyBroadcastTowerBlockEntity ||
            clickBE instanceof EnergyStorageBlockEntity ||
            isCoreBlock(level, clickPos)) {
            isClickValid = true;
        }
        
        // On these two failures connecting mode stays on and the start chunk stays forced, so the
        // player can click another target. Every other failure calls cancelConnecting.
        if (!isTargetValid) {
            player.displayClientMessage(
                Component.literal("§c 目标不是有效的能源设备！"),
                true
            );
            return false;
        }
        
        if (!isClickValid) {
            player.displayClientMessage(
                Component.literal("§c 起点不是有效的能源设备！"),
                true
            );
            return false;
        }
        
        // 3. 检查距离限制（根据起始设备类型确定最大距离）
        int maxDistance = getMaxConnectionDistance(level, clickPos);
        
        // Squared distances are compared, so no square root is needed. With a limit of 50 the
        // bound is 2500; ends 30 and 40 blocks apart on two axes give 900 + 1600 = 2500, which
        // passes because only a strictly greater value fails. The limit comes from the start
        // device, not the target.
        double distanceSqr = clickPos.distSqr(targetPos);
        if (distanceSqr > maxDistance * maxDistance) {
            player.displayClientMessage(
                Component.literal("§c 距离太远！起始设备最大距离：" + maxDistance + "格"),
                true
            );
            // 连接失败，取消连接模式并释放区块
            cancelConnecting(player, false);
            return false;
        }
        
        // 4. 检查是否已有连接
        if (ConnectionData.hasConnection(clickPos, targetPos)) {
            // A pair already present in ConnectionData in either order of the arguments is
            // reported and ends connecting mode.
            player.displayClientMessage(
                Component.literal("§c 这两个设备已经连接了！"),
                true
            );
            cancelConnecting(player, false);
            return false;
        }
        
        // 5. 确定连接类型
        boolean clickIsCore = isCoreBlock(level, clickPos);
        boolean targetIsCore = isCoreBlock(level, targetPos);
        boolean clickIsBroadcast = clickBE instanceof EnergyBroadcastTowerBlockEntity;
        boolean targetIsBroadcast = targetBE instanceof EnergyBroadcastTowerBlockEntity;
        boolean clickIsRelay = clickBE instanceof EnergyRelayBlockEntity;
        boolean targetIsRelay = targetBE instanceof EnergyRelayBlockEntity;

        BlockPos startPos, endPos;
        ConnectionData.ConnectionType type;
        
        // Orders the ends so a core is always the start of a core link and a broadcast tower the
        // start of a broadcast-to-relay link, whichever was clicked first. For example, relay then
        // core gives startPos = core, endPos = relay, CORE_TO_RELAY. Two cores, or a core with a
        // storage block, fall into CORE_TO_CORE in click order.
        if (clickIsCore || targetIsCore) {
            // 核心相关连接
            if (clickIsCore && targetIsRelay) {
                startPos = clickPos;
                endPos = targetPos;
                type = ConnectionData.ConnectionType.CORE_TO_RELAY;
            } else if (clickIsRelay && targetIsCore) {
                startPos = targetPos;
                endPos = clickPos;
                type = ConnectionData.ConnectionType.CORE_TO_RELAY;
            } else if (clickIsCore && targetIsBroadcast) {
                startPos = clickPos;
                endPos = targetPos;
                type = ConnectionData.ConnectionType.CORE_TO_BROADCAST;
            } else if (clickIsBroadcast && targetIsCore) {
                startPos = targetPos;
                endPos = clickPos;
                type = ConnectionData.ConnectionType.CORE_TO_BROADCAST;
            } else {
                startPos = clickPos;
                endPos = targetPos;
                type = ConnectionData.ConnectionType.CORE_TO_CORE;
            }
        } else {
            // 中继器/广播塔之间的连接
            if (clickIsBroadcast && targetIsRelay) {
                startPos = clickPos;
                endPos = targetPos;
                type = ConnectionData.ConnectionType.BROADCAST_TO_RELAY;
            } else if (clickIsRelay && targetIsBroadcast) {
                startPos = targetPos;
                endPos = clickPos;
                type = ConnectionData.ConnectionType.BROADCAST_TO_RELAY;
            } else if (clickIsRelay && targetIsRelay) {
                startPos = clickPos;
                endPos = targetPos;
                type = ConnectionData.ConnectionType.RELAY_TO_RELAY;
            } else if (clickIsBroadcast && targetIsBroadcast) {
                startPos = clickPos;
                endPos = targetPos;
                type = ConnectionData.ConnectionType.BROADCAST_TO_BROADCAST;
            } else {
                // 未知情况，默认中继器连接
                startPos = clickPos;
                // Pairs that include a storage block and no core reach this branch and are stored
                // as RELAY_TO_RELAY in click order.
                endPos = targetPos;
                type = ConnectionData.ConnectionType.RELAY_TO_RELAY;
            }
        }
        
        // 6. 两边都正常，确定连接
        double actualDistance = Math.sqrt(distanceSqr);
        // The success message and log come before saving, so they appear even when the store later
        // reports the link as already present.
        player.displayClientMessage(
            Component.literal("§a 连接成功！长度：" + String.format("%.1f", actualDistance) + "格"),
            true
        );
        IEMSMod.LOGGER.debug("连接成功：{} - {}, 距离：{}格", clickPos, targetPos, String.format("%.1f", actualDistance));
        
        // 7. 保存连接并强制加载区块
        ResourceLocation dimension = level.dimension().location();
        // Reports whether this side's store took the new link, and decides whether EnergyGrid is
        // updated below.
        boolean added = false;
        
        // On a client the link goes straight into the ConnectionData memory store, and the server
        // side then has to store it as well.
        if (level.isClientSide) {
            // 客户端：保存到内存
            added = ConnectionData.addConnection(startPos, endPos, type, dimension);
            IEMSMod.LOGGER.debug("客户端：已保存连接到内存");
            
            // 如果是单人模式，需要调用服务端逻辑保存到存储
            Minecraft mc = Minecraft.getInstance();
            // Non-null only when an integrated server runs in this process; the client then
            // reaches it directly instead of sending a request packet.
            IntegratedServer server = mc.getSingleplayerServer();
            if (server != null) {
                // execute queues the work on the server thread, so chunk forcing and storage
                // writes happen there. added on this path still reflects only the client memory
                // store.
                server.execute(() -> {
                    ServerLevel serverLevel = server.getLevel(level.dimension());
                    forceLoadChunk(serverLevel, startPos);
                    forceLoadChunk(serverLevel, endPos);
                    
                    ConnectionStorage storage = getServerStorage();
                    if (storage == null) {
                        // Fetched and cached in the static field on first use, so later calls skip
                        // the lookup.
                        storage = ConnectionStorage.getServerStorage(server);
                        setServerStorage(storage);
                    }
                    if (storage != null) {
                        boolean serverAdded = storage.addConnection(startPos, endPos, type, dimension);
                        if (serverAdded) {
                            // 同步到所有客户端（单人模式也需要同步）
                            syncConnectionToAllClients(startPos, endPos, type, dimension, server);
                        }
                    }
                });
            } else {
                // 多人游戏：请求服务端保存连接
                PacketDistributor.sendToServer(
                    new C2SConnectionRequestPayload(startPos, endPos, type.name()));
            }
        } else {
            // 服务端：保存到持久化存储并强制加载区块
            forceLoadChunk(level, startPos);
            // Both ends stay forced so the linked chunks stay loaded; no method in this class
            // unforces a saved end, and the start is left forced by the ending below.
            forceLoadChunk(level, endPos);
            
            if (serverStorage == null) {
                // Same lazy fetch and cache as the integrated-server task.
                serverStorage = ConnectionStorage.getServerStorage(level.getServer());
            }
            if (serverStorage != null) {
                // Clients are notified only when the store took the link, so a duplicate is not
                // broadcast again.
                added = serverStorage.addConnection(startPos, endPos, type, dimension);
                
                // 如果成功添加，同步到所有客户端
                if (added && level.getServer() != null) {
                    syncConnectionToAllClients(startPos, endPos, type, dimension, level.getServer());
                }
            } else {
                // 后备方案：仅保存到内存
                added = ConnectionData.addConnection(startPos, endPos, type, dimension);
            }
        }
        
        // With an integrated server this uses the client memory result, while the queued server
        // task stores and syncs on its own.
        if (added) {
            IEMSMod.LOGGER.debug("已保存连接：{} - {}, 类型：{}", startPos, endPos, type);
            
            // 8. 更新 EnergyGrid
            EnergyGrid grid = EnergyGrid.getInstance();
            // The grid is handed the ordered ends, so a core is always passed as startPos.
            grid.addConnection(level, startPos, endPos);
            IEMSMod.LOGGER.debug("已添加到 EnergyGrid：{} 和 {}", startPos, endPos);
        } else {
            IEMSMod.LOGGER.warn("连接已存在，未保存：{} - {}", startPos, endPos);
        }
        
        // Connecting mode always ends after a completed attempt, whether or not anything was
        // saved. The start is now an end of the connection, so its chunk stays forced.
        connectingStartPos = null;
        cancelConnecting(player, false);  // 取消连接模式但不显示"已取消连接"消息
        // Returns true for any attempt that passed validation, including one the store rejected as
        // a duplicate; the result cannot tell these apart.
        return true;
    }
    
    /**
     * 是否正在连接中
     */
    public static boolean isConnecting() {
        // Reads the single static start, so it is true while any pending connection exists in this
        // process.
        return connectingStartPos != null;
    }
    
    /**
     * 同步连接添加请求到所有客户端
     */
    public static void syncConnectionToAllClients(BlockPos start, BlockPos end, ConnectionData.ConnectionType type, 
            ResourceLocation dimension, MinecraftServer server) {
        // Without a server nothing is sent.
        if (server == null) return;
        
        // The type travels as its enum name and is rebuilt from that string by the receiver.
        ConnectionAddPayload packet = new ConnectionAddPayload(start, end, type.name(), dimension);
        
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            player.connection.send(packet);
        }
    }
    
    /**
     * 同步停机状态到所有客户端（通知停机/恢复）
     */
    public static void syncGridShutdownToAllClients(boolean hasCore, boolean isShutdown, MinecraftServer server) {
        if (server == null) return;
        
        // Protocol use, capacity and device count are read from the grid once, so every player
        // gets the same snapshot.
        EnergyGrid grid = EnergyGrid.getInstance();
        long protocolUsed = grid.getProtocolUsed().longValueExact();
        long protocolTotal = grid.getProtocolTotal().longValueExact();
        int deviceCount = grid.getConnectedDeviceCount();
        
        GridShutdownPayload packet = 
            new GridShutdownPayload(hasCore, isShutdown, protocolUsed, protocolTotal, deviceCount);
        
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            player.connection.send(packet);
        }
    }
    
    /**
     * 同步扩散式开机状态到所有客户端
     */
    public static void syncGradientStateToAllClients(MinecraftServer server) {
        if (server == null) return;
        
        EnergyGrid grid = EnergyGrid.getInstance();
        
        // 收集扩散状态数据
        long corePowerStartTime = grid.getCorePowerStartTime();
        Map<String, Long> deviceReadyTime = grid.getDeviceReadyTimeMap();
        long powerOffStartTime = grid.getPowerOffStartTime();
        Map<String, Long> devicePowerOffTime = grid.getDevicePowerOffTimeMap();
        
        GradientStatePayload packet = 
            new GradientStatePayload(
                corePowerStartTime, deviceReadyTime, powerOffStartTime, devicePowerOffTime);
        
        // The maps are passed to the payload as EnergyGrid returns them, and one packet object
        // goes to every player.
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            player.connection.send(packet);
        }
        
        // Only the number of ready-time entries is logged, not the map contents.
        IEMSMod.LOGGER.debug("已广播扩散状态到所有客户端：corePowerStartTime={}, deviceCount={}, powerOffStartTime={}",
            corePowerStartTime, deviceReadyTime.size(), powerOffStartTime);
    }
    
    /**
     * 同步所有连接到指定玩家
     */
    public static void syncAllConnectionsToPlayer(ServerPlayer player, List<ConnectionData> connections,
                                                   boolean hasCore, boolean isGridShutdown) {
        // 转换连接列表
        List<ConnectionSyncPayload.ConnectionEntry> entries = new ArrayList<>();
        // Each ConnectionData becomes an entry carrying both ends, the type name and the
        // dimension; an empty list gives an empty sync packet.
        for (ConnectionData conn : connections) {
            entries.add(new ConnectionSyncPayload.ConnectionEntry(
                conn.getStart(), conn.getEnd(), conn.getType().name(), conn.getDimension()));
        }
        
        // 发送连接同步包
        ConnectionSyncPayload packet = new ConnectionSyncPayload(entries, hasCore, isGridShutdown);
        // The connection list is sent before the grid state packet on the same connection, so this
        // player gets them in that order.
        player.connection.send(packet);
        
        // 发送能源和状态同步包
        EnergyGrid grid = EnergyGrid.getInstance();
        long protocolUsed = grid.getProtocolUsed().longValue();
        long protocolTotal = grid.getProtocolTotal().longValue();
        GridShutdownPayload statePacket = 
            new GridShutdownPayload(hasCore, isGridShutdown, protocolUsed, protocolTotal,
                grid.getConnectedDeviceCount());
        player.connection.send(statePacket);
    }
    
    /**
     * 同步连接移除请求到所有客户端
     */
    public static void syncRemoveConnectionToAllClients(BlockPos pos, MinecraftServer server) {
        if (server == null) return;
        
        // Only the position is sent, matching how cleanupConnectionsOnBreak removes every
        // connection at one position.
        ConnectionRemovePayload packet = new ConnectionRemovePayload(pos);
        
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            player.connection.send(packet);
        }
    }
    
    /**
     * 清空所有客户端连接（核心破坏时调用）
     */
    public static void syncClearAllConnectionsToAllClients(MinecraftServer server) {
        if (server == null) return;
        
        // 发送空的连接同步包来清空所有客户端的连接
        ConnectionSyncPayload packet = new ConnectionSyncPayload(Collections.emptyList(), false, false);
        
        // The empty list goes with hasCore false and shutdown false, the state of a grid without a
        // core.
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            player.connection.send(packet);
        }
        
        IEMSMod.LOGGER.info("已同步清空所有客户端连接（核心破坏）");
    }
    
    /**
     * 同步能源给所有客户端
     */
    public static void syncEnergyToAllClients(String currentEnergySE, String totalCapacitySE, MinecraftServer server) {
        if (server == null) return;
        
        EnergySyncPayload packet = 
            new EnergySyncPayload(currentEnergySE, totalCapacitySE);
        
        // The energy values are strings and are passed to the payload unchanged.
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            player.connection.send(packet);
        }
    }
    
    /**
     * 连接系统提示（客户端）
     * 连接数据已经持久化存储，不需要从 chunk 读取
     */
    public static void scanAndRebuildConnections(Level level) {
        // Only logs on the client. On a server level it does nothing, and no connections are read
        // or rebuilt.
        if (level.isClientSide) {
            IEMSMod.LOGGER.info("===== 连接系统提示 =====");
            IEMSMod.LOGGER.info("连接数据已持久化存储在世界存档中");
            IEMSMod.LOGGER.info("存储位置：世界存档/data/iems_connections.dat");
            IEMSMod.LOGGER.info("提示：多人游戏中连接数据会自动同步");
            IEMSMod.LOGGER.info("========================");
        }
    }
    
    /**
     * 判断是否是核心方块
     */
    private static boolean isCoreBlock(Level level, BlockPos pos) {
        // A null level or position means not a core, so callers need no guard.
        if (level == null || pos == null) {
            return false;
        }
        
        // 先检查 EnergyGrid 中注册的核心位置
        EnergyGrid grid = EnergyGrid.getInstance();
        // Three checks run in order: the grid's registered core, then GridCoreRegistry, then the
        // block actually at the position. The first match returns true.
        if (grid.hasCore()) {
            BlockPos registeredCorePos = grid.getCorePos();
            if (registeredCorePos != null && registeredCorePos.equals(pos)) {
                return true;
            }
        }
        
        // 再检查 GridCoreRegistry
        if (GridCoreRegistry.isCoreRegistered(pos)) {
            return true;
        }
        
        // Any exception while reading the block is logged and answered with false.
        try {
            // 最后检查方块类型（可能方块还没被注册，但确实是核心方块）
            BlockState blockState = level.getBlockState(pos);
            if (blockState == null) {
                return false;
            }
            
            Block block = blockState.getBlock();
            if (block == null) {
                return false;
            }
            
            // 检查是否是 GridCoreBlock 实例
            return block instanceof GridCoreBlock;
        } catch (Exception e) {
            // 读取方块状态出错时返回 false
            IEMSMod.LOGGER.warn("检查核心方块时发生异常：{} - {}", pos, e.getMessage());
            return false;
        }
    }
    
    /**
     * 根据起始设备类型获取最大连接距离
     * @param level 世界
     * @param pos 起始设备位置
     * @return 最大连接距离（格）
     */
    public static int getMaxConnectionDistance(Level level, BlockPos pos) {
        // The block entity checks run before the core check, so a relay block entity gets the
        // relay limit even at a position the registries list as a core.
        BlockEntity be = level.getBlockEntity(pos);
        
        // 中继器：最大500格
        if (be instanceof EnergyRelayBlockEntity) {
            return EnergyRelayBlock.MAX_CONNECTION_DISTANCE;
        }
        
        // 广播塔：最大50格
        if (be instanceof EnergyBroadcastTowerBlockEntity) {
            // Broadcast towers use a fixed 50, the same value as the fallback for storage and
            // other devices.
            return 50;
        }
        
        // 核心：最大1500格
        if (isCoreBlock(level, pos)) {
            return GridCoreBlock.MAX_CONNECTION_DISTANCE;
        }
        
        // 默认最大距离（其他设备）
        return 50;
    }
    
    /**
     * 当设备破坏/爆炸时，清理相关连接
     * @param level 世界
     * @param pos 被破坏的方块位置
     * @param deviceName 设备名称（用于日志）
     */
    public static void cleanupConnectionsOnBreak(Level level, BlockPos pos, String deviceName) {
        IEMSMod.LOGGER.debug("{} 被破坏/爆炸：{}", deviceName, pos);
        
        // On a client only the memory links are dropped; the server path does the rest and sends
        // the removal to clients.
        if (level.isClientSide) {
            // 客户端：清理内存中的连接
            ConnectionData.removeConnection(pos);
            IEMSMod.LOGGER.debug("客户端：已清理 {} 的内存连接", deviceName);
        } else {
            // 服务端：清理持久化存储并通知客户端
            ConnectionStorage storage = getServerStorage();
            // Uses the static storage without the lazy fetch tryConnect does.
            if (storage != null) {
                // 步骤1：获取所有需要清理的连接，并缓存连接信息和设备连接状态
                List<ConnectionData> relatedConnections = storage.getConnectionsAt(pos);
                
                // 缓存连接信息和设备连接状态（在网络拓扑改变之前）
                List<ConnectionRemovalInfo> removalInfos = new ArrayList<>();
                // Core reachability of both ends is recorded before anything is removed, because
                // removal changes what isConnectedToCore answers.
                for (ConnectionData conn : relatedConnections) {
                    // The other end is whichever end is not the broken block, so from is always
                    // pos.
                    BlockPos otherEnd = conn.getStart().equals(pos) ? conn.getEnd() : conn.getStart();
                    
                    // 记录设备连接状态（在网络拓扑改变之前）
                    boolean fromWasConnected = EnergyGrid.getInstance().isConnectedToCore(level, pos);
                    boolean toWasConnected = EnergyGrid.getInstance().isConnectedToCore(level, otherEnd);
                    
                    removalInfos.add(new ConnectionRemovalInfo(pos, otherEnd, fromWasConnected, toWasConnected));
                }
                
                // 步骤2：从 ConnectionData 内存存储中移除
                ConnectionData.removeConnection(pos);
                
                // 步骤3：从持久化存储中移除
                storage.removeConnectionsAt(pos);
                
                // 步骤4：清理 EnergyConnectionManager 缓存
                EnergyConnectionManager.getInstance().clearCache();
                
                // By this point the memory store, storage and EnergyConnectionManager cache have
                // dropped the links, so the logged count is the count after removal.
                IEMSMod.LOGGER.debug("服务端：已清理 {} 的连接，清理后连接数：{}", deviceName, storage.getConnectionCount());
                
                // 步骤5：逐个清理 EnergyGrid 中的连接，传入两端移除后是否仍连接到核心
                for (ConnectionRemovalInfo info : removalInfos) {
                    // Each end is checked again after removal, and the core's own position always
                    // counts as connected. For example, breaking a relay whose only link went to
                    // the core gives toStillConnected = true from the equality test, while
                    // fromStillConnected depends on isConnectedToCore.
                    boolean fromStillConnected = info.from.equals(EnergyGrid.getInstance().getCorePos()) ||
                                                 EnergyGrid.getInstance().isConnectedToCore(level, info.from);
                    boolean toStillConnected = info.to.equals(EnergyGrid.getInstance().getCorePos()) ||
                                               EnergyGrid.getInstance().isConnectedToCore(level, info.to);
                                               
                    // Each end gets its before and after flags, so EnergyGrid can react to a
                    // change in its reachability.
                    EnergyGrid.getInstance().removeConnection(
                        level,
                        info.from,
                        info.to,
                        info.fromWasConnected,
                        info.toWasConnected,
                        fromStillConnected,
                        toStillConnected
                    );
                }
            } else {
                // Without storage nothing is removed on the server, but clients are still told to
                // drop links at pos below.
                IEMSMod.LOGGER.warn("服务端：serverStorage 为 null，无法清理 {} 的连接！", deviceName);
            }
            
            // 步骤6：同步到客户端
            if (level.getServer() != null) {
                // Sent whether or not storage existed, so clients always drop their links at this
                // position.
                syncRemoveConnectionToAllClients(pos, level.getServer());
                IEMSMod.LOGGER.debug("服务端：已同步 {} 的连接移除到客户端", deviceName);
            }
        }
    }
    
    /**
     * 用于存储连接移除信息的内部类
     */
    private record ConnectionRemovalInfo(
        BlockPos from,
        BlockPos to,
        boolean fromWasConnected,
        boolean toWasConnected
    ) {}
}
