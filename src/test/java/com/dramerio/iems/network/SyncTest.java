/*
 * Tests the server-to-client sync of ConnectionData's static client copy in single player, and the
 * client-to-server connection request in a multiplayer game. The first checks in each test show a
 * change is absent before a tick and present after it. Assertions therefore sit on either side of
 * "tick" runs.
 */
package com.dramerio.iems.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dramerio.iems.TestGame;
import com.dramerio.iems.api.IEMSApi;
import com.dramerio.iems.energy.EnergyValue;

import java.math.BigInteger;
import java.nio.file.Path;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** 作业 12：服务端→客户端的包更新客户端副本，多人游戏中客户端→服务端的请求添加连接 */
class SyncTest {
    private static final BlockPos CORE = new BlockPos(0, 0, 0);
    private static final BlockPos A = new BlockPos(5, 0, 0);
    private static final BlockPos B = new BlockPos(0, 0, 5);

    @Test
    void serverPayloadsUpdateClientCopy(@TempDir Path world) throws Exception {
        TestGame game = TestGame.start(world);
        game.run("place iems:grid_core 0 0 0", "place iems:energy_relay 5 0 0", "place iems:energy_relay 0 0 5",
                "place iems:energy_storage 0 1 0");

        // The link is stored on the server at once, but the client copy has it only after the next
        // tick.
        game.run("/iems connection add 0 0 0 0 0 5 CORE_TO_RELAY");
        assertFalse(ConnectionData.hasConnection(CORE, B));
        game.run("tick");
        assertTrue(ConnectionData.hasConnection(CORE, B));

        // Linking relay A by use makes two connected devices; after two ticks the client knows of
        // a core, the device count, a power start time and a ready time for A.
        game.run("use 0 0 0 shift", "use 5 0 0", "tick 2");
        assertTrue(ConnectionData.hasCore());
        assertEquals(2, ConnectionData.getClientConnectedDeviceCount());
        assertTrue(ConnectionData.getClientCorePowerStartTime() >= 0);
        assertNotNull(ConnectionData.getDeviceReadyTime(A));

        // After 20 ticks the client holds the 1234 SE injected and a total capacity of 1000000 SE.
        IEMSApi.getInstance().injectEnergy(new EnergyValue(BigInteger.valueOf(1234), EnergyValue.EnergyUnit.SE), false);
        game.run("tick 20");
        assertEquals(BigInteger.valueOf(1234), ConnectionData.getClientCurrentEnergy());
        assertEquals(BigInteger.valueOf(1000000), ConnectionData.getClientTotalCapacity());

        // del 在服务端清掉核心两端的内存连接，剩下的那条由同步包送回
        game.run("/iems connection del 1", "tick");
        // Exactly one of the two core links remains after del 1, whichever was stored first.
        assertNotEquals(ConnectionData.hasConnection(CORE, A), ConnectionData.hasConnection(CORE, B));

        // 服务端与客户端同一进程共用静态列表：放回客户端副本，由移除包删掉
        BlockPos left = ConnectionData.hasConnection(CORE, A) ? A : B;
        game.run("break " + left.getX() + " 0 " + left.getZ());
        ConnectionData.addConnection(CORE, left, ConnectionData.ConnectionType.CORE_TO_RELAY);
        game.run("tick");
        assertFalse(ConnectionData.hasConnection(CORE, left));
    }

    @Test
    void multiplayerClientRequestAddsConnectionOnServer(@TempDir Path world) throws Exception {
        // In multiplayer, the use actions produce a request that the server acts on at the next
        // tick, not at once.
        TestGame game = TestGame.startMultiplayer(world);
        game.run("place iems:grid_core 0 0 0", "place iems:energy_relay 5 0 0", "use 0 0 0 shift", "use 5 0 0");
        assertFalse(ConnectionManager.getServerStorage().hasConnection(CORE, A));
        game.run("tick");
        assertTrue(ConnectionManager.getServerStorage().hasConnection(CORE, A));

        // 核心起点可连到 1500 格，服务端不得按中继器的 500 格拒绝
        game.run("place iems:energy_relay 800 0 0", "use 0 0 0 shift", "use 800 0 0", "tick");
        assertTrue(ConnectionManager.getServerStorage().hasConnection(CORE, new BlockPos(800, 0, 0)));
    }
}
