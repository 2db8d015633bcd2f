// Stand-in for the host (Minecraft): one state of a block; answers for the block and dispatches to it.
package net.minecraft.world.level.block.state;

import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState extends StateHolder<Block, BlockState> {
    public BlockState(Block owner, Map<net.minecraft.world.level.block.state.properties.Property<?>, Comparable<?>> values) {
        super(owner, values);
    }

    public Block getBlock() {
        return owner;
    }

    public boolean is(Block block) {
        return owner == block;
    }

    public boolean is(TagKey<Block> tag) {
        return owner.builtInRegistryHolder().is(tag);
    }

    public boolean isAir() {
        return owner.properties().isAir;
    }

    public boolean isRandomlyTicking() {
        return owner.properties().isRandomlyTicking;
    }

    public boolean hasBlockEntity() {
        return owner instanceof EntityBlock;
    }

    public float getDestroySpeed(BlockGetter level, BlockPos pos) {
        return owner.properties().destroyTime;
    }

    public SoundType getSoundType() {
        return owner.getSoundType(this);
    }

    public SoundType getSoundType(LevelReader level, BlockPos pos, @Nullable Entity entity) {
        return owner.getSoundType(this, level, pos, entity);
    }

    public int getLightEmission() {
        return owner.properties().lightEmission.applyAsInt(this);
    }

    public boolean liquid() {
        return owner.properties().liquid;
    }

    public boolean blocksMotion() {
        // Only cobweb is excluded and the collision flag decides here, while Minecraft also
        // excludes the bamboo sapling and tests whether the state is solid.
        return owner != Blocks.COBWEB && owner.properties().hasCollision;
    }

    public boolean canBeReplaced() {
        return owner.properties().replaceable;
    }

    public boolean canBeReplaced(BlockPlaceContext context) {
        return owner.canBeReplaced(this, context);
    }

    public FluidState getFluidState() {
        return owner.getFluidState(this);
    }

    public int getLightBlock(BlockGetter level, BlockPos pos) {
        return owner.getLightBlock(this, level, pos);
    }

    public VoxelShape getShape(BlockGetter level, BlockPos pos, CollisionContext context) {
        return owner.getShape(this, level, pos, context);
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        return getCollisionShape(level, pos, CollisionContext.empty());
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext context) {
        return owner.getCollisionShape(this, level, pos, context);
    }

    public boolean canSurvive(LevelReader level, BlockPos pos) {
        return owner.canSurvive(this, level, pos);
    }

    public BlockState updateShape(Direction direction, BlockState neighborState, LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        return owner.updateShape(this, direction, neighborState, level, pos, neighborPos);
    }

    public void onPlace(Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        owner.onPlace(this, level, pos, oldState, movedByPiston);
    }

    public void onRemove(Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        owner.onRemove(this, level, pos, newState, movedByPiston);
    }

    public void randomTick(ServerLevel level, BlockPos pos, RandomSource random) {
        owner.randomTick(this, level, pos, random);
    }

    public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
        return owner.useWithoutItem(this, level, hit.getBlockPos(), player, hit);
    }

    public ItemInteractionResult useItemOn(ItemStack stack, Level level, Player player, InteractionHand hand, BlockHitResult hit) {
        return owner.useItemOn(stack, this, level, hit.getBlockPos(), player, hand, hit);
    }

    public BlockState rotate(Rotation rotation) {
        return owner.rotate(this, rotation);
    }

    public List<ItemStack> getDrops(LootParams.Builder params) {
        return owner.getDrops(this, params);
    }

    // Breaks the block for an explosion: drops what its loot table yields, then leaves air.
    public void onExplosionHit(Level level, BlockPos pos, Explosion explosion, BiConsumer<ItemStack, BlockPos> dropConsumer) {
        // The explosion argument is ignored here: any non-air state drops its plain loot and
        // becomes air. Minecraft instead dispatches to the block, skips trigger-only explosions,
        // asks the block whether it drops from this explosion, adds the explosion radius to the
        // loot parameters for decaying explosions, and afterwards calls the block's wasExploded.
        if (isAir()) return;
        if (level instanceof ServerLevel server) {
            for (ItemStack stack : Block.getDrops(this, server, pos, level.getBlockEntity(pos))) dropConsumer.accept(stack, pos);
        }
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }
}
