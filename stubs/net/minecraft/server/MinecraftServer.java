// Stand-in for Minecraft's MinecraftServer: one overworld, the player list, commands, a task queue and the tick.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public abstract class MinecraftServer {
    private final Path worldDir;
    private final ServerLevel overworld;
    private final PlayerList playerList = new PlayerList();
    private final Commands commands = new Commands();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    protected MinecraftServer(Path worldDir) {
        this.worldDir = worldDir;
        this.overworld = new ServerLevel(this, Level.OVERWORLD);
    }

    public ServerLevel overworld() {
        return overworld;
    }

    /** 按维度取世界；替身游戏只有主世界，其他维度为 null */
    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return overworld.dimension().equals(dimension) ? overworld : null;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Commands getCommands() {
        return commands;
    }

    public Path getWorldPath(LevelResource resource) {
        return worldDir.resolve(resource.id()).normalize();
    }

    /** 排队到服务端线程执行 */
    public void execute(Runnable task) {
        // Always queues until runAllTasks, even when called on the thread that runs the tasks;
        // Minecraft's server runs such a task at once when called on its own thread.
        tasks.add(task);
    }

    public void runAllTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }

    public void tickServer() {
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
        overworld.tickBlockEntities();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }
}
