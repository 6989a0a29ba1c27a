// Stand-in for Minecraft's Commands: the server's command dispatcher and how a typed command is run.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.network.chat.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Commands {
    private static final Logger LOGGER = LoggerFactory.getLogger(Commands.class);
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    /** 去掉开头的 '/' 后执行；语法错误发给来源（错误与出错位置），其他异常记入日志 */
    public void performPrefixedCommand(CommandSourceStack source, String command) {
        String input = command.startsWith("/") ? command.substring(1) : command;
        try {
            dispatcher.execute(input, source);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getRawMessage()));
            if (e.getInput() != null && e.getCursor() >= 0) {
                int cursor = Math.min(e.getInput().length(), e.getCursor());
                String context = (cursor > 10 ? "..." : "") + e.getInput().substring(Math.max(0, cursor - 10), cursor)
                        + e.getInput().substring(cursor) + "<--[HERE]";
                // Sent as one plain string; Minecraft colours the text before the cursor grey and
                // the rest red and underlined, and clicking the line puts the command back in the
                // chat box.
                source.sendFailure(Component.literal(context));
            }
        } catch (Exception e) {
            LOGGER.error("Command exception: /{}", input, e);
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command"));
        }
    }
}
