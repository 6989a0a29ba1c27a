// Stand-in for Minecraft's Font: a fixed-width font, 6 pixels per character, § codes take no room.
package net.minecraft.client.gui;

import net.minecraft.ChatFormatting;

public class Font {
    public int width(String text) {
        String plain = ChatFormatting.stripFormatting(text);
        return plain.codePointCount(0, plain.length()) * 6;
    }
}
