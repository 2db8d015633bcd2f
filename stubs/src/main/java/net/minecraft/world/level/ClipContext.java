// Stand-in for the host (Minecraft): the parameters of a ray trace through blocks.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class ClipContext {
    private final Vec3 from;
    private final Vec3 to;
    private final Block block;
    private final Fluid fluid;
    private final CollisionContext collisionContext;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this(from, to, block, fluid, entity == null ? CollisionContext.empty() : CollisionContext.of(entity));
    }
    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, CollisionContext context) {
        this.from = from; this.to = to; this.block = block; this.fluid = fluid; this.collisionContext = context;
    }

    public Vec3 getFrom() { return from; }
    public Vec3 getTo() { return to; }
    public VoxelShape getBlockShape(BlockState state, BlockGetter level, BlockPos pos) { return block.get(state, level, pos, collisionContext); }
    public VoxelShape getFluidShape(FluidState state, BlockGetter level, BlockPos pos) {
        // Any fluid that is picked counts as a full cube here, while Minecraft uses the fluid's
        // own shape, so shallow fluid is hit lower.
        return fluid.canPick(state) ? Shapes.block() : Shapes.empty();
    }

    public enum Block {
        COLLIDER, OUTLINE, VISUAL;

        public VoxelShape get(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
            // VISUAL uses the outline shape here, while Minecraft uses the block's visual shape.
            return this == OUTLINE || this == VISUAL ? state.getShape(level, pos, ctx) : state.getCollisionShape(level, pos, ctx);
        }
    }

    public enum Fluid {
        NONE, SOURCE_ONLY, ANY, WATER;

        public boolean canPick(FluidState state) {
            return switch (this) {
                case NONE -> false;
                case SOURCE_ONLY -> state.isSource();
                case ANY -> !state.isEmpty();
                case WATER -> !state.isEmpty() && state.is(net.minecraft.tags.FluidTags.WATER);
            };
        }
    }
}
