// Stand-in for Minecraft's Tag: an NBT value with its type id (1 byte, 3 int, 4 long, 8 string, 9 list, 10 compound, 11 int array).
package net.minecraft.nbt;

public interface Tag {
    byte TAG_LIST = 9;
    byte TAG_COMPOUND = 10;

    byte getId();
}
