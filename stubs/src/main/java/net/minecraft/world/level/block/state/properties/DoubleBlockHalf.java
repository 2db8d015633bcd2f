// Stand-in for the host (Minecraft): the halves of a two-block-tall block.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.util.StringRepresentable;

public enum DoubleBlockHalf implements StringRepresentable {
    UPPER("upper"), LOWER("lower");

    private final String name;

    DoubleBlockHalf(String name) {
        this.name = name;
    }

    @Override
    public String getSerializedName() {
        return name;
    }
}
