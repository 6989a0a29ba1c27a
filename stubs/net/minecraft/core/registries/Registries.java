// Stand-in for Minecraft's Registries: the keys of the registries the mod registers into.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class Registries {
    private static final ResourceLocation ROOT = ResourceLocation.fromNamespaceAndPath("minecraft", "root");
    public static final ResourceKey<Registry<Block>> BLOCK =
            ResourceKey.create(ROOT, ResourceLocation.fromNamespaceAndPath("minecraft", "block"));
    public static final ResourceKey<Registry<BlockEntityType<?>>> BLOCK_ENTITY_TYPE =
            ResourceKey.create(ROOT, ResourceLocation.fromNamespaceAndPath("minecraft", "block_entity_type"));
    /**
     * A plain id here; in Minecraft DIMENSION is a registry key, as BLOCK is above.
     */
    public static final ResourceLocation DIMENSION = ResourceLocation.fromNamespaceAndPath("minecraft", "dimension");

    private Registries() {}
}
