// Stand-in for Blaze3D's VertexFormat: names a vertex layout; Mode is how vertices join up.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    VertexFormat() {
    }

    public enum Mode { LINES, DEBUG_LINES, TRIANGLES, QUADS }
}
