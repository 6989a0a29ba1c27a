// Stand-in for Blaze3D's RenderSystem: there is no GPU here, so render state calls do nothing.
package com.mojang.blaze3d.systems;

import java.util.function.Supplier;
import net.minecraft.client.renderer.ShaderInstance;

public final class RenderSystem {
    private RenderSystem() {
    }

    public static void enableBlend() {
    }

    public static void defaultBlendFunc() {
    }

    public static void enableDepthTest() {
    }

    public static void disableBlend() {
    }

    public static void setShader(Supplier<ShaderInstance> shader) {
    }
}
