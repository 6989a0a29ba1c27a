// Stand-in for Blaze3D's BufferUploader: "draws" a mesh by recording its vertices for the frame.
package com.mojang.blaze3d.vertex;

import standin.FrameRecord;

public final class BufferUploader {
    private BufferUploader() {
    }

    public static void drawWithShader(MeshData mesh) {
        for (float[] v : mesh.vertices) {
            FrameRecord.addVertex(v[0], v[1], v[2], v[3], v[4], v[5], v[6]);
        }
    }
}
