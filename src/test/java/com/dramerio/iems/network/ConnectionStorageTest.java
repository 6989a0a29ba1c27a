/*
 * Tests three things about connections. A connection's dimension must survive a save and a fresh
 * lookup. The add command must find a duplicate stored under another dimension. Deleting one of
 * two core links must leave the synced client device count at one.
 */
package com.dramerio.iems.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dramerio.iems.TestGame;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** 问题 7：连接的维度、跨维度查重、删除后同步的设备数量 */
class ConnectionStorageTest {
    private static final ResourceLocation NETHER = ResourceLocation.parse("minecraft:the_nether");
    private static final BlockPos P1 = new BlockPos(1, 0, 0);
    private static final BlockPos P2 = new BlockPos(2, 0, 0);

    @Test
    void storedConnectionKeepsItsDimension(@TempDir Path world) throws Exception {
        TestGame game = TestGame.start(world);
        ConnectionStorage storage = ConnectionStorage.getServerStorage(game.game.server());
        storage.addConnection(P1, P2, ConnectionData.ConnectionType.RELAY_TO_RELAY, NETHER);
        storage.forceSave();
        // Storage is fetched again after forceSave, and the dimension read back must still be the
        // nether.
        ConnectionData read = ConnectionStorage.getServerStorage(game.game.server()).getAllConnections().get(0);
        assertEquals(NETHER, read.getDimension());
    }

    @Test
    void addFindsPairStoredInAnotherDimension(@TempDir Path world) throws Exception {
        TestGame game = TestGame.start(world);
        // The pair is stored directly in the nether, but the command, which names no dimension,
        // must still report it as existing.
        ConnectionManager.getServerStorage().addConnection(P1, P2, ConnectionData.ConnectionType.RELAY_TO_RELAY, NETHER);
        assertTrue(game.run("/iems connection add 1 0 0 2 0 0").contains("该连接已存在"));
    }

    @Test
    void delKeepsClientDeviceCount(@TempDir Path world) throws Exception {
        TestGame game = TestGame.start(world);
        // Each shift-use on the core followed by a use on a relay links the two, giving two core
        // links.
        game.run("place iems:grid_core 0 0 0", "place iems:energy_relay 5 0 0", "place iems:energy_relay 0 0 5",
                "use 0 0 0 shift", "use 5 0 0", "use 0 0 0 shift", "use 0 0 5", "tick");
        // Deleting ID 1 leaves one linked relay, so the count synced to the client on the next
        // tick must be 1.
        game.run("/iems connection del 1", "tick");
        assertEquals(1, ConnectionData.getClientConnectedDeviceCount());
    }
}
