package com.bribevan.block;

import com.mojang.serialization.MapCodec;
import com.bribevan.registry.ModBlocks;
import com.bribevan.registry.ModItems;

import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FarmBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The imagination plant. It grows on moist farmland in the dark (light 7 or less), one step per
 * random tick, from sprout to a two-block mature plant. A right-click on a mature plant picks 1-3
 * pears and starts it drying; a dry plant drops its seed and roots. Both halves share the stage.
 */
public class ImagPlantBlock extends Block {

    public static final MapCodec<ImagPlantBlock> CODEC = simpleCodec(ImagPlantBlock::new);

    /** Growth stages; from TALL on the plant is two blocks high. */
    public enum Stage implements StringRepresentable {
        SPROUT(12), GROWING(12), TALL(11), MATURE(0), DRYING(9), DRY(0);

        /** Ticks to reach the next stage; 0 for stages that do not change by themselves. */
        private final int ticks;

        Stage(int ticks) {
            this.ticks = ticks;
        }

        public boolean isTall() {
            return ordinal() >= TALL.ordinal();
        }

        @Override
        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    public static final EnumProperty<Stage> STAGE = EnumProperty.create("stage", Stage.class);
    public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.DOUBLE_BLOCK_HALF;
    /** Ticks gathered towards the next stage, kept on the lower half. */
    public static final IntegerProperty PROGRESS = IntegerProperty.create("progress", 0, 11);
    public static final int MAX_LIGHT = 7;

    public ImagPlantBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(STAGE, Stage.SPROUT)
                .setValue(HALF, DoubleBlockHalf.LOWER)
                .setValue(PROGRESS, 0));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(STAGE, HALF, PROGRESS);
    }

    public static int ticksToAdvance(Stage stage) {
        return stage.ticks;
    }

    /** Sets the plant at {@code lower} to {@code stage} with no progress, adding or removing the upper half. */
    public static void setStage(Level level, BlockPos lower, Stage stage) {
        BlockState state = ModBlocks.IMAG_PLANT.get().defaultBlockState().setValue(STAGE, stage);
        level.setBlock(lower, state, Block.UPDATE_ALL);
        if (stage.isTall()) {
            level.setBlock(lower.above(), state.setValue(HALF, DoubleBlockHalf.UPPER), Block.UPDATE_ALL);
        } else if (level.getBlockState(lower.above()).is(state.getBlock())) {
            level.setBlock(lower.above(), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL | Block.UPDATE_SUPPRESS_DROPS);
        }
    }

    /**
     * One growth step of the plant whose lower half is at {@code pos}, at the given light level.
     * Returns whether the plant changed.
     */
    public static boolean growthTick(Level level, BlockPos pos, int light) {
        BlockState state = level.getBlockState(pos);
        if (!state.is(ModBlocks.IMAG_PLANT.get()) || state.getValue(HALF) != DoubleBlockHalf.LOWER) return false;
        Stage stage = state.getValue(STAGE);
        if (stage.ticks == 0) return false;
        // Growing needs darkness and moist soil; drying goes on anywhere.
        if (stage != Stage.DRYING && (light > MAX_LIGHT || !moist(level.getBlockState(pos.below())))) return false;
        int progress = state.getValue(PROGRESS) + 1;
        if (progress < stage.ticks) {
            level.setBlock(pos, state.setValue(PROGRESS, progress), Block.UPDATE_CLIENTS);
            return true;
        }
        Stage next = Stage.values()[stage.ordinal() + 1];
        // Growing tall needs room for the upper half; until then the plant waits at full progress.
        if (next.isTall() && !stage.isTall() && !level.getBlockState(pos.above()).canBeReplaced()) return false;
        setStage(level, pos, next);
        return true;
    }

    private static boolean moist(BlockState soil) {
        return soil.is(Blocks.FARMLAND) && soil.getValue(FarmBlock.MOISTURE) > 0;
    }

    /** Picks a mature plant: drops 1-3 pears, starts both halves drying and returns the count (0 if not mature). */
    public static int harvest(Level level, BlockPos pos, BlockState state, Player player) {
        if (state.getValue(STAGE) != Stage.MATURE) return 0;
        BlockPos lower = state.getValue(HALF) == DoubleBlockHalf.LOWER ? pos : pos.below();
        int pears = 1 + level.random.nextInt(3);
        popResource(level, lower.above(), new ItemStack(ModItems.IMAG_PEAR.get(), pears));
        setStage(level, lower, Stage.DRYING);
        return pears;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (state.getValue(STAGE) != Stage.MATURE) return InteractionResult.PASS;
        if (!level.isClientSide) harvest(level, pos, state, player);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (state.getValue(HALF) == DoubleBlockHalf.LOWER) {
            growthTick(level, pos, level.getMaxLocalRawBrightness(pos));
        }
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        BlockState below = level.getBlockState(pos.below());
        return state.getValue(HALF) == DoubleBlockHalf.LOWER ? below.is(Blocks.FARMLAND)
                : below.is(this) && below.getValue(HALF) == DoubleBlockHalf.LOWER && below.getValue(STAGE).isTall();
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighbor, LevelAccessor level,
                                     BlockPos pos, BlockPos neighborPos) {
        boolean lower = state.getValue(HALF) == DoubleBlockHalf.LOWER;
        // Either half goes when the other one does; the lower one also when its farmland goes.
        boolean lost = lower
                ? direction == Direction.DOWN && !canSurvive(state, level, pos)
                        || direction == Direction.UP && state.getValue(STAGE).isTall()
                                && !(neighbor.is(this) && neighbor.getValue(HALF) == DoubleBlockHalf.UPPER)
                : direction == Direction.DOWN && !canSurvive(state, level, pos);
        return lost ? Blocks.AIR.defaultBlockState() : super.updateShape(state, direction, neighbor, level, pos, neighborPos);
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // In creative the lower half is removed here without drops, as it would otherwise drop its
        // loot on losing its upper half.
        if (!level.isClientSide && player.isCreative() && state.getValue(HALF) == DoubleBlockHalf.UPPER
                && level.getBlockState(pos.below()).is(this)) {
            level.setBlock(pos.below(), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL | Block.UPDATE_SUPPRESS_DROPS);
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
        // The loot belongs to the lower half, so a tall plant never drops twice.
        return state.getValue(HALF) == DoubleBlockHalf.UPPER ? List.of() : super.getDrops(state, params);
    }
}
