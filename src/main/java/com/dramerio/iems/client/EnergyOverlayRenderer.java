/*
 * Client-only HUD overlay drawn after the vanilla GUI each frame. Static state set through
 * setConnectingMode decides whether a connection-mode line appears, and a second line shows the
 * grid energy values that ConnectionData holds on the client.
 */
package com.dramerio.iems.client;

import com.dramerio.iems.network.ConnectionData;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/**
 * 屏幕覆盖层
 * 显示连接模式（起点与最大距离）和电网能量
 */
@EventBusSubscriber(Dist.CLIENT)
public class EnergyOverlayRenderer {
    /**
     * These keep their last values until setConnectingMode is called again.
     */
    private static boolean connecting = false;
    private static BlockPos connectingStart = null;
    private static int maxDistance = 0;

    /**
     * 由 ConnectionManager 在进入/退出连接模式时调用
     */
    public static void setConnectingMode(boolean isConnecting, BlockPos start, int maxConnectionDistance) {
        connecting = isConnecting;
        connectingStart = start;
        maxDistance = maxConnectionDistance;
    }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            return;
        }
        GuiGraphics graphics = event.getGuiGraphics();

        // Both checks are needed: a null start with the flag set would fail on getX. §b and §e are
        // Minecraft formatting codes that colour the text aqua and yellow, overriding the white
        // colour argument.
        if (connecting && connectingStart != null) {
            graphics.drawString(mc.font, "§b连接模式 起点：[" + connectingStart.getX() + ", " + connectingStart.getY() + ", "
                    + connectingStart.getZ() + "] 最大距离：" + maxDistance + "格", 10, 10, 0xFFFFFF);
        }

        // 电网能量（由 EnergySyncPayload 同步到 ConnectionData）
        if (ConnectionData.hasCore()) {
            // Drawn at y=22, one text line below the connection-mode line, and only while
            // ConnectionData reports a core.
            graphics.drawString(mc.font, "§e电网能量：" + ConnectionData.getClientCurrentEnergy() + " / "
                    + ConnectionData.getClientTotalCapacity() + " SE", 10, 22, 0xFFFFFF);
        }
    }
}
