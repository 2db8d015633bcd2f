/*
 * Models a 2x2x2 multiblock in which all eight cells are the same block, told apart by a PART
 * state from 0 to 7 whose bits hold the cell's offset from the origin corner. partPos and originOf
 * convert between origin and cell in both directions. getStateForPlacement checks that the seven
 * other cells are inside build height and replaceable, and place sets all eight cells. Only part 0
 * gets a block entity, so entityAt first resolves any cell to its origin; right-click and
 * setPlacedBy both go through it. When the origin cell is removed, onRemove drops its items and
 * dissolves its network in WirelessData, and the first removal of any cell clears the rest.
 */
package com.bribevan.wireless;

import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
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
import net.minecraft.world.phys.BlockHitResult;

/**
 * The wireless matrix: a 2x2x2 block built up from its minimum corner (part 0, the origin), which
 * alone carries the {@link MatrixBlockEntity}. Breaking any part removes all eight and dissolves
 * the network.
 */
public class MatrixBlock extends BaseEntityBlock {

    public static final MapCodec<MatrixBlock> CODEC = simpleCodec(MatrixBlock::new);
    /** Bit 0 is +x, bit 1 +z and bit 2 +y from the origin. */
    public static final IntegerProperty PART = IntegerProperty.create("part", 0, 7);
    public static final int PART_COUNT = 8;

    public MatrixBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(PART, 0));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(PART);
    }

    public static BlockPos partPos(BlockPos origin, int part) {
        // Decodes PART bits as x = bit 0, y = bit 2, z = bit 1; part 5 (binary 101) gives offset
        // (1, 1, 0), and part 2 (binary 010) gives (0, 0, 1).
        return origin.offset(part & 1, (part >> 2) & 1, (part >> 1) & 1);
    }

    /** The origin of the matrix that {@code pos} is part of, or null when it is no matrix. */
    @Nullable
    public static BlockPos originAt(BlockGetter level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof MatrixBlock)) {
            return null;
        }
        // Subtracts the same bit offsets the cell was placed with, so any of the eight cells maps
        // back to the one origin.
        return originOf(pos, state.getValue(PART));
    }

    private static BlockPos originOf(BlockPos pos, int part) {
        // immutable() so the result can be stored or used as a map key even when pos is a mutable
        // position.
        return pos.offset(-(part & 1), -((part >> 2) & 1), -((part >> 1) & 1)).immutable();
    }

    @Nullable
    public static MatrixBlockEntity entityAt(BlockGetter level, BlockPos pos) {
        BlockPos origin = originAt(level, pos);
        // Null both when pos is not a matrix cell and when the resolved origin holds no
        // MatrixBlockEntity.
        return origin != null && level.getBlockEntity(origin) instanceof MatrixBlockEntity be ? be : null;
    }

    /** Sets all eight parts with the origin at {@code origin}, overwriting what stands there. */
    public void place(Level level, BlockPos origin) {
        for (int part = 0; part < PART_COUNT; part++) {
            // Each cell's PART value is its own index, which is what lets originOf later find the
            // origin from that cell alone.
            level.setBlock(partPos(origin, part), defaultBlockState().setValue(PART, part), Block.UPDATE_ALL);
        }
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        Level level = context.getLevel();
        BlockPos origin = context.getClickedPos();
        // Starts at 1 because part 0 is the clicked position that this placement itself fills; any
        // blocked or out-of-height cell cancels the placement by returning null.
        for (int part = 1; part < PART_COUNT; part++) {
            BlockPos pos = partPos(origin, part);
            if (level.isOutsideBuildHeight(pos) || !level.getBlockState(pos).canBeReplaced()) {
                return null;
            }
        }
        // Yields part 0 only; the other seven cells are not set here.
        return defaultBlockState();
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Stores the player's profile name on the origin entity; a non-player placer leaves it at
        // its empty default.
        MatrixBlockEntity be = entityAt(level, pos);
        if (be != null && placer instanceof Player player) {
            be.setPlacerName(player.getGameProfile().getName());
        }
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // The origin alone owns the inventory and the network key; the other seven parts have no
        // entity.
        return state.getValue(PART) == 0 ? new MatrixBlockEntity(pos, state) : null;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Only the server opens the menu; the client just returns its success result so the
        // interaction completes.
        if (player instanceof ServerPlayer serverPlayer) {
            MatrixBlockEntity be = entityAt(level, pos);
            if (be != null) {
                MatrixMenu.open(serverPlayer, be);
            }
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /** Guards against re-entry while the other parts are being removed. */
    private static boolean removing;

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // A replacement by another state of this same block is not a removal; client levels are
        // ignored.
        if (!state.is(newState.getBlock()) && level instanceof ServerLevel server) {
            BlockPos origin = originOf(pos, state.getValue(PART));
            // Only the origin holds items and keys the network, so drops and dissolving happen
            // once per matrix, when the origin cell goes, whether it was broken first or cleared
            // by the loop below.
            if (origin.equals(pos) && level.getBlockEntity(pos) instanceof MatrixBlockEntity be) {
                for (int i = 0; i < be.getItems().getSlots(); i++) {
                    // Every stack drops at the origin's corner coordinates.
                    Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), be.getItems().getStackInSlot(i));
                }
                WirelessData.get(server).dissolveNetwork(pos);
            }
            // Clearing a cell calls onRemove again for it; the static flag makes those nested
            // calls skip this loop, so only the outermost call walks the cells, and finally resets
            // the flag even if a setBlock throws.
            if (!removing) {
                removing = true;
                try {
                    // Only the broken part drops the block; the others go without drops.
                    for (int part = 0; part < PART_COUNT; part++) {
                        BlockPos other = partPos(origin, part);
                        BlockState otherState = level.getBlockState(other);
                        // The PART check leaves alone any cell now holding a different block or a
                        // part of another matrix whose index does not match this position.
                        if (!other.equals(pos) && otherState.is(this) && otherState.getValue(PART) == part) {
                            level.setBlock(other, Blocks.AIR.defaultBlockState(),
                                    Block.UPDATE_ALL | Block.UPDATE_SUPPRESS_DROPS);
                        }
                    }
                } finally {
                    removing = false;
                }
            }
        }
        super.onRemove(state, level, pos, newState, moved);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }
}
