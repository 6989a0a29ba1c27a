package com.dramerio.iems.api;

import com.dramerio.iems.energy.EnergyValue;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/**
 * IEMS 统一接口
 * 
 * 作为电力网内核对外暴露的接口。
 * 外部模组应通过本接口与电力网交互，不直接访问内部实现。
 * 
 * 获取接口实例：通过 {@link IEMSApi#getInstance()} 获取全局唯一实例。
 * 
 * 接口线程安全性：
 * - getInstance() 方法：线程安全 ✓
 */
public interface IEMSApi {
    
    /**
     * 获取接口实例
     * 
     * 这是获取 IEMSApi 实例的入口方法。
     * 
     * @return IEMSApi 接口实例
     */
    static IEMSApi getInstance() {
        // ✓ 线程安全：静态实例，在类加载时初始化
        return IEMSApiImpl.INSTANCE;
    }
    
    // ========== 基础服务接口 ==========
    
    /**
     * 注册电力网核心方块
     * 
     * @param modId 调用本方法的模组ID
     * @param pos 核心方块的位置
     */
    void registerCore(ResourceLocation modId, BlockPos pos);
    
    /**
     * 注销电力网核心方块
     * 
     * 仅当传入位置与已注册的核心位置相同时才注销。
     * 
     * @param pos 核心方块的位置
     */
    void unregisterCore(BlockPos pos);
    
    /**
     * 检查电力网核心是否已注册
     * 
     * @return true 表示核心已注册，false 表示未注册
     */
    boolean hasCore();
    
    /**
     * 获取核心方块位置
     * 
     * @return 核心方块位置
     */
    BlockPos getCorePos();
    
    /**
     * 获取当前SE总存量
     * 
     * 返回当前电力网中的能量总量（SE）。
     * 
     * @param level 世界对象
     * @return 当前SE总存量
     */
    EnergyValue getCurrentEnergy(Level level);
    
    /**
     * 获取总容量（SE）
     * 
     * 返回电力网可以存储的最大能量值。
     * 
     * @param level 世界对象
     * @return 总容量（SE）
     */
    EnergyValue getTotalCapacity(Level level);
    
    /**
     * 注入能量到电力网（SE）
     * 
     * @param energy 要注入的能量值（SE）
     * @param simulate 是否模拟（true=模拟，false=实际注入）
     * @return 实际注入的能量值（SE）
     */
    EnergyValue injectEnergy(EnergyValue energy, boolean simulate);
    
    /**
     * 从电力网抽取能量（SE）
     * 
     * @param energy 要抽取的能量值（SE）
     * @param simulate 是否模拟（true=模拟，false=实际抽取）
     * @return 实际抽取的能量值（SE）
     */
    EnergyValue extractEnergy(EnergyValue energy, boolean simulate);
    
    /**
     * 获取 FE 发电速率
     * 
     * @return FE 发电速率
     */
    BigDecimal getFeGenerationRate();
    
    /**
     * 获取 FE 供电速率
     * 
     * @return FE 供电速率
     */
    BigDecimal getFeSupplyRate();
    
    /**
     * 注册功率输入源
     * 
     * 统一管理所有功率输入（发电机、主动抽取单元），用于功率曲线显示。
     * 
     * @param sourceId 功率输入源ID（如 iems:generator, iems:active_extractor）
     * @param power 功率值（SE/2tick）
     */
    void registerPowerInput(ResourceLocation sourceId, EnergyValue power);
    
    /**
     * 注销功率输入源
     * 
     * @param sourceId 功率输入源ID
     */
    void unregisterPowerInput(ResourceLocation sourceId);
    
    /**
     * 更新功率输入源的功率值
     * 
     * 仅更新已注册的输入源，未注册的ID会被忽略。
     * 
     * @param sourceId 功率输入源ID
     * @param power 新的功率值（SE/2tick）
     */
    void updatePowerInput(ResourceLocation sourceId, EnergyValue power);
    
    /**
     * 获取功率输入总量
     * 
     * 返回所有注册的功率输入源的功率总和（全局功率统计）。
     * 单位：SE/2tick
     * 
     * 注意：电力网本身不记录功率曲线信息，由注册的外部模组提供数据。
     * 
     * @return 功率输入总量（SE/2tick）
     */
    EnergyValue getPowerInput();
    
    /**
     * 注册功率输出源
     * 
     * 统一管理所有功率输出（全电设备），用于功率曲线显示。
     * 
     * @param sourceId 功率输出源ID（如 iems:energy_monitor）
     * @param power 功率值（SE/2tick）
     */
    void registerPowerOutput(ResourceLocation sourceId, EnergyValue power);
    
    /**
     * 注销功率输出源
     * 
     * @param sourceId 功率输出源ID
     */
    void unregisterPowerOutput(ResourceLocation sourceId);
    
    /**
     * 更新功率输出源的功率值
     * 
     * 仅更新已注册的输出源，未注册的ID会被忽略。
     * 
     * @param sourceId 功率输出源ID
     * @param power 新的功率值（SE/2tick）
     */
    void updatePowerOutput(ResourceLocation sourceId, EnergyValue power);
    
    /**
     * 获取功率输出总量
     * 
     * 返回所有注册的功率输出源的功率总和（全局功率统计）。
     * 单位：SE/2tick
     * 
     * 包括：
     * - 外部模组注册的功率输出（如动力工具台、能量监测中心）
     * - FE 设备的功率输出（由电力网自己统计）
     * 
     * @return 功率输出总量（SE/2tick）
     */
    EnergyValue getPowerOutput();
    
    /**
     * 设置核心内部能量缓存
     * 
     * 用于核心显示当前SE存量。
     * 仅用于显示，不替代getCurrentEnergy()的真实数据。
     * 
     * @param level 世界对象
     * @param energy 当前SE量
     */
    void setCoreEnergyCache(Level level, EnergyValue energy);
    
    /**
     * 获取核心内部能量缓存
     * 
     * 返回核心最近一次更新的SE存量缓存值。
     * 
     * 注意：此方法返回的是缓存值，可能与 {@link #getCurrentEnergy(Level)} 返回的真实值有差异。
     * 
     * @param level 世界对象
     * @return 缓存的SE量
     */
    EnergyValue getCoreEnergyCache(Level level);
    
    /**
     * 设置核心总容量缓存
     * 
     * 用于核心显示总容量。
     * 仅用于显示，不替代getTotalCapacity()的真实数据。
     * 
     * @param level 世界对象
     * @param capacity 总容量（SE）
     */
    void setCoreCapacity(Level level, EnergyValue capacity);
    
    /**
     * 获取核心总容量缓存
     * 
     * 返回核心最近一次更新的总容量缓存值。
     * 
     * 注意：此方法返回的是缓存值，可能与 {@link #getTotalCapacity(Level)} 返回的真实值有差异。
     * 
     * @param level 世界对象
     * @return 缓存的总容量（SE）
     */
    EnergyValue getCoreCapacity(Level level);
    
    /**
     * 获取协议容量已使用（字节）
     * 
     * @return 已使用容量（字节）
     */
    BigInteger getProtocolUsed();
    
    /**
     * 获取协议容量总量（字节）
     * 
     * @return 总容量（字节）
     */
    BigInteger getProtocolTotal();
    
    /**
     * 设置协议容量（大数版本）
     * 
     * @param used 已使用容量（字节）
     * @param total 总容量（字节）
     */
    void setProtocolCapacity(BigInteger used, BigInteger total);
    
    /**
     * 设置协议容量（大数版本，带同步）
     * 
     * @param used 已使用容量（字节）
     * @param total 总容量（字节）
     * @param level 世界对象（用于同步）
     */
    void setProtocolCapacity(BigInteger used, BigInteger total, Level level);
    
    /**
     * 请求协议容量预检（大数版本）
     * 
     * 检查是否可以申请指定的协议容量，不实际修改容量值。
     * 负数请求直接返回 false。
     * 
     * @param deviceId 设备ID（用于日志记录）
     * @param amount 请求的协议容量（字节，大数）
     * @return 如果可以接受返回 true，否则返回 false（不实际修改容量）
     */
    boolean requestProtocolCapacity(ResourceLocation deviceId, BigInteger amount);
    
    /**
     * 释放协议容量（大数版本）
     * 
     * 释放指定的协议容量，已使用量最低为 0。负数请求会被忽略。
     * 
     * @param deviceId 设备ID（用于日志记录）
     * @param amount 释放的协议容量（字节，大数）
     */
    void releaseProtocolCapacity(ResourceLocation deviceId, BigInteger amount);
    
    /**
     * 检查协议容量是否超限（大数版本）
     * 
     * @return 如果超限返回 true，否则返回 false
     */
    boolean isProtocolCapacityExceeded();
    
    /**
     * 检查电力网是否已关闭
     * 
     * @return 如果电力网已关闭返回 true，否则返回 false
     */
    boolean isGridShutdown();
    
    /**
     * 获取继电器列表
     * 
     * @return 所有继电器位置列表
     */
    List<BlockPos> getRelays();
    
    /**
     * 获取广播塔列表
     * 
     * @return 所有广播塔位置列表
     */
    List<BlockPos> getBroadcastTowers();
    
    /**
     * 获取仓储单元列表
     * 
     * @return 所有仓储单元位置列表
     */
    List<BlockPos> getStorages();
    
    // ========== 时间显示模式 ==========
    
    /**
     * 设置时间显示模式
     * 
     * "coordinated"=显示协调时，"individual"=显示个体时。
     * 
     * @param mode "coordinated" 或 "individual"
     */
    void setTimeDisplayMode(String mode);
    
    /**
     * 获取时间显示模式
     * 
     * @return 时间显示模式："coordinated"=协调时，"individual"=个体时
     */
    String getTimeDisplayMode();
    
    /**
     * 获取功率输入（用于显示）
     * 
     * 根据时间显示模式返回功率值：
     * - 个体时：getPowerInput() 直接返回（SE/2tick）
     * - 协调时：getPowerInput() × 10
     * 
     * 用于大展示屏等展示组件。
     * 
     * @return 功率输入（用于展示，单位根据时间显示模式可能不同）
     */
    EnergyValue getPowerInputForDisplay();
    
    /**
     * 检查当前2个 tick 周期是否完成
     * 
     * @return 是否完成当前2个 tick 周期
     */
    boolean isCurrentCycleComplete();
}
