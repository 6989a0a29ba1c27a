// Stand-in for Minecraft's BlockEntity: the per-position object of an EntityBlock.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BlockEntity {
    private final BlockEntityType<?> type;
    protected final BlockPos worldPosition;
    private final BlockState blockState;
    protected Level level;
    protected boolean remove;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState blockState) {
        this.type = type;
        this.worldPosition = pos;
        this.blockState = blockState;
    }

    public BlockEntityType<?> getType() {
        return type;
    }

    public BlockPos getBlockPos() {
        return worldPosition;
    }

    public BlockState getBlockState() {
        return blockState;
    }

    public Level getLevel() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    /** NeoForge：方块实体加入已加载的世界时调用 */
    public void onLoad() {
    }

    public void setRemoved() {
        remove = true;
    }

    public boolean isRemoved() {
        return remove;
    }

    /**
     * Does nothing here; Minecraft marks the chunk as needing a save and notifies neighbouring
     * comparators.
     */
    public void setChanged() {
    }
}
