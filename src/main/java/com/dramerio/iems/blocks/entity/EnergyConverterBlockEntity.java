/*
 * Server-side block entity that buffers SE energy taken from the grid through a linked broadcast
 * tower and hands it out to a set of connected device positions. Every second tick, tick calls
 * processEnergyConversion. That method first tops up the cache through
 * receiveSEFromBroadcastTower, then walks the devices. For each device, its unit is guessed from
 * its block entity type id, convertEnergy debits that device's share from the cache and converts
 * it, and deliverEnergyToDevice pushes the result through the device's FE capability. The grid
 * registration made in onLoad is undone in setRemoved.
 */
package com.dramerio.iems.blocks.entity;

import com.dramerio.iems.blocks.IEMSBlocks;
import com.dramerio.iems.energy.EnergyGrid;
import com.dramerio.iems.energy.EnergyValue;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;

public class EnergyConverterBlockEntity extends BlockEntity {
    
    // 连接设备存储
    private final Set<BlockPos> connectedDevices = ConcurrentHashMap.newKeySet();
    
    // 连接的广播塔位置
    private BlockPos broadcastTowerPos;
    
    // 缓存的SE能量
    private EnergyValue cachedEnergy = EnergyValue.zero();
    
    // 最大缓存容量
    private static final BigInteger MAX_CACHE_CAPACITY = BigInteger.valueOf(10000);
    
    // 转换速率，默认为100
    private BigInteger conversionRate = BigInteger.valueOf(100);
    
    // 转换速率 - 高精度计算
    private static final BigDecimal SE_TO_FE_RATE = new BigDecimal("900000000000000000000000000"); // 1 SE = 9×10²⁶ FE
    /**
     * These factors are used both to convert SE up to a device's unit and to divide the converted
     * amount back into an SE cost, so changing one affects both sides of a conversion.
     */
    private static final BigDecimal SE_TO_GE_RATE = new BigDecimal("100000000");          // 1 SE = 1×10⁸ GE
    private static final BigDecimal SE_TO_AE_RATE = new BigDecimal("900000000000000000000000000"); // 1 SE = 9×10²⁶ AE
    
    // 计时器
    private int tickCounter = 0;
    
    public EnergyConverterBlockEntity(BlockPos pos, BlockState state) {
        super(IEMSBlocks.ENERGY_CONVERTER_ENTITY.get(), pos, state);
    }
    
    @Override
    public BlockEntityType<?> getType() {
        return IEMSBlocks.ENERGY_CONVERTER_ENTITY.get();
    }
    
    @Override
    public void onLoad() {
        super.onLoad();
        // 注册到能量网络服务器
        if (level != null && !level.isClientSide) {
            // Only the logical server registers; the client copy of this entity never joins the
            // grid.
            EnergyGrid.getInstance().registerConverter(level, worldPosition);
        }
    }
    
    @Override
    public void setRemoved() {
        // 从能量网络服务器注销
        if (level != null && !level.isClientSide) {
            // Mirrors onLoad, so only server-side instances unregister; device links are dropped,
            // but the tower position and cache stay on the object.
            EnergyGrid.getInstance().unregisterConverter(level, worldPosition);
            // 断开所有设备连接
            connectedDevices.clear();
        }
        super.setRemoved();
    }
    
    public void tick() {
        if (level == null || level.isClientSide) return;
            
        // The counter starts at 0 and increments before the check, so conversion runs on the 2nd,
        // 4th, 6th and later even ticks.
        tickCounter++;
            
        // 每2 tick执行一次能量转换
        if (tickCounter % 2 == 0) {
            processEnergyConversion();
        }
    }
    
    private void processEnergyConversion() {
        // With no devices linked, nothing is pulled from the tower either, so the tower only fills
        // the cache while at least one device is connected.
        if (connectedDevices.isEmpty()) return;
        
        // 从广播塔获取能量
        if (broadcastTowerPos != null) {
            receiveSEFromBroadcastTower();
        }
        
        // 向连接的设备输出能量
        for (BlockPos devicePos : new HashSet<>(connectedDevices)) {
            // The loop runs over a snapshot copy because outputEnergyToDevice may remove a
            // vanished device from connectedDevices mid-loop. Devices are served in the snapshot's
            // iteration order, so when the cache runs low the later ones get less or nothing.
            outputEnergyToDevice(devicePos);
        }
    }
    
    private void receiveSEFromBroadcastTower() {
        // 广播塔连通到核心时，每 2 tick 从电网抽取至多转换速率的 SE，且不超过缓存剩余空间
        if (!EnergyGrid.getInstance().isConnectedToCore(level, broadcastTowerPos)) {
            return;
        }
        // Example: with 9950 SE cached and a rate of 100, space is 50, so only 50 SE is requested;
        // with a full cache the request is zero.
        EnergyValue space = new EnergyValue(MAX_CACHE_CAPACITY, EnergyValue.EnergyUnit.SE).subtract(cachedEnergy);
        EnergyValue request = new EnergyValue(conversionRate, EnergyValue.EnergyUnit.SE).min(space);
        // extractEnergy runs in non-simulated mode, and whatever it returns is added, then capped
        // again at the cache limit by addCachedEnergy.
        addCachedEnergy(EnergyGrid.getInstance().extractEnergy(request, false));
    }
    
    private void outputEnergyToDevice(BlockPos devicePos) {
        // 检查是否有足够的能量
        if (cachedEnergy.isZero()) {
            return;
        }
        
        BlockEntity deviceEntity = level.getBlockEntity(devicePos);
        // Only a missing block entity unlinks the position; a device that still exists but exposes
        // no energy capability stays connected.
        if (deviceEntity == null) {
            // 设备已移除，断开连接
            connectedDevices.remove(devicePos);
            return;
        }
        
        // 检测设备需要的能量单位（简化处理）
        EnergyValue.EnergyUnit requiredUnit = detectRequiredEnergyUnit(deviceEntity);
        
        // 使用高精度科学计算进行实时转换
        EnergyValue outputEnergy = convertEnergy(requiredUnit);
        
        // A zero result occurs when the per-device share rounds down to 0, for example a rate of 2
        // split among 3 devices, and then nothing is delivered or debited.
        if (outputEnergy.isZero()) {
            return;
        }
        
        // 输出能量到设备
        deliverEnergyToDevice(deviceEntity, outputEnergy, requiredUnit);
    }
    
    /**
     * Builds the registry id of the device's block entity type as text; String.valueOf turns a
     * missing id into "null", which matches no branch and yields SE.
     */
    private EnergyValue.EnergyUnit detectRequiredEnergyUnit(BlockEntity deviceEntity) {
        // 检测设备类型
        String deviceType = String.valueOf(BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(deviceEntity.getType()));
        
        // Matching uses any substring of the type's registry id, so check order decides overlaps. A
        // string containing both "fe" and "ge" resolves to FE.
        if (deviceType.contains("fe") || deviceType.contains("forge")) {
            return EnergyValue.EnergyUnit.FE;
        } else if (deviceType.contains("ge") || deviceType.contains("generic")) {
            return EnergyValue.EnergyUnit.GE;
        } else if (deviceType.contains("ae")) {
            // Checked after FE and GE, so an id containing "ae" together with "fe" or "ge" never
            // reaches this branch.
            return EnergyValue.EnergyUnit.AE;
        } else {
            return EnergyValue.EnergyUnit.SE; // 默认SE单位
        }
    }
    
    /**
     * 实时能量转换 - 使用高精度科学计算
     */
    private EnergyValue convertEnergy(EnergyValue.EnergyUnit targetUnit) {
        if (cachedEnergy.isZero()) {
            return EnergyValue.zero();
        }
        
        // 获取当前能量值（自动转换为SE单位而不扣除），每 2 tick 至多转换速率的 SE，由各连接设备平分
        BigDecimal share = new BigDecimal(conversionRate).divide(BigDecimal.valueOf(connectedDevices.size()), 0, RoundingMode.DOWN);
        // The share is the rate divided by the device count with the remainder dropped: a rate of
        // 100 with 3 devices gives 33 SE each, and 1 SE of the rate goes unused per cycle. A
        // smaller cache balance lowers the share further.
        BigDecimal seValue = cachedEnergy.getSEWithDecimal().min(share);
        BigDecimal convertedValue;
        EnergyValue.EnergyUnit outputUnit;
        
        switch (targetUnit) {
            case FE:
                // SE转FE - 使用高精度乘法
                convertedValue = seValue.multiply(SE_TO_FE_RATE);
                outputUnit = EnergyValue.EnergyUnit.FE;
                break;
            case GE:
                // SE转GE - 使用高精度乘法
                convertedValue = seValue.multiply(SE_TO_GE_RATE);
                outputUnit = EnergyValue.EnergyUnit.GE;
                break;
            case AE:
                // SE转AE - 使用高精度乘法
                convertedValue = seValue.multiply(SE_TO_AE_RATE);
                outputUnit = EnergyValue.EnergyUnit.AE;
                break;
            default:
                // 默认情况下输出SE
                convertedValue = seValue;
                outputUnit = EnergyValue.EnergyUnit.SE;
                break;
        }
        
        // 四舍五入到整数
        // 取小数部分大于等于0.5时向上取整，小于0.5时向下取整
        BigInteger integerValue = convertedValue.setScale(0, RoundingMode.HALF_UP).toBigInteger();
        
        // 根据目标单位创建EnergyValue对象
        EnergyValue output = new EnergyValue(integerValue, outputUnit);
        
        // 从缓存中扣除本次转换消耗的SE
        // 计算本次转换消耗的SE数量，并进行四舍五入处理
        BigDecimal seCost;
        // The cost comes from the unrounded converted amount, divided back by the same factor to
        // 50 decimal places. Because the multiplication was exact, this gives back seValue; for
        // example, 33 SE times the FE factor divided by that factor is 33.
        switch (targetUnit) {
            case FE:
                seCost = convertedValue.divide(SE_TO_FE_RATE, 50, RoundingMode.HALF_UP);
                break;
            case GE:
                seCost = convertedValue.divide(SE_TO_GE_RATE, 50, RoundingMode.HALF_UP);
                break;
            case AE:
                seCost = convertedValue.divide(SE_TO_AE_RATE, 50, RoundingMode.HALF_UP);
                break;
            default:
                seCost = convertedValue.divide(BigDecimal.ONE, 50, RoundingMode.HALF_UP);
                break;
        }
        
        // 四舍五入到整数
        BigInteger seCostInteger = seCost.setScale(0, RoundingMode.HALF_UP).toBigInteger();
        
        // 确保不会扣除超过可用的SE数量
        if (seCostInteger.compareTo(cachedEnergy.getSE()) > 0) {
            // Caps the debit at the balance reported by getSE, since the half-up rounding above
            // can raise a fractional cost to the next whole SE.
            seCostInteger = cachedEnergy.getSE();
        }
        
        // Each call converts one device's share of the rate, or the rest of the cache when less
        // is left. Example: rate 100 with two devices converts 50 SE for each.
        cachedEnergy = cachedEnergy.subtract(new EnergyValue(seCostInteger, EnergyValue.EnergyUnit.SE));
        
        // The delivered amount and the SE debit are rounded separately, each half up, from the
        // same unrounded converted value.
        return output;
    }
    
    private void deliverEnergyToDevice(BlockEntity deviceEntity, EnergyValue energy, EnergyValue.EnergyUnit unit) {
        // 通过设备的 FE 能力输出，单次至多 Integer.MAX_VALUE FE
        IEnergyStorage storage = level.getCapability(Capabilities.EnergyStorage.BLOCK, deviceEntity.getBlockPos(), null);
        if (storage == null) {
            return;
        }
        // getValueInFE expresses the output in FE whatever its unit, and the result is clamped to
        // Integer.MAX_VALUE so intValue cannot wrap to a negative or truncated number.
        int fe = energy.getValueInFE().min(BigInteger.valueOf(Integer.MAX_VALUE)).intValue();
        storage.receiveEnergy(fe, false);
    }
    
    public boolean connectDevice(BlockPos devicePos) {
        // Returns false for a position that is already linked so callers can tell a new link from
        // a repeat; the position is not checked for a block entity until output time.
        if (connectedDevices.contains(devicePos)) {
            return false; // 已经连接
        }
        
        connectedDevices.add(devicePos);
        return true;
    }
    
    public void disconnectDevice(BlockPos devicePos) {
        connectedDevices.remove(devicePos);
    }
    
    public void connectBroadcastTower(BlockPos towerPos) {
        // Replaces any earlier tower link; whether the tower reaches the core is checked each
        // cycle in receiveSEFromBroadcastTower, not here.
        this.broadcastTowerPos = towerPos;
    }
    
    public void disconnectBroadcastTower() {
        this.broadcastTowerPos = null;
    }
    
    public void addCachedEnergy(EnergyValue se) {
        // Any amount above MAX_CACHE_CAPACITY is discarded rather than refused; for example, 9990
        // SE cached plus 50 leaves 10000.
        cachedEnergy = cachedEnergy.add(se);
        // 限制最大容量
        cachedEnergy = cachedEnergy.min(new EnergyValue(MAX_CACHE_CAPACITY, EnergyValue.EnergyUnit.SE));
    }
    
    // Getter/Setter
    public Set<BlockPos> getConnectedDevices() { return new HashSet<>(connectedDevices); }
    public BlockPos getBroadcastTowerPos() { return broadcastTowerPos; }
    public EnergyValue getCachedEnergy() { return cachedEnergy; }
    public BigInteger getConversionRate() { return conversionRate; }
    /**
     * The new rate takes effect from the next cycle, both for how much is requested from the grid
     * and for each device's share.
     */
    public void setConversionRate(BigInteger rate) { this.conversionRate = rate; }
    
    public Component getStatusText() {
        // Reads the cache through getSE and the live device count at the moment of the call.
        return Component.literal(String.format(
            "缓存: %s SE | 连接设备: %d | 转换速率: %s SE/2tick",
            cachedEnergy.getSE(), connectedDevices.size(), conversionRate
        )).withStyle(ChatFormatting.YELLOW);
    }
}
