// Stand-in for Minecraft's NbtIo: gzip NBT files read and written through adventure-nbt.
package net.minecraft.nbt;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.nbt.BinaryTag;
import net.kyori.adventure.nbt.BinaryTagIO;
import net.kyori.adventure.nbt.CompoundBinaryTag;
import net.kyori.adventure.nbt.ListBinaryTag;

public final class NbtIo {
    private NbtIo() {
    }

    public static CompoundTag readCompressed(Path path, NbtAccounter accounter) throws IOException {
        // The quota becomes adventure-nbt's read size limit, not Minecraft's own per-tag byte
        // accounting.
        CompoundBinaryTag root = BinaryTagIO.reader(accounter.quota).read(path, BinaryTagIO.Compression.GZIP);
        return (CompoundTag) fromBinary(root, 0, accounter.maxDepth);
    }

    public static void writeCompressed(CompoundTag tag, Path path) throws IOException {
        BinaryTagIO.writer().write((CompoundBinaryTag) toBinary(tag), path, BinaryTagIO.Compression.GZIP);
    }

    private static BinaryTag toBinary(Tag tag) {
        if (tag instanceof CompoundTag compound) {
            CompoundBinaryTag.Builder builder = CompoundBinaryTag.builder();
            for (Map.Entry<String, Tag> e : compound.tags.entrySet()) {
                builder.put(e.getKey(), toBinary(e.getValue()));
            }
            return builder.build();
        }
        if (tag instanceof ListTag list) {
            List<BinaryTag> items = new ArrayList<>();
            for (Tag t : list.tags) {
                items.add(toBinary(t));
            }
            return ListBinaryTag.from(items);
        }
        return ((PrimitiveTag) tag).value;
    }

    private static Tag fromBinary(BinaryTag tag, int depth, int maxDepth) throws IOException {
        // Minecraft signals too-deep nesting with an unchecked NbtAccounterException; this stub
        // throws an IOException.
        if (depth > maxDepth) {
            throw new IOException("NBT nested deeper than " + maxDepth);
        }
        if (tag instanceof CompoundBinaryTag compound) {
            CompoundTag result = new CompoundTag();
            for (String key : compound.keySet()) {
                result.put(key, fromBinary(compound.get(key), depth + 1, maxDepth));
            }
            return result;
        }
        if (tag instanceof ListBinaryTag list) {
            ListTag result = new ListTag();
            for (BinaryTag t : list) {
                result.add(fromBinary(t, depth + 1, maxDepth));
            }
            return result;
        }
        return new PrimitiveTag(tag);
    }
}
