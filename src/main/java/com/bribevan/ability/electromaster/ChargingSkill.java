package com.bribevan.ability.electromaster;

import com.bribevan.ability.Skill;
import com.bribevan.ability.context.SkillContext;
import com.bribevan.ability.context.TerminationReason;
import com.bribevan.energy.DirectChargeable;

import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;

/**
 * Charging. A chargeable item held in either hand at key press becomes the target and is fed
 * every tick; otherwise the aimed block within range is charged - a {@link DirectChargeable}
 * preferred, a block {@link IEnergyStorage} as fallback.
 */
public class ChargingSkill extends Skill {
    public static final String STATE_CHANNEL = "state";
    public static final String STOP_CHANNEL = "stop";
    public static final String ITEM_MODE_KEY = "item";
    public static final String TARGET_KEY = "target";
    public static final int STATE_INTERVAL = 10;

    public ChargingSkill(Skill.Properties props) {
        super(props);
    }

    @Override
    public SkillContext createContext(ServerPlayer player) {
        return new ChargingContext(player, this);
    }

    // ---- coupling helpers ------------------------------------------------------------------

    /**
     * The hand a charging beam binds at press time: main hand first, then off-hand, any item
     * accepting charge. The aimed block is only used when neither hand qualifies.
     */
    @Nullable
    public static InteractionHand findChargeableHand(Player player) {
        // Enum order puts the main hand before the off-hand.
        for (InteractionHand hand : InteractionHand.values()) {
            if (ChargingRules.isChargeable(itemEnergy(player.getItemInHand(hand)))) {
                return hand;
            }
        }
        return null;
    }

    @Nullable
    private static IEnergyStorage itemEnergy(ItemStack stack) {
        // Empty stacks skip the capability lookup and read as having no holder.
        return stack.isEmpty() ? null : stack.getCapability(Capabilities.EnergyStorage.ITEM);
    }

    @Nullable
    public static IEnergyStorage blockEnergy(Player player, HitResult hit) {
        // Only an actual block hit yields a storage; misses and entity hits give null.
        if (hit instanceof BlockHitResult blockHit && hit.getType() == HitResult.Type.BLOCK) {
            // The struck face is the side queried, so a sided storage answers for that face.
            return player.level().getCapability(
                    Capabilities.EnergyStorage.BLOCK, blockHit.getBlockPos(), blockHit.getDirection());
        }
        return null;
    }

    // ---- context ---------------------------------------------------------------------------

    private static final class ChargingContext extends SkillContext {
        private final float exp;

        /** The bound item hand, or null when the beam charges the aimed block. */
        @Nullable
        private InteractionHand hand;
        /** The block currently being charged, if any; drives the beam effect. */
        @Nullable
        private BlockPos target;
        private int ticks;

        ChargingContext(ServerPlayer player, ChargingSkill skill) {
            super(player, skill);
            this.exp = getSkillExp();
        }

        @Override
        protected void onKeyDown() {
            // the per-tick CP must be payable before the overload is charged.
            if (canConsume(0.0f, ChargingRules.cpPerTick(exp))
                    && consume(ChargingRules.overloadCost(exp), 0.0f)) {
                // The hand is bound once, at press; when none qualifies, the aimed block is traced
                // on every tick instead.
                hand = ChargingSkill.findChargeableHand(getPlayer());
                // The initial state tells the client the mode before the first tick.
                sendState();
            } else {
                terminate();
            }
        }

        @Override
        protected void onKeyTick() {
            // A failed CP payment ends the context before any energy moves or mastery is granted.
            if (!consume(0.0f, ChargingRules.cpPerTick(exp))) {
                terminate(); // CP ran out.
                return;
            }
            ServerPlayer player = getPlayer();
            int amount = ChargingRules.chargePerTick(exp);
            boolean effective;
            // The bound hand is re-read each tick, so swapping the held item changes what is
            // charged; a non-chargeable item gives an idle tick.
            if (hand != null) {
                // charges whatever is currently held in the bound hand.
                effective = ChargingRules.charge(
                        ChargingSkill.itemEnergy(player.getItemInHand(hand)), amount);
            } else {
                // Uses the arc-generator trace, so a nearer entity or water in front of the block
                // leaves it uncoupled.
                HitResult hit = ArcGenSkill.trace(player, ChargingRules.RANGE);
                IEnergyStorage storage = ChargingSkill.blockEnergy(player, hit);
                DirectChargeable direct = hit instanceof BlockHitResult bh && hit.getType() == HitResult.Type.BLOCK
                        ? DirectChargeable.find(player.level(), bh.getBlockPos())
                        : null;
                // A DirectChargeable wins over the block's energy storage when both exist.
                effective = direct != null
                        ? ChargingRules.chargeDirect(direct, amount)
                        : ChargingRules.charge(storage, amount);
                // The cast holds because coupling is only possible on a block hit.
                BlockPos newTarget = effective ? ((BlockHitResult) hit).getBlockPos() : null;
                // State is sent only when the target changes, besides the periodic resync below.
                if (!Objects.equals(newTarget, target)) {
                    target = newTarget;
                    sendState();
                }
            }
            addSkillExp(ChargingRules.expGain(effective));
            // ticks counts only paid ticks, so the resync lands on every tenth of those.
            if (++ticks % STATE_INTERVAL == 0) {
                sendState(); // periodic resync corrects clients that missed a packet.
            }
        }

        private void sendState() {
            CompoundTag data = new CompoundTag();
            data.putBoolean(ITEM_MODE_KEY, hand != null);
            if (target != null) {
                data.putLong(TARGET_KEY, target.asLong());
            }
            sendEffect(STATE_CHANNEL, data);
        }

        @Override
        protected void onTerminated(TerminationReason reason) {
            // Sent on every termination, including a failed press, so the client always stops the
            // beam.
            sendEffect(STOP_CHANNEL, new CompoundTag());
        }
    }
}
