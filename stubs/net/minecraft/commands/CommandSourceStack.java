// Stand-in for Minecraft's CommandSourceStack: who runs a command (a player or none) and at which permission level.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import org.slf4j.LoggerFactory;

public class CommandSourceStack {
    private final ServerPlayer player;
    private final int permissionLevel;

    public CommandSourceStack(ServerPlayer player, int permissionLevel) {
        this.player = player;
        this.permissionLevel = permissionLevel;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (player == null) {
            throw new CommandSyntaxException("A player is required to run this command here");
        }
        return player;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    /**
     * Every failure reaches the player or the log; in Minecraft a silent source, or one that does
     * not accept failures, gets none.
     */
    public void sendFailure(Component message) {
        if (player != null) {
            player.sendSystemMessage(Component.empty().append(message).withStyle(ChatFormatting.RED));
        } else {
            LoggerFactory.getLogger(CommandSourceStack.class).warn(message.getString()); // 服务器控制台
        }
    }
}
