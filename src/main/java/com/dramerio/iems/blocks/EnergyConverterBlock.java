/*
 * A plain block whose block entity is EnergyConverterBlockEntity, ticked on every game tick
 * through getTicker.
 */
package com.dramerio.iems.blocks;

import com.dramerio.iems.blocks.entity.EnergyConverterBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * 能量转换器方块
 */
public class EnergyConverterBlock extends Block implements EntityBlock {
    public EnergyConverterBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new EnergyConverterBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The cast holds because only the converter type passes the check, and its registered
        // factory builds EnergyConverterBlockEntity; any other type gets null, meaning no ticker.
        // The level is not checked, so the ticker is handed out for client and server levels
        // alike.
        return type == IEMSBlocks.ENERGY_CONVERTER_ENTITY.get()
                ? (tickLevel, pos, tickState, blockEntity) -> ((EnergyConverterBlockEntity) blockEntity).tick()
                : null;
    }
}
