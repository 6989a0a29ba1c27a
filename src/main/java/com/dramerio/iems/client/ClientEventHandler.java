/*
 * Restores connections on client login. It copies every connection from the storage returned by
 * ConnectionManager.getServerStorage() into the client-side ConnectionData list that the laser
 * renderer reads. The work is queued on the client main thread with mc.execute. The client list is
 * cleared only when storage reports at least one connection, so a count of zero leaves any
 * existing client entries as they were.
 */
package com.dramerio.iems.client;

import com.dramerio.iems.IEMSMod;
import com.dramerio.iems.network.ConnectionData;
import com.dramerio.iems.network.ConnectionManager;
import com.dramerio.iems.network.ConnectionStorage;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;

/**
 * 客户端事件处理机制
 * 在玩家登录时从持久化存储恢复连接
 */
@EventBusSubscriber(Dist.CLIENT)
public class ClientEventHandler {

    /**
     * 玩家登录时初始化
     */
    @SubscribeEvent
    public static void onClientPlayerNetworkEvent(ClientPlayerNetworkEvent.LoggingIn event) {
        // 检查世界和玩家是否就绪
        Minecraft mc = Minecraft.getInstance();
        // Login can fire before the level or player exists; in that case nothing is restored, and
        // no retry is scheduled here.
        if (mc.level == null || mc.player == null) {
            return;
        }
        
        // 在主线程上执行初始化
        mc.execute(() -> {
            IEMSMod.LOGGER.info("===== 连接系统初始化 =====");
            
            // 尝试从 ConnectionStorage 加载数据（服务端模式）
            ConnectionStorage storage = ConnectionManager.getServerStorage();
            // A null storage ends the restore with a single log line and leaves the client list
            // untouched.
            if (storage != null) {
                int count = storage.getConnectionCount();
                if (count > 0) {
                    IEMSMod.LOGGER.info("从持久化存储加载了 {} 个连接", count);
                    
                    // 清除旧的客户端连接数据
                    ConnectionData.clearAll();
                    
                    // 重新添加所有连接
                    for (ConnectionData conn : storage.getAllConnections()) {
                        // Each stored connection is re-added from its start, end, type and
                        // dimension, so the client list holds new entries built from those four
                        // values.
                        ConnectionData.addConnection(
                            conn.getStart(),
                            conn.getEnd(),
                            conn.getType(),
                            conn.getDimension()
                        );
                    }
                    
                    IEMSMod.LOGGER.info("客户端内存中现在有 {} 个连接", ConnectionData.getAllConnections().size());
                    IEMSMod.LOGGER.info("提示：如果激光不显示，可能是对方块所在区块还未加载");
                } else {
                    IEMSMod.LOGGER.info("持久化存储中没有连接数据");
                }
            } else {
                IEMSMod.LOGGER.info("无法访问持久化存储（可能是多人游戏模式）");
            }
            
            IEMSMod.LOGGER.info("==============================");
        });
    }
}
