// Stand-in for Minecraft's ServerLevel: the server's copy of a dimension.
package net.minecraft.server.level;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final Set<Long> forcedChunks = new HashSet<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(false, dimension);
        this.server = server;
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    /**
     * Only records the chunk in a set; unlike Minecraft, no chunk is loaded or kept loaded, and
     * nothing is saved with the world.
     */
    public boolean setChunkForced(int chunkX, int chunkZ, boolean add) {
        long key = ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL);
        return add ? forcedChunks.add(key) : forcedChunks.remove(key);
    }
}
