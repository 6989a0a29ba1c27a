// Stand-in for Blaze3D's VertexConsumer: takes vertices and their colours.
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);

    VertexConsumer setColor(float r, float g, float b, float a);
}
