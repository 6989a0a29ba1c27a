/*
 * Defines a thin pillar block that carries a relay block entity and drives a client-side,
 * two-click linking flow. The pending start position is held in ConnectionManager, which
 * GridCoreBlock reads as well, so a link can begin at a relay and end at a core. A first
 * shift-click records this position as the start, clicking the same position again cancels, and
 * clicking any other position asks ConnectionManager to link the start to it. Breaking, exploding
 * or replacing the block passes its position to ConnectionManager so links touching it are
 * dropped.
 */
package com.dramerio.iems.blocks;

import com.dramerio.iems.IEMSMod;
import com.dramerio.iems.blocks.entity.EnergyRelayBlockEntity;
import com.dramerio.iems.network.ConnectionManager;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * 电能中继器方块
 * 右键：处于连接模式时，点击起点取消连接模式，点击不同设备则尝试连接
 * Shift + 右键：快速连接，如果没有连接中则进入连接模式，如果有连接中则尝试连接
 */
public class EnergyRelayBlock extends Block implements EntityBlock {
    /**
     * Block.box works in sixteenths of a block, so this is an 8×8 column centred on the block and
     * rising its full 16 units.
     */
    protected static final VoxelShape SHAPE = Block.box(4, 0, 4, 12, 16, 12);
    /**
     * The longest connection when a relay is the start point; a connection begun from a grid core
     * uses that block's own limit.
     */
    public static final int MAX_CONNECTION_DISTANCE = 500;

    public EnergyRelayBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    /**
     * Player breaking calls cleanup here, and removal of the block also reaches onRemove, so the
     * cleanup call can run more than once for one removal.
     */
    @Override
    public void playerDestroy(Level level, Player player, BlockPos pos, BlockState state,
                              @Nullable BlockEntity blockEntity, ItemStack stack) {
        // 清理所有相关连接
        cleanupConnections(level, pos);

        // 继续原有的销毁逻辑
        super.playerDestroy(level, player, pos, state, blockEntity, stack);
    }

    @Override
    public void wasExploded(Level level, BlockPos pos, Explosion explosion) {
        // 被爆炸破坏时清理连接
        cleanupConnections(level, pos);

        // 继续原有的爆炸逻辑
        super.wasExploded(level, pos, explosion);
    }

    /**
     * For example, a property change on the same relay keeps the same block and skips cleanup,
     * while replacing it with air or another block triggers it.
     */
    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        // 只有在方块真正被移除时才清理连接
        // 这个方法在方块状态变化时也会被调用，所以要检查！
        if (!state.is(newState.getBlock())) {
            cleanupConnections(level, pos);
        }

        // 继续原有的移除逻辑
        super.onRemove(state, level, pos, newState, isMoving);
    }

    /**
     * 清理中继器相关的所有连接
     * @param level 世界
     * @param pos 中继器位置
     */
    private void cleanupConnections(Level level, BlockPos pos) {
        // The third argument is a fixed label passed through to ConnectionManager as it stands.
        ConnectionManager.cleanupConnectionsOnBreak(level, pos, "中继器");
    }

    /**
     * 始终跳过与相邻方块之间的面渲染
     */
    @Override
    public boolean skipRendering(BlockState state, BlockState adjacentBlockState, Direction side) {
        // The result ignores the neighbour state and side, so it holds against every adjacent
        // block.
        return true;
    }

    /**
     * All linking work runs only on the client; the server skips the whole branch and returns
     * SUCCESS at the end. Shift and plain clicks differ only when no start is recorded: shift
     * begins a link, a plain click does nothing.
     */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        if (level.isClientSide) {
            IEMSMod.LOGGER.debug("中继器右键点击 - Shift: {}", player.isShiftKeyDown());

            // Shift + 右键：快速连接
            if (player.isShiftKeyDown()) {
                IEMSMod.LOGGER.debug("Shift 键按下");

                // 直接获取当前的连接起点状态
                BlockPos currentStart = ConnectionManager.getConnectingStartPos();
                IEMSMod.LOGGER.debug("当前连接起点：{}", currentStart);
                IEMSMod.LOGGER.debug("当前点击位置：{}", pos);

                // With no start, this relay becomes the start with the relay limit of 500; whether
                // a later link is within range is left to ConnectionManager.
                if (currentStart == null) {
                    // 没有连接中，进入连接模式
                    IEMSMod.LOGGER.debug("进入连接模式");
                    ConnectionManager.startConnecting(pos, MAX_CONNECTION_DISTANCE, player);
                } else if (currentStart.equals(pos)) {
                    // 点击同一个方块，取消连接模式
                    IEMSMod.LOGGER.debug("取消连接模式（点击了起点）");
                    ConnectionManager.cancelConnecting(player);
                } else {
                    // 有连接中，尝试连接到点击的设备
                    IEMSMod.LOGGER.debug("连接到另一个设备");
                    // The result of tryConnect is not used on this path.
                    ConnectionManager.tryConnect(level, player, currentStart, pos);
                }
                return InteractionResult.SUCCESS;
            } else {
                // 普通右键

                BlockPos currentStart = ConnectionManager.getConnectingStartPos();

                // A plain click with no recorded start falls through to the final SUCCESS without
                // touching ConnectionManager.
                if (currentStart != null) {
                    if (currentStart.equals(pos)) {
                        // 点击同一个方块，取消连接模式
                        IEMSMod.LOGGER.debug("中继器取消连接模式（右键起点）");
                        ConnectionManager.cancelConnecting(player);
                    } else {
                        // 在连接模式中，尝试连接
                        IEMSMod.LOGGER.debug("在连接模式中，尝试连接");
                        // On failure this path only writes a debug log line; any change to the
                        // connecting mode is left to ConnectionManager.
                        boolean success = ConnectionManager.tryConnect(level, player, currentStart, pos);
                        if (!success) {
                            IEMSMod.LOGGER.debug("连接失败，取消连接模式");
                        }
                    }
                    return InteractionResult.SUCCESS;
                }
            }
        }
        return InteractionResult.SUCCESS;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // The block entity type is read from the IEMSBlocks registry holder each time a relay
        // entity is created.
        return new EnergyRelayBlockEntity(IEMSBlocks.ENERGY_RELAY_ENTITY.get(), pos, state);
    }
}
