// Stand-in for Minecraft's BlockPos: an immutable integer block position, packed into one long on the wire.
package net.minecraft.core;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/**
 * Unlike Minecraft's, this class is final and has no Vec3i parent or mutable subclass.
 */
public final class BlockPos {
    public static final BlockPos ZERO = new BlockPos(0, 0, 0);
    public static final StreamCodec<FriendlyByteBuf, BlockPos> STREAM_CODEC =
            StreamCodec.of(FriendlyByteBuf::writeBlockPos, FriendlyByteBuf::readBlockPos);

    // x 26 bits (top), z 26 bits, y 12 bits (bottom)
    private static final long MASK_XZ = (1L << 26) - 1;
    private static final long MASK_Y = (1L << 12) - 1;

    private final int x;
    private final int y;
    private final int z;

    public BlockPos(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }

    public BlockPos offset(int dx, int dy, int dz) {
        return new BlockPos(x + dx, y + dy, z + dz);
    }

    public int distManhattan(BlockPos other) {
        return Math.abs(x - other.x) + Math.abs(y - other.y) + Math.abs(z - other.z);
    }

    public double distSqr(BlockPos other) {
        double dx = x - other.x, dy = y - other.y, dz = z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public long asLong() {
        return ((x & MASK_XZ) << 38) | ((z & MASK_XZ) << 12) | (y & MASK_Y);
    }

    public static BlockPos of(long packed) {
        // arithmetic shifts bring each field down with its sign
        return new BlockPos((int) (packed >> 38), (int) (packed << 52 >> 52), (int) (packed << 26 >> 38));
    }

    @Override
    public boolean equals(Object o) {
        // Minecraft's Vec3i equality accepts any Vec3i with the same coordinates; this stub
        // matches only a BlockPos.
        return o instanceof BlockPos p && p.x == x && p.y == y && p.z == z;
    }

    @Override
    public int hashCode() {
        return (y + z * 31) * 31 + x;
    }

    @Override
    public String toString() {
        return "BlockPos{x=" + x + ", y=" + y + ", z=" + z + "}";
    }
}
