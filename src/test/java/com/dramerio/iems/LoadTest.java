/*
 * Starts a game in a temporary world and checks the result of loading. It checks that the five
 * iems blocks and two block entity types are registered under their ids and that the network
 * payload and renderer counts are exact. It also checks that server connection storage is open and
 * that /iems info answers.
 */
package com.dramerio.iems;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dramerio.iems.blocks.IEMSBlocks;
import com.dramerio.iems.network.ConnectionManager;

import java.nio.file.Path;

import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** 作业 1：模组加载并注册所有内容，服务器启动时打开连接存储 */
class LoadTest {
    @Test
    void modLoadsAndRegistersEverything(@TempDir Path world) throws Exception {
        TestGame game = TestGame.start(world);

        for (String id : new String[] { "grid_core", "energy_relay", "energy_broadcast_tower", "energy_storage", "energy_converter" }) {
            // Passing the id as the message means a failure names the block that is missing.
            assertNotNull(BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath("iems", id)), id);
        }
        assertEquals(ResourceLocation.parse("iems:energy_relay"), BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(IEMSBlocks.ENERGY_RELAY_ENTITY.get()));
        assertEquals(ResourceLocation.parse("iems:energy_storage"), BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(IEMSBlocks.ENERGY_STORAGE_ENTITY.get()));
        // These counts are exact, so they must change whenever a payload or a block entity
        // renderer is registered or removed.
        assertEquals(7, NetworkRegistry.registeredCount());
        assertEquals(2, BlockEntityRenderers.providerCount());
        assertNotNull(ConnectionManager.getServerStorage());
        // The command output has to contain the grid status heading.
        assertTrue(game.run("/iems info").contains("IEMS 电网状态"));
    }
}
