// Stand-in for Minecraft's ChatFormatting: the colour and style codes written after §.
package net.minecraft;

import java.util.regex.Pattern;

public enum ChatFormatting {
    BLACK('0'), DARK_BLUE('1'), DARK_GREEN('2'), DARK_AQUA('3'), DARK_RED('4'), DARK_PURPLE('5'), GOLD('6'),
    GRAY('7'), DARK_GRAY('8'), BLUE('9'), GREEN('a'), AQUA('b'), RED('c'), LIGHT_PURPLE('d'), YELLOW('e'),
    WHITE('f'), OBFUSCATED('k'), BOLD('l'), STRIKETHROUGH('m'), UNDERLINE('n'), ITALIC('o'), RESET('r');

    private static final Pattern CODES = Pattern.compile("(?i)§[0-9a-fk-or]");

    /**
     * Minecraft's entries also hold a name, an id and a colour value; here each keeps only its
     * code.
     */
    private final char code;

    ChatFormatting(char code) {
        this.code = code;
    }

    public static String stripFormatting(String text) {
        return text == null ? null : CODES.matcher(text).replaceAll("");
    }

    @Override
    public String toString() {
        return "§" + code;
    }
}
