/*
 * On key release, strikes the ground along the player's horizontal view and rewrites surface
 * blocks, such as stone to cobblestone. It also breaks blocks above the path and launches entities
 * standing on it. `perform` fills the context fields (level, permission flag, ground layer,
 * hitbox, energy). The `transform`, `breakWithForce`, `hitEntities` and `sweep` helpers read and
 * lower that shared state, so they may only run inside `perform`. Each path step probes up to five
 * lateral cells chosen by random rolls, until energy runs out. Experience, cooldown and the client
 * effect packet come last.
 */
package com.bribevan.ability.vecmanip;

import com.bribevan.ability.Skill;
import com.bribevan.ability.common.BlockPermissions;
import com.bribevan.ability.common.SkillTargets;
import com.bribevan.ability.context.SkillContext;
import com.bribevan.registry.ModDamageTypes;
import com.bribevan.registry.ModSounds;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.DoubleSupplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FarmBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * 地击 (ground shock)：松开按键时沿视线水平方向冲击地面，改造地表方块、破坏其上方方块并击飞实体。
 *
 * <p>须站在地面上发动；竖直看天时不发动。能量随处理的方块与命中的实体递减，耗尽即停。
 * 经验满时额外清除起点周围硬度较低的方块。</p>
 */
public class GroundShockSkill extends Skill {
    /** 效果通道：受影响的格子列表 */
    public static final String CHANNEL_PERFORM = "perform";
    /**
     * Key under which the effect data stores affected cells as a long array of BlockPos.asLong
     * values.
     */
    public static final String CELLS_KEY = "cells";

    /** 测试用的随机数源（为 null 时用玩家的随机数） */
    @Nullable
    public static volatile DoubleSupplier rollOverride;

    public GroundShockSkill(Properties props) {
        super(props);
    }

    @Override
    public SkillContext createContext(ServerPlayer player) {
        return new GroundShockContext(player, this);
    }

    /** 可被破坏：非空气、无方块实体、非耕地、非作物、非液体。 */
    static boolean removable(BlockState state) {
        // Checking the fluid state too also excludes waterlogged blocks.
        return !state.isAir() && !state.hasBlockEntity()
                && !(state.getBlock() instanceof FarmBlock) && !state.is(BlockTags.CROPS)
                && !state.liquid() && state.getFluidState().isEmpty();
    }

    /** 方块分类：未列出者归 OTHER。 */
    static GroundShockRules.Ground classify(BlockState state) {
        // Deepslate counts as STONE here, so it costs 0.40 energy like the other stones.
        if (state.is(Blocks.STONE) || state.is(Blocks.GRANITE) || state.is(Blocks.DIORITE)
                || state.is(Blocks.ANDESITE) || state.is(Blocks.DEEPSLATE)) {
            return GroundShockRules.Ground.STONE;
        }
        if (state.is(Blocks.GRASS_BLOCK) || state.is(Blocks.PODZOL) || state.is(Blocks.MYCELIUM)) {
            return GroundShockRules.Ground.GRASS;
        }
        if (state.getBlock() instanceof FarmBlock) {
            return GroundShockRules.Ground.FARMLAND;
        }
        return GroundShockRules.Ground.OTHER;
    }

    /** 冲击后的方块（石类→圆石、深板岩→深板岩圆石、草类→泥土）；null = 不改变。 */
    static @Nullable BlockState transformed(BlockState state) {
        // Must run before classify, which would otherwise send deepslate down the STONE branch to
        // plain cobblestone.
        if (state.is(Blocks.DEEPSLATE)) {
            return Blocks.COBBLED_DEEPSLATE.defaultBlockState();
        }
        return switch (classify(state)) {
            case STONE -> Blocks.COBBLESTONE.defaultBlockState();
            case GRASS -> Blocks.DIRT.defaultBlockState();
            default -> null;
        };
    }

    private static final class GroundShockContext extends SkillContext {
        private final float exp = getSkillExp();

        private ServerLevel level;
        private boolean mayModify;
        private int groundY;
        private AABB feet;
        /**
         * Starts at initialEnergy and drops by block class cost, broken block hardness and
         * ENTITY_ENERGY per new entity. It is only checked before each lateral cell, so it can go
         * below zero within one cell.
         */
        private double energy;

        GroundShockContext(ServerPlayer player, GroundShockSkill skill) {
            super(player, skill);
        }

        private double roll() {
            DoubleSupplier ro = rollOverride;
            // Copying the field into a local means a concurrent reset to null between the check
            // and the call cannot matter.
            return ro != null ? ro.getAsDouble() : getPlayer().getRandom().nextDouble();
        }

        @Override
        protected void onKeyUp() {
            if (GroundShockRules.holdLongEnough(getTicksAlive())) {
                perform();
            }
            terminate();
        }

        private void perform() {
            ServerPlayer player = getPlayer();
            // Returns before consume, so an airborne release costs nothing and sets no cooldown.
            if (!player.onGround()) {
                return;
            }
            double sx;
            double sz;
            Vec3 look = player.getViewVector(1.0F);
            sx = look.x; // 只取视线的水平分量
            sz = look.z;
            // The raw look x and z are passed unnormalised; line depends only on their ratio and
            // signs, and lateral normalises on its own.
            List<GroundShockRules.Offset> pts = GroundShockRules.line(sx, sz, GroundShockRules.maxSteps(exp));
            if (pts.isEmpty()) {
                return; // 竖直视线不发动，不消耗
            }
            // A failed payment plays the deny sound and sets no cooldown.
            if (!consume(GroundShockRules.overload(exp), GroundShockRules.cp(exp))) {
                player.playNotifySound(ModSounds.DENY.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
                return;
            }

            this.level = player.serverLevel();
            this.mayModify = BlockPermissions.mayModifyWorld(player, getSkill());
            // Standing at y 64.0 makes the ground layer 63, the block the player stands on.
            this.groundY = Mth.floor(player.getY()) - 1; // 脚下方块层
            // Hitbox captured once so underFeet protects the same support cells throughout the
            // strike.
            this.feet = player.getBoundingBox();
            this.energy = GroundShockRules.initialEnergy(exp);
            // Rolled once, so every entity launched by this strike gets the same vertical speed.
            double ySpeed = GroundShockRules.launchSpeed(exp, roll());

            BlockPos startPos = new BlockPos(Mth.floor(player.getX()), groundY, Mth.floor(player.getZ()));
            // Rounding in line and lateral can map different step/offset pairs to one cell; done
            // ensures each cell is charged and transformed at most once.
            Set<BlockPos> done = new HashSet<>(); // 已处理的格子，避免重复
            List<BlockPos> cells = new ArrayList<>();
            // Shared by every cell so an entity standing over several cells is charged and hit
            // only once.
            Set<Integer> hit = new HashSet<>();
            int hurt = 0;
            for (GroundShockRules.Offset step : pts) {
                BlockPos traceCell = startPos.offset(step.x(), 0, step.z());
                for (int k = 0; k < GroundShockRules.LATERAL_OFFSETS.length; k++) {
                    // Only exits the lateral loop; later steps reach this check first and stop at
                    // once while energy stays at or below zero.
                    if (energy <= 0) {
                        break; // 能量耗尽
                    }
                    GroundShockRules.Offset lat =
                            GroundShockRules.lateral(sx, sz, GroundShockRules.LATERAL_OFFSETS[k]);
                    BlockPos p = traceCell.offset(lat.x(), 0, lat.z());
                    // Short-circuiting means no roll is drawn for a done cell; offset ±2 (k 3 or
                    // 4) is processed only when the roll is below 0.3.
                    if (done.contains(p) || roll() >= GroundShockRules.LATERAL_PROBS[k]) {
                        continue;
                    }
                    BlockState state = level.getBlockState(p);
                    // Air cells are skipped before done.add, cost no energy and are never sent in
                    // the effect.
                    if (state.isAir()) {
                        continue;
                    }
                    done.add(p);
                    // Only the effect list is capped at 150; cells past the cap are still
                    // processed.
                    if (cells.size() < GroundShockRules.MAX_EFFECT_CELLS) {
                        cells.add(p);
                    }
                    transform(p, state);
                    // The break attempt and the column below target the path cell traceCell, not
                    // the lateral cell p; it runs after p has been transformed.
                    if (roll() < GroundShockRules.GROUND_BREAK_PROB) {
                        breakWithForce(traceCell);
                    }
                    hurt += hitEntities(p, hit, ySpeed);
                    // Repeats for every processed lateral cell of the same step, so later attempts
                    // mostly meet air or blocks that earlier ones already failed on.
                    for (int h = 1; h <= GroundShockRules.COLUMN_HEIGHT; h++) {
                        breakWithForce(traceCell.above(h));
                    }
                }
            }

            if (GroundShockRules.sweepActive(exp)) {
                sweep(startPos);
            }

            // Three entities hurt give 0.001 + 3 × 0.002 = 0.007 experience.
            addSkillExp(GroundShockRules.EXP_USE + GroundShockRules.EXP_PER_HIT * hurt);

            setCooldown(GroundShockRules.cooldownTicks(exp));

            CompoundTag data = new CompoundTag();
            // Cells go out in processing order, encoded with BlockPos.asLong.
            data.putLongArray(CELLS_KEY, cells.stream().mapToLong(BlockPos::asLong).toArray());
            sendEffect(CHANNEL_PERFORM, data);
        }

        private boolean underFeet(BlockPos p) {
            return GroundShockRules.underFeet(p.getX(), p.getY(), p.getZ(), groundY, feet.minX, feet.maxX, feet.minZ, feet.maxZ);
        }

        // 按分类扣能量，并在允许时改造方块。
        private void transform(BlockPos p, BlockState state) {
            // Energy is charged even when the block has no transformed form or the change is not
            // permitted; stone costs 0.40 each time.
            energy -= classify(state).energyCost;
            BlockState nextState = transformed(state);
            if (nextState != null && mayModify && BlockPermissions.mayBreakAt(getPlayer(), p, state)) {
                // Flag 3 notifies neighbours and sends the change to clients.
                level.setBlock(p, nextState, 3);
            }
        }

        // 能量足以克服硬度时破坏方块（脚下支撑层除外）。
        private void breakWithForce(BlockPos p) {
            // Without world-modify permission nothing breaks and no energy is spent.
            if (!mayModify) {
                return;
            }
            if (underFeet(p)) {
                return;
            }
            BlockState state = level.getBlockState(p);
            if (!removable(state)) {
                return;
            }
            float hardness = state.getDestroySpeed(level, p);
            // With 1.0 energy left, a block of hardness 1.5 is left standing.
            if (!GroundShockRules.canBreak(energy, hardness)) {
                return;
            }
            if (!BlockPermissions.mayBreakAt(getPlayer(), p, state)) {
                return;
            }

            // Drops are spawned here with the player as breaker, and destroyBlock is told not to
            // drop, so resources are not doubled.
            Block.dropResources(state, level, p, null, getPlayer(), ItemStack.EMPTY);
            level.destroyBlock(p, false, getPlayer());
            // Energy drops by the block's hardness only after a successful break.
            energy -= hardness;
        }

        /** 伤害并击飞格子上方的实体，返回受伤实体数；每个实体只处理一次。 */
        private int hitEntities(BlockPos p, Set<Integer> hit, double ySpeed) {
            ServerPlayer player = getPlayer();
            // Spans the cell plus 0.2 to 0.4 into its neighbours, and vertically from 0.2 below
            // the ground block to 1.2 above its top, where standing entities are.
            AABB box = new AABB(p.getX() - 0.2, p.getY() - 0.2, p.getZ() - 0.2,
                    p.getX() + 1.4, p.getY() + 2.2, p.getZ() + 1.4);
            int hurt = 0;
            // The player passed as the excluded entity is never returned.
            for (Entity e : level.getEntities(player, box, SkillTargets::isTargetable)) {
                if (isOwnPet(e)) {
                    continue;
                }
                // A repeat id makes add return false; a first sighting costs ENTITY_ENERGY even if
                // the entity then turns out to be unharmable.
                if (hit.add(e.getId())) {
                    energy -= GroundShockRules.ENTITY_ENERGY;
                    if (!SkillTargets.mayHarm(player, e, true)) {
                        continue;
                    }
                    // The launch below is applied whether or not the attack succeeds; only the
                    // hurt count depends on it.
                    if (VecDamage.attack(player, getSkill(), ModDamageTypes.GROUND_SHOCK, e, GroundShockRules.damage(exp))) {
                        hurt++;
                    }
                    Vec3 dm = e.getDeltaMovement();
                    // Horizontal motion is kept and only vertical velocity is replaced by the
                    // rolled launch speed.
                    e.setDeltaMovement(dm.x, ySpeed, dm.z);
                    // Marks the velocity change so it is synced to clients.
                    e.hurtMarked = true;
                }
            }
            return hurt;
        }

        private boolean isOwnPet(Entity e) {
            // Only ownable entities whose owner UUID equals this player's count as own pets.
            return e instanceof OwnableEntity pet && getPlayer().getUUID().equals(pet.getOwnerUUID());
        }

        // 踏地扫：清除起点周围两层中硬度不超过上限的方块（脚下支撑层除外）。
        private void sweep(BlockPos startPos) {
            if (!mayModify) {
                return;
            }
            ServerPlayer player = getPlayer();
            // Offsets -5 to 4 inclusive cover a 10×10 area, offset one block from centred. Two
            // layers (ground and feet level) make 200 positions at most.
            for (int dx = GroundShockRules.SWEEP_MIN; dx <= GroundShockRules.SWEEP_MAX; dx++) {
                for (int dz = GroundShockRules.SWEEP_MIN; dz <= GroundShockRules.SWEEP_MAX; dz++) {
                    for (int dy = 0; dy <= 1; dy++) {
                        BlockPos p = startPos.offset(dx, dy, dz);
                        if (underFeet(p)) {
                            continue;
                        }
                        BlockState state = level.getBlockState(p);
                        if (!removable(state)) {
                            continue;
                        }
                        float hardness = state.getDestroySpeed(level, p);
                        // Independent of energy: hardness 0.6 is removed, 0.7 or negative is kept.
                        if (hardness < 0 || hardness > GroundShockRules.SWEEP_MAX_HARDNESS) {
                            continue;
                        }
                        if (!BlockPermissions.mayBreakAt(player, p, state)) {
                            continue;
                        }
                        Block.dropResources(state, level, p, null, player, ItemStack.EMPTY);
                        // removeBlock itself drops nothing, so dropResources above is the only
                        // source of drops.
                        level.removeBlock(p, false);
                    }
                }
            }
        }
    }
}
