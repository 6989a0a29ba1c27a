// Stand-in for Brigadier's CommandDispatcher: holds the command tree, parses input against it and runs the command.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private static final String UNKNOWN_COMMAND = "Unknown or incomplete command, see below for error";
    private static final String UNKNOWN_ARGUMENT = "Incorrect argument for command";

    private final LiteralArgumentBuilder<S> root = LiteralArgumentBuilder.literal("");

    /** 注册一条命令；同名命令合并到已注册的那条 */
    @SuppressWarnings("unchecked")
    public LiteralArgumentBuilder<S> register(LiteralArgumentBuilder<S> command) {
        // Returns the merged builder, whereas Brigadier's register returns the built
        // LiteralCommandNode.
        root.then(command);
        return (LiteralArgumentBuilder<S>) root.getChild(command.getName());
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Parse<S> parse = parseNodes(root, reader, source, new Parse<>(new HashMap<>(), null, false, 0, List.of()));
        if (parse.cursor < input.length()) {
            if (parse.errors.size() == 1) {
                throw parse.errors.get(0);
            }
            throw new CommandSyntaxException(parse.parsedAny ? UNKNOWN_ARGUMENT : UNKNOWN_COMMAND, input, parse.cursor);
        }
        if (parse.command == null) {
            throw new CommandSyntaxException(UNKNOWN_COMMAND, input, parse.cursor);
        }
        // Runs the command at once with only the source and arguments; Brigadier also follows
        // redirects and forks and reports results, which this stub does not.
        return parse.command.run(new CommandContext<>(source, parse.arguments));
    }

    private Parse<S> parseNodes(ArgumentBuilder<S, ?> node, StringReader reader, S source, Parse<S> soFar) {
        int start = reader.getCursor();
        int length = reader.getString().length();
        List<CommandSyntaxException> errors = new ArrayList<>();
        Parse<S> best = null;
        for (ArgumentBuilder<S, ?> child : relevantChildren(node, reader)) {
            if (!child.getRequirement().test(source)) {
                continue; // 没有权限：当作不存在
            }
            reader.setCursor(start);
            Map<String, Object> arguments = new HashMap<>(soFar.arguments);
            try {
                child.parse(reader, arguments);
                if (reader.canRead() && reader.peek() != ' ') {
                    throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data", reader);
                }
            } catch (CommandSyntaxException e) {
                errors.add(e);
                continue;
            }
            Parse<S> parse = new Parse<>(arguments, child.getCommand(), true, reader.getCursor(), List.of());
            // Needs two more characters, as Brigadier does for a node without a redirect; nodes
            // with a redirect, where Brigadier needs one, do not exist in this stub.
            if (reader.canRead(2)) {
                reader.skip();
                parse = parseNodes(child, reader, source, parse);
            }
            if (best == null || parse.score(length) > best.score(length)) {
                best = parse;
            }
        }
        return best != null ? best : new Parse<>(soFar.arguments, soFar.command, soFar.parsedAny, start, errors);
    }

    /** 下一个词正是某个字面量子节点时只试它，否则试所有参数子节点 */
    private List<ArgumentBuilder<S, ?>> relevantChildren(ArgumentBuilder<S, ?> node, StringReader reader) {
        ArgumentBuilder<S, ?> literal = node.getChild(reader.peekWord());
        if (literal instanceof LiteralArgumentBuilder) {
            return List.of(literal);
        }
        List<ArgumentBuilder<S, ?>> arguments = new ArrayList<>();
        for (ArgumentBuilder<S, ?> child : node.getChildren()) {
            if (!(child instanceof LiteralArgumentBuilder)) {
                arguments.add(child);
            }
        }
        return arguments;
    }

    private record Parse<S>(Map<String, Object> arguments, Command<S> command, boolean parsedAny, int cursor,
                            List<CommandSyntaxException> errors) {
        /** 读完全部输入的优先，其次是没有错误的 */
        int score(int length) {
            return (cursor == length ? 2 : 0) + (errors.isEmpty() ? 1 : 0);
        }
    }
}
