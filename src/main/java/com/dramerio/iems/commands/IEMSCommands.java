/*
 * Registers the /iems chat commands with Brigadier when the command registration event fires, and
 * implements each one as a handler that reports back with §-coloured chat messages. The handlers
 * share two pieces of server-side state: the EnergyGrid singleton, which supplies core, energy,
 * device and shutdown data, and the connection storage from ConnectionManager.getServerStorage().
 * After any change to the stored connections, the handlers push the change to connected clients
 * through ConnectionManager. Connection ids are 1-based positions in storage.getAllConnections(),
 * so the list and del/delete commands depend on that list keeping the same order between calls.
 * Each handler returns 1 on success and 0 on failure as its Brigadier result.
 */
package com.dramerio.iems.commands;

import com.dramerio.iems.IEMSMod;
import com.dramerio.iems.blocks.EnergyRelayBlock;
import com.dramerio.iems.blocks.entity.EnergyBroadcastTowerBlockEntity;
import com.dramerio.iems.blocks.entity.EnergyConnectionManager;
import com.dramerio.iems.blocks.entity.EnergyRelayBlockEntity;
import com.dramerio.iems.energy.EnergyGrid;
import com.dramerio.iems.energy.EnergyValue;
import com.dramerio.iems.network.ConnectionData;
import com.dramerio.iems.network.ConnectionManager;
import com.dramerio.iems.network.ConnectionStorage;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * IEMS 主命令注册类
 */
public class IEMSCommands {

    /**
     * Calls dispatcher.register on the "iems" literal three times. Brigadier merges the children
     * of nodes that share a name, so info, status and connection all sit under a single /iems
     * root. Because the del and delete ids are declared as integer(1), ids below 1 are rejected
     * while parsing, before any handler runs.
     */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();

        // /iems info - 查看电网状态
        dispatcher.register(
                Commands.literal("iems")
                        .then(Commands.literal("info")
                                .executes(ctx -> executeInfo(ctx.getSource().getPlayerOrException())))
        );

        // /iems status - 查看电网状态（与 info 相同）
        dispatcher.register(
                Commands.literal("iems")
                        .then(Commands.literal("status")
                                .executes(ctx -> executeInfo(ctx.getSource().getPlayerOrException())))
        );

        // /iems connection ... - 连接管理
        dispatcher.register(
                Commands.literal("iems")
                        .then(Commands.literal("connection")
                                // /iems connection add <args> - 添加连接
                                .then(Commands.literal("add")
                                        .then(Commands.argument("args", StringArgumentType.greedyString())
                                                .executes(ctx -> {
                                                    // greedyString captures everything after "add" as
                                                    // one string, so the six coordinates and the
                                                    // optional type are split and parsed by hand in
                                                    // executeAddConnection.
                                                    String argsText = StringArgumentType.getString(ctx, "args");
                                                    // getPlayerOrException throws when the command
                                                    // source is not a player, such as the server
                                                    // console, so every /iems command needs a player to
                                                    // run it.
                                                    return executeAddConnection(ctx.getSource().getPlayerOrException(), argsText);
                                                })))
                                // /iems connection clear - 清空所有连接（需要OP权限）
                                .then(Commands.literal("clear")
                                        .requires(source -> source.hasPermission(2))  // 权限等级 2 = OP
                                        .executes(ctx -> executeClearConnections(ctx.getSource().getPlayerOrException())))
                                // /iems connection list - 列出所有连接（需要OP权限）
                                .then(Commands.literal("list")
                                        .requires(source -> source.hasPermission(2))  // 权限等级 2 = OP
                                        .executes(ctx -> executeListConnections(ctx.getSource().getPlayerOrException())))
                                // /iems connection del <id> - 删除连接（使用ID）
                                .then(Commands.literal("del")
                                        .then(Commands.argument("id", IntegerArgumentType.integer(1))
                                                .executes(ctx -> executeDelConnection(ctx.getSource().getPlayerOrException(),
                                                        IntegerArgumentType.getInteger(ctx, "id")))))
                                // /iems connection delete <id> - 删除连接（别名，与del相同）
                                .then(Commands.literal("delete")
                                        .then(Commands.argument("id", IntegerArgumentType.integer(1))
                                                .executes(ctx -> executeDelConnection(ctx.getSource().getPlayerOrException(),
                                                        IntegerArgumentType.getInteger(ctx, "id")))))
                                // /iems connection auto_c - 自动连接（需要OP权限）
                                .then(Commands.literal("auto_c")
                                        .requires(source -> source.hasPermission(2))  // 权限等级 2 = OP
                                        .executes(ctx -> executeAutoConnect(ctx.getSource().getPlayerOrException())))
                                // /iems connection migrate - 与 auto_c 相同（需要OP权限）
                                .then(Commands.literal("migrate")
                                        .requires(source -> source.hasPermission(2))  // 权限等级 2 = OP
                                        .executes(ctx -> executeAutoConnect(ctx.getSource().getPlayerOrException()))))  // 复用 auto_c 逻辑
        );

        // Logged once, after all three registrations have been made.
        IEMSMod.LOGGER.info("IEMS 指令系统已注册");
    }

    /**
     * 执行 /iems info - 查看电网状态
     */
    private static int executeInfo(ServerPlayer player) {
        // Builds the report as three messages: a header, one content component that gathers every
        // section, and a footer. Each value is read from the grid singleton at the moment the
        // command runs.
        EnergyGrid grid = EnergyGrid.getInstance();
        Level level = player.level();

        MutableComponent header = Component.empty()
                .append("§6§l═══ §eIEMS 电网状态 §6§l═══\n");

        MutableComponent content = Component.empty();

        // 核心状态
        boolean hasCore = grid.hasCore();
        // The core position line appears only when a core is present. formatPos would still print
        // "[?, ?, ?]" if getCorePos returned null.
        if (hasCore) {
            content.append("§a✓ 核心状态：§f已连接\n");
            content.append("§7  核心位置：§f" + formatPos(grid.getCorePos()) + "\n");
        } else {
            content.append("§c✗ 核心状态：§f未连接\n");
        }

        // 能量状态（只有有核心时才显示）
        if (hasCore) {
            // If the energy lookups throw, the command still succeeds, and the energy section is
            // replaced by a placeholder line.
            try {
                EnergyValue current = grid.getCurrentEnergy(level);
                EnergyValue total = grid.getTotalCapacity(level);

                content.append("\n§b⚡ 能量状态\n");
                content.append("§7  当前能量：§f" + formatEnergy(current) + "\n");
                content.append("§7  总容量：§f" + formatEnergy(total) + "\n");

                // 计算填充度（如果可能）
                if (!total.isZero()) {
                    // The !total.isZero() guard above keeps BigDecimal.divide from failing on a
                    // zero divisor. With a scale of 4 and HALF_UP rounding, 1 FE of 3 gives 0.3333
                    // × 100 = 33.33, which prints as "33.3%", and 3 of 8 gives 37.5%.
                    try {
                        BigInteger currentVal = current.getValueInFE();
                        BigInteger totalVal = total.getValueInFE();
                        double percentage = new BigDecimal(currentVal)
                                .divide(new BigDecimal(totalVal), 4, RoundingMode.HALF_UP)
                                .doubleValue() * 100;
                        content.append("§7  填充度：§f" + String.format("%.1f%%", percentage) + "\n");
                    } catch (Exception e) {
                        // A failure here is only logged. The fill line is left out and the rest of
                        // the report still goes out.
                        IEMSMod.LOGGER.warn("能量百分比计算失败：{}", e.getMessage());
                    }
                }
            } catch (Exception e) {
                // When getCurrentEnergy or getTotalCapacity throws, the section heading has not
                // been appended yet, so it is written here along with the placeholder.
                content.append("\n§b⚡ 能量状态\n");
                content.append("§7  (无法获取详细能量信息)\n");
            }
        } else {
            content.append("\n§b⚡ 能量状态：§f无核心\n");
        }

        // 协议容量
        content.append("\n§d📊 协议容量\n");
        // The used and total protocol values are concatenated as they are, with no formatting or
        // units.
        content.append("§7  已使用：§f" + grid.getProtocolUsed() + "\n");
        content.append("§7  总容量：§f" + grid.getProtocolTotal() + "\n");

        // 检查是否超限
        if (grid.isProtocolCapacityExceeded()) {
            // The warning line is added only when the grid reports that its protocol capacity has
            // been exceeded.
            content.append("§c  ⚠ 已超限！\n");
        }

        // 设备统计
        content.append("\n§e🔧 设备统计\n");
        // Each count is the size of the list the grid returns. Blocks are not checked in the
        // world.
        content.append("§7  中继器：§f" + grid.getRelays().size() + " 个\n");
        content.append("§7  广播塔：§f" + grid.getBroadcastTowers().size() + " 个\n");
        content.append("§7  存储器：§f" + grid.getStorages().size() + " 个\n");

        // 连接数量统计（使用连接存储的连接数）
        ConnectionStorage storage = ConnectionManager.getServerStorage();
        // When the server storage is null, the count falls back to the static ConnectionData list.
        int connectionCount = storage != null ? storage.getConnectionCount() : ConnectionData.getAllConnections().size();
        content.append("\n§a🔗 连接数量：§f" + connectionCount + " 条\n");

        // 状态检查
        content.append("\n§f电网状态：");
        // The shutdown flag alone decides which status is shown. Core presence plays no part in
        // it.
        if (grid.isGridShutdown()) {
            content.append("§c已关停\n");
        } else {
            content.append("§a正常运行\n");
        }

        MutableComponent footer = Component.empty()
                .append("§6§l═══════════════════════");

        // 发送给玩家
        player.sendSystemMessage(header);
        // Each section line in content ends with "\n", so the sections appear stacked between the
        // header and the footer.
        player.sendSystemMessage(content);
        player.sendSystemMessage(footer);

        // The command always counts as successful once the report has been sent.
        return 1;
    }

    /**
     * 执行 /iems connection add - 添加连接
     */
    private static int executeAddConnection(ServerPlayer player, String argsText) {
        // 解析参数：x1 y1 z1 x2 y2 z2 [类型]
        String[] parts = argsText.trim().split("\\s+");
        // The input is trimmed and split on runs of whitespace. An empty argument becomes [""],
        // which has one token and so shows the usage text. Tokens after the seventh are ignored.
        if (parts.length < 6) {
            player.sendSystemMessage(Component.literal("§c参数不足！用法：/iems connection add <x1> <y1> <z1> <x2> <y2> <z2> [类型]")
                    .withStyle(ChatFormatting.RED));
            player.sendSystemMessage(Component.literal("§7示例：/iems connection add 0 64 0 10 64 10 RELAY_TO_RELAY")
                    .withStyle(ChatFormatting.GRAY));
            return 0;
        }

        // A coordinate that is not an integer, or that falls outside the int range such as
        // "3000000000", throws NumberFormatException. That exception is caught at the end of the
        // method.
        try {
            // 解析坐标
            int x1 = Integer.parseInt(parts[0]);
            int y1 = Integer.parseInt(parts[1]);
            int z1 = Integer.parseInt(parts[2]);
            int x2 = Integer.parseInt(parts[3]);
            int y2 = Integer.parseInt(parts[4]);
            int z2 = Integer.parseInt(parts[5]);

            // The coordinates are used exactly as typed. Neither position is checked for a relay
            // or tower block.
            BlockPos pos1 = new BlockPos(x1, y1, z1);
            BlockPos pos2 = new BlockPos(x2, y2, z2);

            // 解析连接类型（可选）
            ConnectionData.ConnectionType type = ConnectionData.ConnectionType.RELAY_TO_RELAY;
            // The type is optional and defaults to RELAY_TO_RELAY. The seventh token is
            // upper-cased before valueOf, so "relay_to_relay" is accepted as well.
            if (parts.length > 6) {
                try {
                    // valueOf throws IllegalArgumentException for a name that is not one of the
                    // enum's constants. That exception is turned into the error and hint messages
                    // below.
                    type = ConnectionData.ConnectionType.valueOf(parts[6].toUpperCase());
                } catch (IllegalArgumentException e) {
                    player.sendSystemMessage(Component.literal("§c未知的连接类型：" + parts[6])
                            .withStyle(ChatFormatting.RED));
                    player.sendSystemMessage(Component.literal("§7可用类型：RELAY_TO_RELAY, BROADCAST_TO_RELAY, BROADCAST_TO_BROADCAST")
                            .withStyle(ChatFormatting.GRAY));
                    return 0;
                }
            }

            // 获取连接存储
            ConnectionStorage storage = ConnectionManager.getServerStorage();
            // Storage is looked up only after parsing, so input errors are reported even when
            // storage is unavailable.
            if (storage == null) {
                player.sendSystemMessage(Component.literal("§c无法访问连接存储（服务器尚未初始化？）")
                        .withStyle(ChatFormatting.RED));
                return 0;
            }

            // 检查是否已存在
            if (storage.hasConnection(pos1, pos2)) {
                // The duplicate check comes before the add. Whether reversed endpoints count as
                // the same connection is decided inside hasConnection.
                player.sendSystemMessage(Component.literal("§c该连接已存在：" + formatPos(pos1) + " ↔ " + formatPos(pos2))
                        .withStyle(ChatFormatting.RED));
                return 0;
            }

            // 添加连接（自动使用玩家当前维度）
            ResourceLocation dimension = player.level().dimension().location();
            // The dimension comes from the level the player is standing in, not from the
            // coordinates.
            boolean success = storage.addConnection(pos1, pos2, type, dimension);
            // Clients receive the new connection only when the storage confirms it was added.
            if (success) {
                // 同步给所有客户端
                if (player.getServer() != null) {
                    // Only this single connection is sent to clients, not the whole list.
                    ConnectionManager.syncConnectionToAllClients(pos1, pos2, type, dimension, player.getServer());
                }

                player.sendSystemMessage(Component.literal("§a✓ 已添加连接")
                        .withStyle(ChatFormatting.GREEN));
                player.sendSystemMessage(Component.literal("§7  " + formatPos(pos1) + " §a↔§7 " + formatPos(pos2))
                        .withStyle(ChatFormatting.GRAY));
                player.sendSystemMessage(Component.literal("§7  类型：§f" + type.name())
                        .withStyle(ChatFormatting.GRAY));
                // The log records the player's name, both positions and the type.
                IEMSMod.LOGGER.info("玩家 {} 添加了连接：{} - {} (类型：{})", 
                    player.getName().getString(), pos1, pos2, type);
                return 1;
            } else {
                // A false return from addConnection is reported with its own message, separate
                // from the hasConnection check above.
                player.sendSystemMessage(Component.literal("§c添加连接失败（可能已存在）")
                        .withStyle(ChatFormatting.RED));
                return 0;
            }

        } catch (NumberFormatException e) {
            // This message covers all six coordinates. It does not say which token failed to
            // parse.
            player.sendSystemMessage(Component.literal("§c坐标必须是整数！")
                    .withStyle(ChatFormatting.RED));
            return 0;
        }
    }

    /**
     * 执行 /iems connection clear - 清空所有连接
     */
    private static int executeClearConnections(ServerPlayer player) {
        // Clearing needs the server storage. Unlike list, this command has no fallback to the
        // static list.
        ConnectionStorage storage = ConnectionManager.getServerStorage();
        if (storage == null) {
            player.sendSystemMessage(Component.literal("§c无法访问连接存储（服务器尚未初始化？）")
                    .withStyle(ChatFormatting.RED));
            return 0;
        }

        // The count is read before clear() so that the message can report how many connections
        // were removed, for example "共 5 条".
        int count = storage.getConnectionCount();
        // The storage is cleared first, then the grid's connection tracking, and finally clients
        // are told. All three are needed so that server and client views stay in step.
        storage.clear();

        // 清理核心的连接追踪
        EnergyGrid grid = EnergyGrid.getInstance();
        // The grid is given the player's level for its own cleanup of connection tracking.
        grid.clearAllConnections(player.level());

        // 同步给所有客户端
        if (player.getServer() != null) {
            // A single clear-all sync is sent to every client, instead of one removal per
            // connection.
            ConnectionManager.syncClearAllConnectionsToAllClients(player.getServer());
        }

        player.sendSystemMessage(Component.literal("§a✓ 已清空所有连接（共 " + count + " 条）")
                .withStyle(ChatFormatting.GREEN));
        IEMSMod.LOGGER.info("玩家 {} 清空了所有连接，共 {} 条", player.getName().getString(), count);

        return 1;
    }

    /**
     * 执行 /iems connection list - 列出所有连接
     */
    private static int executeListConnections(ServerPlayer player) {
        // When the server storage is null, the list falls back to the static ConnectionData list.
        // del/delete has no such fallback and reads only from storage.
        ConnectionStorage storage = ConnectionManager.getServerStorage();
        List<ConnectionData> connections;

        if (storage != null) {
            connections = storage.getAllConnections();
        } else {
            // 从静态列表获取
            connections = ConnectionData.getAllConnections();
        }

        // An empty list still returns 1, because the command ran and simply has nothing to show.
        if (connections.isEmpty()) {
            player.sendSystemMessage(Component.literal("§7当前没有任何连接")
                    .withStyle(ChatFormatting.GRAY));
            return 1;
        }

        MutableComponent header = Component.empty()
                .append("§6§l═══ 连接列表 (共 " + connections.size() + " 条) §6§l═══\n");

        player.sendSystemMessage(header);

        // The shown id is the list index plus one, the same numbering that executeDelConnection
        // uses to look up its target.
        for (int i = 0; i < connections.size(); i++) {
            ConnectionData conn = connections.get(i);
            int id = i + 1;
            MutableComponent line = Component.literal("§a[" + id + "] §f")
                    .append("§7起点：§f" + formatPos(conn.getStart()) + " §a→§f ")
                    .append("§7终点：§f" + formatPos(conn.getEnd()) + " §7")
                    .append("§8[类型：" + conn.getType().name() + "]");
            // Each connection is sent as its own chat message, so a long list produces one line
            // per connection.
            player.sendSystemMessage(line);
        }

        MutableComponent footer = Component.empty()
                .append("§6§l════════════════════════════════");
        player.sendSystemMessage(footer);

        return 1;
    }

    /**
     * 执行 /iems connection del <id> - 删除连接（使用ID）
     */
    private static int executeDelConnection(ServerPlayer player, int id) {
        // Deleting needs the server storage. Without it the command fails with no change.
        ConnectionStorage storage = ConnectionManager.getServerStorage();
        if (storage == null) {
            player.sendSystemMessage(Component.literal("§c无法访问连接存储（服务器尚未初始化？）")
                    .withStyle(ChatFormatting.RED));
            return 0;
        }

        // The id is checked against a snapshot of the list. With three connections, id 4 is
        // rejected as out of the range 1-3. An empty storage gives the message "1-0".
        List<ConnectionData> all = storage.getAllConnections();
        if (id < 1 || id > all.size()) {
            player.sendSystemMessage(Component.literal("§c无效的连接 ID：" + id + " (有效范围：1-" + all.size() + ")")
                    .withStyle(ChatFormatting.RED));
            return 0;
        }

        // The target is fetched before removal so that its endpoints and the info text are still
        // available afterwards.
        ConnectionData target = all.get(id - 1);
        String info = formatPos(target.getStart()) + " → " + formatPos(target.getEnd());

        // 删除存储中的连接
        if (!storage.removeConnectionById(id)) {
            // When removeConnectionById returns false, the command stops here and the grid and
            // clients are left unchanged.
            player.sendSystemMessage(Component.literal("§c删除连接失败")
                    .withStyle(ChatFormatting.RED));
            return 0;
        }

        // 从核心网络移除
        EnergyGrid grid = EnergyGrid.getInstance();
        Level level = player.level();
        BlockPos startPos = target.getStart();
        BlockPos endPos = target.getEnd();
        
        // 判断连接两端设备是否曾经连通到核心
        boolean fromWasConnected = grid.isConnectedToCore(level, startPos);
        // Both core-reachability queries run before ConnectionData.removeConnection and the cache
        // clear below, so they reflect the state before those steps.
        boolean toWasConnected = grid.isConnectedToCore(level, endPos);

        // 同时移除两端设备的连接追踪（双向）
        ConnectionData.removeConnection(startPos);
        // ConnectionData.removeConnection takes a single position, so it is called once for each
        // endpoint.
        ConnectionData.removeConnection(endPos);

        // 先清除连接管理器的缓存（确保后续判断基于最新连接）
        EnergyConnectionManager.getInstance().clearCache();
        
        // 判断连接断开后，设备现在是否还能连通到核心（用于判断是否被孤立）
        // 如果设备本身是核心位置，或者通过其他连接连通到核心，也算连通
        boolean fromStillConnected = startPos.equals(grid.getCorePos()) || grid.isConnectedToCore(level, startPos);
        // An endpoint that sits at the core position counts as still connected, whatever
        // isConnectedToCore returns for it.
        boolean toStillConnected = endPos.equals(grid.getCorePos()) || grid.isConnectedToCore(level, endPos);
        
        // The grid receives the before and after reachability of both ends so that it can compare
        // them for each endpoint.
        grid.removeConnection(level, startPos, endPos, fromWasConnected, toWasConnected, fromStillConnected, toStillConnected);

        // 同步给所有客户端
        if (player.getServer() != null) {
            // Every online player receives the full remaining list, together with the current core
            // and shutdown flags, rather than a single removal.
            List<ConnectionData> remaining = storage.getAllConnections();
            for (ServerPlayer p : player.getServer().getPlayerList().getPlayers()) {
                ConnectionManager.syncAllConnectionsToPlayer(p, remaining, grid.hasCore(), grid.isGridShutdown());
            }
        }

        // The info text was built before removal, so it describes the connection that was actually
        // deleted.
        player.sendSystemMessage(Component.literal("§a✓ 已删除连接 #" + id + " §7(" + info + ")")
                .withStyle(ChatFormatting.GREEN));
        IEMSMod.LOGGER.info("玩家 {} 删除了连接 #{} ({})", player.getName().getString(), id, info);
        // Success is returned only after both the storage and the grid have been updated.
        return 1;
    }

    /**
     * 执行 /iems connection auto_c - 自动连接
     */
    private static int executeAutoConnect(ServerPlayer player) {
        // Pairs up every relay and tower the grid knows about in the player's current level, and
        // stores a connection for each pair whose block types match and whose distance is within
        // range.
        Level level = player.level();
        EnergyGrid grid = EnergyGrid.getInstance();

        // 收集所有设备位置
        List<BlockPos> relayList = grid.getRelays();
        List<BlockPos> towerList = grid.getBroadcastTowers();
        // The HashSet stores a position that appears in both lists only once. Its iteration order
        // is not fixed, so the order in which connections are added is not fixed either.
        Set<BlockPos> allDevices = new HashSet<>();
        allDevices.addAll(relayList);
        allDevices.addAll(towerList);

        // With fewer than two distinct positions there is no pair to connect.
        if (allDevices.size() < 2) {
            player.sendSystemMessage(Component.literal("§e未找到足够的中继器或广播塔（至少需要 2 个）")
                    .withStyle(ChatFormatting.YELLOW));
            player.sendSystemMessage(Component.literal("§7当前：中继器=" + relayList.size() + "，广播塔=" + towerList.size())
                    .withStyle(ChatFormatting.GRAY));
            return 0;
        }

        player.sendSystemMessage(Component.literal("§6正在扫描连接... 中继器=" + relayList.size() + "，广播塔=" + towerList.size())
                .withStyle(ChatFormatting.GOLD));

        // 获取连接存储
        ConnectionStorage storage = ConnectionManager.getServerStorage();
        // Storage is checked after the scanning message has been sent, so a failure here follows
        // that message.
        if (storage == null) {
            player.sendSystemMessage(Component.literal("§c无法访问连接存储（服务器尚未初始化？）")
                    .withStyle(ChatFormatting.RED));
            return 0;
        }

        // 自动连接逻辑
        int newConnections = 0;
        int skippedExisting = 0;
        // The nested loop with j starting at i + 1 visits each unordered pair exactly once. Four
        // devices give 4 × 3 / 2 = 6 pairs.
        BlockPos[] devices = allDevices.toArray(new BlockPos[0]);
        ResourceLocation dimension = level.dimension().location();

        for (int i = 0; i < devices.length; i++) {
            for (int j = i + 1; j < devices.length; j++) {
                BlockPos pos1 = devices[i];
                BlockPos pos2 = devices[j];

                // 检查区块是否已加载
                if (!level.isLoaded(pos1) || !level.isLoaded(pos2)) {
                    // A pair with either end in an unloaded chunk is skipped without being counted
                    // as new or as existing.
                    continue;
                }

                // 检查距离
                double dist = pos1.distManhattan(pos2);

                // 确定连接类型
                ConnectionData.ConnectionType type = null;
                // The type is decided by the block entity at each position, not by which grid list
                // the position came from. A position whose block entity is neither a relay nor a
                // tower causes the pair to be skipped at the continue below.
                BlockEntity be1 = level.getBlockEntity(pos1);
                BlockEntity be2 = level.getBlockEntity(pos2);

                boolean isRelay1 = be1 instanceof EnergyRelayBlockEntity;
                boolean isRelay2 = be2 instanceof EnergyRelayBlockEntity;
                boolean isTower1 = be1 instanceof EnergyBroadcastTowerBlockEntity;
                boolean isTower2 = be2 instanceof EnergyBroadcastTowerBlockEntity;

                if (isRelay1 && isRelay2) {
                    type = ConnectionData.ConnectionType.RELAY_TO_RELAY;
                } else if (isTower1 && isTower2) {
                    type = ConnectionData.ConnectionType.BROADCAST_TO_BROADCAST;
                } else if ((isRelay1 && isTower2) || (isTower1 && isRelay2)) {
                    type = ConnectionData.ConnectionType.BROADCAST_TO_RELAY;
                } else {
                    continue;
                }

                // 检查距离限制
                int maxDist = getMaxDistance(type);
                // The distance is Manhattan distance, and equality is allowed. Towers at (0,64,0)
                // and (30,64,25) are 55 apart, which is more than 50, so the pair is skipped.
                if (dist > maxDist) {
                    continue;
                }

                // 添加连接
                if (storage.hasConnection(pos1, pos2)) {
                    // Pairs already in storage are counted as skipped and not added again.
                    skippedExisting++;
                } else {
                    // The return value of addConnection is ignored, so newConnections counts add
                    // attempts.
                    storage.addConnection(pos1, pos2, type, dimension);
                    newConnections++;
                }
            }
        }

        // 输出结果
        MutableComponent result = Component.literal("\n§a✓ 自动连接完成！\n")
                .append("§7扫描设备：§f" + allDevices.size() + " 个\n")
                .append("§7新建连接：§a" + newConnections + " 条\n")
                .append("§7跳过已有：§f" + skippedExisting + " 条\n")
                .append("§7总计连接：§f" + storage.getConnectionCount() + " 条\n")
                .append("§e这是测试功能，可能存在 BUG！");

        // The final total comes from the storage after the scan, so it includes connections that
        // existed before it.
        player.sendSystemMessage(result);

        // 同步给所有客户端
        if (newConnections > 0 && player.getServer() != null) {
            // Clients are sent the full list only when the count of new connections is above zero.
            List<ConnectionData> allConns = storage.getAllConnections();
            for (ServerPlayer p : player.getServer().getPlayerList().getPlayers()) {
                ConnectionManager.syncAllConnectionsToPlayer(p, allConns, grid.hasCore(), grid.isGridShutdown());
            }
        }

        // The log records the device count, the number of new connections and the number skipped.
        IEMSMod.LOGGER.info("玩家 {} 执行了自动连接：扫描 {} 个设备，新建 {} 条连接，跳过 {} 条已有连接", 
            player.getName().getString(), allDevices.size(), newConnections, skippedExisting);

        return 1;
    }

    /**
     * 获取连接类型的最大距离
     */
    private static int getMaxDistance(ConnectionData.ConnectionType type) {
        // Maps each connection type to its maximum Manhattan distance. Both broadcast types allow
        // 50. RELAY_TO_RELAY, and any other constant through the default branch, use the relay
        // block's MAX_CONNECTION_DISTANCE.
        return switch (type) {
            case RELAY_TO_RELAY -> EnergyRelayBlock.MAX_CONNECTION_DISTANCE;
            case BROADCAST_TO_BROADCAST -> 50;
            case BROADCAST_TO_RELAY -> 50;
            default -> EnergyRelayBlock.MAX_CONNECTION_DISTANCE;
        };
    }

    /**
     * 格式化坐标
     */
    private static String formatPos(BlockPos pos) {
        // A null position is shown as a placeholder instead of failing.
        if (pos == null) return "[?, ?, ?]";
        return "[" + pos.getX() + ", " + pos.getY() + ", " + pos.getZ() + "]";
    }

    /**
     * 格式化能量值
     */
    private static String formatEnergy(EnergyValue value) {
        // A null value is shown as "0".
        if (value == null) return "0";
        try {
            BigInteger val = value.getValueInFE();
            // The larger unit is checked first. A value is divided by the first threshold it
            // reaches, rounded HALF_UP to two decimals. For example, 13500000000000000000 FE
            // divided by GE gives "1.50 GE".
            final BigInteger SE = new BigInteger("900000000000000000000000000"); // 9 * 10^26
            final BigInteger GE = new BigInteger("9000000000000000000"); // 9 * 10^18

            if (val.compareTo(SE) >= 0) {
                BigDecimal result = new BigDecimal(val).divide(new BigDecimal(SE), 2, RoundingMode.HALF_UP);
                return result + " SE";
            } else if (val.compareTo(GE) >= 0) {
                BigDecimal result = new BigDecimal(val).divide(new BigDecimal(GE), 2, RoundingMode.HALF_UP);
                return result + " GE";
            } else {
                // Values below GE are printed as the full integer with " FE".
                return val + " FE";
            }
        } catch (Exception e) {
            // If any step throws, the value's own toString is shown instead.
            return value.toString();
        }
    }
}
