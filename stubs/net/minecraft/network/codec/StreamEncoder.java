// Stand-in for Minecraft's StreamEncoder: writes a value into a buffer.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamEncoder<B, V> {
    void encode(B buf, V value);
}
