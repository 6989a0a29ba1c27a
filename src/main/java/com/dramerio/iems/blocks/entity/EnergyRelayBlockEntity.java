/*
 * Relay block entity. On a server level it adds its position to EnergyGrid's relay list when
 * loaded and removes it when removed; client copies only render through GeckoLib.
 */
package com.dramerio.iems.blocks.entity;

import com.dramerio.iems.energy.EnergyGrid;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * 电能中继器方块实体（GeckoLib 渲染）
 */
public class EnergyRelayBlockEntity extends BlockEntity implements GeoBlockEntity {
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /**
     * The type comes from the caller, here the IEMSBlocks factory that passes ENERGY_RELAY_ENTITY.
     */
    public EnergyRelayBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // 仅服务端注册到电力网
        if (level != null && !level.isClientSide) {
            // registerRelay uses addIfAbsent, so loading twice at one position still leaves a
            // single entry.
            EnergyGrid.getInstance().registerRelay(level, worldPosition);
        }
    }

    @Override
    public void setRemoved() {
        if (level != null && !level.isClientSide) {
            EnergyGrid.getInstance().unregisterRelay(level, worldPosition);
        }
        super.setRemoved();
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // 暂无动画
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
