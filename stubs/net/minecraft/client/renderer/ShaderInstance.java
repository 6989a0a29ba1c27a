// Stand-in for Minecraft's ShaderInstance: a shader handle with nothing behind it.
package net.minecraft.client.renderer;

public class ShaderInstance {
}
