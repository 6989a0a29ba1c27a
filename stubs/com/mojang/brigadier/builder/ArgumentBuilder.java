// Stand-in for Brigadier's ArgumentBuilder; here the builders are also the nodes of the command tree.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    private final Map<String, ArgumentBuilder<S, ?>> children = new LinkedHashMap<>();
    private Command<S> command;
    private Predicate<S> requirement = source -> true;

    protected abstract T getThis();

    public abstract String getName();

    /** 读取本节点；参数节点把读到的值放入 arguments */
    public abstract void parse(StringReader reader, Map<String, Object> arguments) throws CommandSyntaxException;

    /** 添加子节点；同名子节点合并（命令与子节点并入已有的那个） */
    public T then(ArgumentBuilder<S, ?> child) {
        ArgumentBuilder<S, ?> existing = children.get(child.getName());
        if (existing == null) {
            // The child builder itself is stored, so later executes, requires or then calls on it
            // still change this tree; Brigadier builds a separate node when then is called.
            children.put(child.getName(), child);
        } else {
            if (child.command != null) {
                existing.command = child.command;
            }
            for (ArgumentBuilder<S, ?> grandChild : child.children.values()) {
                existing.then(grandChild);
            }
        }
        return getThis();
    }

    public T executes(Command<S> command) {
        this.command = command;
        return getThis();
    }

    public T requires(Predicate<S> requirement) {
        this.requirement = requirement;
        return getThis();
    }

    public Command<S> getCommand() {
        return command;
    }

    public Predicate<S> getRequirement() {
        return requirement;
    }

    public ArgumentBuilder<S, ?> getChild(String name) {
        return children.get(name);
    }

    public Collection<ArgumentBuilder<S, ?>> getChildren() {
        return children.values();
    }
}
