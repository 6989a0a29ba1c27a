/*
 * Keeps one shared registry of broadcast towers and of the FE devices found around them. The
 * registry is a map of tower position to tower level, plus a list of marked device targets. Each
 * accepted server-side tick call advances a counter and, every 20 calls, rebuilds the whole target
 * list by scanning every registered tower. Every call then prunes targets that are unloaded or
 * lost their energy capability, and towers that are unloaded or lost their block entity. Callers
 * then pick targets near a core with getPoweredTargets and scale power by
 * calculatePowerAttenuation.
 */
package com.dramerio.iems.energy;

import com.dramerio.iems.IEMSMod;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;

/**
 * FE 设备扫描器
 * 管理广播塔标记的所有 FE 设备，提供扫描、范围计算和电力分配功能
 * 
 * 功能：
 * - 扫描广播塔周围方圆 3 格的 FE 设备（功率衰减型广播塔）
 * - 设备与核心直接相连时直接接收电力
 * - 功率衰减：距离核心 1 格时为 100%，2 格时为 2/3，3 格时为 1/3
 * 
 * 线程安全：使用 ConcurrentHashMap 和 Collections.synchronizedList 保证线程安全
 * 
 */
public class ForgeEnergyScanner {
    
    /**
     * 最大功率覆盖范围（曼哈顿距离）
     * 广播塔功率覆盖范围为 3 格
     */
    public static final int MAX_POWER_RANGE = 3;
    
    /** 单例实例 */
    private static volatile ForgeEnergyScanner instance;
    
    /** 广播塔位置集合 */
    private final Map<BlockPos, BroadcastTowerInfo> broadcastTowerPositions;
    
    /** 已标记的所有 FE 设备 */
    private final List<BETarget> markedTargets;
    
    /** 全量扫描间隔（tick） */
    private static final int FULL_SCAN_INTERVAL = 20; // 1 秒
    
    /** 上次全量扫描 tick */
    private long lastFullScanTick = 0;
    
    /** 总 tick 计数器 */
    private long tickCounter = 0;
    
    /**
     * FE 设备目标（广播塔的目标）
     */
    public static class BETarget {
        public final BlockPos pos;
        public final int capacity;      // 最大能量容量
        public final int maxReceive;    // 最大接收速度
        /**
         * Manhattan distance from the tower that found this device; -1 for a raw probe result that
         * no tower has claimed yet.
         */
        public final int distanceToTower; // 与广播塔的距离
        /**
         * Used by unregisterBroadcastTower and cleanupInvalidEntries to tie a target back to its
         * tower; null for raw probe results.
         */
        public final BlockPos sourceTower; // 来源广播塔位置
        
        /**
         * Probe-only form used by checkForFEProvider; scanBroadcastTowerArea copies it into a full
         * target with distance and tower filled in.
         */
        BETarget(BlockPos pos, int capacity, int maxReceive) {
            this(pos, capacity, maxReceive, -1, null);
        }
        
        BETarget(BlockPos pos, int capacity, int maxReceive, int distanceToTower, BlockPos sourceTower) {
            this.pos = pos;
            this.capacity = capacity;
            this.maxReceive = maxReceive;
            this.distanceToTower = distanceToTower;
            this.sourceTower = sourceTower;
        }
        
        @Override
        public String toString() {
            return String.format("BETarget{pos=%s, capacity=%d, maxReceive=%d, distToTower=%d}", 
                pos, capacity, maxReceive, distanceToTower);
        }
    }
    
    /**
     * 广播塔信息
     */
    private static class BroadcastTowerInfo {
        final BlockPos position;
        final Level level;
        long lastScanTick;
        
        BroadcastTowerInfo(BlockPos position, Level level) {
            this.position = position;
            this.level = level;
            this.lastScanTick = 0;
        }
    }
    
    /**
     * 私有构造函数（单例模式）
     */
    private ForgeEnergyScanner() {
        this.broadcastTowerPositions = new ConcurrentHashMap<>();
        this.markedTargets = Collections.synchronizedList(new ArrayList<>());
    }
    
    /**
     * 获取单例实例（线程安全的双重检查锁定）
     */
    public static ForgeEnergyScanner getInstance() {
        // The field is volatile, so a thread that skips the lock still sees a fully built
        // instance; the second null check stops two racing threads from each creating one.
        if (instance == null) {
            synchronized (ForgeEnergyScanner.class) {
                if (instance == null) {
                    instance = new ForgeEnergyScanner();
                }
            }
        }
        return instance;
    }
    
    /**
     * 主 Tick 处理方法
     */
    public void tick(Level level) {
        // Only the server side keeps this state, so client calls change nothing, not even the
        // counter.
        if (level == null || level.isClientSide) {
            return;
        }
        
        // Counts accepted calls, not world ticks: if this is called once per level each server
        // tick, the 20-call interval passes that many times faster.
        tickCounter++;
        
        // 定期全量扫描
        if (tickCounter - lastFullScanTick >= FULL_SCAN_INTERVAL) {
            // Each registered tower is scanned in the level it was registered in, whatever level
            // is passed to this call.
            fullScan(level);
            // Marks the scan by call count, so with the interval of 20 the scans fall on calls 20,
            // 40, 60 and so on.
            lastFullScanTick = tickCounter;
        }
        
        // 清理无效条目
        cleanupInvalidEntries(level);
    }
    
    /**
     * 全量扫描
     * 扫描所有广播塔周围的 FE 设备
     */
    public void fullScan(Level level) {
        // The argument serves only as a null guard; the loop below uses each tower's stored level.
        if (level == null) {
            return;
        }
        
        // 1. 扫描所有广播塔附近的 FE 设备
        List<BETarget> newTargets = Collections.synchronizedList(new ArrayList<>());
        
        // A device within reach of two towers is added once per tower, so the rebuilt list can
        // hold the same position twice with different sourceTower values.
        for (BroadcastTowerInfo tower : broadcastTowerPositions.values()) {
            // 扫描广播塔 3 格范围内的方块
            List<BETarget> targets = scanBroadcastTowerArea(tower.level, tower.position);
            newTargets.addAll(targets);
        }
        
        // 2. 更新标记列表
        synchronized (markedTargets) {
            // Clear and refill happen under one lock, so a reader locking the same list never sees
            // the empty in-between state.
            markedTargets.clear();
            markedTargets.addAll(newTargets);
        }
        
        IEMSMod.LOGGER.debug("全量扫描完成，检测到 {} 个 FE 设备", newTargets.size());
    }
    
    /**
     * 扫描广播塔周围方圆 3 格的 FE 设备
     */
    public List<BETarget> scanBroadcastTowerArea(Level level, BlockPos towerPos) {
        List<BETarget> targets = new ArrayList<>();
        
        // 扫描广播塔周围 3 格范围内的方块
        for (int dx = -3; dx <= 3; dx++) {
            // Walks a full 7x7x7 cube, 342 positions once the centre is skipped, not a Manhattan
            // diamond, so a corner such as (3,3,3) is included with distance 9.
            for (int dy = -3; dy <= 3; dy++) {
                for (int dz = -3; dz <= 3; dz++) {
                    // 跳过广播塔自身位置
                    if (dx == 0 && dy == 0 && dz == 0) {
                        continue;
                    }
                    
                    BlockPos checkPos = towerPos.offset(dx, dy, dz);
                    
                    // 检查方块是否提供 FE 能量（实现了 FE IEnergyStorage 接口）
                    BETarget target = checkForFEProvider(level, checkPos);
                    if (target != null) {
                        // 计算与广播塔的距离（曼哈顿距离）
                        int distToTower = towerPos.distManhattan(checkPos);
                        // Stores the true Manhattan distance; with the cube scan it ranges from 1
                        // to 9, not only up to MAX_POWER_RANGE.
                        targets.add(new BETarget(target.pos, target.capacity, target.maxReceive, distToTower, towerPos));
                    }
                }
            }
        }
        
        return targets;
    }
    
    /**
     * 检查方块是否提供 FE 能量
     */
    public BETarget checkForFEProvider(Level level, BlockPos pos) {
        // Refuses unloaded positions before touching the block entity, so a scan never loads
        // chunks.
        if (!level.isLoaded(pos)) {
            return null;
        }
        
        // 检查方块实体
        BlockEntity be = level.getBlockEntity(pos);
        if (be == null) {
            return null;
        }
        
        // 检查 FE 能量能力
        IEnergyStorage storage = level.getCapability(Capabilities.EnergyStorage.BLOCK, pos, null);
        if (storage != null) {
            int capacity = storage.getMaxEnergyStored();
            if (capacity > 0) {
                // 估算最大接收量（约为容量的一半，或最小 100 FE）
                int maxReceive = Math.max(capacity / 2, 100);
                return new BETarget(pos, capacity, maxReceive);
            }
        }
        
        return null;
    }
    
    /**
     * 注册广播塔
     */
    public void registerBroadcastTower(Level level, BlockPos pos) {
        // A second registration at the same position is ignored, keeping the tower's original
        // level and skipping the scan.
        if (broadcastTowerPositions.containsKey(pos)) {
            return;
        }
        
        BroadcastTowerInfo info = new BroadcastTowerInfo(pos, level);
        broadcastTowerPositions.put(pos, info);
        
        // 立即扫描广播塔范围
        List<BETarget> targets = scanBroadcastTowerArea(level, pos);
        synchronized (markedTargets) {
            // Appends without removing duplicates; the next full scan replaces the list with a
            // fresh one.
            markedTargets.addAll(targets);
        }
        
        IEMSMod.LOGGER.info("广播塔已注册到 FE 扫描器：{}，检测到 {} 个 FE 设备", pos, targets.size());
    }
    
    /**
     * 注销广播塔
     */
    public void unregisterBroadcastTower(Level level, BlockPos pos) {
        BroadcastTowerInfo removed = broadcastTowerPositions.remove(pos);
        
        if (removed != null) {
            // 移除该广播塔关联的标记目标
            synchronized (markedTargets) {
                // Drops only targets tagged with this tower, so a device also found by another
                // tower stays listed through that tower's entry.
                markedTargets.removeIf(target -> 
                    target.sourceTower != null && target.sourceTower.equals(pos)
                );
            }
            
            IEMSMod.LOGGER.info("广播塔已从 FE 扫描器注销：{}", pos);
        }
    }
    
    /**
     * 获取所有标记的目标
     */
    public List<BETarget> getAllMarkedTargets() {
        synchronized (markedTargets) {
            // Copies under the lock, so callers can iterate the result freely and later scans or
            // removals do not show up in it.
            return Collections.unmodifiableList(new ArrayList<>(markedTargets));
        }
    }
    
    /**
     * 获取可供电的目标
     */
    public List<BETarget> getPoweredTargets(Level level, BlockPos corePos, Set<BlockPos> connectedDevices) {
        List<BETarget> powered = new ArrayList<>();
        
        for (BETarget target : getAllMarkedTargets()) {
            // 直连设备直接接收
            if (connectedDevices.contains(target.pos)) {
                powered.add(target);
                continue;
            }
            
            // 检查是否在核心的功率范围内
            if (isWithinPowerRange(target.pos, corePos, level)) {
                powered.add(target);
            }
        }
        
        return powered;
    }
    
    /**
     * 检查目标是否在核心的功率范围内（方圆 3 格曼哈顿距离）
     */
    public boolean isWithinPowerRange(BlockPos targetPos, BlockPos corePos, Level level) {
        if (corePos == null || targetPos == null) {
            return false;
        }
        
        int distance = corePos.distManhattan(targetPos);
        // Distance 0 is the core's own position and is excluded; the level argument is not used.
        return distance > 0 && distance <= MAX_POWER_RANGE;
    }
    
    /**
     * 计算功率衰减系数
     * 距离 1 格时为 100%，超出范围时为 0
     * 公式：(4 - 距离) / 3
     */
    public BigDecimal calculatePowerAttenuation(BlockPos targetPos, BlockPos corePos, Level level) {
        if (corePos == null || targetPos == null) {
            return BigDecimal.ZERO;
        }
        
        int distance = corePos.distManhattan(targetPos);
        if (distance <= 0 || distance > MAX_POWER_RANGE) {
            return BigDecimal.ZERO;
        }
        
        // 距离 1 格时为 1.0
        if (distance == 1) {
            // Distance 1 returns ONE at scale 0. Distance 2 gives 2/3 = 0.666...67 and distance 3
            // gives 1/3 = 0.333...33, each rounded half-up to 50 decimal places by the divide
            // below.
            return BigDecimal.ONE;
        }
        // 距离 2 格时为 2/3 ≈ 0.667
        // 距离 3 格时为 1/3 ≈ 0.333
        return BigDecimal.valueOf(MAX_POWER_RANGE + 1 - distance)
            .divide(BigDecimal.valueOf(MAX_POWER_RANGE), 50, RoundingMode.HALF_UP);
    }
    
    /**
     * 获取最大功率范围
     */
    public int getMaxPowerRange() {
        return MAX_POWER_RANGE;
    }
    
    /**
     * 获取指定位置附近的广播塔位置
     */
    public BlockPos getNearestBroadcastTower(BlockPos targetPos) {
        // Starting at Integer.MAX_VALUE lets any tower win the first comparison; with no towers
        // the method returns null, and targetPos must be non-null.
        BlockPos nearest = null;
        int nearestDist = Integer.MAX_VALUE;
        synchronized (broadcastTowerPositions) {
            for (BroadcastTowerInfo tower : broadcastTowerPositions.values()) {
                int dist = targetPos.distManhattan(tower.position);
                // Strict less-than keeps the first tower met in map iteration order when two are
                // equally near.
                if (dist < nearestDist) {
                    nearestDist = dist;
                    nearest = tower.position;
                }
            }
        }
        return nearest;
    }
    
    /**
     * 清理无效条目
     */
    public void cleanupInvalidEntries(Level level) {
        if (level == null) {
            return;
        }
        
        // 清理无效的标记目标
        synchronized (markedTargets) {
            markedTargets.removeIf(target -> {
                // 按来源广播塔所在的世界检查
                BroadcastTowerInfo tower = target.sourceTower == null ? null : broadcastTowerPositions.get(target.sourceTower);
                // A target whose tower is no longer registered, or which has no tower, is checked
                // in the level passed in instead.
                Level targetLevel = tower != null ? tower.level : level;
                // 检查方块是否仍已加载
                if (!targetLevel.isLoaded(target.pos)) {
                    return true;
                }
                // 检查是否还有能量能力
                return !hasEnergyCapability(targetLevel, target.pos);
            });
        }
        
        // 清理无效的广播塔
        synchronized (broadcastTowerPositions) {
            // Runs after target pruning, so targets of a tower dropped here stay until they fail
            // the fallback-level check or the next full scan leaves them out.
            broadcastTowerPositions.entrySet().removeIf(entry -> {
                BlockPos pos = entry.getKey();
                Level towerLevel = entry.getValue().level;
                if (!towerLevel.isLoaded(pos)) {
                    return true;
                }
                // 检查广播塔方块实体是否还存在
                return towerLevel.getBlockEntity(pos) == null;
            });
        }
    }
    
    /**
     * 检查位置是否有能量能力
     */
    private boolean hasEnergyCapability(Level level, BlockPos pos) {
        if (level == null || !level.isLoaded(pos)) {
            return false;
        }
        
        BlockEntity be = level.getBlockEntity(pos);
        if (be == null) {
            return false;
        }
        
        // 检查 FE 能量
        IEnergyStorage feStorage = level.getCapability(Capabilities.EnergyStorage.BLOCK, pos, null);
        // Only checks that the capability exists, not that capacity is positive, so a device whose
        // capacity drops to 0 stays listed until the next full scan.
        return feStorage != null;
    }
    
    /**
     * 获取统计信息
     */
    public String getStatistics() {
        int targets;
        synchronized (markedTargets) {
            targets = markedTargets.size();
        }
        int towers;
        synchronized (broadcastTowerPositions) {
            towers = broadcastTowerPositions.size();
        }
        return String.format("FE设备: %d, 广播塔: %d", targets, towers);
    }
    
    /**
     * 获取广播塔数量
     */
    public int getBroadcastTowerCount() {
        return broadcastTowerPositions.size();
    }
    
    /**
     * 获取标记目标数量
     */
    public int getMarkedTargetCount() {
        synchronized (markedTargets) {
            return markedTargets.size();
        }
    }
    
    /**
     * 清空所有数据
     */
    public void clear() {
        broadcastTowerPositions.clear();
        synchronized (markedTargets) {
            markedTargets.clear();
        }
        // Resetting both counters puts the next full scan 20 accepted tick calls away.
        tickCounter = 0;
        lastFullScanTick = 0;
    }
}
