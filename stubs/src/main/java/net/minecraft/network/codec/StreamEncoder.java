// Stand-in for the host (Minecraft): writes a value to a network buffer.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamEncoder<O, T> {
    void encode(O buffer, T value);
}
