// Stand-in for Minecraft's ClientLevel: the client's copy of a dimension.
package net.minecraft.client.multiplayer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    public ClientLevel(ResourceKey<Level> dimension) {
        super(true, dimension);
    }

    @Override
    public MinecraftServer getServer() {
        return null;
    }
}
