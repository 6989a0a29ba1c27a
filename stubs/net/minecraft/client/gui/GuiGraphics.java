// Stand-in for Minecraft's GuiGraphics: a 427x240 scaled HUD that records the strings drawn on it.
package net.minecraft.client.gui;

import net.minecraft.ChatFormatting;
import standin.FrameRecord;

public class GuiGraphics {
    public int drawString(Font font, String text, int x, int y, int colour) {
        FrameRecord.addString(ChatFormatting.stripFormatting(text));
        return x + font.width(text);
    }

    public int guiWidth() {
        return 427;
    }

    public int guiHeight() {
        return 240;
    }
}
