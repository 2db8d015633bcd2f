// Stand-in for the host (Minecraft): a block-state property over the constants of an enum.
package net.minecraft.world.level.block.state.properties;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import net.minecraft.util.StringRepresentable;

public class EnumProperty<T extends Enum<T>> extends Property<T> {
    protected EnumProperty(String name, Class<T> clazz, Collection<T> values) {
        super(name, clazz, List.copyOf(values));
    }

    public static <T extends Enum<T>> EnumProperty<T> create(String name, Class<T> clazz) {
        return new EnumProperty<>(name, clazz, Arrays.asList(clazz.getEnumConstants()));
    }

    @Override
    public String getName(T value) {
        // Enums that are not StringRepresentable get their lowercased constant name here, while
        // Minecraft's EnumProperty accepts only StringRepresentable enums.
        return value instanceof StringRepresentable s ? s.getSerializedName() : value.name().toLowerCase(java.util.Locale.ROOT);
    }
}
