/*
 * Holds one storage unit's SE. EnergyGrid registers each server-side unit by position, and it
 * reads and writes storedEnergy through the getter and setter when summing, injecting and
 * extracting.
 */
package com.dramerio.iems.blocks.entity;

import com.dramerio.iems.blocks.IEMSBlocks;
import com.dramerio.iems.energy.EnergyGrid;
import com.dramerio.iems.energy.EnergyValue;

import java.math.BigInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * 储能单元方块实体
 * 保存 SE，上限为固定容量；由 EnergyGrid 充入和抽取
 */
public class EnergyStorageBlockEntity extends BlockEntity {

    // 单个储能单元的容量
    public static final EnergyValue CAPACITY = new EnergyValue(BigInteger.valueOf(1000000), EnergyValue.EnergyUnit.SE);

    // 当前储存的能量
    private EnergyValue storedEnergy = EnergyValue.zero();

    public EnergyStorageBlockEntity(BlockPos pos, BlockState state) {
        super(IEMSBlocks.ENERGY_STORAGE_ENTITY.get(), pos, state);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // 注册到能量网络（仅服务端）
        if (level != null && !level.isClientSide) {
            EnergyGrid.getInstance().registerStorage(level, worldPosition);
        }
    }

    @Override
    public void setRemoved() {
        // 从能量网络注销
        if (level != null && !level.isClientSide) {
            EnergyGrid.getInstance().unregisterStorage(level, worldPosition);
        }
        super.setRemoved();
    }

    public EnergyValue getStoredEnergy() {
        return storedEnergy;
    }

    /**
     * The setter does not clamp; EnergyGrid's injectEnergy and extractEnergy keep the value
     * between zero and CAPACITY (1,000,000 SE). setChanged marks the block entity dirty so its
     * chunk counts as modified.
     */
    public void setStoredEnergy(EnergyValue energy) {
        this.storedEnergy = energy;
        setChanged();
    }
}
