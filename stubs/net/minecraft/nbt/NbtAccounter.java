// Stand-in for Minecraft's NbtAccounter: the byte quota and nesting depth allowed for one read.
package net.minecraft.nbt;

public class NbtAccounter {
    final long quota;
    final int maxDepth;

    public NbtAccounter(long quota, int maxDepth) {
        this.quota = quota;
        this.maxDepth = maxDepth;
    }
}
