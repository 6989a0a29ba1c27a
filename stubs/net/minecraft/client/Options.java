// Stand-in for Minecraft's Options: only the render distance (in chunks).
package net.minecraft.client;

public class Options {
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>(12);

    public OptionInstance<Integer> renderDistance() {
        return renderDistance;
    }
}
