/*
 * Runs auto_c first with too few devices and then with five placed. It checks which pairs are
 * linked by distance and device kind, and which connection type is recorded. It then checks that
 * migrate adds nothing and skips the three existing links.
 */
package com.dramerio.iems.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dramerio.iems.TestGame;
import com.dramerio.iems.network.ConnectionData;
import com.dramerio.iems.network.ConnectionManager;
import com.dramerio.iems.network.ConnectionStorage;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** 作业 10：/iems connection auto_c|migrate 按类型与距离连接中继器和广播塔 */
class AutoConnectTest {
    @Test
    void autoConnectJoinsRelaysAndTowersWithinRange(@TempDir Path world) throws Exception {
        TestGame game = TestGame.start(world);
        game.run("place iems:energy_relay 0 0 0");
        assertTrue(game.run("/iems connection auto_c").contains("未找到足够的中继器或广播塔（至少需要 2 个）"));

        // Relay links reach up to 500, and links involving a tower reach up to 50. That allows 0
        // to 100 (100), 100 to the tower at 130 (30) and 0 to the tower at z 40 (40). The relay at
        // z 700 is over 600 from every other device.
        game.run("place iems:energy_relay 100 0 0", "place iems:energy_broadcast_tower 130 0 0",
                "place iems:energy_broadcast_tower 0 0 40", "place iems:energy_relay 0 0 700");
        String result = game.run("/iems connection auto_c", "tick");
        assertTrue(result.contains("扫描设备：5 个") && result.contains("新建连接：3 条"), result);

        ConnectionStorage storage = ConnectionManager.getServerStorage();
        assertTrue(storage.hasConnection(new BlockPos(0, 0, 0), new BlockPos(100, 0, 0)));
        assertTrue(storage.hasConnection(new BlockPos(100, 0, 0), new BlockPos(130, 0, 0)));
        assertTrue(storage.hasConnection(new BlockPos(0, 0, 0), new BlockPos(0, 0, 40)));
        assertTrue(ConnectionData.hasConnection(new BlockPos(100, 0, 0), new BlockPos(130, 0, 0)));
        // A tower paired with a relay is typed BROADCAST_TO_RELAY.
        assertEquals(ConnectionData.ConnectionType.BROADCAST_TO_RELAY, storage.getConnectionsAt(new BlockPos(130, 0, 0)).get(0).getType());

        String again = game.run("/iems connection migrate");
        assertTrue(again.contains("新建连接：0 条") && again.contains("跳过已有：3 条"), again);
    }
}
