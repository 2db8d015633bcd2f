// Stand-in for the host (Minecraft): a server player's game mode and block breaking.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;

public class ServerPlayerGameMode {
    protected final ServerPlayer player;
    protected ServerLevel level;
    private GameType gameModeForPlayer = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
        this.level = player.serverLevel();
    }

    public GameType getGameModeForPlayer() { return gameModeForPlayer; }
    public boolean isCreative() { return gameModeForPlayer.isCreative(); }
    public void setLevel(ServerLevel level) { this.level = level; }

    public boolean changeGameModeForPlayer(GameType mode) {
        // Unlike Minecraft, this stub keeps no previous game mode and sends no ability update or
        // player list change to clients.
        if (mode == gameModeForPlayer) return false;
        gameModeForPlayer = mode;
        var a = player.getAbilities();
        a.mayfly = mode == GameType.CREATIVE || mode == GameType.SPECTATOR;
        a.instabuild = mode == GameType.CREATIVE;
        a.invulnerable = mode == GameType.CREATIVE || mode == GameType.SPECTATOR;
        a.flying = mode == GameType.SPECTATOR || a.flying && a.mayfly;
        a.mayBuild = !mode.isBlockPlacingRestricted();
        return true;
    }

    // A use in the air: the item's use, its result put back in the hand.
    public net.minecraft.world.InteractionResult useItem(ServerPlayer player, net.minecraft.world.level.Level level,
            net.minecraft.world.item.ItemStack stack, net.minecraft.world.InteractionHand hand) {
        // Unlike Minecraft, this stub makes no spectator or item cooldown check and posts no
        // right-click-item event before the use.
        var r = stack.use(level, player, hand);
        if (r.getObject() != stack || player.getItemInHand(hand) != stack) player.setItemInHand(hand, r.getObject());
        return r.getResult();
    }

    // A use on a block: the block with the item, then without it (main hand), then the item on the block.
    public net.minecraft.world.InteractionResult useItemOn(ServerPlayer player, net.minecraft.world.level.Level level,
            net.minecraft.world.item.ItemStack stack, net.minecraft.world.InteractionHand hand,
            net.minecraft.world.phys.BlockHitResult hit) {
        var click = NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.RightClickBlock(
                player, hand, hit.getBlockPos(), hit));
        if (click.isCanceled()) return click.getCancellationResult();
        BlockState state = level.getBlockState(hit.getBlockPos());
        if (!player.isSecondaryUseActive() || player.getMainHandItem().isEmpty() && player.getOffhandItem().isEmpty()) {
            var ir = state.useItemOn(stack, level, player, hand, hit);
            if (ir.consumesAction()) return ir.result();
            if (ir == net.minecraft.world.ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION
                    && hand == net.minecraft.world.InteractionHand.MAIN_HAND) {
                var r = state.useWithoutItem(level, player, hit);
                if (r.consumesAction()) return r;
            }
        }
        return stack.isEmpty() ? net.minecraft.world.InteractionResult.PASS
                : stack.useOn(new net.minecraft.world.item.context.UseOnContext(player, hand, hit));
    }

    // Breaks the block as this player would: the break event, the block's hooks, then drops in survival.
    public boolean destroyBlock(BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (state.isAir() || player.blockActionRestricted(level, pos, gameModeForPlayer)) return false;
        if (NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, player)).isCanceled()) return false;
        BlockEntity be = level.getBlockEntity(pos);
        BlockState after = state.getBlock().playerWillDestroy(level, pos, state, player);
        boolean removed = level.removeBlock(pos, false);
        if (removed) state.getBlock().destroy(level, pos, after);
        // Unlike Minecraft, the tool is neither damaged nor checked for giving drops, so every
        // survival break calls playerDestroy.
        if (removed && !isCreative()) {
            var tool = player.getMainHandItem();
            state.getBlock().playerDestroy(level, player, pos, after, be, tool.copy());
        }
        return removed;
    }
}
