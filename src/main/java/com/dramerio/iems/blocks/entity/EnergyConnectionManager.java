/*
 * For a given core, finds every device reachable through the connections and its shortest wire
 * length in blocks, using Dijkstra on the undirected connection graph. The result is cached until
 * it is cleared or another core is asked for. EnergyGrid clears and re-reads it on each
 * connectivity refresh.
 */
package com.dramerio.iems.blocks.entity;

import com.dramerio.iems.network.ConnectionData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import net.minecraft.core.BlockPos;

/**
 * 能源连接管理器
 * 根据所有连接计算从核心可达的设备及其最短路径长度（格），结果缓存到 clearCache() 为止
 */
public class EnergyConnectionManager {

    private static final EnergyConnectionManager INSTANCE = new EnergyConnectionManager();

    // 缓存：计算时的核心位置与 设备 -> 路径长度（格）
    private BlockPos cachedCorePos = null;
    private Map<BlockPos, Double> cachedPathLengths = null;

    private EnergyConnectionManager() {}

    public static EnergyConnectionManager getInstance() {
        return INSTANCE;
    }

    /**
     * 获取从核心可达的所有设备（不含核心本身）及其沿连接的最短路径长度（格）
     */
    public synchronized Map<BlockPos, Double> getPathLengths(BlockPos corePos) {
        // Returns the cached map instance itself, so all callers share it until the next
        // recompute.
        if (cachedPathLengths == null || !corePos.equals(cachedCorePos)) {
            cachedCorePos = corePos;
            cachedPathLengths = computePathLengths(corePos);
        }
        return cachedPathLengths;
    }

    public synchronized void clearCache() {
        cachedPathLengths = null;
    }

    /**
     * 以连接长度为边权，从核心出发求最短路径（Dijkstra）
     */
    private static Map<BlockPos, Double> computePathLengths(BlockPos corePos) {
        // Both directions are added, so a link works either way; a duplicate connection only
        // repeats a neighbour.
        Map<BlockPos, List<BlockPos>> neighbours = new HashMap<>();
        for (ConnectionData conn : ConnectionData.getAllConnections()) {
            neighbours.computeIfAbsent(conn.getStart(), k -> new ArrayList<>()).add(conn.getEnd());
            neighbours.computeIfAbsent(conn.getEnd(), k -> new ArrayList<>()).add(conn.getStart());
        }

        Map<BlockPos, Double> best = new HashMap<>();
        best.put(corePos, 0.0);
        PriorityQueue<Map.Entry<BlockPos, Double>> queue = new PriorityQueue<>(Map.Entry.comparingByValue());
        queue.add(Map.entry(corePos, 0.0));
        while (!queue.isEmpty()) {
            Map.Entry<BlockPos, Double> current = queue.poll();
            // Outdated queue entries are skipped here instead of being updated in the queue.
            if (current.getValue() > best.get(current.getKey())) {
                continue; // 已有更短路径
            }
            for (BlockPos next : neighbours.getOrDefault(current.getKey(), List.of())) {
                // Example: a core at (0,0,0) linked to A at (3,4,0) gives A=5, and A linked to B
                // at (3,4,12) gives B=17. A direct core–B link (√169=13) would lower B to 13.
                double length = current.getValue() + Math.sqrt(current.getKey().distSqr(next));
                Double known = best.get(next);
                if (known == null || length < known) {
                    best.put(next, length);
                    queue.add(Map.entry(next, length));
                }
            }
        }
        // A core with no connections yields an empty map.
        best.remove(corePos);
        return best;
    }
}
