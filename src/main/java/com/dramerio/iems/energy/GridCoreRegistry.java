/*
 * Keeps a static concurrent set of core block positions. Only code in this package can add or
 * remove entries, while any caller may query the set.
 */
package com.dramerio.iems.energy;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;

/**
 * 电网核心登记表
 * 记录通过 EnergyGrid.registerCore 注册且尚未注销的核心位置
 */
public class GridCoreRegistry {

    private static final Set<BlockPos> CORES = ConcurrentHashMap.newKeySet();

    static void register(BlockPos pos) {
        CORES.add(pos);
    }

    static void unregister(BlockPos pos) {
        CORES.remove(pos);
    }

    public static boolean isCoreRegistered(BlockPos pos) {
        // The null check comes first because the key set of a ConcurrentHashMap throws on a null
        // lookup instead of returning false.
        return pos != null && CORES.contains(pos);
    }
}
