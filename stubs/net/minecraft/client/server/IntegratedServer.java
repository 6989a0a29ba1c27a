// Stand-in for Minecraft's IntegratedServer: the single-player server running in the client's process.
package net.minecraft.client.server;

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;

public class IntegratedServer extends MinecraftServer {
    public IntegratedServer(Path worldDir) {
        super(worldDir);
    }
}
