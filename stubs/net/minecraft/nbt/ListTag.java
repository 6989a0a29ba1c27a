// Stand-in for Minecraft's ListTag: an ordered list of tags that all share one type id.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;

public class ListTag implements Tag {
    final List<Tag> tags = new ArrayList<>();
    byte elementType = 0;

    @Override
    public byte getId() {
        return TAG_LIST;
    }

    public boolean add(Tag tag) {
        if (!tags.isEmpty() && tag.getId() != elementType) {
            return false;
        }
        elementType = tag.getId();
        return tags.add(tag);
    }

    public int size() {
        return tags.size();
    }

    public CompoundTag getCompound(int index) {
        return index >= 0 && index < tags.size() && tags.get(index) instanceof CompoundTag c ? c : new CompoundTag();
    }
}
