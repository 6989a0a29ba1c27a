// Stand-in for Minecraft's BlockEntityRenderers: the registered renderer providers, and the frame's drawing of them.
package net.minecraft.client.renderer.blockentity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class BlockEntityRenderers {
    private static final Map<BlockEntityType<?>, BlockEntityRendererProvider<?>> PROVIDERS = new HashMap<>();
    private static final Map<BlockEntityType<?>, BlockEntityRenderer<?>> RENDERERS = new HashMap<>();

    private BlockEntityRenderers() {}

    public static void register(BlockEntityType<?> type, BlockEntityRendererProvider<?> provider) {
        PROVIDERS.put(type, provider);
    }

    public static int providerCount() {
        return PROVIDERS.size();
    }

    /** 绘制世界中每个有渲染器的方块实体 */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static void renderAll(Level level, float partialTick) {
        for (BlockEntity blockEntity : level.blockEntities()) {
            BlockEntityRendererProvider<?> provider = PROVIDERS.get(blockEntity.getType());
            if (provider != null) {
                // Each renderer is made on first use and kept for good; Minecraft rebuilds all
                // renderers from their providers on every resource reload.
                BlockEntityRenderer renderer = RENDERERS.computeIfAbsent(blockEntity.getType(),
                        type -> provider.create(new BlockEntityRendererProvider.Context()));
                renderer.render(blockEntity, partialTick);
            }
        }
    }
}
