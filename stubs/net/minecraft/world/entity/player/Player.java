// Stand-in for Minecraft's Player: a name, the Shift key and the level the player is in.
package net.minecraft.world.entity.player;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import standin.Console;

public abstract class Player {
    private final String name;
    private boolean shiftKeyDown;

    protected Player(String name) {
        this.name = name;
    }

    public abstract Level level();

    /** overlay=true 时显示在动作栏，否则进入聊天栏 */
    public void displayClientMessage(Component message, boolean overlay) {
        if (overlay) {
            Console.actionBar(message);
        } else {
            Console.chat(message);
        }
    }

    public Component getName() {
        return Component.literal(name);
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean shiftKeyDown) {
        this.shiftKeyDown = shiftKeyDown;
    }
}
