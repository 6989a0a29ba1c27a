/*
 * Checks client drawing through recorded frames. Laser vertices appear only for links in the
 * player's dimension and within render distance, and laser colour follows power from the core. The
 * HUD shows connection mode and grid energy. The relay and tower GeckoLib models are drawn with
 * their geo and texture paths.
 */
package com.dramerio.iems.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dramerio.iems.TestGame;
import com.dramerio.iems.network.ConnectionData;
import com.dramerio.iems.network.ConnectionManager;

import java.nio.file.Path;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.FrameRecord;

/** 作业 13、14、15：激光渲染、HUD 覆盖层与 GeckoLib 模型，经由 frame 查看 */
class ClientRenderTest {
    /**
     * RGBA strings as recorded per vertex: yellow marks a powered link and red a link whose core
     * is gone.
     */
    private static final String YELLOW = "1.00,1.00,0.00,1.00";
    private static final String RED = "1.00,0.00,0.00,1.00";

    @Test
    void laserDrawsOnlyThisDimensionWithinRenderDistance(@TempDir Path world) throws Exception {
        TestGame game = TestGame.start(world);
        // Added straight to storage in the nether, so an overworld frame must not draw it.
        ConnectionManager.getServerStorage().addConnection(new BlockPos(0, 0, 0), new BlockPos(5, 0, 0),
                ConnectionData.ConnectionType.RELAY_TO_RELAY, ResourceLocation.parse("minecraft:the_nether"));
        // A link 1000 blocks out is past render distance, so together with the nether link it
        // yields no vertices.
        game.run("/iems connection add 1000 0 0 1005 0 0", "frame");
        assertEquals(0, FrameRecord.vertexCount());
        // A link near the origin in this dimension does yield vertices.
        game.run("/iems connection add 0 0 5 5 0 5", "frame");
        assertTrue(FrameRecord.vertexCount() > 0);
    }

    @Test
    void laserIsYellowWhenPoweredAndRedAfterCoreIsGone(@TempDir Path world) throws Exception {
        TestGame game = TestGame.start(world);
        game.run("place iems:grid_core 0 0 0", "place iems:energy_relay 5 0 0", "place iems:energy_relay 10 0 0",
                "use 0 0 0 shift", "use 5 0 0", "use 5 0 0 shift", "use 10 0 0", "tick");
        // 波从核心沿激光每格 50 ms 扩散（真实时间）
        Thread.sleep(800);
        game.run("frame");
        assertEquals(Set.of(YELLOW), FrameRecord.colourCounts().keySet());

        game.run("break 0 0 0", "tick");
        // After the core breaks, the remaining link from 5 to 10 is still drawn, but only in red.
        Thread.sleep(500);
        game.run("frame");
        assertTrue(FrameRecord.vertexCount() > 0);
        assertEquals(Set.of(RED), FrameRecord.colourCounts().keySet());
    }

    @Test
    void hudShowsConnectingModeAndGridEnergy(@TempDir Path world) throws Exception {
        TestGame game = TestGame.start(world);
        // One storage unit gives the 1000000 SE capacity shown, and twenty ticks let the HUD pick
        // up the grid energy.
        game.run("place iems:grid_core 0 0 0", "place iems:energy_storage 0 1 0", "use 0 0 0 shift", "tick 20");
        assertTrue(FrameRecord.strings().contains("连接模式 起点：[0, 0, 0] 最大距离：1500格"));
        assertTrue(FrameRecord.strings().contains("电网能量：0 / 1000000 SE"));
        // Leaves connection mode.
        game.run("use 0 0 0");
    }

    @Test
    void relayAndTowerModelsAreDrawn(@TempDir Path world) throws Exception {
        TestGame game = TestGame.start(world);
        game.run("place iems:energy_relay 5 0 0", "place iems:energy_broadcast_tower 0 0 5", "frame");
        assertTrue(FrameRecord.models().contains(
                "iems:geo/block/energy_relay.geo.json (iems:textures/block/energy_relay.png) at 5,0,0"));
        assertTrue(FrameRecord.models().contains(
                "iems:geo/block/energy_broadcast_tower.geo.json (iems:textures/block/energy_broadcast_tower.png) at 0,0,5"));
    }
}
