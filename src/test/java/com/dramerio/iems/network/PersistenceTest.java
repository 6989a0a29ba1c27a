/*
 * Links a core to a relay, waits until the grid is stable, then stops the game. A second game on
 * the same folder must read back the connection, the stable flag and the core power start time,
 * and sync them to the client copy. A third game on another folder must see no core.
 */
package com.dramerio.iems.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dramerio.iems.TestGame;
import com.dramerio.iems.energy.EnergyGrid;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** 作业 11：连接与电网稳定状态写入存档，下次启动时读回（核心重新注册）并同步给客户端 */
class PersistenceTest {
    @Test
    void connectionsAndStableStateSurviveRestart(@TempDir Path world) throws Exception {
        TestGame first = TestGame.start(world);
        first.run("place iems:grid_core 0 0 0", "place iems:energy_relay 5 0 0", "use 0 0 0 shift", "use 5 0 0");
        // 就绪时间 = 路径长度 × 50 ms（真实时间）
        for (int i = 0; i < 40 && !ConnectionManager.getServerStorage().wasGridStable(); i++) {
            Thread.sleep(50);
            first.run("tick 2");
        }
        long start = EnergyGrid.getInstance().getCorePowerStartTime();
        // 激光按光束长度扩散（中继器的连接点高 10.75 格，约 600 ms），画完后再重启
        Thread.sleep(Math.max(0, start + 1000 - System.currentTimeMillis()));
        first.stop();
        // stop() must have written the connection file under the world folder.
        assertTrue(Files.exists(world.resolve("data/DrameRio/IEMS/iems_connections.dat")));

        // 新进程的客户端：没有连接，也没有扩散状态
        ConnectionData.clearAll();
        ConnectionData.resetGradientState();
        TestGame second = TestGame.start(world);
        // 存档里仍立着的核心在启动时即注册；激光沿用保存的启动时间，不重放扩散
        assertTrue(second.run("/iems info").contains("核心位置：[0, 0, 0]"));
        // The frame dump must contain a run of vertices coloured 1.00,1.00,0.00,1.00 right after
        // restart.
        assertTrue(second.run("tick 2", "frame").matches("(?s).*colours: 1.00,1.00,0.00,1.00×\\d+\n.*"));
        assertEquals(start, EnergyGrid.getInstance().getCorePowerStartTime());
        assertTrue(second.run("tick", "/iems connection list").contains("[1] 起点：[0, 0, 0] → 终点：[5, 0, 0]"));
        assertTrue(ConnectionData.hasConnection(new BlockPos(0, 0, 0), new BlockPos(5, 0, 0)));
        ConnectionStorage storage = ConnectionManager.getServerStorage();
        assertEquals(1, ConnectionData.getAllConnections().size());
        assertTrue(storage.wasGridStable());
        assertEquals(start, storage.getSavedCorePowerStartTime());

        // 同一进程中打开的另一个世界不沿用这个核心
        second.stop();
        // A new folder in the same process must report no core, so the core registered for the
        // first world is not carried over.
        assertTrue(TestGame.start(world.resolve("other")).run("/iems info").contains("核心状态：未连接"));
    }
}
