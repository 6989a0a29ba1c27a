/*
 * Implements the grid API as a single shared instance that passes almost every call on to
 * EnergyGrid.getInstance(), keeping only two maps of its own: registered power inputs and power
 * outputs, keyed by ResourceLocation. getPowerInput and getPowerOutput add up those maps on every
 * call, and getPowerInputForDisplay scales the input sum according to the grid's time display
 * mode. Per-cycle FE device consumption enters powerOutputs through recordPowerOutput under
 * generated ids, and clearRecordedPowerOutputs drops those entries; without that call the recorded
 * amounts keep adding up from one cycle to the next. Protocol capacity requests are only checked
 * against the grid's numbers, while releases write a reduced used amount back to the grid.
 */
package com.dramerio.iems.api;

import com.dramerio.iems.IEMSMod;
import com.dramerio.iems.energy.EnergyGrid;
import com.dramerio.iems.energy.EnergyValue;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/**
 * IEMS API 实现类
 * 
 * 作为 IEMSApi 统一接口的实现，提供对内部电力网系统的访问。
 * 
 * 此类为内部实现，外部模组不应直接使用，应通过 {@link IEMSApi#getInstance()} 获取接口实例。
 */
public class IEMSApiImpl implements IEMSApi {
    
    // 全局唯一实例（不对外暴露引用）
    static final IEMSApiImpl INSTANCE = new IEMSApiImpl();
    
    // 功率输入源管理（用于功率曲线显示）
    // 包括发电机、主动抽取单元等所有功率输入
    // ✓ 线程安全：ConcurrentHashMap
    private final Map<ResourceLocation, EnergyValue> powerInputs = new ConcurrentHashMap<>();
    
    // 功率输出源管理（用于功率曲线显示）
    // 包括动力工具台、能量监测中心等所有功率输出
    // ✓ 线程安全：ConcurrentHashMap
    private final Map<ResourceLocation, EnergyValue> powerOutputs = new ConcurrentHashMap<>();
    
    // 私有构造函数，防止外部实例化
    private IEMSApiImpl() {}
    
    @Override
    public void registerCore(ResourceLocation modId, BlockPos pos) {
        // The argument order is swapped here: this API takes the mod id first, but the grid call
        // takes the position first.
        EnergyGrid.getInstance().registerCore(pos, modId);
    }
    
    @Override
    public void unregisterCore(BlockPos pos) {
        // The null check keeps equals from being called on a missing core, so unregistering with
        // no core registered does nothing instead of throwing.
        EnergyGrid grid = EnergyGrid.getInstance();
        if (grid.getCorePos() != null && grid.getCorePos().equals(pos)) {
            // Reached only when pos matches the registered core position; any other position
            // leaves the core in place.
            grid.unregisterCore();
        }
    }
    
    @Override
    public boolean hasCore() {
        return EnergyGrid.getInstance().hasCore();
    }
    
    @Override
    public BlockPos getCorePos() {
        return EnergyGrid.getInstance().getCorePos();
    }
    
    @Override
    public EnergyValue getCurrentEnergy(Level level) {
        return EnergyGrid.getInstance().getCurrentEnergy(level);
    }
    
    @Override
    public EnergyValue getTotalCapacity(Level level) {
        return EnergyGrid.getInstance().getTotalCapacity(level);
    }
    
    @Override
    public EnergyValue injectEnergy(EnergyValue energy, boolean simulate) {
        return EnergyGrid.getInstance().injectEnergy(energy, simulate);
    }
    
    @Override
    public EnergyValue extractEnergy(EnergyValue energy, boolean simulate) {
        return EnergyGrid.getInstance().extractEnergy(energy, simulate);
    }
    
    @Override
    public EnergyValue getPowerInput() {
        // 统计所有注册的功率输入之和作为全局功率统计显示
        EnergyValue total = EnergyValue.zero();
        // The sum starts from zero, so with no registered inputs the result is zero rather than
        // null.
        for (EnergyValue power : powerInputs.values()) {
            total = total.add(power);
        }
        return total;
    }
    
    @Override
    public EnergyValue getPowerOutput() {
        // 统计所有功率输出之和作为全局功率统计显示
        // 包括外部模组注册的功率输出和 recordPowerOutput 记录的 FE 设备功率输出
        EnergyValue total = EnergyValue.zero();
        // Besides ids registered through registerPowerOutput, this also adds the fe_device_
        // entries written by recordPowerOutput, so between clears the total includes accumulated
        // FE consumption.
        for (EnergyValue power : powerOutputs.values()) {
            total = total.add(power);
        }
        return total;
    }
    
    @Override
    public BigDecimal getFeGenerationRate() {
        return EnergyGrid.getInstance().getFeGenerationRate();
    }
    
    @Override
    public BigDecimal getFeSupplyRate() {
        return EnergyGrid.getInstance().getFeSupplyRate();
    }
    
    /**
     * 记录 FE 设备的 SE 消耗
     * 
     * 以设备位置为标识记录到 powerOutputs 中，同一周期内同一设备的消耗会累加。
     * 
     * @param devicePos 设备位置（用于标识设备）
     * @param power SE消耗值（SE/2tick）
     */
    public void recordPowerOutput(BlockPos devicePos, EnergyValue power) {
        // A null position, null power or zero power is ignored, so a device that consumed nothing
        // creates no entry and shows up nowhere in the output sum.
        if (devicePos != null && power != null && !power.isZero()) {
            // 使用设备位置作为标识，记录到 powerOutputs Map
            String key = devicePos.getX() + "_" + devicePos.getY() + "_" + devicePos.getZ();
            // A device at (1, 64, -3) is stored under iems:fe_device_1_64_-3, so each position
            // gets exactly one entry per cycle.
            ResourceLocation feDevice = ResourceLocation.fromNamespaceAndPath("iems", "fe_device_" + key);
            
            // 如果已存在，累加；否则新增
            EnergyValue existing = powerOutputs.get(feDevice);
            // Repeated calls for the same position add up rather than replace: 5 then 3 gives 8.
            // clearRecordedPowerOutputs drops the entries when the next cycle starts.
            if (existing != null) {
                powerOutputs.put(feDevice, existing.add(power));
            } else {
                powerOutputs.put(feDevice, power);
            }
        }
    }
    
    /**
     * 清除上一周期记录的 FE 设备消耗（每个供电周期开始时调用）
     */
    public void clearRecordedPowerOutputs() {
        // Only ids in the iems namespace whose path starts with fe_device_ are removed; outputs
        // registered through registerPowerOutput stay unless their id happens to match that
        // pattern.
        powerOutputs.keySet().removeIf(id -> id.getNamespace().equals("iems") && id.getPath().startsWith("fe_device_"));
    }
    
    @Override
    public void registerPowerInput(ResourceLocation sourceId, EnergyValue power) {
        // put replaces any earlier value for the same id, so registering one source twice keeps
        // only the latest power instead of adding the two.
        powerInputs.put(sourceId, power);
        IEMSMod.LOGGER.info("功率输入源已注册：{}，功率：{} SE/2tick", sourceId, power);
    }
    
    @Override
    public void unregisterPowerInput(ResourceLocation sourceId) {
        powerInputs.remove(sourceId);
        IEMSMod.LOGGER.info("功率输入源已注销：{}", sourceId);
    }
    
    @Override
    public void updatePowerInput(ResourceLocation sourceId, EnergyValue power) {
        // The containsKey guard makes an update for an unknown id a silent no-op, so a source has
        // to be registered before its updates count.
        if (powerInputs.containsKey(sourceId)) {
            powerInputs.put(sourceId, power);
            IEMSMod.LOGGER.debug("功率输入源已更新：{}，功率：{} SE/2tick", sourceId, power);
        }
    }
    
    @Override
    public void registerPowerOutput(ResourceLocation sourceId, EnergyValue power) {
        // As with inputs, re-registering an id overwrites its value; an id of the form
        // iems:fe_device_... registered here would also be removed by clearRecordedPowerOutputs.
        powerOutputs.put(sourceId, power);
        IEMSMod.LOGGER.info("功率输出源已注册：{}，功率：{} SE/2tick", sourceId, power);
    }
    
    @Override
    public void unregisterPowerOutput(ResourceLocation sourceId) {
        powerOutputs.remove(sourceId);
        IEMSMod.LOGGER.info("功率输出源已注销：{}", sourceId);
    }
    
    @Override
    public void updatePowerOutput(ResourceLocation sourceId, EnergyValue power) {
        if (powerOutputs.containsKey(sourceId)) {
            powerOutputs.put(sourceId, power);
            IEMSMod.LOGGER.debug("功率输出源已更新：{}，功率：{} SE/2tick", sourceId, power);
        }
    }
    
    @Override
    public void setCoreEnergyCache(Level level, EnergyValue energy) {
        // The level argument is not passed on; only the energy value reaches the grid's cache.
        EnergyGrid.getInstance().setEnergyCache(energy);
    }
    
    @Override
    public EnergyValue getCoreEnergyCache(Level level) {
        return EnergyGrid.getInstance().getEnergyCache();
    }
    
    @Override
    public void setCoreCapacity(Level level, EnergyValue capacity) {
        // As with the energy cache, level is unused and only the capacity value is stored.
        EnergyGrid.getInstance().setCapacityCache(capacity);
    }
    
    @Override
    public EnergyValue getCoreCapacity(Level level) {
        return EnergyGrid.getInstance().getCapacityCache();
    }
    
    @Override
    public BigInteger getProtocolUsed() {
        return EnergyGrid.getInstance().getProtocolUsed();
    }
    
    @Override
    public BigInteger getProtocolTotal() {
        return EnergyGrid.getInstance().getProtocolTotal();
    }
    
    @Override
    public void setProtocolCapacity(BigInteger used, BigInteger total) {
        EnergyGrid.getInstance().setProtocolCapacity(used, total);
    }
    
    @Override
    public void setProtocolCapacity(BigInteger used, BigInteger total, Level level) {
        // Unlike the two-argument overload, which calls setProtocolCapacity, this one passes the
        // level to setProtocolCapacityAndSync.
        EnergyGrid.getInstance().setProtocolCapacityAndSync(used, total, level);
    }
    
    @Override
    public boolean requestProtocolCapacity(ResourceLocation deviceId, BigInteger amount) {
        EnergyGrid grid = EnergyGrid.getInstance();
        // Total and used are read only for comparison; nothing in this method writes them back.
        BigInteger currentTotal = grid.getProtocolTotal();
        BigInteger currentUsed = grid.getProtocolUsed();
        
        // 检查 amount 是否为负数
        if (amount.compareTo(BigInteger.ZERO) < 0) {
            IEMSMod.LOGGER.warn("requestProtocolCapacity: amount 不能为负数，deviceId={}, amount={}", deviceId, amount);
            return false;
        }
        
        // 预检：检查如果累加后是否超量
        boolean canAccept = currentUsed.add(amount).compareTo(currentTotal) <= 0;
        
        IEMSMod.LOGGER.debug("协议容量预检: deviceId={}, 请求={}, 当前已用={}/{}, 结果={}", 
            deviceId, amount, currentUsed, currentTotal, canAccept);
        
        // With used 80 and total 100, a request of 20 gives 100 <= 100 and is accepted, while 21
        // is refused; an accepted request does not raise used, so the caller has to record the
        // usage itself.
        return canAccept;
    }
    
    @Override
    public void releaseProtocolCapacity(ResourceLocation deviceId, BigInteger amount) {
        // 检查 amount 是否为负数
        if (amount.compareTo(BigInteger.ZERO) < 0) {
            // A negative release is rejected before anything is read, so it cannot raise the used
            // amount through the subtraction below.
            IEMSMod.LOGGER.warn("releaseProtocolCapacity: amount 不能为负数，deviceId={}, amount={}", deviceId, amount);
            return;
        }
        
        EnergyGrid grid = EnergyGrid.getInstance();
        BigInteger currentTotal = grid.getProtocolTotal();
        // Releasing 50 when 30 is used gives -20, which the check below clamps to 0.
        BigInteger currentUsed = grid.getProtocolUsed().subtract(amount);
        
        // 确保不会变成负数
        if (currentUsed.compareTo(BigInteger.ZERO) < 0) {
            currentUsed = BigInteger.ZERO;
        }
        
        // 直接设置已使用量和总容量
        grid.setProtocolUsedDirectly(currentUsed);
        // Total is written back with the value just read, so a release changes only the used
        // amount.
        grid.setProtocolTotal(currentTotal);
        
        IEMSMod.LOGGER.info("协议容量释放: deviceId={}, 释放={}, 当前已用={}/{}", 
            deviceId, amount, currentUsed, currentTotal);
    }
    
    @Override
    public boolean isProtocolCapacityExceeded() {
        return EnergyGrid.getInstance().isProtocolCapacityExceeded();
    }
    
    @Override
    public boolean isGridShutdown() {
        return EnergyGrid.getInstance().isGridShutdown();
    }
    
    @Override
    public List<BlockPos> getRelays() {
        return EnergyGrid.getInstance().getRelays();
    }
    
    @Override
    public List<BlockPos> getBroadcastTowers() {
        return EnergyGrid.getInstance().getBroadcastTowers();
    }
    
    @Override
    public List<BlockPos> getStorages() {
        return EnergyGrid.getInstance().getStorages();
    }
    
    @Override
    public void setTimeDisplayMode(String mode) {
        EnergyGrid.getInstance().setTimeDisplayMode(mode);
    }
    
    @Override
    public String getTimeDisplayMode() {
        return EnergyGrid.getInstance().getTimeDisplayMode();
    }
    
    @Override
    public EnergyValue getPowerInputForDisplay() {
        EnergyValue powerPer2Tick = getPowerInput();
        String mode = getTimeDisplayMode();
        
        // Comparing from the literal side keeps a null mode from throwing, and any value other
        // than coordinated, including null or an unknown string, falls through to the individual
        // branch; for example 7 SE/2tick is shown as 70 in coordinated mode.
        if ("coordinated".equals(mode)) {
            // 协调时：返回2 tick功率的10倍
            return powerPer2Tick.multiply(10L);
        } else {
            // 个体时：直接返回功率（SE/2tick）
            return powerPer2Tick;
        }
    }
    
    @Override
    public boolean isCurrentCycleComplete() {
        // Cycle timing lives entirely in the grid; this class keeps no tick state of its own.
        return EnergyGrid.getInstance().isCurrentCycleComplete();
    }
}
