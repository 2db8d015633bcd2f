// Stand-in for the host (Minecraft): a named block-state property with its possible values.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

/**
 * Properties compare by identity here, while Minecraft treats properties with equal name, value
 * class and values as equal.
 */
public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> clazz;
    private final List<T> values;

    protected Property(String name, Class<T> clazz, List<T> values) {
        this.name = name;
        this.clazz = clazz;
        this.values = List.copyOf(values);
    }

    public String getName() {
        return name;
    }

    public Class<T> getValueClass() {
        return clazz;
    }

    public Collection<T> getPossibleValues() {
        return values;
    }

    public String getName(T value) {
        return String.valueOf(value);
    }

    public Optional<T> getValue(String text) {
        for (T v : values) if (getName(v).equals(text)) return Optional.of(v);
        return Optional.empty();
    }

    @Override
    public String toString() {
        return name;
    }
}
