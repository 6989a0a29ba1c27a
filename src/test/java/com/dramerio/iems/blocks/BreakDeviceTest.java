/*
 * Builds a core to relay to relay chain through connection mode, then breaks the middle relay. It
 * checks that the relay's links are gone from server storage, from client data and from the grid's
 * relay list. It also checks that the far relay, now cut off from the core, is given a power-off
 * time.
 */
package com.dramerio.iems.blocks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dramerio.iems.TestGame;
import com.dramerio.iems.energy.EnergyGrid;
import com.dramerio.iems.network.ConnectionData;
import com.dramerio.iems.network.ConnectionManager;
import com.dramerio.iems.network.ConnectionStorage;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** 作业 4：破坏设备时移除其所有连接，并通知客户端 */
class BreakDeviceTest {
    @Test
    void breakingADeviceRemovesItsConnectionsEverywhere(@TempDir Path world) throws Exception {
        TestGame game = TestGame.start(world);
        // A shift-use starts a link from a block and a plain use on another block completes it,
        // which gives the links 0 to 5 and 5 to 10. The ticks let the server apply both links.
        game.run("place iems:grid_core 0 0 0", "place iems:energy_relay 5 0 0", "place iems:energy_relay 10 0 0",
                "use 0 0 0 shift", "use 5 0 0", "use 5 0 0 shift", "use 10 0 0", "tick 2");
        ConnectionStorage storage = ConnectionManager.getServerStorage();
        assertEquals(2, storage.getConnectionCount());

        BlockPos relay = new BlockPos(5, 0, 0);
        game.run("break 5 0 0", "tick");
        assertTrue(storage.getConnectionsAt(relay).isEmpty());
        assertEquals(0, storage.getConnectionCount());
        assertFalse(ConnectionData.hasConnection(relay, new BlockPos(0, 0, 0)));
        assertFalse(ConnectionData.hasConnection(relay, new BlockPos(10, 0, 0)));
        EnergyGrid grid = EnergyGrid.getInstance();
        assertFalse(grid.getRelays().contains(relay));
        // Device maps are keyed by "x,y,z" strings. The relay at x 10 loses its only path to the
        // core.
        assertTrue(grid.getDevicePowerOffTimeMap().containsKey("10,0,0"));
        // Zero means the client was told about the removal as well.
        assertEquals(0, ConnectionData.getClientConnectedDeviceCount());
    }
}
