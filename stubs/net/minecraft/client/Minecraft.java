// Stand-in for Minecraft's Minecraft: the client with its level, player, options and main-thread queue.
package net.minecraft.client;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.gui.Font;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;

public class Minecraft {
    private static Minecraft instance;

    public ClientLevel level;
    public LocalPlayer player;
    public final Options options = new Options();
    public final Font font = new Font();
    private final IntegratedServer singleplayerServer;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    /** singleplayerServer 为 null 时即多人游戏客户端 */
    public Minecraft(IntegratedServer singleplayerServer) {
        this.singleplayerServer = singleplayerServer;
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public void execute(Runnable task) {
        // Always queues the task until runAllTasks is called; Minecraft's own event loop can run
        // it at once when execute is called on the client thread.
        tasks.add(task);
    }

    public void runAllTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }
}
