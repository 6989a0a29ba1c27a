// Stand-in for Minecraft's Component: chat text; getString() gives the plain text with § codes as written.
package net.minecraft.network.chat;

public interface Component {
    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    static MutableComponent empty() {
        return new MutableComponent("");
    }

    String getString();
}
