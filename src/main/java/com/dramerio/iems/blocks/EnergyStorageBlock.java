/*
 * Keeps EnergyRelayBlock behaviour and only swaps in the storage block entity, which joins
 * EnergyGrid's storage map and holds the SE.
 */
package com.dramerio.iems.blocks;

import com.dramerio.iems.blocks.entity.EnergyStorageBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * 能量仓储单元方块：右键连接与破坏清理与中继器相同
 */
public class EnergyStorageBlock extends EnergyRelayBlock {
    public EnergyStorageBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /**
     * Each placed unit gets its own entity, so the grid's total capacity grows by one CAPACITY per
     * unit.
     */
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new EnergyStorageBlockEntity(pos, state);
    }
}
