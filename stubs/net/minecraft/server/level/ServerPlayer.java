// Stand-in for Minecraft's ServerPlayer: the server's side of the player, with its connection to the client.
package net.minecraft.server.level;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import standin.Console;

public class ServerPlayer extends Player {
    public final ServerGamePacketListenerImpl connection;
    private final ServerLevel level;
    private final int permissionLevel;

    public ServerPlayer(String name, ServerLevel level, int permissionLevel, ServerGamePacketListenerImpl connection) {
        super(name);
        this.level = level;
        this.permissionLevel = permissionLevel;
        this.connection = connection;
    }

    @Override
    public ServerLevel level() {
        return level;
    }

    public MinecraftServer getServer() {
        return level.getServer();
    }

    public CommandSourceStack createCommandSourceStack() {
        // Uses the level fixed at construction; Minecraft reads it from the server's operator
        // list.
        return new CommandSourceStack(this, permissionLevel);
    }

    /**
     * Goes to Console.chat instead of a system chat packet sent over connection.
     */
    public void sendSystemMessage(Component message) {
        Console.chat(message);
    }
}
