// Stand-in for the host (Minecraft): the single-value type.
package net.minecraft.util;

public enum Unit {
    INSTANCE
}
