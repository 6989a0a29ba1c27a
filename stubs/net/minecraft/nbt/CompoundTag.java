// Stand-in for Minecraft's CompoundTag: named tags in insertion order; a missing or mistyped key reads as empty/zero.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;

import net.kyori.adventure.nbt.BinaryTag;
import net.kyori.adventure.nbt.ByteBinaryTag;
import net.kyori.adventure.nbt.IntArrayBinaryTag;
import net.kyori.adventure.nbt.IntBinaryTag;
import net.kyori.adventure.nbt.LongBinaryTag;
import net.kyori.adventure.nbt.NumberBinaryTag;
import net.kyori.adventure.nbt.StringBinaryTag;

public class CompoundTag implements Tag {
    final Map<String, Tag> tags = new LinkedHashMap<>();

    @Override
    public byte getId() {
        return TAG_COMPOUND;
    }

    /**
     * Stores a null tag without complaint; Minecraft's put throws IllegalArgumentException for a
     * null value.
     */
    public void put(String key, Tag tag) { tags.put(key, tag); }
    public void putIntArray(String key, int[] value) { put(key, new PrimitiveTag(IntArrayBinaryTag.intArrayBinaryTag(value))); }
    public void putString(String key, String value) { put(key, new PrimitiveTag(StringBinaryTag.stringBinaryTag(value))); }
    public void putBoolean(String key, boolean value) { put(key, new PrimitiveTag(ByteBinaryTag.byteBinaryTag((byte) (value ? 1 : 0)))); }
    public void putLong(String key, long value) { put(key, new PrimitiveTag(LongBinaryTag.longBinaryTag(value))); }
    public void putInt(String key, int value) { put(key, new PrimitiveTag(IntBinaryTag.intBinaryTag(value))); }

    private BinaryTag value(String key) {
        return tags.get(key) instanceof PrimitiveTag p ? p.value : null;
    }

    public boolean getBoolean(String key) {
        return value(key) instanceof NumberBinaryTag n && n.byteValue() != 0;
    }

    public long getLong(String key) {
        return value(key) instanceof NumberBinaryTag n ? n.longValue() : 0L;
    }

    public int getInt(String key) {
        return value(key) instanceof NumberBinaryTag n ? n.intValue() : 0;
    }

    public String getString(String key) {
        return value(key) instanceof StringBinaryTag s ? s.value() : "";
    }

    public int[] getIntArray(String key) {
        return value(key) instanceof IntArrayBinaryTag a ? a.value() : new int[0];
    }

    public ListTag getList(String key, int elementType) {
        if (tags.get(key) instanceof ListTag list && (list.size() == 0 || list.elementType == elementType)) {
            return list;
        }
        return new ListTag();
    }

    public CompoundTag getCompound(String key) {
        return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag();
    }

    public boolean contains(String key) {
        return tags.containsKey(key);
    }

    public boolean contains(String key, int type) {
        Tag tag = tags.get(key);
        // Exact id match only; Minecraft also treats type 99 as matching any numeric tag, a case
        // this stub does not have.
        return tag != null && tag.getId() == type;
    }
}
