// Stand-in for Minecraft's LocalPlayer: the client's side of the player.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;

public class LocalPlayer extends net.minecraft.world.entity.player.Player {
    public final ClientPacketListener connection;
    private final ClientLevel level;

    /**
     * Minecraft takes the name from a GameProfile; here it is a plain string.
     */
    public LocalPlayer(String name, ClientLevel level, ClientPacketListener connection) {
        super(name);
        this.level = level;
        this.connection = connection;
    }

    @Override
    public ClientLevel level() {
        return level;
    }
}
