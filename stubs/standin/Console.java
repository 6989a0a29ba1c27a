// The stand-in game's screen: what the player would see, printed as text (§ colour codes removed).
package standin;

import java.io.PrintStream;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

public final class Console {
    private static PrintStream out = System.out;

    private Console() {}

    public static void setOut(PrintStream stream) {
        out = stream;
    }

    public static PrintStream out() {
        return out;
    }

    public static void chat(Component message) {
        print("[chat] ", message);
    }

    public static void actionBar(Component message) {
        print("[action bar] ", message);
    }

    private static void print(String prefix, Component message) {
        for (String line : ChatFormatting.stripFormatting(message.getString()).split("\n", -1)) {
            out.println(prefix + line);
        }
    }
}
