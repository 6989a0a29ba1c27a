// Stand-in for Brigadier's LiteralArgumentBuilder: a fixed word of a command.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.StringReader;

import java.util.Map;

public class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {
    private final String literal;

    protected LiteralArgumentBuilder(String literal) {
        this.literal = literal;
    }

    public static <S> LiteralArgumentBuilder<S> literal(String name) {
        return new LiteralArgumentBuilder<>(name);
    }

    @Override
    protected LiteralArgumentBuilder<S> getThis() {
        return this;
    }

    @Override
    public String getName() {
        return literal;
    }

    /** 调用方已确认下一个词就是本字面量 */
    @Override
    public void parse(StringReader reader, Map<String, Object> arguments) {
        // Skips the literal's length without checking the text; Brigadier's literal node checks
        // that the word matches and throws otherwise.
        reader.setCursor(reader.getCursor() + literal.length());
    }
}
