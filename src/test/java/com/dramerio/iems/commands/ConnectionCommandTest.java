/*
 * Drives the /iems connection add, list and clear commands through a TestGame started on a
 * temporary world folder. Each test reads the chat text a command returns, then checks the state
 * it left behind in three places: the server's ConnectionStorage, the static client-side
 * ConnectionData copy and the EnergyGrid. Each test starts its own game, and the list test expects
 * an empty list right after start.
 */
package com.dramerio.iems.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dramerio.iems.TestGame;
import com.dramerio.iems.energy.EnergyGrid;
import com.dramerio.iems.network.ConnectionData;
import com.dramerio.iems.network.ConnectionManager;
import com.dramerio.iems.network.ConnectionStorage;

import java.nio.file.Path;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** 作业 6、7、9：/iems connection add、list、clear */
class ConnectionCommandTest {
    @Test
    void addStoresTheConnectionAndReportsBadInput(@TempDir Path world) throws Exception {
        TestGame game = TestGame.start(world);
        // Add needs six coordinates, so three give the too-few-arguments message; an unknown type
        // name and a non-integer coordinate each get their own message.
        assertTrue(game.run("/iems connection add 1 2 3").contains("参数不足！"));
        assertTrue(game.run("/iems connection add 1 2 3 4 5 6 FOO").contains("未知的连接类型：FOO"));
        assertTrue(game.run("/iems connection add 1 2 3 4 x 6").contains("坐标必须是整数！"));

        // The type is matched regardless of case (lower-case input, upper-case echo), and the
        // extra tick is what lets the client copy checked by hasConnection below catch up.
        String added = game.run("/iems connection add 1 2 3 4 5 6 broadcast_to_relay", "tick");
        assertTrue(added.contains("✓ 已添加连接") && added.contains("类型：BROADCAST_TO_RELAY"), added);
        // No dimension is given in the command, yet the stored connection carries the overworld.
        ConnectionData stored = ConnectionManager.getServerStorage().getAllConnections().get(0);
        assertEquals("minecraft:overworld", stored.getDimension().toString());
        assertTrue(ConnectionData.hasConnection(new BlockPos(1, 2, 3), new BlockPos(4, 5, 6)));
        // Pairs are matched in either order, so adding the reversed pair counts as a duplicate.
        assertTrue(game.run("/iems connection add 4 5 6 1 2 3").contains("该连接已存在：[4, 5, 6] ↔ [1, 2, 3]"));
    }

    @Test
    void listShowsEveryConnectionToOperatorsOnly(@TempDir Path world) throws Exception {
        TestGame game = TestGame.start(world);
        assertTrue(game.run("/iems connection list").contains("当前没有任何连接"));
        // No type is given here, so both links get RELAY_TO_RELAY, as the list line below shows.
        game.run("/iems connection add 1 2 3 4 5 6", "/iems connection add 7 8 9 4 5 6");
        String list = game.run("/iems connection list");
        // Entries are numbered from 1, so the second link is shown as [2].
        assertTrue(list.contains("连接列表 (共 2 条)") && list.contains("[2] 起点："), list);
        assertTrue(list.contains("终点：[4, 5, 6] [类型：RELAY_TO_RELAY]"), list);

        // At permission level 0 the list node fails its requirement, so the dispatcher reports
        // "list" as an incorrect argument instead of running it.
        CommandSourceStack notOp = new CommandSourceStack(game.game.serverPlayer(), 0);
        String hidden = game.capture(() -> game.game.server().getCommands().performPrefixedCommand(notOp, "/iems connection list"));
        assertTrue(hidden.contains("Incorrect argument for command"), hidden);
    }

    @Test
    void clearRemovesEveryConnectionAndTellsClients(@TempDir Path world) throws Exception {
        TestGame game = TestGame.start(world);
        // A core at the origin links to one relay, which links to a second; after two ticks both
        // relays count as connected.
        game.run("place iems:grid_core 0 0 0", "place iems:energy_relay 5 0 0", "place iems:energy_relay 9 0 0",
                "/iems connection add 0 0 0 5 0 0 CORE_TO_RELAY", "/iems connection add 5 0 0 9 0 0", "tick 2");
        assertEquals(2, EnergyGrid.getInstance().getConnectedDeviceCount());

        // The reply gives the number removed (2), after which the grid drops both relays and the
        // client copy loses the link.
        assertTrue(game.run("/iems connection clear", "tick").contains("✓ 已清空所有连接（共 2 条）"));
        ConnectionStorage storage = ConnectionManager.getServerStorage();
        assertEquals(0, storage.getConnectionCount());
        assertTrue(!ConnectionData.hasConnection(new BlockPos(5, 0, 0), new BlockPos(9, 0, 0)));
        assertEquals(0, EnergyGrid.getInstance().getConnectedDeviceCount());
    }
}
