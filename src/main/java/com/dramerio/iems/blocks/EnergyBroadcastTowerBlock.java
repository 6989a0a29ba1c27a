/*
 * Keeps all EnergyRelayBlock behaviour and only swaps in the broadcast-tower block entity, which
 * also registers its position with ForgeEnergyScanner.
 */
package com.dramerio.iems.blocks;

import com.dramerio.iems.blocks.entity.EnergyBroadcastTowerBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * 能量广播塔方块：右键连接与破坏清理与中继器相同
 */
public class EnergyBroadcastTowerBlock extends EnergyRelayBlock {
    public EnergyBroadcastTowerBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /**
     * The tower entity supplies its own registered type, so only position and state are passed.
     */
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new EnergyBroadcastTowerBlockEntity(pos, state);
    }
}
