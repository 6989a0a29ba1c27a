/*
 * Draws the energy broadcast tower block entity with GeckoLib, using a defaulted block model built
 * from the single iems location energy_broadcast_tower.
 */
package com.dramerio.iems.renderer;

import com.dramerio.iems.blocks.entity.EnergyBroadcastTowerBlockEntity;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.DefaultedBlockGeoModel;
import software.bernie.geckolib.renderer.GeoBlockRenderer;

/**
 * 能量广播塔 GeckoLib 渲染器
 */
public class EnergyBroadcastTowerRenderer extends GeoBlockRenderer<EnergyBroadcastTowerBlockEntity> {
    public EnergyBroadcastTowerRenderer(BlockEntityRendererProvider.Context context) {
        // The context is not used. DefaultedBlockGeoModel derives the geo file and texture paths
        // from this one location, as the model check in ClientRenderTest shows.
        super(new DefaultedBlockGeoModel<>(ResourceLocation.fromNamespaceAndPath("iems", "energy_broadcast_tower")));
    }
}
