// Stand-in for the host (Minecraft): the base of fire blocks.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BaseFireBlock extends Block {
    protected BaseFireBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    public static BlockState getState(BlockGetter level, BlockPos pos) {
        // Always plain fire here; Minecraft gives soul fire on soul-fire base blocks.
        return Blocks.FIRE.defaultBlockState();
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.empty();
    }
}
