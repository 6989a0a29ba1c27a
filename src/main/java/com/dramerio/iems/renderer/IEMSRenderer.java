/*
 * Hooks client-side rendering for two block entity types. When the mod bus fires
 * RegisterRenderers, the broadcast tower and relay block entity types are each bound to a renderer
 * constructor. Because the subscriber is limited to Dist.CLIENT, this registration runs only on
 * the client.
 */
package com.dramerio.iems.renderer;

import com.dramerio.iems.IEMSMod;
import com.dramerio.iems.blocks.IEMSBlocks;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * 渲染器注册
 * 注册所有 GeckoLib BlockEntity 渲染器
 */
@EventBusSubscriber(modid = "iems", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class IEMSRenderer {
    
    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // 注册能量广播塔渲染器
        event.registerBlockEntityRenderer(
            IEMSBlocks.ENERGY_BROADCAST_TOWER_ENTITY.get(),
            EnergyBroadcastTowerRenderer::new
        );
        
        // 注册能量中继渲染器
        event.registerBlockEntityRenderer(
            IEMSBlocks.ENERGY_RELAY_ENTITY.get(),
            EnergyRelayRenderer::new
        );
        
        IEMSMod.LOGGER.info("注册 IEMS GeckoLib 渲染器");
    }
}
