/*
 * Drives connection mode through use actions and direct ConnectionManager calls. A shift-use sets
 * the start position, using the same block cancels, and using another device links the two once
 * range, duplicate and device-type checks pass. The class also checks that server-side connecting
 * keeps the chunks of the core and both ends forced. Finally it checks that a link made in another
 * dimension is stored under that dimension and forces no overworld chunk.
 */
package com.dramerio.iems.blocks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dramerio.iems.TestGame;
import com.dramerio.iems.energy.EnergyGrid;
import com.dramerio.iems.network.ConnectionData;
import com.dramerio.iems.network.ConnectionManager;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** 作业 3：右键进入、取消连接模式，连接设备并从核心通电 */
class ConnectionModeTest {
    @Test
    void shiftClickStartsClickOnStartCancelsAndClickOnAnotherDeviceConnects(@TempDir Path world) throws Exception {
        TestGame game = TestGame.start(world);
        game.run("place iems:grid_core 0 0 0", "place iems:energy_relay 5 0 0");

        // The frame step draws one client frame, so the HUD text appears in the output next to the
        // action bar message.
        String started = game.run("use 5 0 0 shift", "frame");
        assertTrue(started.contains("[action bar]  已进入连接模式"), started);
        // A relay start allows 500 blocks, while the core allows 1500, as the startConnecting
        // calls below and the HUD test show.
        assertTrue(started.contains("HUD: 连接模式 起点：[5, 0, 0] 最大距离：500格"), started);
        // Using the start block again cancels the mode and clears the start position.
        assertTrue(game.run("use 5 0 0").contains("已取消连接模式"));
        assertNull(ConnectionManager.getConnectingStartPos());

        String connected = game.run("use 0 0 0 shift", "use 5 0 0");
        // The length is the distance between the two positions, which is 5.0 blocks for (0,0,0) to
        // (5,0,0).
        assertTrue(connected.contains("连接成功！长度：5.0格"), connected);
        // The tick lets the server apply the link before storage and client data are checked.
        game.run("tick");
        BlockPos core = new BlockPos(0, 0, 0);
        BlockPos relay = new BlockPos(5, 0, 0);
        assertTrue(ConnectionManager.getServerStorage().hasConnection(core, relay));
        assertTrue(ConnectionData.hasConnection(core, relay));
        EnergyGrid grid = EnergyGrid.getInstance();
        // A start time of zero or more means the core began powering once it was linked.
        assertTrue(grid.getCorePowerStartTime() >= 0);
        // The relay's ready time is keyed by "x,y,z" and is 250 for the relay 5 blocks from the
        // core.
        assertEquals(250L, grid.getDeviceReadyTimeMap().get("5,0,0"));
        assertNull(ConnectionManager.getConnectingStartPos());
    }

    @Test
    void connectingChecksRangeDuplicatesAndDevices(@TempDir Path world) throws Exception {
        TestGame game = TestGame.start(world);
        game.run("place iems:energy_relay 100 0 0", "place iems:energy_relay 700 0 0",
                "place iems:energy_broadcast_tower 100 0 60", "place iems:energy_relay 100 0 10",
                "place standin:fe_battery 100 0 20");

        // The relay range is 500, and x 100 to x 700 is 600 blocks, so the link is refused.
        assertTrue(game.run("use 100 0 0 shift", "use 700 0 0").contains("距离太远！起始设备最大距离：500格"));
        // The tower range is only 50, and z 60 to z 0 is 60 blocks.
        assertTrue(game.run("use 100 0 60 shift", "use 100 0 0").contains("距离太远！起始设备最大距离：50格"));
        // The 10-block link succeeds, and the tick commits it so that the reverse attempt counts
        // as a duplicate.
        game.run("use 100 0 0 shift", "use 100 0 10", "tick");
        assertTrue(game.run("use 100 0 10 shift", "use 100 0 0").contains("这两个设备已经连接了！"));

        Minecraft mc = Minecraft.getInstance();
        game.run("use 100 0 0 shift");
        // Called directly on the client level so that the refusal message and the false return
        // value can both be checked.
        String notDevice = game.capture(() ->
                assertFalse(ConnectionManager.tryConnect(mc.level, mc.player, new BlockPos(100, 0, 0), new BlockPos(100, 0, 20))));
        assertTrue(notDevice.contains("目标不是有效的能源设备！"), notDevice);
        // A refused target keeps connection mode active with the same start position.
        assertEquals(new BlockPos(100, 0, 0), ConnectionManager.getConnectingStartPos());
        // Using the start block again turns connection mode off.
        game.run("use 100 0 0");
    }

    @Test
    void serverSideConnectingKeepsCoreAndConnectionChunksForced(@TempDir Path world) throws Exception {
        TestGame game = TestGame.start(world);
        game.run("place iems:grid_core 0 0 0", "place iems:energy_relay 20 0 0", "place iems:energy_relay 40 0 0");
        ServerLevel level = game.game.server().overworld();
        ServerPlayer player = game.game.serverPlayer();

        // 从核心开始后改从中继器开始：核心区块不释放；连接完成后两端区块都不释放
        ConnectionManager.startConnecting(new BlockPos(0, 0, 0), 1500, player);
        ConnectionManager.startConnecting(new BlockPos(20, 0, 0), 500, player);
        assertTrue(ConnectionManager.tryConnect(level, player, new BlockPos(20, 0, 0), new BlockPos(40, 0, 0)));
        // setChunkForced with false returns true only if the chunk was forced. So these checks
        // prove that chunk 0 (core, x 0), chunk 1 (x 20) and chunk 2 (x 40) were all still held.
        assertTrue(level.setChunkForced(0, 0, false));
        assertTrue(level.setChunkForced(1, 0, false));
        assertTrue(level.setChunkForced(2, 0, false));
    }

    @Test
    void singlePlayerConnectionInAnotherDimensionForcesNoOverworldChunk(@TempDir Path world) throws Exception {
        TestGame game = TestGame.start(world);
        ResourceLocation netherId = ResourceLocation.parse("minecraft:the_nether");
        // A nether client level built directly, so that tryConnect runs on a level that is not the
        // overworld.
        ClientLevel nether = new ClientLevel(ResourceKey.create(Registries.DIMENSION, netherId));
        Block relay = BuiltInRegistries.BLOCK.get(ResourceLocation.parse("iems:energy_relay"));
        nether.setBlock(new BlockPos(20, 0, 0), relay.defaultBlockState(), 3);
        nether.setBlock(new BlockPos(40, 0, 0), relay.defaultBlockState(), 3);

        assertTrue(ConnectionManager.tryConnect(nether, Minecraft.getInstance().player, new BlockPos(20, 0, 0), new BlockPos(40, 0, 0)));
        game.run("tick");
        // The stored link keeps the nether id taken from the level passed to tryConnect.
        assertEquals(netherId, ConnectionManager.getServerStorage().getAllConnections().get(0).getDimension());
        // False means overworld chunk 1, which holds x 20 and x 40, was never forced for this
        // link.
        assertFalse(game.game.server().overworld().setChunkForced(1, 0, false));
    }
}
