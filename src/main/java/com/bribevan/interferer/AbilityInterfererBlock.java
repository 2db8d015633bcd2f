/*
 * Ties a single block to a block entity that is created at every placement and ticked on the
 * server. setPlacedBy records the placing player through the entity. useWithoutItem opens the
 * entity's menu with the block position in the buffer. onRemove spills the entity's contents
 * before the superclass removes the entity. Within this class, ON is only declared and set to
 * false in the default state.
 */
package com.bribevan.interferer;

import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The Ability Interferer block: the placing player becomes its owner, right-click opens its menu,
 * {@link #ON} shows that it interferes, and breaking it drops its battery.
 */
public class AbilityInterfererBlock extends BaseEntityBlock {

    public static final MapCodec<AbilityInterfererBlock> CODEC = simpleCodec(AbilityInterfererBlock::new);
    public static final BooleanProperty ON = BooleanProperty.create("on");

    public AbilityInterfererBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(ON, false));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(ON);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Every state gets an entity; there is no multi-block part without one.
        return new AbilityInterfererBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // createTickerHelper returns null unless the requested type matches the registered
        // interferer type.
        return level.isClientSide ? null
                : createTickerHelper(type, InterfererRegistry.BLOCK_ENTITY.get(), AbilityInterfererBlockEntity::serverTick);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        // The placing player becomes the owner, first on the whitelist.
        if (!level.isClientSide && placer instanceof Player player && level.getBlockEntity(pos) instanceof AbilityInterfererBlockEntity be) {
            be.setPlacer(player);
        }
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof AbilityInterfererBlockEntity be) {
            // The position lets the client-side menu locate the same block entity.
            player.openMenu(be, buf -> buf.writeBlockPos(pos));
        }
        // Reports success on both sides even when no entity was found.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // A change that keeps the same block, such as flipping ON, does not drop the contents.
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof AbilityInterfererBlockEntity be) {
            be.dropContents(level, pos);
        }
        // Called after the drop because the superclass discards the block entity once the block
        // changes.
        super.onRemove(state, level, pos, newState, moved);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }
}
