// Stand-in for Minecraft's ItemStack: the player's hand is always empty in the stand-in game.
package net.minecraft.world.item;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack();

    private ItemStack() {}
}
