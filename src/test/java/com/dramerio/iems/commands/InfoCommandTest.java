/*
 * Checks the /iems info report before any core exists and after a core, storage and relay are set
 * up with energy and an over-limit protocol load, then requires /iems status to return exactly the
 * same text.
 */
package com.dramerio.iems.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dramerio.iems.TestGame;
import com.dramerio.iems.api.IEMSApi;
import com.dramerio.iems.energy.EnergyValue;

import java.math.BigInteger;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** 作业 5：/iems info 与 /iems status 显示电网状态 */
class InfoCommandTest {
    @Test
    void infoShowsCoreEnergyProtocolDevicesConnectionsAndShutdown(@TempDir Path world) throws Exception {
        TestGame game = TestGame.start(world);
        String noCore = game.run("/iems info");
        assertTrue(noCore.contains("✗ 核心状态：未连接") && noCore.contains("能量状态：无核心"), noCore);

        game.run("place iems:grid_core 0 0 0", "place iems:energy_storage 0 0 5", "place iems:energy_relay 5 0 0",
                "/iems connection add 0 0 0 5 0 0 CORE_TO_RELAY");
        IEMSApi.getInstance().injectEnergy(new EnergyValue(BigInteger.valueOf(250_000), EnergyValue.EnergyUnit.SE), false);
        // With 5 used against 3, the report must show the over-limit mark and a shut-down grid.
        IEMSApi.getInstance().setProtocolCapacity(BigInteger.valueOf(5), BigInteger.valueOf(3));

        String info = game.run("/iems info");
        // The expected fill is worked out as 250000 / 1000000 SE = 25.0%.
        for (String line : new String[] { "✓ 核心状态：已连接", "核心位置：[0, 0, 0]", "当前能量：250000.00 SE",
                "总容量：1000000.00 SE", "填充度：25.0%", "已使用：5", "⚠ 已超限！", "中继器：1 个", "存储器：1 个",
                "连接数量：1 条", "电网状态：已关停" }) {
            assertTrue(info.contains(line), line + " in\n" + info);
        }
        assertEquals(info, game.run("/iems status"));
    }
}
