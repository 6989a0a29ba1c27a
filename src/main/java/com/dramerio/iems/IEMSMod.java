/*
 * Wires the mod into NeoForge. The constructor attaches the block and block-entity deferred
 * registers to the mod bus and puts the command and lifecycle handlers on the game bus. At server
 * start it opens the world's connection storage, hands it to ConnectionManager and restores at
 * most one grid core from the saved core connections. Every server tick then drives EnergyGrid
 * with the overworld. Stopping saves the storage and clears the core and the scanner, and each
 * login pushes connections, core and shutdown flags, and gradient state to clients.
 */
package com.dramerio.iems;

import com.dramerio.iems.api.IEMSApi;
import com.dramerio.iems.blocks.GridCoreBlock;
import com.dramerio.iems.blocks.IEMSBlocks;
import com.dramerio.iems.commands.IEMSCommands;
import com.dramerio.iems.energy.EnergyGrid;
import com.dramerio.iems.energy.ForgeEnergyScanner;
import com.dramerio.iems.network.ConnectionData;
import com.dramerio.iems.network.ConnectionManager;
import com.dramerio.iems.network.ConnectionStorage;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * IEMS 模组入口
 * 注册方块与方块实体、指令，并在服务端生命周期中驱动连接存储与电力网
 */
@Mod("iems")
public class IEMSMod {
    public static final Logger LOGGER = LoggerFactory.getLogger("IEMS");

    public IEMSMod(IEventBus modEventBus) {
        IEMSBlocks.BLOCKS.register(modEventBus);
        IEMSBlocks.BLOCK_ENTITIES.register(modEventBus);

        // 指令与服务端生命周期事件都在游戏总线上
        NeoForge.EVENT_BUS.register(IEMSCommands.class);
        // Registering the class object rather than an instance subscribes only its static
        // @SubscribeEvent methods, and every handler below is static.
        NeoForge.EVENT_BUS.register(IEMSMod.class);
        LOGGER.info("IEMS 已加载");
    }

    /**
     * 服务器启动：打开世界存档中的连接存储，并把存档里仍立着的核心（核心连接的起点）注册到电力网
     */
    @SubscribeEvent
    public static void onServerStarting(ServerStartingEvent event) {
        ConnectionStorage storage = ConnectionStorage.getServerStorage(event.getServer());
        ConnectionManager.setServerStorage(storage);
        ServerLevel level = event.getServer().overworld();
        // A connection counts only if its type name starts with CORE_TO_, its dimension is the
        // overworld, and a GridCoreBlock still stands at its start. The loop stops at the first
        // match, so only one core is restored even if several saved connections qualify.
        for (ConnectionData conn : storage.getAllConnections()) {
            if (conn.getType().name().startsWith("CORE_TO_") && conn.getDimension().equals(level.dimension().location())
                    && level.getBlockState(conn.getStart()).getBlock() instanceof GridCoreBlock) {
                IEMSApi.getInstance().registerCore(ResourceLocation.fromNamespaceAndPath("iems", "grid_core"), conn.getStart());
                break;
            }
        }
    }

    /**
     * 服务器关闭：保存连接数据，并注销核心与扫描器中的广播塔（同一进程中打开的下一个世界不沿用它们）
     */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        ConnectionStorage storage = ConnectionManager.getServerStorage();
        if (storage != null) {
            storage.save();
        }
        // This runs even when no storage was open; unregisterCore returns at once if no core was
        // set.
        EnergyGrid.getInstance().unregisterCore();
        ForgeEnergyScanner.getInstance().clear();
    }

    /**
     * 每个服务端 tick 驱动电力网
     */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        EnergyGrid.getInstance().tick(event.getServer().overworld());
    }

    /**
     * 玩家登录：同步所有连接与扩散状态（多人游戏中连接数据会自动同步）
     */
    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        ConnectionStorage storage = ConnectionManager.getServerStorage();
        if (event.getEntity() instanceof ServerPlayer player && storage != null) {
            EnergyGrid grid = EnergyGrid.getInstance();
            ConnectionManager.syncAllConnectionsToPlayer(player, storage.getAllConnections(), grid.hasCore(), grid.isGridShutdown());
            // The gradient sync is given the whole server rather than the joining player.
            ConnectionManager.syncGradientStateToAllClients(player.getServer());
        }
    }
}
