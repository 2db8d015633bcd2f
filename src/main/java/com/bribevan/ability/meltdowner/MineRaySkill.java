/*
 * Runs a held mining ray: key down pays an overload cost if CP covers one tick of upkeep, then
 * each held tick keeps overload at the key-down level, pays CP, traces the aimed block within the
 * variant's range and wears down its hardness until it breaks. Blocks that fail the checks are
 * remembered so they are not re-checked every tick, and each target change, break, start and stop
 * is sent to the client as an effect. The static trace, canMine, tool and breakBlock helpers take
 * the variant and world as arguments, and the context relies on them.
 */
package com.bribevan.ability.meltdowner;

import com.bribevan.ability.Skill;
import com.bribevan.ability.common.BlockPermissions;
import com.bribevan.ability.context.SkillContext;
import com.bribevan.ability.context.TerminationReason;
import com.bribevan.ability.data.CPData;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

/**
 * Server: hold CP + overload over the channel, raycast one block per tick, wear it down and
 * break it with its drops. {@link BlockPermissions} decides whether the world may be modified,
 * {@link MineRayRules} holds the numbers.
 */
public class MineRaySkill extends Skill {

    /**
     * Effect channels: start after a paid key down, target when the aimed block changes (empty tag
     * when cleared), break after a successful break, stop on termination.
     */
    public static final String CHANNEL_START = "start";
    public static final String CHANNEL_TARGET = "target";
    public static final String CHANNEL_BREAK = "break";
    public static final String CHANNEL_STOP = "stop";

    /** Single BlockPos payload key. */
    public static final String POS_KEY = "pos";

    /**
     * Fixed per skill instance; each context copies it and reads range, speed and costs from it.
     */
    private final MineRayRules.Variant variant;

    public MineRaySkill(Properties props, MineRayRules.Variant variant) {
        super(props);
        this.variant = variant;
    }

    public MineRayRules.Variant variant() {
        return variant;
    }

    @Override
    public SkillContext createContext(ServerPlayer player) {
        return new MineRayContext(player, this);
    }

    /** Block trace from the eye along the look vector; null if no block is hit. */
    @Nullable
    public static BlockHitResult trace(Level level, Vec3 eye, Vec3 look, double range, @Nullable ServerPlayer harvesterForShape) {
        // The look vector is normalized so that range is measured in blocks whatever its length.
        Vec3 end = eye.add(look.normalize().scale(range));
        // Only collision shapes are hit and fluids are ignored, so the ray passes through water to
        // the block behind it.
        BlockHitResult hit = level.clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, harvesterForShape == null
                        ? CollisionContext.empty() : CollisionContext.of(harvesterForShape)));
        // clip reports a miss as a result of type MISS, which is turned into null here.
        return hit.getType() == HitResult.Type.BLOCK ? hit : null;
    }

    /** Whether the variant can mine this block state (air never). */
    public static boolean canMine(MineRayRules.Variant variant, Level level, BlockPos pos, BlockState state) {
        if (state.isAir()) {
            return false;
        }
        // A negative destroy speed marks an unbreakable block, which MineRayRules.canMine rejects;
        // the iron-tool tag is ignored only by variants with unlimitedTier.
        float hardness = state.getDestroySpeed(level, pos);
        return MineRayRules.canMine(variant, hardness, state.is(BlockTags.INCORRECT_FOR_IRON_TOOL));
    }

    /**
     * Tool used for drops: a fortune-enchanted diamond pickaxe for the fortune variant,
     * empty otherwise.
     */
    public static ItemStack tool(ServerLevel level, MineRayRules.Variant variant) {
        // BASIC and EXPERT have fortune 0, so they drop with an empty stack; only LUCK gets a
        // pickaxe with fortune 3.
        if (variant.fortune <= 0) {
            return ItemStack.EMPTY;
        }
        ItemStack pickaxe = new ItemStack(Items.DIAMOND_PICKAXE);
        pickaxe.enchant(level.registryAccess()
                        .registryOrThrow(Registries.ENCHANTMENT)
                        .getHolderOrThrow(Enchantments.FORTUNE),
                variant.fortune);
        return pickaxe;
    }

    /**
     * Break the block at {@code pos} if the variant and the permissions allow it.
     *
     * @return whether the block was destroyed
     */
    public static boolean breakBlock(ServerPlayer player, MineRaySkill skill, BlockPos pos) {
        ServerLevel level = player.serverLevel();
        BlockState state = level.getBlockState(pos);
        // The same three checks as select are repeated, so any caller of this public method is
        // held to them.
        if (!canMine(skill.variant, level, pos, state)
                || !BlockPermissions.mayModifyWorld(player, skill)
                || !BlockPermissions.mayBreakAt(player, pos, state)) {
            return false;
        }
        BlockEntity blockEntity = level.getBlockEntity(pos);
        // Drops come from the variant's tool; the destroy itself drops nothing.
        Block.dropResources(state, level, pos, blockEntity, player, tool(level, skill.variant));
        // Passing false keeps destroyBlock from dropping a second set of items.
        return level.destroyBlock(pos, false, player);
    }

    public static final class MineRayContext extends SkillContext {

        private final MineRaySkill skill;
        private final MineRayRules.Variant variant;
        private final float exp;
        /**
         * Overload right after the key-down cost is paid; it is passed to raiseOverloadTo each
         * tick.
         */
        private float overloadFloor;
        private boolean started;
        @Nullable
        private BlockPos target;
        @Nullable
        private BlockState targetState;
        /**
         * Hardness left on the current target, set to its destroy speed on selection and reduced
         * by speed each following tick.
         */
        private float remaining;
        /**
         * Last rejected position and state; together they let select skip the checks while the
         * same block stays aimed at.
         */
        @Nullable
        private BlockPos rejected;
        @Nullable
        private BlockState rejectedState;
        private int broken;

        MineRayContext(ServerPlayer player, MineRaySkill skill) {
            super(player, skill);
            this.skill = skill;
            this.variant = skill.variant;
            this.exp = getSkillExp();
        }

        public int brokenBlocks() {
            return broken;
        }

        @Nullable
        public BlockPos target() {
            return target;
        }

        @Override
        protected void onKeyDown() {
            // Needs CP for one tick of upkeep but takes only the overload now; on failure started
            // stays false, so onTerminated sends nothing and sets no cooldown.
            if (canConsume(0.0F, MineRayRules.cpPerTick(variant, exp))
                    && consume(MineRayRules.initialOverload(variant, exp), 0.0F)) {
                overloadFloor = CPData.get(getPlayer()).getOverload();
                started = true;
                sendEffect(CHANNEL_START, new CompoundTag());
            } else {
                terminate();
            }
        }

        @Override
        protected void onKeyTick() {
            if (!started) {
                return;
            }
            ServerPlayer player = getPlayer();
            CPData.get(player).raiseOverloadTo(overloadFloor);
            // Running out of CP ends the context; the cooldown is then set in onTerminated.
            if (!consume(0.0F, MineRayRules.cpPerTick(variant, exp))) {
                terminate();
                return;
            }
            ServerLevel level = player.serverLevel();
            BlockHitResult hit = trace(level, player.getEyePosition(), player.getViewVector(1.0F), variant.range, player);
            // Aiming at nothing clears the target, so progress on a block is lost.
            if (hit == null) {
                setTarget(null, null, 0.0F);
                return;
            }
            BlockPos pos = hit.getBlockPos();
            BlockState state = level.getBlockState(pos);
            // Progress continues only while both position and state match; a changed state goes
            // through select again. Example: BASIC at exp 0 (speed 0.2) on hardness 1.5 breaks on
            // the 8th tick after selection, since 1.5 - 8 × 0.2 ≤ 0 while 1.5 - 7 × 0.2 > 0.
            if (pos.equals(target) && state == targetState) {
                remaining -= MineRayRules.speed(variant, exp);
                if (remaining <= 0.0F) {
                    // The target is cleared before breaking, so a failed break still restarts
                    // selection on the next tick.
                    setTarget(null, null, 0.0F);
                    // A failed break gives no exp, count or break effect.
                    if (MineRaySkill.breakBlock(player, skill, pos)) {
                        broken++;
                        addSkillExp(variant.expPerBlock);
                        sendEffect(CHANNEL_BREAK, posTag(pos));
                    }
                }
                return;
            }
            select(level, pos, state);
        }

        private void select(ServerLevel level, BlockPos pos, BlockState state) {
            // The last rejected block is not checked again until it changes.
            if (pos.equals(rejected) && state == rejectedState) {
                setTarget(null, null, 0.0F);
                return;
            }
            ServerPlayer player = getPlayer();
            if (!MineRaySkill.canMine(variant, level, pos, state)
                    || !BlockPermissions.mayModifyWorld(player, skill)
                    || !BlockPermissions.mayBreakAt(player, pos, state)) {
                // Stored positions are made immutable so a mutable pos changed later cannot alter
                // them.
                rejected = pos.immutable();
                rejectedState = state;
                setTarget(null, null, 0.0F);
                return;
            }
            // A block that passes clears the rejection memory, so a later rejection of the old
            // block is checked afresh.
            rejected = null;
            rejectedState = null;
            setTarget(pos.immutable(), state, state.getDestroySpeed(level, pos));
        }

        private void setTarget(@Nullable BlockPos pos, @Nullable BlockState state, float hardness) {
            // Only the position decides whether an effect is sent; a new state at the same
            // position resets remaining silently.
            boolean changed = pos == null ? target != null : !pos.equals(target);
            target = pos;
            targetState = state;
            remaining = hardness;
            if (changed) {
                sendEffect(CHANNEL_TARGET, pos == null ? new CompoundTag() : posTag(pos));
            }
        }

        private static CompoundTag posTag(BlockPos pos) {
            CompoundTag tag = new CompoundTag();
            tag.put(POS_KEY, NbtUtils.writeBlockPos(pos));
            return tag;
        }

        @Override
        protected void onTerminated(TerminationReason reason) {
            // No cooldown or stop effect unless key down succeeded, and none after a logout.
            if (!started) {
                return;
            }
            started = false;
            if (reason == TerminationReason.LOGOUT) {
                return;
            }
            sendEffect(CHANNEL_STOP, new CompoundTag());
            setCooldown(MineRayRules.cooldown(variant, exp));
        }
    }

    @Nullable
    public static BlockPos readPos(CompoundTag data) {
        return NbtUtils.readBlockPos(data, POS_KEY).orElse(null);
    }
}
