// Stand-in for Minecraft's GameRenderer: hands out the position-colour shader.
package net.minecraft.client.renderer;

public class GameRenderer {
    private static final ShaderInstance POSITION_COLOR = new ShaderInstance();

    public static ShaderInstance getPositionColorShader() {
        return POSITION_COLOR;
    }
}
