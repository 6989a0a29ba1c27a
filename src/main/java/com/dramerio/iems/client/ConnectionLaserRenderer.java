/*
 * Each frame, after translucent blocks are drawn, renders every connection in the player's current
 * dimension as a thin cylinder coloured between red and yellow. Each beam is split into pieces
 * about half a block long so a colour wave can travel outward from the Core end. onRenderLevel
 * reads shared client state from ConnectionData: the connection list, the offline flags, and the
 * power-on and power-off start times. It culls distant beams, converts endpoints to
 * camera-relative floats and passes each piece to drawSolidLaserBeam, which appends triangles to
 * one shared buffer. That buffer is built and drawn once, after all connections have been added.
 */
package com.dramerio.iems.client;

import com.dramerio.iems.network.ConnectionData;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * 连接激光渲染器
 * 渲染设备连接之间的圆柱形激光束
 * 逐段渲染从 Core 发出的能量波效果
 */
@EventBusSubscriber(Dist.CLIENT)
public class ConnectionLaserRenderer {

    // 激光颜色 - 正常状态（黄色）
    private static final float LASER_R_NORMAL = 1.0f;
    private static final float LASER_G_NORMAL = 1.0f;
    private static final float LASER_B_NORMAL = 0.0f;
    private static final float LASER_A_NORMAL = 1.0f;
    // 激光颜色 - 断网状态（红色）
    private static final float LASER_R_OFFLINE = 1.0f;
    private static final float LASER_G_OFFLINE = 0.0f;
    private static final float LASER_B_OFFLINE = 0.0f;
    private static final float LASER_A_OFFLINE = 1.0f;
    
    // 激光宽度
    private static final float LASER_WIDTH = 0.03f;
    
    // 圆形段数
    private static final int CIRCLE_SEGMENTS = 16;

    /**
     * 关卡渲染事件
     * 在半透明方块渲染完成后渲染激光束
     */
    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // 只在半透明方块渲染之后渲染激光
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            // Every other stage returns at once, so the beams are added only at this stage and are
            // drawn over translucent geometry.
            return;
        }
        
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) {
            return;
        }
        
        // 直接检查所有连接（包括 Core 到设备的连接）
        List<ConnectionData> connections = ConnectionData.getAllConnections();
        // When there are no connections at all, the method returns before any render state is
        // changed.
        if (connections.isEmpty()) {
            return;
        }
        
        // 过滤当前维度的连接
        ResourceLocation currentDim = mc.level.dimension().location();
        // The list is replaced by the subset for the loaded level's dimension; if none match, the
        // method returns with render state unchanged.
        connections = ConnectionData.getAllConnections(currentDim);
        if (connections.isEmpty()) {
            return;
        }
        
        // 获取摄像机位置
        Vec3 cameraPos = event.getCamera().getPosition();
        
        // 检查网格状态
        boolean gridHasCore = ConnectionData.hasCore();
        // These grid values are read once per frame and shared by every beam below.
        int deviceCount = ConnectionData.getClientConnectedDeviceCount();
        
        // 启用混合
        RenderSystem.enableBlend();
        // Blending is turned off again after the mesh is drawn, while depth testing is left on so
        // blocks in front hide the beams.
        RenderSystem.defaultBlendFunc();
        
        // 启用深度测试
        RenderSystem.enableDepthTest();
        
        // 设置渲染状态（只使用 position color 着色器，不纹理）
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        
        // A single TRIANGLES buffer collects all beams, so the whole frame's lasers go out in one
        // draw. drawSolidLaserBeam emits three vertices per triangle to match this mode.
        Tesselator tesselator = Tesselator.getInstance();
        BufferBuilder buffer = tesselator.begin(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_COLOR);
        
        // 计算渲染距离（方块距离）
        // 优化：裁切超出渲染距离加缓冲的连接
        int renderDistanceChunks = mc.options.renderDistance().get();
        // Example: a render distance of 12 chunks gives 192 blocks, so a beam whose midpoint is
        // more than 224 blocks from the camera is skipped.
        double renderDistanceBlocks = renderDistanceChunks * 16.0;
        // 增加 32 格的缓冲
        double maxRenderDistance = renderDistanceBlocks + 32.0;
        
        // 渲染每条连接（逐段渲染实现波浪效果）
        for (ConnectionData connection : connections) {
            // 计算激光端点
            Vec3 start = connection.getLaserStart(mc.level);
            Vec3 end = connection.getLaserEnd(mc.level);
            
            // 计算连接中点到摄像机的距离（用于距离裁剪）
            Vec3 midPoint = new Vec3(
                (start.x + end.x) / 2.0,
                (start.y + end.y) / 2.0,
                (start.z + end.z) / 2.0
            );
            // Distance is taken from the midpoint, so a long beam is skipped when its midpoint is
            // far away, even if one end is near the camera.
            double distanceToCamera = midPoint.distanceTo(cameraPos);
            
            // 裁切超出渲染距离的连接（预留 32 格的缓冲空间）
            if (distanceToCamera > maxRenderDistance) {
                continue;
            }
            
            // 转换为相对于摄像机的坐标
            float startX = (float) (start.x - cameraPos.x);
            // The subtraction happens in double and the cast comes afterwards, so the small
            // camera-relative values stay precise even at large world coordinates.
            float startY = (float) (start.y - cameraPos.y);
            float startZ = (float) (start.z - cameraPos.z);
            
            float endX = (float) (end.x - cameraPos.x);
            float endY = (float) (end.y - cameraPos.y);
            float endZ = (float) (end.z - cameraPos.z);
            
            // 获取连接的起点和终点（用于查找进度）
            BlockPos startPos = connection.getStart();
            BlockPos endPos = connection.getEnd();
            // Only the three CORE_TO_* types put the Core at the start. Every other type is
            // treated as having the Core at the end, which reverses the direction the wave travels
            // along the beam.
            ConnectionData.ConnectionType type = connection.getType();
            // getStart() 可能是设备或者是 Core，通过 ConnectionType 确认哪一端是 Core
            boolean isCoreAtStart = (type == ConnectionData.ConnectionType.CORE_TO_RELAY
                    || type == ConnectionData.ConnectionType.CORE_TO_BROADCAST
                    || type == ConnectionData.ConnectionType.CORE_TO_CORE);

            // 断网/无网格/无设备时视为离线
            boolean gridShutdown = ConnectionData.isGridShutdown();
            // The grid counts as offline when no Core is known, when the grid is shut down, or
            // when no device is connected. These values are the same for every beam in the frame.
            boolean isOffline = (!gridHasCore || gridShutdown || deviceCount == 0);
            
            // 端点颜色进度（逐段渲染中不使用）
            float startColorProgress = 0.0f;
            float endColorProgress = 0.0f;
            
            if (isOffline) {
                if (!ConnectionData.isPoweringOff()) {
                    startColorProgress = 0.0f;
                    endColorProgress = 0.0f;
                } else {
                    float startPowerOffProgress = ConnectionData.getDevicePowerOffProgress(startPos);
                    float endPowerOffProgress = ConnectionData.getDevicePowerOffProgress(endPos);
                    startColorProgress = 1.0f - startPowerOffProgress;
                    endColorProgress = 1.0f - endPowerOffProgress;
                }
            } else if (isCoreAtStart) {
                startColorProgress = 1.0f;
                endColorProgress = ConnectionData.getDevicePowerProgress(endPos);
            } else {
                // Core 不在起点，两端都按设备进度处理
                // 具体逐段逻辑在循环中处理
                startColorProgress = ConnectionData.getDevicePowerProgress(startPos);
                endColorProgress = ConnectionData.getDevicePowerProgress(endPos);
            }
            
            float dx = endX - startX;
            float dy = endY - startY;
            float dz = endZ - startZ;
            // Example: a 3.2-block beam gives (int) 6.4 = 6 pieces. A beam under 0.5 blocks still
            // gets one piece.
            float beamLength = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
            // Granularity: 约每0.5米细分一段
            int segments = Math.max((int)(beamLength / 0.5f), 1);
            
            // 获取波浪动画参数
            long coreStartTime = ConnectionData.getClientCorePowerStartTime();
            boolean isPoweringOff = ConnectionData.isPoweringOff();
            // The start times are read once per beam, so all its pieces measure elapsed time from
            // the same reference.
            long powerOffStartTime = ConnectionData.getClientPowerOffStartTime();

            // 逐段渲染
            for (int i = 0; i < segments; i++) {
                // t1 and t2 are the piece's fractions along the beam; the last piece ends exactly
                // at t2 = 1.
                float t1 = (float) i / segments;
                float t2 = (float) (i + 1) / segments;
                
                // 计算分段坐标
                float sx1 = startX + t1 * dx;
                float sy1 = startY + t1 * dy;
                float sz1 = startZ + t1 * dz;
                
                float sx2 = startX + t2 * dx;
                float sy2 = startY + t2 * dy;
                float sz2 = startZ + t2 * dz;
                
                // 计算该段颜色进度
                float segProgress = 0.0f;
                
                if (isOffline) {
                   // 断电逻辑：逐段按到 Core 的距离计算
                   if (!isPoweringOff) {
                       segProgress = 0.0f;
                   } else {
                       // 计算断电波浪，用段中点近似该段到 Core 的距离
                       float midT = (t1 + t2) * 0.5f;
                       // Distance from the Core is measured from the start when the Core is there
                       // and from the end otherwise, so the wave moves away from the Core either
                       // way.
                       float distFromCore = isCoreAtStart ? (midT * beamLength) : ((1.0f - midT) * beamLength);
                       
                       long elapsed = System.currentTimeMillis() - powerOffStartTime;
                       long readyTime = (long)(distFromCore * ConnectionData.GRADIENT_SPEED_MS_PER_BLOCK);
                       // During power-off, a piece fades from yellow (1) to red (0) over its
                       // delay, and pieces nearer the Core have shorter delays. Example: with a
                       // 200 ms delay and 100 ms elapsed, progress is 1 - 0.5 = 0.5.
                       // Math.max(readyTime, 1) prevents division by zero at the Core itself.
                       segProgress = 1.0f - Math.min((float)elapsed / Math.max(readyTime, 1), 1.0f);
                   }
                } else {
                   // 上电逻辑
                   if (coreStartTime < 0) {
                       // A negative start time is treated as not powered, so every piece gets
                       // progress 0, which is red.
                       segProgress = 0.0f;
                   } else {
                       // 计算波浪
                       float midT = (t1 + t2) * 0.5f;
                       float distFromCore = isCoreAtStart ? (midT * beamLength) : ((1.0f - midT) * beamLength);
                       
                       long elapsed = System.currentTimeMillis() - coreStartTime;
                       long readyTime = (long)(distFromCore * ConnectionData.GRADIENT_SPEED_MS_PER_BLOCK);
                       // Power-on mirrors power-off: progress rises from 0 to 1 over each piece's
                       // delay and is clamped at 1, so yellow spreads outward from the Core.
                       segProgress = Math.min((float)elapsed / Math.max(readyTime, 1), 1.0f);
                   }
                }
                
                // The same progress is passed for both ends, so each piece has one flat colour;
                // the visible gradient comes from the number of pieces.
                drawSolidLaserBeam(buffer, sx1, sy1, sz1, sx2, sy2, sz2, LASER_WIDTH, segProgress, segProgress);
            }
        }
        
        // 构建并绘制网格
        MeshData meshData = buffer.build();
        // build() can yield null when no vertices were added, for example when every beam was
        // culled, and drawing is then skipped.
        if (meshData != null) {
            BufferUploader.drawWithShader(meshData);
        }
        
        // 清理渲染状态
        RenderSystem.disableBlend();
        
        // 保持深度测试启用
        RenderSystem.enableDepthTest();
    }

    /**
     * 绘制实心激光束（圆柱体形状）
     * 使用 TRIANGLES 模式，以三角形组成实心圆柱
     * 颜色从红色（无电时）渐变到黄色（完全供电时）
     * 
     * @param startProgress 起点的供电进度（0.0-1.0，0=无电/红色，1=完全供电/黄色）
     * @param endProgress 终点的供电进度（0.0-1.0）
     */
    private static void drawSolidLaserBeam(BufferBuilder buffer, 
            float startX, float startY, float startZ,
            float endX, float endY, float endZ,
            float radius,
            float startProgress, float endProgress) {
        
        // 计算方向向量
        float dx = endX - startX;
        float dy = endY - startY;
        float dz = endZ - startZ;
        float length = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        
        // A piece shorter than 0.001 adds no vertices, which avoids dividing by a near-zero length
        // when normalising.
        if (length < 0.001f) {
            return;
        }
        
        // 归一化方向向量
        float nx = dx / length;
        float ny = dy / length;
        float nz = dz / length;
        
        // 计算与方向向量垂直的两个向量
        float upX, upY, upZ;
        // World up is used as the helper axis unless the beam is almost vertical; in that case the
        // X axis is used, because crossing with a near-parallel vector gives an almost zero
        // result.
        if (Math.abs(ny) < 0.99f) {
            upX = 0;
            upY = 1;
            upZ = 0;
        } else {
            upX = 1;
            upY = 0;
            upZ = 0;
        }
        
        // 第一个垂直向量 = direction cross up
        float rightX = ny * upZ - nz * upY;
        float rightY = nz * upX - nx * upZ;
        float rightZ = nx * upY - ny * upX;
        float rightLen = (float) Math.sqrt(rightX * rightX + rightY * rightY + rightZ * rightZ);
        // Normalising right keeps the ring radius equal to the radius argument.
        if (rightLen > 0.0001f) {
            rightX /= rightLen;
            rightY /= rightLen;
            rightZ /= rightLen;
        }
        
        // 第二个垂直向量 = rightVec cross direction
        float newUpX = rightY * dz - rightZ * dy;
        float newUpY = rightZ * dx - rightX * dz;
        float newUpZ = rightX * dy - rightY * dx;
        float upLen = (float) Math.sqrt(newUpX * newUpX + newUpY * newUpY + newUpZ * newUpZ);
        // newUp is crossed with the unnormalised direction, so it must be normalised here.
        // Together with right and the beam direction it forms the frame the ring is built in.
        if (upLen > 0.0001f) {
            newUpX /= upLen;
            newUpY /= upLen;
            newUpZ /= upLen;
        }
        
        // 计算起点和终点颜色（红色 -> 黄色）
        // progress: 0=红色 RGB(1, 0, 0), 1=黄色 RGB(1, 1, 0)
        // 只有 G 通道随进度变化
        float startR = 1.0f;
        // Only green follows progress. Example: 0.5 gives (1, 0.5, 0), an orange halfway between
        // red and yellow. Alpha is fixed at 1.
        float startG = startProgress;
        float startB = 0.0f;
        float startA = 1.0f;
        
        float endR = 1.0f;
        float endG = endProgress;
        float endB = 0.0f;
        float endA = 1.0f;
        
        // 绘制圆柱体侧面 - 使用三角形形成实心效果
        for (int i = 0; i < CIRCLE_SEGMENTS; i++) {
            // Angles step by 2π/16, so the ring is a 16-sided polygon, and the last step's angle2
            // equals 2π, which closes the ring. Each ring point is (cos·right + sin·newUp) ×
            // radius, an offset perpendicular to the beam that is applied at both ends.
            float angle1 = (float) (i * 2 * Math.PI / CIRCLE_SEGMENTS);
            float angle2 = (float) ((i + 1) * 2 * Math.PI / CIRCLE_SEGMENTS);
            
            // 圆上两个点的偏移
            float offsetX1 = (float) (Math.cos(angle1) * rightX + Math.sin(angle1) * newUpX) * radius;
            float offsetY1 = (float) (Math.cos(angle1) * rightY + Math.sin(angle1) * newUpY) * radius;
            float offsetZ1 = (float) (Math.cos(angle1) * rightZ + Math.sin(angle1) * newUpZ) * radius;
            
            float offsetX2 = (float) (Math.cos(angle2) * rightX + Math.sin(angle2) * newUpX) * radius;
            float offsetY2 = (float) (Math.cos(angle2) * rightY + Math.sin(angle2) * newUpY) * radius;
            float offsetZ2 = (float) (Math.cos(angle2) * rightZ + Math.sin(angle2) * newUpZ) * radius;
            
            // 绘制圆柱体侧面（两个三角形组成一个四边形）
            // 第一个三角形
            buffer.addVertex(startX + offsetX1, startY + offsetY1, startZ + offsetZ1)
                    .setColor(startR, startG, startB, startA);
            // Each side quad is two triangles that share the start-offset2 and end-offset1
            // corners. Start vertices carry the start colour and end vertices the end colour, so
            // colour is interpolated along the piece.
            buffer.addVertex(endX + offsetX1, endY + offsetY1, endZ + offsetZ1)
                    .setColor(endR, endG, endB, endA);
            buffer.addVertex(startX + offsetX2, startY + offsetY2, startZ + offsetZ2)
                    .setColor(startR, startG, startB, startA);
            
            // 第二个三角形
            buffer.addVertex(endX + offsetX1, endY + offsetY1, endZ + offsetZ1)
                    .setColor(endR, endG, endB, endA);
            buffer.addVertex(endX + offsetX2, endY + offsetY2, endZ + offsetZ2)
                    .setColor(endR, endG, endB, endA);
            buffer.addVertex(startX + offsetX2, startY + offsetY2, startZ + offsetZ2)
                    .setColor(startR, startG, startB, startA);
        }
        
        // 起点圆盖 - 显示起点颜色
        for (int i = 0; i < CIRCLE_SEGMENTS; i++) {
            float angle1 = (float) (i * 2 * Math.PI / CIRCLE_SEGMENTS);
            float angle2 = (float) ((i + 1) * 2 * Math.PI / CIRCLE_SEGMENTS);
            
            float offsetX1 = (float) (Math.cos(angle1) * rightX + Math.sin(angle1) * newUpX) * radius;
            float offsetY1 = (float) (Math.cos(angle1) * rightY + Math.sin(angle1) * newUpY) * radius;
            float offsetZ1 = (float) (Math.cos(angle1) * rightZ + Math.sin(angle1) * newUpZ) * radius;
            
            float offsetX2 = (float) (Math.cos(angle2) * rightX + Math.sin(angle2) * newUpX) * radius;
            float offsetY2 = (float) (Math.cos(angle2) * rightY + Math.sin(angle2) * newUpY) * radius;
            float offsetZ2 = (float) (Math.cos(angle2) * rightZ + Math.sin(angle2) * newUpZ) * radius;
            
            // The start cap is a fan of 16 triangles around the centre, wound centre, p1, p2. The
            // end cap is wound centre, p2, p1, so the two caps face opposite ways along the beam.
            buffer.addVertex(startX, startY, startZ).setColor(startR, startG, startB, startA);
            buffer.addVertex(startX + offsetX1, startY + offsetY1, startZ + offsetZ1)
                    .setColor(startR, startG, startB, startA);
            buffer.addVertex(startX + offsetX2, startY + offsetY2, startZ + offsetZ2)
                    .setColor(startR, startG, startB, startA);
        }
        
        // 终点圆盖 - 显示终点颜色
        for (int i = 0; i < CIRCLE_SEGMENTS; i++) {
            float angle1 = (float) (i * 2 * Math.PI / CIRCLE_SEGMENTS);
            float angle2 = (float) ((i + 1) * 2 * Math.PI / CIRCLE_SEGMENTS);
            
            float offsetX1 = (float) (Math.cos(angle1) * rightX + Math.sin(angle1) * newUpX) * radius;
            float offsetY1 = (float) (Math.cos(angle1) * rightY + Math.sin(angle1) * newUpY) * radius;
            float offsetZ1 = (float) (Math.cos(angle1) * rightZ + Math.sin(angle1) * newUpZ) * radius;
            
            float offsetX2 = (float) (Math.cos(angle2) * rightX + Math.sin(angle2) * newUpX) * radius;
            float offsetY2 = (float) (Math.cos(angle2) * rightY + Math.sin(angle2) * newUpY) * radius;
            float offsetZ2 = (float) (Math.cos(angle2) * rightZ + Math.sin(angle2) * newUpZ) * radius;
            
            // The offsets are recomputed in each cap loop with the same formulas, so all three
            // loops produce the same ring points.
            buffer.addVertex(endX, endY, endZ).setColor(endR, endG, endB, endA);
            buffer.addVertex(endX + offsetX2, endY + offsetY2, endZ + offsetZ2)
                    .setColor(endR, endG, endB, endA);
            buffer.addVertex(endX + offsetX1, endY + offsetY1, endZ + offsetZ1)
                    .setColor(endR, endG, endB, endA);
        }
    }
}
