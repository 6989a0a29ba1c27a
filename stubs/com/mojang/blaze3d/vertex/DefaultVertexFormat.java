// Stand-in for Blaze3D's DefaultVertexFormat: the position + colour layout.
package com.mojang.blaze3d.vertex;

public final class DefaultVertexFormat {
    public static final VertexFormat POSITION_COLOR = new VertexFormat();

    private DefaultVertexFormat() {
    }
}
