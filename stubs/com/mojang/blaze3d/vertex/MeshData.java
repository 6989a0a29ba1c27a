// Stand-in for Blaze3D's MeshData: the built vertices (x, y, z, r, g, b, a each).
package com.mojang.blaze3d.vertex;

import java.util.List;

public class MeshData {
    final List<float[]> vertices;

    MeshData(List<float[]> vertices) {
        this.vertices = vertices;
    }
}
