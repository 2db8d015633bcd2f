package com.bribevan.imagcontainer;

import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.fluids.FluidUtil;

// The large Imag Container: 2x3x2 blocks of this block, each knowing its offset from the origin (the
// min corner of the bottom layer), which alone holds the tank. Breaking any part removes all 12 and
// drops one item that keeps the liquid in STORED_FLUID.
public class LargeImagContainerBlock extends BaseEntityBlock {

    public static final MapCodec<LargeImagContainerBlock> CODEC = simpleCodec(LargeImagContainerBlock::new);
    public static final IntegerProperty PART_X = IntegerProperty.create("part_x", 0, 1);
    public static final IntegerProperty PART_Z = IntegerProperty.create("part_z", 0, 1);
    public static final IntegerProperty LAYER = IntegerProperty.create("layer", 0, 2);

    // Origin of the container a player is breaking; its drop is already handled in playerWillDestroy.
    @Nullable
    private BlockPos playerOrigin;

    public LargeImagContainerBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(PART_X, 0).setValue(PART_Z, 0).setValue(LAYER, 0));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(PART_X, PART_Z, LAYER);
    }

    //The 12 positions of a container whose origin is at origin, origin first.
    public static List<BlockPos> volume(BlockPos origin) {
        List<BlockPos> positions = new ArrayList<>(12);
        for (int layer = 0; layer < 3; layer++) {
            for (int x = 0; x < 2; x++) {
                for (int z = 0; z < 2; z++) {
                    positions.add(origin.offset(x, layer, z));
                }
            }
        }
        return positions;
    }

    private static boolean isOrigin(BlockState state) {
        return state.getValue(PART_X) == 0 && state.getValue(PART_Z) == 0 && state.getValue(LAYER) == 0;
    }

    private static BlockPos originOf(BlockPos pos, BlockState state) {
        return pos.offset(-state.getValue(PART_X), -state.getValue(LAYER), -state.getValue(PART_Z));
    }

    //The tank behind any part, or null if there is none.
    @Nullable
    public static LargeImagContainerBlockEntity originEntity(Level level, BlockPos pos, BlockState state) {
        return level.getBlockEntity(originOf(pos, state)) instanceof LargeImagContainerBlockEntity be ? be : null;
    }

    //Writes all 12 parts; the origin first, so its block entity exists before the rest appear.
    public void place(Level level, BlockPos origin) {
        for (BlockPos pos : volume(origin)) {
            level.setBlock(pos, defaultBlockState()
                    .setValue(PART_X, pos.getX() - origin.getX())
                    .setValue(PART_Z, pos.getZ() - origin.getZ())
                    .setValue(LAYER, pos.getY() - origin.getY()), Block.UPDATE_ALL);
        }
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return isOrigin(state) ? new LargeImagContainerBlockEntity(pos, state) : null;
    }

    //Buckets and matter units fill or drain the tank from any part.
    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
                                              InteractionHand hand, BlockHitResult hit) {
        LargeImagContainerBlockEntity be = originEntity(level, pos, state);
        if (be != null && FluidUtil.interactWithFluidHandler(player, hand, be.getTank())) {
            return ItemInteractionResult.sidedSuccess(level.isClientSide);
        }
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // The item drops from the origin; when another part is broken, the origin goes without drops
        // in onRemove, so it drops here.
        BlockPos origin = originOf(pos, state);
        if (!level.isClientSide && !player.isCreative() && !origin.equals(pos) && level.getBlockState(origin).is(this)) {
            dropResources(level.getBlockState(origin), level, origin, level.getBlockEntity(origin), player, player.getMainHandItem());
        }
        if (!level.isClientSide) {
            playerOrigin = origin;
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        if (!level.isClientSide && !state.is(newState.getBlock())) {
            BlockPos origin = originOf(pos, state);
            BlockState originState = level.getBlockState(origin);
            if (!origin.equals(pos) && !origin.equals(playerOrigin) && originState.is(this) && isOrigin(originState)) {
                dropResources(originState, level, origin, level.getBlockEntity(origin));
            }
            playerOrigin = null;
            for (BlockPos other : volume(origin)) {
                // Only parts of this same container go; each removal comes back here, and the parts
                // already gone are skipped.
                BlockState otherState = level.getBlockState(other);
                if (otherState.is(this) && originOf(other, otherState).equals(origin)) {
                    level.setBlock(other, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL | Block.UPDATE_SUPPRESS_DROPS);
                }
            }
        }
        super.onRemove(state, level, pos, newState, moved);
    }

    //One container item from the origin, carrying the tank; nothing from the other parts.
    @Override
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
        if (!isOrigin(state)) {
            return List.of();
        }
        ItemStack stack = new ItemStack(this);
        if (params.getOptionalParameter(LootContextParams.BLOCK_ENTITY) instanceof LargeImagContainerBlockEntity be) {
            stack.applyComponents(be.collectComponents());
        }
        return List.of(stack);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }
}
