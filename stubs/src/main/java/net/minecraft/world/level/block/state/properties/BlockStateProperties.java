// Stand-in for the host (Minecraft): the shared vanilla block-state properties.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

public final class BlockStateProperties {
    public static final BooleanProperty WATERLOGGED = BooleanProperty.create("waterlogged");
    public static final BooleanProperty EXTENDED = BooleanProperty.create("extended");
    public static final DirectionProperty FACING = DirectionProperty.create("facing");
    /**
     * The values run north, south, west, east here, while Minecraft uses the horizontal plane's
     * order north, east, south, west.
     */
    public static final DirectionProperty HORIZONTAL_FACING = DirectionProperty.create("facing",
            Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST);
    public static final DirectionProperty FACING_HOPPER = DirectionProperty.create("facing",
            Direction.DOWN, Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST);
    public static final IntegerProperty MOISTURE = IntegerProperty.create("moisture", 0, 7);
    public static final IntegerProperty LEVEL = IntegerProperty.create("level", 0, 15);
    public static final EnumProperty<DoubleBlockHalf> DOUBLE_BLOCK_HALF = EnumProperty.create("half", DoubleBlockHalf.class);
    public static final EnumProperty<BedPart> BED_PART = EnumProperty.create("part", BedPart.class);

    private BlockStateProperties() {
    }
}
