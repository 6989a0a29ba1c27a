/*
 * Tests how an energy broadcast tower feeds nearby Forge Energy batteries with SE held by the
 * grid. The first test checks that nothing is supplied while the grid is shut down, that each
 * delivery cycle is scaled by distance, how the supply and generation rates split once a battery
 * is full, and that the SE spent equals the FE delivered. The second builds a separate nether
 * ServerLevel and checks that ForgeEnergyScanner still marks a battery there. The third calls
 * calculatePowerAttenuation directly.
 */
package com.dramerio.iems.energy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dramerio.iems.TestGame;
import com.dramerio.iems.api.IEMSApi;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.FeBattery;

/** 作业 17：广播塔按衰减向 3 格内的 FE 设备供电，以储能单元中的 SE 支付 */
class FeSupplyTest {
    /**
     * Tower position for the attenuation test; the offsets from it give Manhattan distances 1 to
     * 4.
     */
    private static final BlockPos TOWER = new BlockPos(10, 0, 0);

    @Test
    void towerFeedsNearbyBatteriesWithAttenuationPaidInSe(@TempDir Path world) throws Exception {
        // Shift-using the core and then using the tower links the two, as with relays in the other
        // tests.
        TestGame game = TestGame.start(world);
        // 电池先放置，广播塔注册时即扫描到；距离 1 与距离 3（曼哈顿）
        game.run("place iems:grid_core 0 0 0", "place iems:energy_storage 0 0 2",
                "place standin:fe_battery 11 0 0", "place standin:fe_battery 10 0 3",
                "place iems:energy_broadcast_tower 10 0 0", "use 0 0 0 shift", "use 10 0 0");
        Level level = game.game.server().overworld();
        FeBattery near = (FeBattery) level.getBlockEntity(new BlockPos(11, 0, 0));
        FeBattery far = (FeBattery) level.getBlockEntity(new BlockPos(10, 0, 3));
        IEMSApi api = IEMSApi.getInstance();
        EnergyValue start = new EnergyValue(BigInteger.valueOf(1000), EnergyValue.EnergyUnit.SE);
        api.injectEnergy(start, false);

        // 协议容量超限：电网关停，不供电
        api.setProtocolCapacity(BigInteger.TWO, BigInteger.ONE);
        // Used 2 against 1 shuts the grid down; four ticks cover two 2-tick cycles in which
        // nothing is delivered.
        game.run("tick 4");
        assertTrue(api.isGridShutdown());
        assertEquals(0, near.getEnergyStored());
        assertEquals(0, far.getEnergyStored());
        assertEquals(BigDecimal.ZERO, api.getFeSupplyRate());

        // 恢复后每周期（2 tick）：最大接收 50000 FE，距离 3 只得 1/3
        api.setProtocolCapacity(BigInteger.ZERO, BigInteger.ZERO);
        // One cycle after the limit is cleared: the battery at distance 1 gets the full 50000 FE,
        // and the one at distance 3 gets 50000 × 1/3 = 16666 in whole FE.
        game.run("tick 2");
        assertEquals(50_000, near.getEnergyStored());
        assertEquals(50_000 / 3, far.getEnergyStored());
        // Both rates are per cycle: 50000 + 16666 = 66666 FE.
        assertEquals(BigDecimal.valueOf(66_666), api.getFeGenerationRate());
        assertEquals(BigDecimal.valueOf(66_666), api.getFeSupplyRate());

        // 近处电池充满后仍计入发电量，但只有远处电池接收
        game.run("tick 4");
        // After two more cycles the near battery is full, and the far one holds 3 × 16666 from
        // three cycles in all.
        assertEquals(FeBattery.CAPACITY, near.getEnergyStored());
        assertEquals(3 * 16_666, far.getEnergyStored());
        // Generation still counts the full battery's 50000 share, while supply counts only the
        // 16666 actually accepted.
        assertEquals(BigDecimal.valueOf(66_666), api.getFeGenerationRate());
        assertEquals(BigDecimal.valueOf(16_666), api.getFeSupplyRate());

        // 支付的 SE 恰为送出的 FE（1 SE = 9×10²⁶ FE）；功率输出只计最近一个周期
        long paid = near.getEnergyStored() + far.getEnergyStored();
        EnergyValue paidFe = new EnergyValue(BigInteger.valueOf(paid), EnergyValue.EnergyUnit.FE);
        // Stored energy must drop by exactly that amount, compared in FE, where the value is
        // exact.
        assertEquals(start.subtract(paidFe).getValueInFE(), api.getCurrentEnergy(level).getValueInFE());
        // Only the far battery accepted anything in the last cycle, so the power output is 16666
        // FE.
        assertEquals(BigInteger.valueOf(16_666), api.getPowerOutput().getValueInFE());
    }

    @Test
    void towerInAnotherDimensionKeepsItsDevices(@TempDir Path world) throws Exception {
        TestGame game = TestGame.start(world);
        // The nether level is built by hand on the same server, and the blocks are set in it
        // directly rather than through game commands.
        ServerLevel nether = new ServerLevel(game.game.server(),
                ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse("minecraft:the_nether")));
        BlockPos battery = new BlockPos(40, 0, 1);
        nether.setBlock(battery, BuiltInRegistries.BLOCK.get(ResourceLocation.parse("standin:fe_battery")).defaultBlockState(), 3);
        nether.setBlock(new BlockPos(40, 0, 0), BuiltInRegistries.BLOCK.get(ResourceLocation.parse("iems:energy_broadcast_tower")).defaultBlockState(), 3);

        // 扫描器随主世界 tick：每 tick 清理，20 tick 内全量扫描一次，都按广播塔所在的下界检查
        game.run("tick 20");
        // Passes only when a marked target's position equals the battery's position, which
        // requires the battery to have been found in the nether level.
        assertTrue(ForgeEnergyScanner.getInstance().getAllMarkedTargets().stream().anyMatch(target -> target.pos.equals(battery)));
    }

    @Test
    void attenuationFallsByThirdsWithinThreeBlocks() {
        ForgeEnergyScanner scanner = ForgeEnergyScanner.getInstance();
        // The expected fractions are divided at 50 places with HALF_UP, matching the scale the
        // results must have for BigDecimal equality.
        BigDecimal third = BigDecimal.ONE.divide(BigDecimal.valueOf(3), 50, RoundingMode.HALF_UP);
        // Manhattan distance 1 gives 1, distance 2 gives 2/3, distance 3 gives 1/3, and distance 4
        // (2+1+1) gives 0; the third argument is passed as null.
        assertEquals(BigDecimal.ONE, scanner.calculatePowerAttenuation(TOWER.offset(1, 0, 0), TOWER, null));
        assertEquals(BigDecimal.valueOf(2).divide(BigDecimal.valueOf(3), 50, RoundingMode.HALF_UP),
                scanner.calculatePowerAttenuation(TOWER.offset(1, 1, 0), TOWER, null));
        assertEquals(third, scanner.calculatePowerAttenuation(TOWER.offset(1, 1, 1), TOWER, null));
        assertEquals(BigDecimal.ZERO, scanner.calculatePowerAttenuation(TOWER.offset(2, 1, 1), TOWER, null));
    }
}
