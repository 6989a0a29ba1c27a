// Stand-in for Minecraft's Shapes: builds the one-box shapes of the stand-in.
package net.minecraft.world.phys.shapes;

public final class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(0, 0, 0, 0, 0, 0);
    private static final VoxelShape BLOCK = new VoxelShape(0, 0, 0, 1, 1, 1);

    private Shapes() {}

    public static VoxelShape empty() {
        return EMPTY;
    }

    public static VoxelShape block() {
        return BLOCK;
    }

    /**
     * No bounds check here, unlike Minecraft, which throws when a min exceeds its max.
     */
    public static VoxelShape box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        return new VoxelShape(minX, minY, minZ, maxX, maxY, maxZ);
    }
}
