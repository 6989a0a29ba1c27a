// Stand-in for Minecraft's Level: blocks and block entities by position, placed, replaced and ticked as the game does.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.BlockCapability;

public abstract class Level implements BlockGetter {
    public static final ResourceKey<Level> OVERWORLD =
            ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("minecraft", "overworld"));

    public final boolean isClientSide;
    private final ResourceKey<Level> dimension;
    private final Map<BlockPos, BlockState> states = new LinkedHashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private long gameTime;

    protected Level(boolean isClientSide, ResourceKey<Level> dimension) {
        this.isClientSide = isClientSide;
        this.dimension = dimension;
    }

    public abstract MinecraftServer getServer();

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public long getGameTime() {
        return gameTime;
    }

    public boolean isLoaded(BlockPos pos) {
        // Every position counts as loaded here; Minecraft answers false outside loaded chunks.
        return true;
    }

    /** 替身游戏没有出生点保护与世界边界，玩家可编辑任何位置 */
    public boolean mayInteract(Player player, BlockPos pos) {
        return true;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return states.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    public Map<BlockPos, BlockState> blocks() {
        return states;
    }

    public List<BlockEntity> blockEntities() {
        return new ArrayList<>(blockEntities.values());
    }

    /** 替换方块：服务端调用旧方块的 onRemove 与新方块的 onPlace，随后按需创建方块实体 */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        // flags is ignored here, so no neighbour updates, client sync or light changes follow;
        // Minecraft acts on its bits.
        BlockState old = getBlockState(pos);
        if (old == state) {
            return false;
        }
        if (state.isAir()) {
            states.remove(pos);
        } else {
            states.put(pos, state);
        }
        if (!isClientSide) {
            old.onRemove(this, pos, state, false);
            state.onPlace(this, pos, old, false);
        } else if (!old.is(state.getBlock()) && old.hasBlockEntity()) {
            removeBlockEntity(pos);
        }
        if (getBlockEntity(pos) == null) {
            createBlockEntity(pos, state);
        }
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, 3);
    }

    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        // isMoving is ignored and the position always becomes air; Minecraft leaves the position's
        // fluid block, such as water, in place.
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    /** 读档：放回方块与方块实体，不触发 onPlace */
    public void loadBlock(BlockPos pos, BlockState state) {
        states.put(pos, state);
        createBlockEntity(pos, state);
    }

    private void createBlockEntity(BlockPos pos, BlockState state) {
        if (state.getBlock() instanceof EntityBlock entityBlock) {
            BlockEntity blockEntity = entityBlock.newBlockEntity(pos, state);
            if (blockEntity != null) {
                addBlockEntity(blockEntity);
            }
        }
    }

    /** 方块实体加入世界（放置或读档）时调用 onLoad */
    public void addBlockEntity(BlockEntity blockEntity) {
        blockEntity.setLevel(this);
        blockEntities.put(blockEntity.getBlockPos(), blockEntity);
        blockEntity.onLoad();
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity removed = blockEntities.remove(pos);
        if (removed != null) {
            removed.setRemoved();
        }
    }

    public <T, C> T getCapability(BlockCapability<T, C> capability, BlockPos pos, C context) {
        BlockEntity blockEntity = getBlockEntity(pos);
        // Answers with the block entity itself when it is an instance of capability.type(),
        // ignoring context; NeoForge asks the providers registered for the capability instead.
        return capability.type().isInstance(blockEntity) ? capability.type().cast(blockEntity) : null;
    }

    /** 一个游戏刻：推进时间并运行方块实体的 ticker */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public void tickBlockEntities() {
        gameTime++;
        for (BlockEntity blockEntity : blockEntities()) {
            if (blockEntity.isRemoved()) {
                continue;
            }
            BlockState state = blockEntity.getBlockState();
            BlockEntityTicker ticker = ((EntityBlock) state.getBlock()).getTicker(this, state, blockEntity.getType());
            if (ticker != null) {
                ticker.tick(this, blockEntity.getBlockPos(), state, blockEntity);
            }
        }
    }
}
