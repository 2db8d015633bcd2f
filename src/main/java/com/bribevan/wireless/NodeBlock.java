/*
 * Block for a wireless node, one instance per NodeType, with the type held in the block and
 * carried by the codec as its enum name. ENERGY (0 to 4) and CONNECTED exist only for display and
 * are written by the entity's refreshState. Each onPlace adds the position to the entity's
 * per-level node index, which NodeLinkMenu scans; a removal by a different block tells
 * WirelessData to drop the node and its links. Right-clicking on the server opens NodeMenu for the
 * node's entity, and setPlacedBy records the placing player's name on it. Unlike the matrix, every
 * state of this block carries an entity.
 */
package com.bribevan.wireless;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * A wireless node of one {@link NodeType}. {@link #ENERGY} shows its charge in quarters and
 * {@link #CONNECTED} whether it is in a network; breaking it drops its links and leaves its network.
 */
public class NodeBlock extends BaseEntityBlock {

    /**
     * The node_type field is the NodeType constant's name; valueOf throws for a name that is no
     * constant.
     */
    public static final MapCodec<NodeBlock> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                    propertiesCodec(),
                    Codec.STRING.fieldOf("node_type").forGetter(b -> b.type.name()))
            .apply(i, (props, name) -> new NodeBlock(props, NodeType.valueOf(name))));
    /**
     * Charge in quarters, from 0 (empty) to 4 (full), as set by NodeBlockEntity.refreshState.
     */
    public static final IntegerProperty ENERGY = IntegerProperty.create("energy", 0, 4);
    public static final BooleanProperty CONNECTED = BooleanProperty.create("connected");

    private final NodeType type;

    public NodeBlock(BlockBehaviour.Properties properties, NodeType type) {
        super(properties);
        this.type = type;
        // New nodes show no charge and no network until refreshState runs.
        registerDefaultState(stateDefinition.any().setValue(ENERGY, 0).setValue(CONNECTED, false));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    public NodeType getType() {
        return type;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(ENERGY, CONNECTED);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new NodeBlockEntity(pos, state);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Only a player placer is recorded; anything else leaves the name empty.
        if (placer instanceof Player player && level.getBlockEntity(pos) instanceof NodeBlockEntity be) {
            be.setPlacerName(player.getGameProfile().getName());
        }
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Opens only on the server and only when the position holds a node entity.
        if (player instanceof ServerPlayer serverPlayer && level.getBlockEntity(pos) instanceof NodeBlockEntity be) {
            NodeMenu.open(serverPlayer, be);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.onPlace(state, level, pos, oldState, movedByPiston);
        // track ignores client levels and adds to a set, so repeated calls for one position add
        // nothing.
        NodeBlockEntity.track(level, pos);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // ENERGY and CONNECTED changes keep the block; only a real removal unlinks it.
        if (!state.is(newState.getBlock()) && level instanceof ServerLevel server) {
            // Runs on the server only, and once per real removal, since state-only changes skip
            // it.
            WirelessData.get(server).removeNode(pos);
        }
        super.onRemove(state, level, pos, newState, moved);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }
}
