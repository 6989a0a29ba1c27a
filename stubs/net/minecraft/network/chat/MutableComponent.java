// Stand-in for Minecraft's MutableComponent: literal text followed by appended components.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final String text;
    private final List<Component> siblings = new ArrayList<>();

    MutableComponent(String text) {
        this.text = text;
    }

    public MutableComponent append(String text) {
        return append(Component.literal(text));
    }

    public MutableComponent append(Component component) {
        siblings.add(component);
        return this;
    }

    /**
     * The format is ignored and no style is kept; Minecraft applies it to this component's style.
     */
    public MutableComponent withStyle(ChatFormatting format) {
        return this;
    }

    @Override
    public String getString() {
        StringBuilder sb = new StringBuilder(text);
        for (Component c : siblings) {
            sb.append(c.getString());
        }
        return sb.toString();
    }
}
