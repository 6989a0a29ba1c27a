/*
 * Places a core and a relay and links them with the connection add command. It then breaks the
 * core and checks that the grid drops the core, that storage loses the connection, that no device
 * counts as connected, and that the relay gets a power-off time.
 */
package com.dramerio.iems.blocks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dramerio.iems.TestGame;
import com.dramerio.iems.energy.EnergyGrid;
import com.dramerio.iems.network.ConnectionManager;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** 作业 2：放置核心即注册为电网核心，破坏后注销并移除其连接 */
class GridCoreBlockTest {
    @Test
    void placingRegistersTheCoreAndBreakingRemovesItAndItsConnections(@TempDir Path world) throws Exception {
        TestGame game = TestGame.start(world);
        EnergyGrid grid = EnergyGrid.getInstance();

        // The command sets the connection type explicitly, and the two ticks let the grid count
        // the relay as connected.
        game.run("place iems:grid_core 0 0 0", "place iems:energy_relay 5 0 0",
                "/iems connection add 0 0 0 5 0 0 CORE_TO_RELAY", "tick 2");
        assertEquals(new BlockPos(0, 0, 0), grid.getCorePos());
        assertEquals(1, grid.getConnectedDeviceCount());

        game.run("break 0 0 0", "tick");
        assertFalse(grid.hasCore());
        assertEquals(0, ConnectionManager.getServerStorage().getConnectionCount());
        assertEquals(0, grid.getConnectedDeviceCount());
        // The relay is keyed by "x,y,z" and is recorded as powered off once the core is gone.
        assertTrue(grid.getDevicePowerOffTimeMap().containsKey("5,0,0"));
    }
}
