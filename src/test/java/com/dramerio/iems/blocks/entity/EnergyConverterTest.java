/*
 * Sets up a core with storage, a broadcast tower and a converter wired to a battery out of the
 * tower's reach. It then walks through several stages. Nothing is drawn while the tower is cut off
 * from the core. Energy is drawn once the tower is linked. A removed device is handled. Finally a
 * lowered rate is split between two batteries, and the status text is checked after each stage.
 */
package com.dramerio.iems.blocks.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dramerio.iems.TestGame;
import com.dramerio.iems.api.IEMSApi;
import com.dramerio.iems.energy.EnergyValue;

import java.math.BigInteger;
import java.nio.file.Path;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.FeBattery;

/** 作业 18：能量转换器从连通核心的广播塔取电网 SE，转换后送给 FE 设备 */
class EnergyConverterTest {
    @Test
    void converterDrawsGridSeOnlyThroughConnectedTowerAndFeedsDevice(@TempDir Path world) throws Exception {
        TestGame game = TestGame.start(world);
        // 电池远离广播塔（超出 3 格），只能经转换器得电
        game.run("place iems:grid_core 0 0 0", "place iems:energy_storage 0 0 2",
                "place iems:energy_broadcast_tower 10 0 0", "place iems:energy_converter 20 0 0",
                "place standin:fe_battery 30 0 0");
        Level level = game.game.server().overworld();
        BlockPos tower = new BlockPos(10, 0, 0);
        BlockPos batteryPos = new BlockPos(30, 0, 0);
        EnergyConverterBlockEntity converter = (EnergyConverterBlockEntity) level.getBlockEntity(new BlockPos(20, 0, 0));
        FeBattery battery = (FeBattery) level.getBlockEntity(batteryPos);
        IEMSApi api = IEMSApi.getInstance();
        // Injecting 1000 SE for real, with simulate false, gives the grid energy for the converter
        // to draw.
        api.injectEnergy(new EnergyValue(BigInteger.valueOf(1000), EnergyValue.EnergyUnit.SE), false);
        converter.connectBroadcastTower(tower);
        assertTrue(converter.connectDevice(batteryPos));

        // 广播塔未连通核心：不取电
        game.run("tick 4");
        // Four ticks with no core link move nothing, either into the battery or out of the grid.
        assertEquals(0, battery.getEnergyStored());
        assertEquals(BigInteger.valueOf(1000), api.getCurrentEnergy(level).getSE());

        // 连通后每 2 tick 取转换速率（100 SE），唯一的设备得到整份速率，转换为 FE 送给电池
        game.run("use 0 0 0 shift", "use 10 0 0", "tick 2");
        assertEquals(FeBattery.CAPACITY, battery.getEnergyStored());
        assertEquals(BigInteger.valueOf(900), api.getCurrentEnergy(level).getSE());
        // A cache of 0 shows the whole 100 SE was passed on.
        assertEquals("缓存: 0 SE | 连接设备: 1 | 转换速率: 100 SE/2tick", converter.getStatusText().getString());

        // 设备被拆除：有能量流动时从连接中移除，取出的 SE 留在缓存
        game.run("break 30 0 0", "tick 2");
        assertTrue(converter.getConnectedDevices().isEmpty());
        assertEquals(BigInteger.valueOf(800), api.getCurrentEnergy(level).getSE());
        assertEquals("缓存: 100 SE | 连接设备: 0 | 转换速率: 100 SE/2tick", converter.getStatusText().getString());

        // 两台设备平分转换速率：速率 40 时每 2 tick 各转换 20 SE
        game.run("place standin:fe_battery 30 0 0", "place standin:fe_battery 31 0 0");
        // Without the tower, the converter runs from its 100 SE cache. At rate 40 it moves 20 to
        // each battery, leaving 100 - 40 = 60.
        converter.disconnectBroadcastTower();
        converter.setConversionRate(BigInteger.valueOf(40));
        converter.connectDevice(batteryPos);
        converter.connectDevice(new BlockPos(31, 0, 0));
        game.run("tick 2");
        assertEquals(FeBattery.CAPACITY, ((FeBattery) level.getBlockEntity(batteryPos)).getEnergyStored());
        assertEquals(FeBattery.CAPACITY, ((FeBattery) level.getBlockEntity(new BlockPos(31, 0, 0))).getEnergyStored());
        assertEquals("缓存: 60 SE | 连接设备: 2 | 转换速率: 40 SE/2tick", converter.getStatusText().getString());
    }
}
