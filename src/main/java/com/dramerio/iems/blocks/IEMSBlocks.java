/*
 * Declares the mod's five blocks and four block-entity types under the iems namespace. Both
 * DeferredRegister fields must be attached to the mod event bus, which IEMSMod does, before any
 * holder's get() works. Each block-entity type lists only its own block as valid. The relay
 * factory lambda reads ENERGY_RELAY_ENTITY.get() only when an entity is created, because
 * EnergyRelayBlockEntity takes its type as a constructor argument.
 */
package com.dramerio.iems.blocks;

import com.dramerio.iems.blocks.entity.EnergyBroadcastTowerBlockEntity;
import com.dramerio.iems.blocks.entity.EnergyConverterBlockEntity;
import com.dramerio.iems.blocks.entity.EnergyRelayBlockEntity;
import com.dramerio.iems.blocks.entity.EnergyStorageBlockEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * 方块与方块实体类型注册
 */
public class IEMSBlocks {
    /**
     * Every block below is built from a bare Properties.of(), so hardness, sound and similar
     * settings stay at their defaults.
     */
    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(Registries.BLOCK, "iems");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "iems");

    // ========== 方块 ==========
    public static final DeferredHolder<Block, GridCoreBlock> GRID_CORE =
            BLOCKS.register("grid_core", () -> new GridCoreBlock(BlockBehaviour.Properties.of()));
    public static final DeferredHolder<Block, EnergyRelayBlock> ENERGY_RELAY =
            BLOCKS.register("energy_relay", () -> new EnergyRelayBlock(BlockBehaviour.Properties.of()));
    public static final DeferredHolder<Block, EnergyBroadcastTowerBlock> ENERGY_BROADCAST_TOWER =
            BLOCKS.register("energy_broadcast_tower", () -> new EnergyBroadcastTowerBlock(BlockBehaviour.Properties.of()));
    public static final DeferredHolder<Block, EnergyStorageBlock> ENERGY_STORAGE =
            BLOCKS.register("energy_storage", () -> new EnergyStorageBlock(BlockBehaviour.Properties.of()));
    public static final DeferredHolder<Block, EnergyConverterBlock> ENERGY_CONVERTER =
            BLOCKS.register("energy_converter", () -> new EnergyConverterBlock(BlockBehaviour.Properties.of()));

    // ========== 方块实体类型 ==========
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<EnergyRelayBlockEntity>> ENERGY_RELAY_ENTITY =
            BLOCK_ENTITIES.register("energy_relay", () -> BlockEntityType.Builder.of(
                    (pos, state) -> new EnergyRelayBlockEntity(IEMSBlocks.ENERGY_RELAY_ENTITY.get(), pos, state),
                    ENERGY_RELAY.get()).build(null));
    /**
     * The tower, storage and converter entities pass their own type inside their constructors, so
     * a bare constructor reference fits BlockEntityType.Builder.of. The block get() inside each
     * supplier runs only when the type itself is registered, not at class load. build(null)
     * supplies no data-fixer type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<EnergyBroadcastTowerBlockEntity>> ENERGY_BROADCAST_TOWER_ENTITY =
            BLOCK_ENTITIES.register("energy_broadcast_tower", () -> BlockEntityType.Builder.of(
                    EnergyBroadcastTowerBlockEntity::new, ENERGY_BROADCAST_TOWER.get()).build(null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<EnergyStorageBlockEntity>> ENERGY_STORAGE_ENTITY =
            BLOCK_ENTITIES.register("energy_storage", () -> BlockEntityType.Builder.of(
                    EnergyStorageBlockEntity::new, ENERGY_STORAGE.get()).build(null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<EnergyConverterBlockEntity>> ENERGY_CONVERTER_ENTITY =
            BLOCK_ENTITIES.register("energy_converter", () -> BlockEntityType.Builder.of(
                    EnergyConverterBlockEntity::new, ENERGY_CONVERTER.get()).build(null));
}
