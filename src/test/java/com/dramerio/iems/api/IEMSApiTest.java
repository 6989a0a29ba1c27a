/*
 * Exercises IEMSApi against one game that is started once for the whole class. It covers core
 * registration, storage inject and extract with and without simulation, power source sums, the
 * coordinated display mode and protocol capacity. The game and the API state are shared by every
 * test, so state one test changes is visible to the others. For example, the power test switches
 * the display mode back after using coordinated.
 */
package com.dramerio.iems.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dramerio.iems.TestGame;
import com.dramerio.iems.energy.EnergyValue;

import java.math.BigInteger;
import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** 作业 16：其他模组通过 IEMSApi.getInstance() 调用的接口 */
class IEMSApiTest {
    private static TestGame game;
    private final IEMSApi api = IEMSApi.getInstance();

    @BeforeAll
    static void startGame(@TempDir Path world) throws Exception {
        game = TestGame.start(world);
    }

    /**
     * Builds a whole-SE amount so that getSE on the results reads back the same whole numbers
     * without truncation.
     */
    private static EnergyValue se(long amount) {
        return new EnergyValue(BigInteger.valueOf(amount), EnergyValue.EnergyUnit.SE);
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("othermod", path);
    }

    @Test
    void coreRegistersAndOnlyItsOwnPositionUnregistersIt() {
        BlockPos core = new BlockPos(4, 0, 4);
        api.registerCore(id("core"), core);
        assertTrue(api.hasCore());
        assertEquals(core, api.getCorePos());

        // Unregistering a position that is not the registered core leaves the core in place.
        api.unregisterCore(new BlockPos(5, 0, 4));
        assertEquals(core, api.getCorePos());

        api.unregisterCore(core);
        assertFalse(api.hasCore());
        assertNull(api.getCorePos());
    }

    @Test
    void energyMovesThroughPlacedStorageUnits() {
        game.run("place iems:energy_storage 0 0 2", "place iems:energy_storage 0 0 3");
        Level level = game.game.server().overworld();
        // Two storage units give 2,000,000 SE of capacity, which is 1,000,000 each, matching the
        // HUD test's single unit.
        assertEquals(BigInteger.valueOf(2_000_000), api.getTotalCapacity(level).getSE());

        // True means simulate: the full 1,500,000 fits and is reported back, but nothing is
        // stored.
        assertEquals(BigInteger.valueOf(1_500_000), api.injectEnergy(se(1_500_000), true).getSE());
        assertTrue(api.getCurrentEnergy(level).isZero());
        // A real injection is capped by free capacity, so 2,500,000 offered yields 2,000,000
        // accepted and stored.
        assertEquals(BigInteger.valueOf(2_000_000), api.injectEnergy(se(2_500_000), false).getSE());
        assertEquals(BigInteger.valueOf(2_000_000), api.getCurrentEnergy(level).getSE());

        // A simulated extraction reports 500,000 but leaves the store at 2,000,000.
        assertEquals(BigInteger.valueOf(500_000), api.extractEnergy(se(500_000), true).getSE());
        assertEquals(BigInteger.valueOf(2_000_000), api.getCurrentEnergy(level).getSE());
        // A real extraction is capped by what is stored, so asking for 3,000,000 returns 2,000,000
        // and empties the grid.
        assertEquals(BigInteger.valueOf(2_000_000), api.extractEnergy(se(3_000_000), false).getSE());
        assertTrue(api.getCurrentEnergy(level).isZero());
    }

    @Test
    void powerSourcesAddUpAndDisplayFollowsTimeMode() {
        api.registerPowerInput(id("generator"), se(5));
        api.registerPowerInput(id("pump"), se(7));
        // Updating an id that was never registered adds nothing, so the total stays 5 + 7 = 12.
        api.updatePowerInput(id("unknown"), se(100));
        assertEquals(BigInteger.valueOf(12), api.getPowerInput().getSE());
        // An update replaces the pump's rate instead of adding to it: 5 + 3 = 8.
        api.updatePowerInput(id("pump"), se(3));
        assertEquals(BigInteger.valueOf(8), api.getPowerInput().getSE());

        assertEquals(BigInteger.valueOf(8), api.getPowerInputForDisplay().getSE());
        api.setTimeDisplayMode("coordinated");
        // Coordinated mode shows ten times the real input: 8 becomes 80.
        assertEquals(BigInteger.valueOf(80), api.getPowerInputForDisplay().getSE());
        // Switches back to individual, the mode where the display matched the real 8. This matters
        // because the API state outlives this test.
        api.setTimeDisplayMode("individual");

        api.registerPowerOutput(id("workbench"), se(4));
        api.registerPowerOutput(id("monitor"), se(6));
        api.updatePowerOutput(id("unknown"), se(100));
        // The outputs sum to 4 + 6 = 10, and the unknown id is ignored here as well.
        assertEquals(BigInteger.TEN, api.getPowerOutput().getSE());
        api.unregisterPowerOutput(id("monitor"));
        // Unregistering removes the monitor's 6, leaving 4.
        assertEquals(BigInteger.valueOf(4), api.getPowerOutput().getSE());
    }

    @Test
    void protocolCapacityRequestReleaseAndShutdown() {
        // Used is set to 30 out of a total of 100, which leaves 70 free.
        api.setProtocolCapacity(BigInteger.valueOf(30), BigInteger.valueOf(100));
        // A negative request is refused, and so is 71 because it exceeds the 70 that is free.
        assertFalse(api.requestProtocolCapacity(id("machine"), BigInteger.valueOf(-1)));
        assertFalse(api.requestProtocolCapacity(id("machine"), BigInteger.valueOf(71)));
        assertTrue(api.requestProtocolCapacity(id("machine"), BigInteger.valueOf(70)));
        assertEquals(BigInteger.valueOf(30), api.getProtocolUsed());

        // Releasing 50 against a used value of 30 stops at zero and does not go negative.
        api.releaseProtocolCapacity(id("machine"), BigInteger.valueOf(50));
        assertEquals(BigInteger.ZERO, api.getProtocolUsed());
        assertEquals(BigInteger.valueOf(100), api.getProtocolTotal());
        assertFalse(api.isGridShutdown());

        // Setting used to 101, above the total of 100, both marks capacity as exceeded and shuts
        // the grid down.
        api.setProtocolCapacity(BigInteger.valueOf(101), BigInteger.valueOf(100));
        assertTrue(api.isProtocolCapacityExceeded());
        assertTrue(api.isGridShutdown());
    }
}
