/*
 * Block entity for a broadcast tower. On a server level it enrolls its position with both
 * EnergyGrid, which feeds FE only from towers connected to the core, and ForgeEnergyScanner when
 * loaded, and withdraws from both when removed. GeckoLib needs only the animation cache it
 * exposes.
 */
package com.dramerio.iems.blocks.entity;

import com.dramerio.iems.blocks.IEMSBlocks;
import com.dramerio.iems.energy.EnergyGrid;
import com.dramerio.iems.energy.ForgeEnergyScanner;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * 能量广播塔方块实体（GeckoLib 渲染）
 * 服务端注册到电力网和 FE 设备扫描器
 */
public class EnergyBroadcastTowerBlockEntity extends BlockEntity implements GeoBlockEntity {
    /**
     * One cache per entity, created with this entity as its owner, as GeoBlockEntity requires.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public EnergyBroadcastTowerBlockEntity(BlockPos pos, BlockState state) {
        super(IEMSBlocks.ENERGY_BROADCAST_TOWER_ENTITY.get(), pos, state);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        if (level != null && !level.isClientSide) {
            EnergyGrid.getInstance().registerBroadcastTower(level, worldPosition);
            ForgeEnergyScanner.getInstance().registerBroadcastTower(level, worldPosition);
        }
    }

    @Override
    public void setRemoved() {
        // Client-side copies never registered, so they skip unregistering too.
        if (level != null && !level.isClientSide) {
            EnergyGrid.getInstance().unregisterBroadcastTower(level, worldPosition);
            ForgeEnergyScanner.getInstance().unregisterBroadcastTower(level, worldPosition);
        }
        super.setRemoved();
    }

    /**
     * With no controllers registered, GeckoLib has nothing to animate on this model.
     */
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // 暂无动画
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
