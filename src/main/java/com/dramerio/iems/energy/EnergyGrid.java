/*
 * Keeps the grid state of the whole server process in one singleton: the core position, registered
 * device positions, storage units whose SE it injects and extracts, protocol capacity that shuts
 * the grid down when exceeded, and the power-on and power-off timelines. Connectivity is not taken
 * from the device lists. It is recomputed from all connections through EnergyConnectionManager
 * whenever the core or a connection changes, or a 2-tick cycle completes. A changed result
 * rebuilds the timelines and is synced to clients. tick drives everything: each even tick
 * refreshes connectivity, feeds FE from connected broadcast towers paid for from storage, then
 * checks whether the power-on spread has finished.
 */
package com.dramerio.iems.energy;

import com.dramerio.iems.IEMSMod;
import com.dramerio.iems.api.IEMSApi;
import com.dramerio.iems.api.IEMSApiImpl;
import com.dramerio.iems.blocks.entity.EnergyConnectionManager;
import com.dramerio.iems.blocks.entity.EnergyStorageBlockEntity;
import com.dramerio.iems.network.ConnectionData;
import com.dramerio.iems.network.ConnectionManager;
import com.dramerio.iems.network.ConnectionStorage;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * 电力网（单例）
 *
 * 管理核心、设备、储能单元中的能量、协议容量、2 tick 周期的 FE 供电，
 * 以及从核心出发的连通状态和扩散式通电/断电时序。
 * 所有同步都经由正在运行的服务器发送（传入的世界可能是客户端的）。
 */
public class EnergyGrid {

    /**
     * Shared by block entities, IEMSMod handlers and the API; none of the state below is kept per
     * level.
     */
    private static final EnergyGrid INSTANCE = new EnergyGrid();

    // 能量同步间隔（tick）
    private static final int ENERGY_SYNC_INTERVAL = 20;

    // 核心
    private volatile BlockPos corePos = null;

    // 设备
    private final CopyOnWriteArrayList<BlockPos> relays = new CopyOnWriteArrayList<>();
    /**
     * Copy-on-write lists let supplyForgeEnergy iterate broadcastTowers while blocks register or
     * unregister, and addIfAbsent keeps one entry per position.
     */
    private final CopyOnWriteArrayList<BlockPos> broadcastTowers = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<BlockPos> converters = new CopyOnWriteArrayList<>();
    // 储能单元位置 -> 所在世界
    private final Map<BlockPos, Level> storages = new ConcurrentHashMap<>();

    // 显示缓存
    private EnergyValue energyCache = EnergyValue.zero();
    /**
     * Display caches change only through their setters; tick does not read them and computes fresh
     * totals for its energy sync.
     */
    private EnergyValue capacityCache = EnergyValue.zero();

    // 协议容量
    private BigInteger protocolUsed = BigInteger.ZERO;
    /**
     * Both start at zero, and the grid counts as shut down only while used is strictly greater
     * than total, so equal values keep it running.
     */
    private BigInteger protocolTotal = BigInteger.ZERO;

    // 时间显示模式
    private String timeDisplayMode = "individual";

    // 周期与 FE 速率
    private long tickCounter = 0;
    /**
     * FE offered to devices and FE they actually took during the last completed cycle.
     */
    private BigDecimal feGenerationRate = BigDecimal.ZERO;
    private BigDecimal feSupplyRate = BigDecimal.ZERO;

    // 连通到核心的设备 -> 路径长度（格）
    private Map<BlockPos, Double> connectedDevices = Map.of();

    // 扩散式通电/断电状态
    private long corePowerStartTime = -1;
    /**
     * Keyed by "x,y,z", these hold each device's delay in ms after corePowerStartTime, which is -1
     * while unpowered and otherwise a System.currentTimeMillis value.
     */
    private Map<String, Long> deviceReadyTime = Map.of();
    private long powerOffStartTime = -1;
    /**
     * Same layout for the power-off spread, measured from powerOffStartTime.
     */
    private Map<String, Long> devicePowerOffTime = Map.of();
    /**
     * Set once the current power-on timeline is saved, so checkGridStable saves only once per
     * power-on.
     */
    private boolean stableSaved = false;
    // 上次通电时使用的存储（用于判断是否为重启后首次通电）
    private ConnectionStorage lastPoweredStorage = null;

    private EnergyGrid() {}

    public static EnergyGrid getInstance() {
        return INSTANCE;
    }

    // ==================== 核心 ====================

    public void registerCore(BlockPos pos, ResourceLocation modId) {
        corePos = pos;
        GridCoreRegistry.register(pos);
        IEMSMod.LOGGER.info("电网核心已注册：{}，模组：{}", pos, modId);
        // Passing true forces a rebuild and client sync even when the reachable set is unchanged,
        // such as a core re-registered at the same spot.
        refreshConnectivity(true);
    }

    public void unregisterCore() {
        if (corePos == null) {
            return;
        }
        GridCoreRegistry.unregister(corePos);
        IEMSMod.LOGGER.info("电网核心已注销：{}", corePos);
        corePos = null;
        // With no core the new reachable set is empty, so every previously connected device enters
        // the power-off timeline and corePowerStartTime goes back to -1.
        refreshConnectivity(true);
    }

    public boolean hasCore() {
        return corePos != null;
    }

    public BlockPos getCorePos() {
        return corePos;
    }

    // ==================== 设备 ====================

    public void registerRelay(Level level, BlockPos pos) {
        // The level argument is unused here and for towers and converters; only registerStorage
        // keeps it. Reachability never reads these lists.
        relays.addIfAbsent(pos);
        IEMSMod.LOGGER.debug("中继器已注册：{}", pos);
    }

    public void unregisterRelay(Level level, BlockPos pos) {
        relays.remove(pos);
        IEMSMod.LOGGER.debug("中继器已注销：{}", pos);
    }

    public void registerBroadcastTower(Level level, BlockPos pos) {
        broadcastTowers.addIfAbsent(pos);
        IEMSMod.LOGGER.debug("广播塔已注册：{}", pos);
    }

    public void unregisterBroadcastTower(Level level, BlockPos pos) {
        broadcastTowers.remove(pos);
        IEMSMod.LOGGER.debug("广播塔已注销：{}", pos);
    }

    /**
     * Keyed by position alone, so registering a position again replaces its stored level.
     */
    public void registerStorage(Level level, BlockPos pos) {
        storages.put(pos, level);
        IEMSMod.LOGGER.debug("储能单元已注册：{}", pos);
    }

    public void unregisterStorage(Level level, BlockPos pos) {
        storages.remove(pos);
        IEMSMod.LOGGER.debug("储能单元已注销：{}", pos);
    }

    public void registerConverter(Level level, BlockPos pos) {
        converters.addIfAbsent(pos);
        IEMSMod.LOGGER.debug("转换器已注册：{}", pos);
    }

    public void unregisterConverter(Level level, BlockPos pos) {
        converters.remove(pos);
        IEMSMod.LOGGER.debug("转换器已注销：{}", pos);
    }

    /**
     * Copies, so callers cannot alter the registry or see it change while iterating.
     */
    public List<BlockPos> getRelays() {
        return new ArrayList<>(relays);
    }

    public List<BlockPos> getBroadcastTowers() {
        return new ArrayList<>(broadcastTowers);
    }

    public List<BlockPos> getStorages() {
        return new ArrayList<>(storages.keySet());
    }

    // ==================== 能量（储能单元） ====================

    /**
     * 已注册且仍存在的储能单元（按各自注册时的世界读取）
     */
    private List<EnergyStorageBlockEntity> storageEntities() {
        List<EnergyStorageBlockEntity> result = new ArrayList<>();
        // Iteration follows ConcurrentHashMap order, so which unit fills or drains first is
        // unspecified.
        for (Map.Entry<BlockPos, Level> entry : storages.entrySet()) {
            // A position whose block entity is no longer a storage unit is skipped here but stays
            // registered.
            if (entry.getValue().getBlockEntity(entry.getKey()) instanceof EnergyStorageBlockEntity storage) {
                result.add(storage);
            }
        }
        return result;
    }

    public EnergyValue getCurrentEnergy(Level level) {
        // The level argument is ignored; registered units in every level are summed, and no units
        // give zero.
        EnergyValue total = EnergyValue.zero();
        for (EnergyStorageBlockEntity storage : storageEntities()) {
            total = total.add(storage.getStoredEnergy());
        }
        return total;
    }

    public EnergyValue getTotalCapacity(Level level) {
        // Counts only units that still resolve; three live units give 3 × 1,000,000 = 3,000,000
        // SE.
        return EnergyStorageBlockEntity.CAPACITY.multiply(storageEntities().size());
    }

    /**
     * 依次充入各储能单元，返回实际充入的能量（模拟时不改变存量）
     */
    public EnergyValue injectEnergy(EnergyValue energy, boolean simulate) {
        EnergyValue remaining = energy;
        for (EnergyStorageBlockEntity storage : storageEntities()) {
            // Each unit takes the smaller of what is left and its free space. Example: with units
            // at 900,000 and 0 SE, injecting 300,000 puts 100,000 in the first and 200,000 in the
            // second and returns 300,000. With every unit full it returns zero, and a simulation
            // returns the same figure without writing.
            EnergyValue moved = remaining.min(EnergyStorageBlockEntity.CAPACITY.subtract(storage.getStoredEnergy()));
            if (!simulate) {
                storage.setStoredEnergy(storage.getStoredEnergy().add(moved));
            }
            remaining = remaining.subtract(moved);
        }
        return energy.subtract(remaining);
    }

    /**
     * 依次从各储能单元抽取，返回实际抽取的能量（模拟时不改变存量）
     */
    public EnergyValue extractEnergy(EnergyValue energy, boolean simulate) {
        EnergyValue remaining = energy;
        for (EnergyStorageBlockEntity storage : storageEntities()) {
            // Each unit gives the smaller of what is left and its content; asking 500,000 from
            // units holding 200,000 and 100,000 drains both and returns 300,000.
            EnergyValue moved = remaining.min(storage.getStoredEnergy());
            if (!simulate) {
                storage.setStoredEnergy(storage.getStoredEnergy().subtract(moved));
            }
            remaining = remaining.subtract(moved);
        }
        return energy.subtract(remaining);
    }

    public void setEnergyCache(EnergyValue energy) {
        this.energyCache = energy;
    }

    public EnergyValue getEnergyCache() {
        return energyCache;
    }

    public void setCapacityCache(EnergyValue capacity) {
        this.capacityCache = capacity;
    }

    public EnergyValue getCapacityCache() {
        return capacityCache;
    }

    // ==================== 协议容量 ====================

    public BigInteger getProtocolUsed() {
        return protocolUsed;
    }

    public BigInteger getProtocolTotal() {
        return protocolTotal;
    }

    /**
     * Only logs the shutdown; clients learn of it through setProtocolCapacityAndSync or the next
     * connectivity change.
     */
    public void setProtocolCapacity(BigInteger used, BigInteger total) {
        this.protocolUsed = used;
        this.protocolTotal = total;
        IEMSMod.LOGGER.info("协议容量已设置：{}/{}", used, total);
        if (isProtocolCapacityExceeded()) {
            IEMSMod.LOGGER.warn("协议容量超限，电网已关停：{}/{}", used, total);
        }
    }

    /**
     * The level argument is unused; the sync goes through the running server, with the shutdown
     * flag recomputed from the new values.
     */
    public void setProtocolCapacityAndSync(BigInteger used, BigInteger total, Level level) {
        setProtocolCapacity(used, total);
        ConnectionManager.syncGridShutdownToAllClients(hasCore(), isGridShutdown(), ServerLifecycleHooks.getCurrentServer());
    }

    /**
     * Unlike setProtocolCapacity, these two neither log nor sync, so a shutdown they cause reaches
     * clients only with a later sync.
     */
    public void setProtocolUsedDirectly(BigInteger used) {
        this.protocolUsed = used;
    }

    public void setProtocolTotal(BigInteger total) {
        this.protocolTotal = total;
    }

    public boolean isProtocolCapacityExceeded() {
        return protocolUsed.compareTo(protocolTotal) > 0;
    }

    /**
     * 协议容量超限期间电网关停
     */
    public boolean isGridShutdown() {
        return isProtocolCapacityExceeded();
    }

    // ==================== 时间显示模式 ====================

    public void setTimeDisplayMode(String mode) {
        this.timeDisplayMode = mode;
    }

    public String getTimeDisplayMode() {
        return timeDisplayMode;
    }

    // ==================== Tick 与 FE 供电 ====================

    /**
     * 每个服务器 tick 调用；每 2 tick 为一个周期
     */
    public void tick(Level level) {
        if (level == null || level.isClientSide) {
            return;
        }
        // Starts at zero, so the first call is tick 1 and the first cycle completes on the second
        // call.
        tickCounter++;
        ForgeEnergyScanner.getInstance().tick(level);

        // Connectivity is refreshed before supply, so a tower cut off this cycle is not fed. The
        // stability check runs last, against the refreshed timeline.
        if (isCurrentCycleComplete()) {
            refreshConnectivity(false);
            supplyForgeEnergy(level);
            checkGridStable();
        }

        // Energy totals go out when the counter is a multiple of 20, once a second at the normal
        // 20 ticks per second, as SE strings computed fresh from the units.
        if (tickCounter % ENERGY_SYNC_INTERVAL == 0) {
            ConnectionManager.syncEnergyToAllClients(getCurrentEnergy(level).getSE().toString(),
                getTotalCapacity(level).getSE().toString(), ServerLifecycleHooks.getCurrentServer());
        }
    }

    public boolean isCurrentCycleComplete() {
        return tickCounter % 2 == 0;
    }

    /**
     * 向连通广播塔周围的 FE 设备供电（按衰减），从储能单元支付 SE
     */
    private void supplyForgeEnergy(Level level) {
        long generated = 0;
        long supplied = 0;
        IEMSApiImpl api = (IEMSApiImpl) IEMSApi.getInstance();
        // Cleared every cycle, and both rates below are overwritten, so with no core or a
        // shut-down grid the outputs and rates drop to zero.
        api.clearRecordedPowerOutputs();
        if (corePos != null && !isGridShutdown()) {
            ForgeEnergyScanner scanner = ForgeEnergyScanner.getInstance();
            // Only towers present in connectedDevices feed, and the same key set is handed to the
            // scanner.
            Set<BlockPos> connected = connectedDevices.keySet();
            for (BlockPos towerPos : broadcastTowers) {
                if (!connected.contains(towerPos)) {
                    continue;
                }
                // 同一设备在扫描器中可能有多条记录，每座广播塔每周期只供一次
                Set<BlockPos> fed = new HashSet<>();
                for (ForgeEnergyScanner.BETarget target : scanner.getPoweredTargets(level, towerPos, connected)) {
                    if (!fed.add(target.pos)) {
                        continue;
                    }
                    IEnergyStorage storage = level.getCapability(Capabilities.EnergyStorage.BLOCK, target.pos, null);
                    if (storage == null) {
                        continue;
                    }
                    // The offer scales the target's maxReceive by the tower's attenuation and
                    // truncates to int, so 1000 FE at 0.75 gives 750. generated counts the full
                    // offer whether or not the device takes it.
                    int offered = BigDecimal.valueOf(target.maxReceive)
                        .multiply(scanner.calculatePowerAttenuation(target.pos, towerPos, level)).intValue();
                    generated += offered;

                    // 设备可接收的量，再按电网能付出的 SE 限制
                    int accepted = storage.receiveEnergy(offered, true);
                    // Two simulations come first: what the device would accept, then how much of
                    // that the storage units can pay for. Only then does the device really
                    // receive, and the SE charged matches what it actually took.
                    int affordable = extractEnergy(feValue(accepted), true).getValueInFE().intValue();
                    // When nothing is affordable, such as with empty storage, the device is
                    // skipped without any charge.
                    if (affordable <= 0) {
                        continue;
                    }
                    int received = storage.receiveEnergy(affordable, false);
                    EnergyValue seCost = extractEnergy(feValue(received), false);
                    supplied += received;
                    api.recordPowerOutput(target.pos, seCost);
                }
            }
        }
        // Both rates are FE per 2-tick cycle, not per tick.
        feGenerationRate = BigDecimal.valueOf(generated);
        feSupplyRate = BigDecimal.valueOf(supplied);
    }

    /**
     * Wraps an FE count as an EnergyValue so extractEnergy can weigh it against stored energy.
     */
    private static EnergyValue feValue(int fe) {
        return new EnergyValue(BigInteger.valueOf(fe), EnergyValue.EnergyUnit.FE);
    }

    public BigDecimal getFeGenerationRate() {
        return feGenerationRate;
    }

    public BigDecimal getFeSupplyRate() {
        return feSupplyRate;
    }

    // ==================== 连通性 ====================

    public boolean isConnectedToCore(Level level, BlockPos pos) {
        // Local copy so the volatile corePos cannot turn null between the check and the lookup.
        BlockPos core = corePos;
        // Reads EnergyConnectionManager's cached map rather than connectedDevices and ignores
        // level. It is false for the core position itself, because the core is left out of that
        // map.
        return core != null && EnergyConnectionManager.getInstance().getPathLengths(core).containsKey(pos);
    }

    public int getConnectedDeviceCount() {
        return connectedDevices.size();
    }

    /**
     * 新连接：单人模式下可能先于服务端存储被调用（客户端世界），
     * 所以交给服务器线程，在存储写入后再按连接重新计算
     */
    public void addConnection(Level level, BlockPos start, BlockPos end) {
        IEMSMod.LOGGER.debug("电网新增连接：{} - {}", start, end);
        // With no running server nothing is queued; the next cycle's refreshConnectivity(false) in
        // tick picks the connection up anyway.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null) {
            server.execute(() -> refreshConnectivity(false));
        }
    }

    public void removeConnection(Level level, BlockPos from, BlockPos to, boolean fromWasConnected, boolean toWasConnected,
                                 boolean fromStillConnected, boolean toStillConnected) {
        if ((fromWasConnected && !fromStillConnected) || (toWasConnected && !toStillConnected)) {
            IEMSMod.LOGGER.info("移除连接 {} - {} 后有设备与核心断开", from, to);
        }
        // The connected flags only choose the log line; the refresh recomputes from the stored
        // connections regardless.
        refreshConnectivity(false);
    }

    public void clearAllConnections(Level level) {
        IEMSMod.LOGGER.info("已清空电网的所有连接");
        // Removes no connections itself; it only recomputes from whatever ConnectionData now
        // holds.
        refreshConnectivity(false);
    }

    /**
     * 按当前连接重新计算连通到核心的设备；有变化时更新通电/断电时序并同步到客户端
     */
    private void refreshConnectivity(boolean coreChanged) {
        EnergyConnectionManager manager = EnergyConnectionManager.getInstance();
        // Clearing first makes the next lookup rebuild from the current connections instead of
        // returning the old map.
        manager.clearCache();
        BlockPos core = corePos;
        Map<BlockPos, Double> current = core == null ? Map.of() : manager.getPathLengths(core);
        // Maps compare by content, so an unchanged reachable set with equal path lengths skips the
        // rebuild and sync unless the core changed.
        if (!coreChanged && current.equals(connectedDevices)) {
            return;
        }

        // Lost devices are previous keys missing from the new map. Example: {A=5, B=17} becoming
        // {A=5} loses B, which gets a power-off delay of round(17 × GRADIENT_SPEED_MS_PER_BLOCK).
        // A later loss replaces this map rather than adding to it, and connectedDevices is only
        // ever replaced, never modified.
        Map<BlockPos, Double> lost = new HashMap<>(connectedDevices);
        lost.keySet().removeAll(current.keySet());
        connectedDevices = current;
        long now = System.currentTimeMillis();

        if (!lost.isEmpty()) {
            // 被切断的设备按原路径长度依次断电
            powerOffStartTime = now;
            devicePowerOffTime = toTimeMap(lost);
            IEMSMod.LOGGER.info("{} 个设备与核心断开，开始断电", lost.size());
        }
        // With nothing reachable the power-on timeline is cleared; the log line appears only if
        // that timeline had been running.
        if (current.isEmpty()) {
            if (corePowerStartTime >= 0) {
                IEMSMod.LOGGER.info("电网已断电");
            }
            corePowerStartTime = -1;
            deviceReadyTime = Map.of();
        } else {
            if (corePowerStartTime < 0) {
                powerOn(now);
            }
            // Ready delays are rebuilt for every reachable device against the existing start time,
            // so a newly added device gets the delay of its own path length while the start stays.
            deviceReadyTime = toTimeMap(current);
        }

        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        ConnectionManager.syncGradientStateToAllClients(server);
        ConnectionManager.syncGridShutdownToAllClients(hasCore(), isGridShutdown(), server);
    }

    /**
     * Uses the saved start time only on the first power-on with a given storage object that
     * recorded a stable grid, since lastPoweredStorage is compared by identity; otherwise it uses
     * now. Any power-off timeline is discarded, and stableSaved is reset so this timeline can be
     * saved once complete.
     */
    private void powerOn(long now) {
        ConnectionStorage storage = ConnectionManager.getServerStorage();
        // 重启后首次通电：电网曾稳定运行则沿用保存的启动时间，不重放扩散
        if (storage != null && storage != lastPoweredStorage && storage.wasGridStable()) {
            corePowerStartTime = storage.getSavedCorePowerStartTime();
        } else {
            corePowerStartTime = now;
        }
        lastPoweredStorage = storage;
        stableSaved = false;
        powerOffStartTime = -1;
        devicePowerOffTime = Map.of();
        IEMSMod.LOGGER.info("电网开始通电：corePowerStartTime={}", corePowerStartTime);
    }

    /**
     * 所有设备都已通电后保存稳定状态
     */
    private void checkGridStable() {
        if (corePowerStartTime < 0 || stableSaved) {
            return;
        }
        long longest = deviceReadyTime.values().stream().mapToLong(Long::longValue).max().orElse(0);
        // Waits until the elapsed time reaches the longest ready delay; with a 1,700 ms longest
        // delay, it saves on the first cycle at least 1,700 ms after the start.
        if (System.currentTimeMillis() - corePowerStartTime < longest) {
            return;
        }
        ConnectionStorage storage = ConnectionManager.getServerStorage();
        if (storage != null) {
            storage.saveGridStableState(corePowerStartTime);
        }
        // Set even when no storage exists, so no retry follows.
        stableSaved = true;
        IEMSMod.LOGGER.info("电网已稳定运行，已保存稳定状态：corePowerStartTime={}", corePowerStartTime);
    }

    private static Map<String, Long> toTimeMap(Map<BlockPos, Double> pathLengths) {
        Map<String, Long> result = new HashMap<>();
        for (Map.Entry<BlockPos, Double> entry : pathLengths.entrySet()) {
            BlockPos pos = entry.getKey();
            // Keys are "x,y,z" strings. Each delay is path length × GRADIENT_SPEED_MS_PER_BLOCK
            // rounded to whole ms, so 12.5 blocks gives round(12.5 × that constant).
            result.put(pos.getX() + "," + pos.getY() + "," + pos.getZ(),
                Math.round(entry.getValue() * ConnectionData.GRADIENT_SPEED_MS_PER_BLOCK));
        }
        return result;
    }

    public long getCorePowerStartTime() {
        return corePowerStartTime;
    }

    /**
     * Returned as is; these maps are replaced on change and never modified after being built.
     */
    public Map<String, Long> getDeviceReadyTimeMap() {
        return deviceReadyTime;
    }

    public long getPowerOffStartTime() {
        return powerOffStartTime;
    }

    public Map<String, Long> getDevicePowerOffTimeMap() {
        return devicePowerOffTime;
    }
}
