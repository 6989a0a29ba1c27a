// Stand-in for Minecraft's BlockEntityRenderer: draws one block entity in a frame.
package net.minecraft.client.renderer.blockentity;

import net.minecraft.world.level.block.entity.BlockEntity;

public interface BlockEntityRenderer<T extends BlockEntity> {
    void render(T blockEntity, float partialTick);
}
