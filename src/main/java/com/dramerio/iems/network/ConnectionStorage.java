/*
 * Keeps the logical connections between block positions, plus a grid-stable flag and the core
 * power start time, in memory and in a gzip-compressed NBT file in the world's data folder.
 * getServerStorage builds an instance, points it at that file and loads it. The add and remove
 * methods only change the set and mark it dirty; data reaches disk through save, forceSave or the
 * private add path with save enabled. Two connections count as the same when they join the same
 * two positions, in either order, in the same dimension, whatever their type.
 */
package com.dramerio.iems.network;

import com.dramerio.iems.IEMSMod;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

/**
 * 连接数据存储管理类 - 负责将逻辑连接持久化到世界存档
 *
 * 【功能】
 * - 保存所有逻辑连接到 iems_connections.dat
 * - 获取服务器存储实例时自动加载
 * - 提供按位置清理对应连接的方法
 * - 同时保存电网稳定状态（gridWasStable + corePowerStartTime）
 *
 * 【存储路径】
 * world/data/DrameRio/IEMS/iems_connections.dat
 */
public class ConnectionStorage {
    /**
     * Concurrent key set, so one thread can iterate while another adds or removes. Its iteration
     * order is unspecified, and that order is what the 1-based ids further down index into.
     */
    private final Set<ConnectionKey> connections = ConcurrentHashMap.newKeySet();
    /**
     * Set true at the end of load even when the read failed, so later load calls on this instance
     * never reread the file.
     */
    private boolean isLoaded = false;

    // 脏标记：只有数据变化时才保存
    private volatile boolean dirty = false;

    // ========== 电网稳定状态持久化字段 ==========

    /** 核心放电启动时间，用于重进服后判断是否已过延迟期 */
    private long savedCorePowerStartTime = -1;

    /** 电网是否已处于稳定运行状态 */
    private boolean gridWasStable = false;

    /**
     * 在电网稳定时调用，保存启动时间到存储并标记 dirty。
     *
     * @param corePowerStartTime 核心放电启动时刻
     */
    public void saveGridStableState(long corePowerStartTime) {
        // The start time is only ever kept together with gridWasStable = true, and save writes
        // corePowerStartTime only while that flag is set.
        this.savedCorePowerStartTime = corePowerStartTime;
        this.gridWasStable = true;
        dirty = true;
    }

    /**
     * 获取存档中记录的核心放电启动时间。
     *
     * @return 启动时间戳，未保存过则返回 -1
     */
    public long getSavedCorePowerStartTime() {
        return savedCorePowerStartTime;
    }

    /**
     * 获取电网上次是否已处于稳定状态。
     */
    public boolean wasGridStable() {
        return gridWasStable;
    }

    /**
     * 为服务器获取独立的 ConnectionStorage 实例，存储在世界存档中
     */
    public static ConnectionStorage getServerStorage(MinecraftServer server) {
        // Without a server there is no world folder: the instance has no dataFile, keeps its data
        // only in memory, and every save logs a warning and returns.
        if (server == null) {
            return new ConnectionStorage();
        }

        // Each call builds a new instance and rereads the file, so changes made to one instance
        // are not seen by an instance returned from a later call.
        ConnectionStorage storage = new ConnectionStorage();

        // 获取世界存档目录
        File worldDir = server.getWorldPath(LevelResource.ROOT).toFile();
        File modDataDir = new File(worldDir, "data" + File.separator + "DrameRio" + File.separator + "IEMS");

        // 确保目录存在
        if (!modDataDir.exists()) {
            // If the folder cannot be created, the instance is returned without a dataFile, which
            // is the same outcome as the null-server case.
            if (!modDataDir.mkdirs()) {
                IEMSMod.LOGGER.error("无法创建数据目录：{}", modDataDir.getAbsolutePath());
                return storage;
            }
        }

        storage.dataFile = new File(modDataDir, "iems_connections.dat");
        // dataFile must be set before load, because load skips reading entirely when it is null.
        storage.load();

        return storage;
    }

    private File dataFile;

    /**
     * 从文件加载连接数据
     */
    public void load() {
        if (isLoaded) {
            return;
        }

        // A missing file is not an error; the storage starts empty and is still marked loaded.
        if (dataFile != null && dataFile.exists()) {
            try {
                CompoundTag tag = NbtIo.readCompressed(dataFile.toPath(), new NbtAccounter(33554432L, 16777216));
                // The grid state is read only inside this branch, so a file without a connections
                // list restores neither connections nor the stable flag.
                if (tag != null && tag.contains("connections", Tag.TAG_LIST)) {
                    // 读取电网稳定状态
                    if (tag.contains("gridWasStable")) {
                        this.gridWasStable = tag.getBoolean("gridWasStable");
                        // corePowerStartTime is restored only when the saved flag says the grid
                        // was stable, which matches save writing it only in that case.
                        if (this.gridWasStable && tag.contains("corePowerStartTime")) {
                            this.savedCorePowerStartTime = tag.getLong("corePowerStartTime");
                            IEMSMod.LOGGER.info("已恢复电网稳定状态：corePowerStartTime={}", this.savedCorePowerStartTime);
                        }
                    }

                    // getList with TAG_COMPOUND gives an empty list when the stored list holds
                    // another element type, so such a file loads zero connections.
                    ListTag connectionsTag = tag.getList("connections", Tag.TAG_COMPOUND);
                    for (int i = 0; i < connectionsTag.size(); ++i) {
                        CompoundTag connectionTag = connectionsTag.getCompound(i);

                        // 读取坐标，使用 int 数组格式
                        int[] start = connectionTag.getIntArray("start");
                        int[] end = connectionTag.getIntArray("end");

                        // Coordinates are stored as [x, y, z]. getIntArray returns an empty array
                        // for a missing key, so an entry lacking start or end is also skipped
                        // here.
                        if (start.length != 3 || end.length != 3) {
                            IEMSMod.LOGGER.warn("连接数据格式错误，数组长度不正确：start.length={}, end.length={}", start.length, end.length);
                            continue;
                        }

                        BlockPos pos1 = new BlockPos(start[0], start[1], start[2]);
                        BlockPos pos2 = new BlockPos(end[0], end[1], end[2]);

                        // 读取维度，如果为空则使用默认主世界（向后兼容）
                        ResourceLocation dimension = null;
                        // tryParse returns null for a malformed string, so a missing dimension and
                        // an unparseable one both fall back to the overworld.
                        if (connectionTag.contains("dimension")) {
                            dimension = ResourceLocation.tryParse(connectionTag.getString("dimension"));
                        }
                        if (dimension == null) {
                            dimension = ResourceLocation.parse("minecraft:overworld");
                        }

                        // 读取类型名称，使用名称查找避免序列化问题
                        ConnectionData.ConnectionType type = null;
                        // An unknown name leaves type null, and the entry is skipped further down.
                        if (connectionTag.contains("typeName")) {
                            String typeName = connectionTag.getString("typeName");
                            try {
                                type = ConnectionData.ConnectionType.valueOf(typeName);
                            } catch (IllegalArgumentException e) {
                                IEMSMod.LOGGER.warn("未知的连接类型名称：{}，跳过该条目", typeName);
                            }
                        } else {
                            // 向后兼容旧的 ordinal 格式（可能有序列化问题）
                            int typeOrdinal = connectionTag.getInt("type");
                            // Entries without typeName use the int key instead. getInt gives 0
                            // when that key is missing too, so such an entry reads as the first
                            // enum constant.
                            if (typeOrdinal >= 0 && typeOrdinal < ConnectionData.ConnectionType.values().length) {
                                type = ConnectionData.ConnectionType.values()[typeOrdinal];
                                IEMSMod.LOGGER.debug("旧格式连接数据，已通过 ordinal={} 兼容读取", typeOrdinal);
                            } else {
                                IEMSMod.LOGGER.warn("无效的连接类型 ordinal：{}，跳过该条目", typeOrdinal);
                            }
                        }

                        if (type != null) {
                            // The private add rejects an entry whose position pair and dimension
                            // are already present. Nothing is written to disk here, but each added
                            // entry still sets dirty.
                            addConnection(pos1, pos2, type, dimension, false); // 加载时不保存
                        }
                    }
                }
                IEMSMod.LOGGER.info("已加载 {} 个持久化连接", connections.size());
            } catch (IOException e) {
                IEMSMod.LOGGER.error("加载连接数据失败：{}", e.getMessage());
            }
        }
        isLoaded = true;
    }

    /**
     * 保存连接数据到文件（支持脏标记）
     */
    public void save(boolean force) {
        // An instance without a dataFile, from a null server or a failed mkdirs, can never
        // persist.
        if (dataFile == null) {
            IEMSMod.LOGGER.warn("ConnectionStorage: dataFile 为 null，无法保存");
            return;
        }

        // A non-forced save writes only if some change has set dirty since the last successful
        // write.
        if (!force && !dirty) {
            return; // 数据未变化，跳过保存
        }

        IEMSMod.LOGGER.info("ConnectionStorage: 开始保存，连接数 = {}", connections.size());
        IEMSMod.LOGGER.info("ConnectionStorage: 保存路径 = {}", dataFile.getAbsolutePath());

        try {
            CompoundTag tag = new CompoundTag();
            ListTag connectionsTag = new ListTag();
            
            for (ConnectionKey key : connections) {
                CompoundTag connectionTag = new CompoundTag();
                
                // 使用绝对坐标存储，使用 int 数组格式
                int[] start = new int[] { key.pos1.getX(), key.pos1.getY(), key.pos1.getZ() };
                connectionTag.putIntArray("start", start);
                
                int[] end = new int[] { key.pos2.getX(), key.pos2.getY(), key.pos2.getZ() };
                connectionTag.putIntArray("end", end);
                
                // 使用名称存储连接类型，避免序列化问题
                connectionTag.putString("typeName", key.type.name());

                // 存储维度信息
                if (key.dimension != null) {
                    // The ConnectionKey constructor defaults the dimension, so in practice every
                    // entry is written with a dimension string.
                    connectionTag.putString("dimension", key.dimension.toString());
                }
                
                connectionsTag.add(connectionTag);
            }
            
            tag.put("connections", connectionsTag);

            // 同时保存电网稳定状态
            tag.putBoolean("gridWasStable", gridWasStable);
            if (gridWasStable) {
                tag.putLong("corePowerStartTime", savedCorePowerStartTime);
            }

            // The whole file is rewritten from the current set on each save.
            NbtIo.writeCompressed(tag, dataFile.toPath());
            // dirty is cleared only after the write succeeds; after an IOException it stays true,
            // so the next save(false) tries again.
            dirty = false; // 保存成功后重置脏标记
            IEMSMod.LOGGER.info("ConnectionStorage: 保存成功，已保存 {} 个连接", connections.size());
        } catch (IOException e) {
            IEMSMod.LOGGER.error("ConnectionStorage: 保存连接数据失败：{}", e.getMessage(), e);
        }
    }

    /**
     * 保存连接数据到文件（写盘）
     */
    public void save() {
        save(false);
    }

    /**
     * 立即保存连接数据到文件（跳过脏标记检查）
     */
    public void forceSave() {
        save(true);
    }

    /**
     * 添加新连接到持久化存储
     */
    public boolean addConnection(BlockPos pos1, BlockPos pos2, ConnectionData.ConnectionType type) {
        return addConnection(pos1, pos2, type, ResourceLocation.parse("minecraft:overworld"));
    }

    /**
     * 添加新连接到持久化存储（带维度）
     */
    public boolean addConnection(BlockPos pos1, BlockPos pos2, ConnectionData.ConnectionType type, ResourceLocation dimension) {
        // This overload replaces rather than rejects, and it never writes to disk; save must be
        // called afterwards to persist the change.
        ConnectionKey key = new ConnectionKey(pos1, pos2, type, dimension);
        
        // 检查并移除已存在相同连接的旧数据（包括类型不同的）
        boolean existed = false;
        // matches ignores dimension and type, so this removes the first entry joining the same two
        // positions in either order, even one in another dimension. The break limits it to one
        // removal.
        for (ConnectionKey existing : connections) {
            if (existing.matches(pos1, pos2)) {
                existed = true;
                // 移除旧的连接数据
                connections.remove(existing);
                break;
            }
        }
        
        // 添加新的连接数据
        connections.add(key);
        dirty = true; // 标记数据已更改，需要保存

        if (existed) {
            IEMSMod.LOGGER.info("覆盖已有连接：{} - {}, 新类型：{}", pos1, pos2, type);
        } else {
            IEMSMod.LOGGER.info("已保存连接：{} - {}, 类型：{}", pos1, pos2, type);
        }
        IEMSMod.LOGGER.info("当前连接总数：{}", connections.size());

        return true;
    }

    private boolean addConnection(BlockPos pos1, BlockPos pos2, ConnectionData.ConnectionType type, ResourceLocation dimension, boolean save) {
        ConnectionKey key = new ConnectionKey(pos1, pos2, type, dimension);

        // contains uses ConnectionKey.equals, which compares only the position pair and dimension.
        // An entry with the same pair but a different type is therefore rejected, and the stored
        // type is kept.
        if (connections.contains(key)) {
            return false;
        }

        connections.add(key);
        dirty = true; // 标记数据已更改，需要保存

        IEMSMod.LOGGER.info("已保存连接：{} - {}, 类型：{}", pos1, pos2, type);
        IEMSMod.LOGGER.info("当前连接总数：{}", connections.size());

        // With save true the file is written at once through save(true), which bypasses the dirty
        // check.
        if (save) {
            IEMSMod.LOGGER.info("准备保存到文件...");
            save(true); // 连接新增时立即保存
        }

        return true;
    }

    /**
     * 移除连接
     */
    public void removeConnection(BlockPos pos1, BlockPos pos2) {
        ConnectionKey toRemove = null;
        // The search ignores dimension, so when the same pair exists in two dimensions only the
        // first one found is removed.
        for (ConnectionKey key : connections) {
            if (key.matches(pos1, pos2)) {
                toRemove = key;
                break;
            }
        }
        if (toRemove != null) {
            connections.remove(toRemove);
            dirty = true; // 标记数据已更改，需要保存
            IEMSMod.LOGGER.info("已移除连接：{} - {}", pos1, pos2);
        } else {
            IEMSMod.LOGGER.warn("未找到连接：{} - {}", pos1, pos2);
        }
    }

    /**
     * 清除指定位置的所有相关连接
     */
    public void removeConnectionsAt(BlockPos pos) {
        List<ConnectionKey> toRemove = new ArrayList<>();
        
        for (ConnectionKey key : connections) {
            if (key.pos1.equals(pos) || key.pos2.equals(pos)) {
                toRemove.add(key);
            }
        }
        
        // Matches are collected first and then removed in one call; endpoints are compared in
        // every dimension.
        connections.removeAll(toRemove);
        // dirty is set only when something was removed, so calling this on a position with no
        // connections causes no write.
        if (!toRemove.isEmpty()) {
            dirty = true; // 标记数据已更改，需要保存
            IEMSMod.LOGGER.info("已移除位置 {} 的所有连接 (共 {} 个)", pos, toRemove.size());
        }
    }

    /**
     * 获取指定位置的所有连接
     */
    public List<ConnectionData> getConnectionsAt(BlockPos pos) {
        List<ConnectionData> result = new ArrayList<>();
        // The list and its ConnectionData objects are built fresh on each call.
        for (ConnectionKey key : connections) {
            if (key.pos1.equals(pos) || key.pos2.equals(pos)) {
                ConnectionData data = new ConnectionData(key.pos1, key.pos2, key.type, key.dimension);
                result.add(data);
            }
        }
        return result;
    }

    /**
     * 检查连接是否存在
     */
    public boolean hasConnection(BlockPos pos1, BlockPos pos2) {
        // Matches the position pair in any dimension, as addConnection and removeConnection do.
        return connections.stream().anyMatch(key -> key.matches(pos1, pos2));
    }

    /**
     * 获取所有连接
     */
    public List<ConnectionData> getAllConnections() {
        // Snapshot taken in the set's unspecified iteration order; the id methods number
        // connections by this order.
        List<ConnectionData> result = new ArrayList<>();
        for (ConnectionKey key : connections) {
            result.add(new ConnectionData(key.pos1, key.pos2, key.type, key.dimension));
        }
        return result;
    }

    /**
     * 清空所有连接
     */
    public void clear() {
        // Marks dirty even when the set was already empty, so the next save(false) still writes.
        connections.clear();
        dirty = true; // 标记数据已更改，需要保存
        IEMSMod.LOGGER.info("已清空所有连接");
    }

    /**
     * 获取连接总数
     */
    public int getConnectionCount() {
        return connections.size();
    }
    
    /**
     * 根据序号获取连接（从 1 开始）
     * @param id 序号
     * @return 连接数据，如果不存在返回 null
     */
    public ConnectionData getConnectionById(int id) {
        // Ids are 1-based positions in a fresh snapshot. With 3 connections, ids 1 to 3 are valid
        // and 0 or 4 return null. Because the order is unspecified, an id is meaningful only while
        // the set is unchanged.
        List<ConnectionData> all = getAllConnections();
        if (id < 1 || id > all.size()) {
            return null;
        }
        return all.get(id - 1);
    }
    
    /**
     * 根据序号移除连接（从 1 开始）
     * @param id 序号
     * @return 如果移除成功返回 true，否则返回 false
     */
    public boolean removeConnectionById(int id) {
        List<ConnectionData> all = getAllConnections();
        if (id < 1 || id > all.size()) {
            return false;
        }
        ConnectionData target = all.get(id - 1);
        // Removal goes through removeConnection by this entry's positions, which takes the first
        // entry with that pair in any dimension.
        removeConnection(target.getStart(), target.getEnd());
        return true;
    }

    /**
     * 内部类：连接键
     */
    private static class ConnectionKey {
        final BlockPos pos1, pos2;
        final ConnectionData.ConnectionType type;
        final ResourceLocation dimension;

        ConnectionKey(BlockPos pos1, BlockPos pos2, ConnectionData.ConnectionType type, ResourceLocation dimension) {
            this.pos1 = pos1;
            this.pos2 = pos2;
            this.type = type;
            this.dimension = dimension != null ? dimension : ResourceLocation.parse("minecraft:overworld");
        }

        ConnectionKey(BlockPos pos1, BlockPos pos2, ConnectionData.ConnectionType type) {
            this(pos1, pos2, type, ResourceLocation.parse("minecraft:overworld"));
        }

        /**
         * equals ignores type, so a key built this way equals any overworld key for the same pair.
         */
        ConnectionKey(BlockPos pos1, BlockPos pos2) {
            this(pos1, pos2, ConnectionData.ConnectionType.RELAY_TO_RELAY, ResourceLocation.parse("minecraft:overworld"));
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ConnectionKey that = (ConnectionKey) o;
            // 连接由位置对和维度决定（与类型无关，即一对位置在同一个维度下只能有一个连接）
            return (
                Objects.equals(dimension, that.dimension) &&
                ((pos1.equals(that.pos1) && pos2.equals(that.pos2)) ||
                 (pos1.equals(that.pos2) && pos2.equals(that.pos1)))
            );
        }

        @Override
        public int hashCode() {
            // Addition is commutative, so (A,B) and (B,A) hash alike, as equals requires for
            // reversed pairs.
            return pos1.hashCode() + pos2.hashCode() + (dimension != null ? dimension.hashCode() : 0);
        }

        /**
         * Compares positions only, in either order; unlike equals it ignores dimension as well as
         * type.
         */
        public boolean matches(BlockPos p1, BlockPos p2) {
            return (pos1.equals(p1) && pos2.equals(p2)) ||
                   (pos1.equals(p2) && pos2.equals(p1));
        }
    }
}
