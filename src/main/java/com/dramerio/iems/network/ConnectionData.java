/*
 * Keeps the connection list and the grid state the client shows, all in static fields, while each
 * instance describes one connection and works out where its laser ends are drawn. The setGridState
 * overloads, syncGradientState and syncPowerOffState write the shared state. The progress getters
 * then compare the current wall-clock time with the stored start times to fade each device in or
 * out, and a start time of -1 means no fade is active. Connections are matched as unordered pairs,
 * so A→B and B→A count as one connection.
 */
package com.dramerio.iems.network;

import com.dramerio.iems.IEMSMod;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * 逻辑连接数据记录类
 * 
 * 存储逻辑连接的数据结构（起点、终点、连接类型）
 * 
 * 支持多个连接共享同一个端点（1:N映射关系）
 */
public class ConnectionData {
    /**
     * Copy-on-write list, so the streams in `hasConnection` and `removeIf` work on a snapshot
     * while other threads add or remove entries. Checking for a duplicate and adding are still two
     * separate steps.
     */
    private static final List<ConnectionData> ALL_CONNECTIONS = new CopyOnWriteArrayList<>();
    private static boolean hasCore = false;
    private static boolean gridShutdown = false;
    
    // 客户端能量信息（用于UI显示）
    private static BigInteger clientCurrentEnergy = BigInteger.ZERO;
    /**
     * Set only by `setClientEnergy`, and returned by its getter exactly as stored.
     */
    private static BigInteger clientTotalCapacity = BigInteger.ZERO;
    // 客户端协议信息（用于即时响应）
    private static BigInteger clientProtocolUsed = BigInteger.ZERO;
    /**
     * Protocol values arrive as longs and are widened with `BigInteger.valueOf`, so they are never
     * out of range.
     */
    private static BigInteger clientProtocolTotal = BigInteger.ZERO;
    
    // 客户端设备数量信息（用于客户端过载判定）
    private static int clientConnectedDeviceCount = 0;
    
    // 客户端渐变状态同步（用于即时响应）
    private static long clientCorePowerStartTime = -1;
    /**
     * Keys use the "x,y,z" form from `posToKey`. Values are milliseconds after the core's start
     * time at which the device counts as fully powered.
     */
    private static final ConcurrentHashMap<String, Long> clientDeviceReadyTime = new ConcurrentHashMap<>();
    /**
     * The only place it is used in this class is the width of the power-off fade: each device
     * fades over this many milliseconds once its own delay has passed.
     */
    public static final long GRADIENT_SPEED_MS_PER_BLOCK = 50L; // 激光扩散速度：每方块50ms
    
    // 客户端断电渐变状态同步
    private static long clientPowerOffStartTime = -1;
    /**
     * Same "x,y,z" keys as the ready-time map, mapped to each device's delay after
     * `clientPowerOffStartTime`.
     */
    private static final ConcurrentHashMap<String, Long> clientDevicePowerOffTime = new ConcurrentHashMap<>();
    
    private BlockPos start;
    private BlockPos end;
    private ConnectionType type;
    private ResourceLocation dimension; // 连接所属维度
    
    // 连接类型枚举
    public enum ConnectionType {
        BROADCAST_TO_RELAY,      // 广播 -> 中继
        RELAY_TO_RELAY,          // 中继 -> 中继
        BROADCAST_TO_BROADCAST,  // 广播 -> 广播
        CORE_TO_RELAY,          // 核心 -> 中继
        CORE_TO_BROADCAST,      // 核心 -> 广播
        CORE_TO_CORE            // 核心 -> 核心
    }
    
    public ConnectionData(BlockPos start, BlockPos end, ConnectionType type, ResourceLocation dimension) {
        this.start = start;
        this.end = end;
        this.type = type;
        this.dimension = dimension;
    }
    
    /**
     * 向后兼容：不带维度的构造函数（默认为主世界）
     * @deprecated 使用带维度参数的构造函数
     */
    @Deprecated
    public ConnectionData(BlockPos start, BlockPos end, ConnectionType type) {
        // Fills in the overworld dimension, which is also the default `addConnection` uses when
        // the dimension is null.
        this(start, end, type, ResourceLocation.parse("minecraft:overworld"));
    }
    
    /**
     * 从网络状态同步或存储加载状态
     */
    public static void setGridState(boolean hasCore, boolean gridShutdown) {
        // This form leaves the protocol totals and the device count as they were.
        ConnectionData.hasCore = hasCore;
        ConnectionData.gridShutdown = gridShutdown;
    }
    
    /**
     * 从网络状态同步或存储加载状态（带协议信息）
     */
    public static void setGridState(boolean hasCore, boolean gridShutdown, long protocolUsed, long protocolTotal) {
        ConnectionData.hasCore = hasCore;
        ConnectionData.gridShutdown = gridShutdown;
        ConnectionData.clientProtocolUsed = BigInteger.valueOf(protocolUsed);
        ConnectionData.clientProtocolTotal = BigInteger.valueOf(protocolTotal);
        // 未携带设备数量时默认为 0
        ConnectionData.clientConnectedDeviceCount = 0;
    }

    /**
     * 从网络状态同步或存储加载状态（带协议信息 + 设备数量）
     */
    public static void setGridState(boolean hasCore, boolean gridShutdown, long protocolUsed, long protocolTotal, int connectedDeviceCount) {
        ConnectionData.hasCore = hasCore;
        ConnectionData.gridShutdown = gridShutdown;
        ConnectionData.clientProtocolUsed = BigInteger.valueOf(protocolUsed);
        ConnectionData.clientProtocolTotal = BigInteger.valueOf(protocolTotal);
        ConnectionData.clientConnectedDeviceCount = connectedDeviceCount;
    }

    /**
     * 获取客户端连接设备数量（用于 UI 显示或客户端判定）
     */
    public static int getClientConnectedDeviceCount() {
        return clientConnectedDeviceCount;
    }
    
    /**
     * 设置网络关闭状态（即时响应）
     */
    public static void setGridShutdown(boolean shutdown) {
        ConnectionData.gridShutdown = shutdown;
    }
    
    /**
     * 同步渐变状态（从服务器接收）
     * 
     * @param corePowerStartTime 核心启动时间（服务器时间戳）
     * @param deviceReadyTimeMap 设备就绪时间映射（方块坐标 -> 就绪时间毫秒）
     */
    public static void syncGradientState(long corePowerStartTime, Map<String, Long> deviceReadyTimeMap) {
        // Any negative start time means the core is off. Both the start time and every device
        // entry are cleared, so `getDevicePowerProgress` returns 0 for every device.
        if (corePowerStartTime < 0) {
            // 核心断电，重置状态
            clientCorePowerStartTime = -1;
            clientDeviceReadyTime.clear();
            IEMSMod.LOGGER.debug("收到扩散状态同步：corePowerStartTime=-1，重置客户端状态");
            return;
        }
        
        // 计算核心启动后已经过去的时间
        long serverElapsed = System.currentTimeMillis() - corePowerStartTime;
        
        // 客户端时间轴从核心启动时刻算起，重新同步时激光不重放扩散
        clientCorePowerStartTime = corePowerStartTime;
        
        // When the map is null, the start time still moves but the old device entries stay.
        // Otherwise the map is replaced as a whole, so devices missing from the new map stop
        // getting a progress value.
        if (deviceReadyTimeMap != null) {
            clientDeviceReadyTime.clear();
            for (Map.Entry<String, Long> entry : deviceReadyTimeMap.entrySet()) {
                // 就绪时间与服务端相同，都相对于核心启动时刻
                clientDeviceReadyTime.put(entry.getKey(), entry.getValue());
            }
        }
        
        IEMSMod.LOGGER.debug("已同步扩散状态（时间修正）：serverElapsed={}ms, deviceCount={}, corePowerStartTime={}", 
            serverElapsed, clientDeviceReadyTime.size(), corePowerStartTime);
    }
    
    /**
     * 获取客户端核心启动时间（用于渐变计算）
     */
    public static long getClientCorePowerStartTime() {
        return clientCorePowerStartTime;
    }
    
    /**
     * 获取设备在客户端时间轴上的就绪时间
     */
    public static Long getDeviceReadyTime(BlockPos pos) {
        // A lookup only succeeds if the synced map uses the exact "x,y,z" form that `posToKey`
        // builds.
        return clientDeviceReadyTime.get(posToKey(pos));
    }
    
    private static String posToKey(BlockPos pos) {
        return pos.getX() + "," + pos.getY() + "," + pos.getZ();
    }
    
    /**
     * 同步断电渐变状态（从服务器接收）
     * @param powerOffStartTime 断电开始时间戳
     * @param devicePowerOffTimeMap 设备断电时序 Map（单位：ms）
     */
    public static void syncPowerOffState(long powerOffStartTime, Map<String, Long> devicePowerOffTimeMap) {
        clientPowerOffStartTime = powerOffStartTime;
        // The start time is stored even when it is negative. The device map is filled only when a
        // fade is active and a map was sent; in every other case it is emptied.
        if (powerOffStartTime >= 0 && devicePowerOffTimeMap != null) {
            clientDevicePowerOffTime.clear();
            clientDevicePowerOffTime.putAll(devicePowerOffTimeMap);
            IEMSMod.LOGGER.debug("已同步断电渐变状态：powerOffStartTime={}, deviceCount={}", 
                powerOffStartTime, clientDevicePowerOffTime.size());
        } else {
            clientDevicePowerOffTime.clear();
        }
    }
    
    /**
     * 是否正处于断电渐变中
     * @return 断电开始时间不小于 0 时返回 true
     */
    public static boolean isPoweringOff() {
        return clientPowerOffStartTime >= 0;
    }

    /**
     * 获取客户端断电开始时间
     */
    public static long getClientPowerOffStartTime() {
        return clientPowerOffStartTime;
    }
    
    /**
     * 获取设备的断电延迟时间（ms）
     */
    public static Long getDevicePowerOffDelay(BlockPos pos) {
        return clientDevicePowerOffTime.get(posToKey(pos));
    }
    
    /**
     * 获取设备当前的断电渐变进度（0=刚开始断电，1=已完全断电）
     */
    public static float getDevicePowerOffProgress(BlockPos pos) {
        // With no fade active, devices count as still powered (progress 0).
        if (clientPowerOffStartTime < 0) {
            return 0.0f; // 未在断电状态
        }
        
        Long powerOffDelay = getDevicePowerOffDelay(pos);
        if (powerOffDelay == null) {
            // A device with no delay entry shows as fully off straight away, while the fade runs.
            return 1.0f; // 没有断电时间，默认已断电
        }
        
        long clientElapsed = System.currentTimeMillis() - clientPowerOffStartTime;
        
        // 如果已经过了断电时间+0.05秒，认为完全断电
        if (clientElapsed >= powerOffDelay + GRADIENT_SPEED_MS_PER_BLOCK) {
            return 1.0f;
        }
        
        // 尚未开始断电
        if (clientElapsed <= powerOffDelay) {
            return 0.0f;
        }
        
        // 线性插值（0.05秒渐变时间）
        return (float)(clientElapsed - powerOffDelay) / GRADIENT_SPEED_MS_PER_BLOCK;
    }
    
    /**
     * 重置断电渐变状态
     */
    public static void resetPowerOffState() {
        clientPowerOffStartTime = -1;
        clientDevicePowerOffTime.clear();
    }
    
    /**
     * 获取设备当前的渐变进度（0-1）
     * @param pos 设备位置
     * @return 渐变进度，0=刚开始通电，1=已完全通电
     */
    public static float getDevicePowerProgress(BlockPos pos) {
        // Progress is 0 both when the core is not powered and, just below, when the device is not
        // in the synced map, so callers cannot tell those two cases apart.
        if (clientCorePowerStartTime < 0) {
            return 0.0f; // 未在通电状态
        }
        
        Long readyTime = getDeviceReadyTime(pos);
        if (readyTime == null) {
            return 0.0f; // 设备不在网络中
        }
        
        // A ready time of 0 or less means the device is powered from the start.
        if (readyTime <= 0) {
            return 1.0f; // 已经通电完成
        }
        
        // 核心时间作为基准，设备就绪时间相对于此
        // readyTime > 0 表示这个设备还要等 readyTime 毫秒
        // 已过时间 = current - clientCorePowerStartTime
        long clientElapsed = System.currentTimeMillis() - clientCorePowerStartTime;
        
        // 进度 = 已过时间 / 设备就绪时间
        // 如果已过时间已经超过设备就绪时间，说明已完全通电
        if (clientElapsed >= readyTime) {
            return 1.0f;
        }
        
        // 线性插值
        return (float) clientElapsed / readyTime;
    }
    
    /**
     * 重置渐变状态
     */
    public static void resetGradientState() {
        clientCorePowerStartTime = -1;
        clientDeviceReadyTime.clear();
    }
    
    /**
     * 获取客户端协议使用量（用于即时响应）
     */
    public static BigInteger getClientProtocolUsed() {
        return clientProtocolUsed;
    }
    
    /**
     * 获取客户端协议总量（用于即时响应）
     */
    public static BigInteger getClientProtocolTotal() {
        return clientProtocolTotal;
    }
    
    /**
     * 设置客户端能量（用于UI显示）
     */
    public static void setClientEnergy(BigInteger currentEnergy, BigInteger totalCapacity) {
        clientCurrentEnergy = currentEnergy;
        clientTotalCapacity = totalCapacity;
    }
    
    /**
     * 获取客户端当前能量
     */
    public static BigInteger getClientCurrentEnergy() {
        return clientCurrentEnergy;
    }
    
    /**
     * 获取客户端总容量
     */
    public static BigInteger getClientTotalCapacity() {
        return clientTotalCapacity;
    }
    
    public static boolean hasCore() {
        return hasCore;
    }
    
    public static boolean isGridShutdown() {
        return gridShutdown;
    }
    
    /**
     * Delegates with a null dimension, which `addConnection` turns into the overworld.
     */
    public static boolean addConnection(BlockPos start, BlockPos end, ConnectionType type) {
        return addConnection(start, end, type, null);
    }
    
    /**
     * 添加连接（带维度参数）
     * @param start 起始位置
     * @param end 结束位置
     * @param type 连接类型
     * @param dimension 所属维度（null表示主世界）
     * @return 如果添加成功返回 true
     */
    public static boolean addConnection(BlockPos start, BlockPos end, ConnectionType type, ResourceLocation dimension) {
        // Duplicates are checked in both directions, so adding B→A when A→B exists returns false
        // and leaves the list unchanged.
        if (hasConnection(start, end)) {
            return false;
        }
        
        ResourceLocation dim = dimension != null ? dimension : ResourceLocation.parse("minecraft:overworld");
        ConnectionData connection = new ConnectionData(start, end, type, dim);
        ALL_CONNECTIONS.add(connection);
        return true;
    }
    
    /**
     * Same unordered duplicate check as `addConnection`, but the caller's object is stored as
     * given, with its own dimension and no default applied.
     */
    public static void addConnectionData(ConnectionData connection) {
        if (!hasConnection(connection.start, connection.end)) {
            ALL_CONNECTIONS.add(connection);
        }
    }
    
    public static boolean hasConnection(BlockPos start, BlockPos end) {
        // Matches positions only. Two connections between the same points in different dimensions,
        // or with different types, count as one.
        return ALL_CONNECTIONS.stream()
                .anyMatch(conn -> 
                    (conn.start.equals(start) && conn.end.equals(end)) || 
                    (conn.start.equals(end) && conn.end.equals(start)));
    }
    
    public static void removeConnection(BlockPos pos) {
        // Drops every connection that has this position at either end, for example all the links
        // of a removed device.
        ALL_CONNECTIONS.removeIf(conn -> conn.start.equals(pos) || conn.end.equals(pos));
    }
    
    public static void removeConnection(BlockPos start, BlockPos end) {
        // Removes the pair in either direction, the same way `hasConnection` matches.
        ALL_CONNECTIONS.removeIf(conn -> 
            (conn.start.equals(start) && conn.end.equals(end)) || 
            (conn.start.equals(end) && conn.end.equals(start)));
    }
    
    /**
     * 获取所有连接（服务器端优先使用存储中的连接）
     */
    public static List<ConnectionData> getAllConnections() {
        // 优先从ConnectionStorage获取（服务器端）
        ConnectionStorage serverStorage = ConnectionManager.getServerStorage();
        // When `ConnectionManager.getServerStorage()` returns non-null, its list is returned and
        // the static list here is ignored. Otherwise the caller gets a fresh copy of the static
        // list, so changing that copy does not change the stored connections.
        if (serverStorage != null) {
            return serverStorage.getAllConnections();
        }
        // 如果服务器存储未初始化，返回内存列表
        return new ArrayList<>(ALL_CONNECTIONS);
    }
    
    /**
     * 获取指定维度的所有连接
     */
    public static List<ConnectionData> getAllConnections(ResourceLocation dimension) {
        List<ConnectionData> all = getAllConnections();
        // A null dimension means no filter. The filter uses `equals` on the requested id, so a
        // connection whose dimension was set to null never matches a real dimension.
        if (dimension == null) {
            return all;
        }
        return all.stream()
                .filter(conn -> dimension.equals(conn.dimension))
                .collect(Collectors.toList());
    }
    
    public static void clearAll() {
        ALL_CONNECTIONS.clear();
    }
    
    /**
     * 获取激光起始位置（重载方法）
     * @return 起始位置的世界坐标，Y坐标基于方块类型偏移
     */
    public Vec3 getLaserStart() {
        // With no level, a core end uses the fixed 0.3 height instead of its collision shape.
        return getLaserStart(null);
    }
    
    /**
     * 获取激光起始位置（支持动态计算核心中心位置）
     * @param level 世界对象（用于动态计算核心中心）
     * @return 起始位置的世界坐标，Y坐标基于方块类型偏移
     */
    public Vec3 getLaserStart(Level level) {
        // X and Z are always the block's centre (+0.5); only the height depends on the device type
        // at this end.
        double yOffset = getConnectionPointHeight(start, level, true);
        return new Vec3(
            start.getX() + 0.5,
            start.getY() + yOffset,
            start.getZ() + 0.5
        );
    }
    
    /**
     * 获取激光结束位置（重载方法）
     * @return 结束位置的世界坐标，Y坐标基于方块类型偏移
     */
    public Vec3 getLaserEnd() {
        return getLaserEnd(null);
    }
    
    /**
     * 获取激光结束位置（支持动态计算核心中心位置）
     * @param level 世界对象（用于动态计算核心中心）
     * @return 结束位置的世界坐标，Y坐标基于方块类型偏移
     */
    public Vec3 getLaserEnd(Level level) {
        double yOffset = getConnectionPointHeight(end, level, false);
        return new Vec3(
            end.getX() + 0.5,
            end.getY() + yOffset,
            end.getZ() + 0.5
        );
    }
    
    /**
     * 根据设备类型和位置计算连接点高度偏移
     * 支持非标准尺寸的核心方块（自动偏移到面的中心）
     * @param pos 设备位置
     * @param level 世界对象（用于动态查询核心形状）
     * @param isStart 是起点(true)还是终点(false)
     * @return Y坐标偏移值（相对于方块底部）
     */
    private double getConnectionPointHeight(BlockPos pos, Level level, boolean isStart) {
        // The device kind comes from the connection type and this end's side, not from reading the
        // block in the world.
        DeviceType deviceType = isStart ? getStartDeviceType() : getEndDeviceType();
        
        // 核心设备：根据实际碰撞箱动态计算面中心（微调后的位置）
        boolean isCore = deviceType == DeviceType.CORE;
        // The shape is read only for a core when a level is given. A missing level or an empty
        // collision shape falls through to the fixed offsets below.
        if (isCore && level != null) {
            // 动态读取方块碰撞形状，支持非标准尺寸核心
            BlockState blockState = level.getBlockState(pos);
            VoxelShape collisionShape = blockState.getCollisionShape(level, pos);
            
            if (!collisionShape.isEmpty()) {
                // 获取碰撞箱边界
                double minY = collisionShape.min(Direction.Axis.Y);
                double maxY = collisionShape.max(Direction.Axis.Y);
                // 计算Y轴中心：底部 + (高度 / 2)
                double faceCenter = (minY + maxY) / 2.0;
                // 微调：在面中心的基础上向下偏移 0.1 格，并且不低于底部 0.05 格
                double adjustedCenter = faceCenter - 0.1;
                // The height is 0.1 below the middle of the shape but never lower than 0.05 above
                // its bottom. Example: a full block (0 to 1) gives 0.5 - 0.1 = 0.4, while a slab
                // from 0 to 0.2 gives 0.0, which is raised to 0.05.
                return Math.max(adjustedCenter, minY + 0.05);  // 最低不少于底部稍微向上一点
            }
        }
        // 其他设备：使用偏移值
        switch (deviceType) {
            case CORE:
                return 0.3;  // 无世界对象或碰撞箱为空时的后备
            case RELAY:
                return 10.75;
            case BROADCAST:
                return 8.0;
            default:
                return 0.5;  // 备选方案
        }
    }
    
    /**
     * 根据连接类型推断起点设备类型
     */
    private DeviceType getStartDeviceType() {
        // The first word of each type name gives the start device. Every constant is listed, so
        // the default branch only guards against new types.
        switch (type) {
            case BROADCAST_TO_RELAY:
            case BROADCAST_TO_BROADCAST:
                return DeviceType.BROADCAST;
            case RELAY_TO_RELAY:
                return DeviceType.RELAY;
            case CORE_TO_RELAY:
            case CORE_TO_BROADCAST:
            case CORE_TO_CORE:
                return DeviceType.CORE;
            default:
                return DeviceType.RELAY;
        }
    }
    
    /**
     * 根据连接类型推断终点设备类型
     */
    private DeviceType getEndDeviceType() {
        // The last word of each type name gives the end device, mirroring `getStartDeviceType`.
        switch (type) {
            case BROADCAST_TO_RELAY:
            case RELAY_TO_RELAY:
                return DeviceType.RELAY;
            case BROADCAST_TO_BROADCAST:
                return DeviceType.BROADCAST;
            case CORE_TO_RELAY:
                return DeviceType.RELAY;
            case CORE_TO_BROADCAST:
                return DeviceType.BROADCAST;
            case CORE_TO_CORE:
                return DeviceType.CORE;
            default:
                return DeviceType.RELAY;
        }
    }
    
    /**
     * 设备类型枚举（用于连接点计算）
     */
    private enum DeviceType {
        CORE,        // 核心
        RELAY,       // 中继器
        BROADCAST    // 广播器
    }
    
    public BlockPos getStart() {
        return start;
    }
    
    public BlockPos getEnd() {
        return end;
    }
    
    public ConnectionType getType() {
        return type;
    }
    
    public ResourceLocation getDimension() {
        return dimension;
    }
    
    /**
     * The only mutable field. Changing it affects the filter in
     * `getAllConnections(ResourceLocation)` but not the duplicate checks, which look only at
     * positions.
     */
    public void setDimension(ResourceLocation dimension) {
        this.dimension = dimension;
    }
}
