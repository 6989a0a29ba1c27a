// Stand-in holder for Minecraft's primitive tags: keeps the value as an adventure-nbt tag.
package net.minecraft.nbt;

import net.kyori.adventure.nbt.BinaryTag;

final class PrimitiveTag implements Tag {
    final BinaryTag value;

    PrimitiveTag(BinaryTag value) {
        this.value = value;
    }

    @Override
    public byte getId() {
        return value.type().id();
    }
}
