// Stand-in for the host (Minecraft): a block-state property over directions.
package net.minecraft.world.level.block.state.properties;

import java.util.Arrays;
import java.util.Collection;
import net.minecraft.core.Direction;

public final class DirectionProperty extends EnumProperty<Direction> {
    private DirectionProperty(String name, Collection<Direction> values) {
        super(name, Direction.class, values);
    }

    public static DirectionProperty create(String name) {
        return new DirectionProperty(name, Arrays.asList(Direction.values()));
    }

    public static DirectionProperty create(String name, Direction... values) {
        return new DirectionProperty(name, Arrays.asList(values));
    }
}
