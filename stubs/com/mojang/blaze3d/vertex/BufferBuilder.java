// Stand-in for Blaze3D's BufferBuilder: collects position + colour vertices into a mesh.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

public class BufferBuilder implements VertexConsumer {
    private final List<float[]> vertices = new ArrayList<>();

    BufferBuilder() {
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        // An uncoloured vertex keeps colour zero here; Blaze3D rejects vertices missing elements.
        vertices.add(new float[] {x, y, z, 0, 0, 0, 0});
        return this;
    }

    @Override
    public VertexConsumer setColor(float r, float g, float b, float a) {
        float[] v = vertices.get(vertices.size() - 1);
        v[3] = r;
        v[4] = g;
        v[5] = b;
        v[6] = a;
        return this;
    }

    public MeshData build() {
        return vertices.isEmpty() ? null : new MeshData(List.copyOf(vertices));
    }
}
