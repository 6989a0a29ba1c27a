/*
 * Draws the energy relay block entity with GeckoLib, using a defaulted block model built from the
 * single iems location energy_relay.
 */
package com.dramerio.iems.renderer;

import com.dramerio.iems.blocks.entity.EnergyRelayBlockEntity;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.DefaultedBlockGeoModel;
import software.bernie.geckolib.renderer.GeoBlockRenderer;

/**
 * 能量中继器 GeckoLib 渲染器
 */
public class EnergyRelayRenderer extends GeoBlockRenderer<EnergyRelayBlockEntity> {
    public EnergyRelayRenderer(BlockEntityRendererProvider.Context context) {
        super(new DefaultedBlockGeoModel<>(ResourceLocation.fromNamespaceAndPath("iems", "energy_relay")));
    }
}
