/*
 * Defines a wider column block that, on the server, registers its position as a grid core with
 * IEMSApi when placed and, when removed, drops its connections and then unregisters it. Clicks use
 * the same client-side start position in ConnectionManager as the relay, but a link started at a
 * core passes a limit of 1500 instead of 500. No block entity is created. Unlike the relay, a
 * plain click with no link in progress returns PASS, so the interaction is not consumed.
 */
package com.dramerio.iems.blocks;

import com.dramerio.iems.IEMSMod;
import com.dramerio.iems.api.IEMSApi;
import com.dramerio.iems.network.ConnectionManager;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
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
 * 电网核心方块
 * Shift + 右键：快速连接
 * 普通右键：处于连接模式时可以连接设备到核心
 */
public class GridCoreBlock extends Block implements EntityBlock {
    /**
     * A 12×12 column in sixteenths of a block, wider than the relay's 8×8.
     */
    protected static final VoxelShape SHAPE = Block.box(2, 0, 2, 14, 16, 14);
    /**
     * Passed to startConnecting only when the link begins at a core; a relay start uses its own
     * 500 limit.
     */
    public static final int MAX_CONNECTION_DISTANCE = 1500;

    public GridCoreBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        // 服务端：放置核心时注册到电力网
        if (!level.isClientSide && !oldState.is(state.getBlock())) {
            // Every core registers under the same fixed id, so cores are told apart only by
            // position.
            IEMSApi.getInstance().registerCore(ResourceLocation.fromNamespaceAndPath("iems", "grid_core"), pos);
        }
        super.onPlace(state, level, pos, oldState, movedByPiston);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // 服务端：核心被移除时先清理其连接，再注销核心
        if (!level.isClientSide && !state.is(newState.getBlock())) {
            ConnectionManager.cleanupConnectionsOnBreak(level, pos, "核心");
            IEMSApi.getInstance().unregisterCore(pos);
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @Override
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        // Shift-click returns SUCCESS on both sides, while the linking itself runs only on the
        // client.
        if (player.isShiftKeyDown()) {
            // Shift + 右键：快速连接
            if (level.isClientSide) {
                IEMSMod.LOGGER.info("核心方块 Shift+右键 - 位置：{}", pos);

                BlockPos currentStart = ConnectionManager.getConnectingStartPos();
                IEMSMod.LOGGER.info("当前连接起点：{}", currentStart);

                if (currentStart == null) {
                    // 没有连接中，进入连接模式
                    IEMSMod.LOGGER.info("核心进入连接模式，位置：{}", pos);
                    ConnectionManager.startConnecting(pos, MAX_CONNECTION_DISTANCE, player);
                } else if (currentStart.equals(pos)) {
                    // 点击同一个方块，取消连接模式
                    IEMSMod.LOGGER.info("核心取消连接模式（点击起点）");
                    ConnectionManager.cancelConnecting(player);
                } else {
                    // 有连接中，尝试连接到核心
                    IEMSMod.LOGGER.info("尝试连接到核心：{} <- {}", pos, currentStart);
                    // Unlike the relay's shift path, the result is logged here at info level.
                    boolean success = ConnectionManager.tryConnect(level, player, currentStart, pos);
                    IEMSMod.LOGGER.info("连接结果：{}", success ? "成功" : "失败");
                }
            }
            return InteractionResult.SUCCESS;
        } else {
            // 普通右键：处于连接模式时可以连接设备到核心
            if (level.isClientSide) {
                BlockPos currentStart = ConnectionManager.getConnectingStartPos();

                if (currentStart != null) {
                    if (currentStart.equals(pos)) {
                        // 点击同一个方块，取消连接模式
                        IEMSMod.LOGGER.info("核心取消连接模式（右键起点）");
                        ConnectionManager.cancelConnecting(player);
                    } else {
                        // 在连接模式中，尝试连接设备到核心
                        IEMSMod.LOGGER.info("连接模式中右键核心：{} <- {}", pos, currentStart);
                        boolean success = ConnectionManager.tryConnect(level, player, currentStart, pos);
                        IEMSMod.LOGGER.info("连接结果：{}", success ? "成功" : "失败");
                    }
                    return InteractionResult.SUCCESS;
                }
            }
            // Reached on the server for every plain click, and on the client when no start is
            // recorded.
            return InteractionResult.PASS;
        }
    }

    /**
     * With no block entity, a core keeps no per-position data in the world.
     */
    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // 核心方块不创建方块实体
        return null;
    }
}
