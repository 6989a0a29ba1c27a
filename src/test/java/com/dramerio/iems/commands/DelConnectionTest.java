/*
 * Checks /iems connection del on a chain of core, relay and relay. An out-of-range ID is refused
 * with the valid range. Deleting the core link leaves the relay-to-relay link stored, but it
 * powers off both relays, since neither is reachable from the core any more.
 */
package com.dramerio.iems.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dramerio.iems.TestGame;
import com.dramerio.iems.energy.EnergyGrid;
import com.dramerio.iems.network.ConnectionData;
import com.dramerio.iems.network.ConnectionManager;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** 作业 8：/iems connection del 删除一条连接，被孤立的设备断电，玩家重新同步 */
class DelConnectionTest {
    @Test
    void delRemovesOneConnectionAndPowersOffIsolatedDevices(@TempDir Path world) throws Exception {
        TestGame game = TestGame.start(world);
        game.run("place iems:grid_core 0 0 0", "place iems:energy_relay 5 0 0", "place iems:energy_relay 9 0 0",
                "/iems connection add 0 0 0 5 0 0 CORE_TO_RELAY", "/iems connection add 5 0 0 9 0 0", "tick 2");
        EnergyGrid grid = EnergyGrid.getInstance();
        assertEquals(2, grid.getConnectedDeviceCount());
        // Two connections exist, so IDs 1 to 2 are valid and 3 is out of range.
        assertTrue(game.run("/iems connection del 3").contains("无效的连接 ID：3 (有效范围：1-2)"));

        List<ConnectionData> all = ConnectionManager.getServerStorage().getAllConnections();
        // Stored order is not assumed: the 1-based ID of the core link is 1 when it was stored
        // first, otherwise 2.
        int coreLink = all.get(0).getType() == ConnectionData.ConnectionType.CORE_TO_RELAY ? 1 : 2;
        // "delete" is accepted as well as "del".
        String deleted = game.run("/iems connection delete " + coreLink, "tick");
        assertTrue(deleted.contains("✓ 已删除连接 #" + coreLink + " ([0, 0, 0] → [5, 0, 0])"), deleted);

        assertEquals(1, ConnectionManager.getServerStorage().getConnectionCount());
        assertEquals(0, grid.getConnectedDeviceCount());
        assertTrue(grid.getPowerOffStartTime() >= 0);
        // Power-off times are keyed by "x,y,z" strings, one entry per isolated relay.
        assertTrue(grid.getDevicePowerOffTimeMap().keySet().containsAll(List.of("5,0,0", "9,0,0")));
        assertFalse(ConnectionData.hasConnection(new BlockPos(0, 0, 0), new BlockPos(5, 0, 0)));
        assertTrue(ConnectionData.hasConnection(new BlockPos(5, 0, 0), new BlockPos(9, 0, 0)));
    }
}
