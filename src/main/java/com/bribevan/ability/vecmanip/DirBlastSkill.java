/*
 * Runs dir_blast on the server: each activation waits for key release and, if the hold fits the
 * tolerant server window, pays the costs and blasts around a chosen centre. blast picks the
 * centre. hitEntities damages and knocks back targetable entities within the radius, and
 * breakBlocks walks DirBlastRules.cells, rolling per cell and checking permission and hardness.
 * Experience follows what was hit or broken, and the centre and look direction go to the client on
 * the blast channel. Holding past the timeout ends the activation with no blast.
 */
package com.bribevan.ability.vecmanip;

import com.bribevan.ability.Skill;
import com.bribevan.ability.common.BlockPermissions;
import com.bribevan.ability.common.SkillTargets;
import com.bribevan.ability.context.SkillContext;
import com.bribevan.ability.meltdowner.ElectronBombSkill;
import com.bribevan.registry.ModDamageTypes;
import com.bribevan.registry.ModSounds;

import java.util.function.DoubleSupplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LevelEvent;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * 定向爆破 (dir_blast)：蓄力后松开，以视线命中的实体、方块或射线终点为中心，
 * 对周围实体造成伤害并击退，同时按概率破坏周围方块。
 */
public class DirBlastSkill extends Skill {

    public static final String CHANNEL_BLAST = "blast";
    /**
     * Payload keys for the blast centre and the look direction, each stored by vec as an x/y/z
     * compound.
     */
    public static final String POINT_KEY = "point";
    public static final String DIR_KEY = "dir";

    /** 非空时代替玩家随机数，用于方块破坏的概率掷骰。 */
    @Nullable
    public static volatile DoubleSupplier rollOverride;

    public DirBlastSkill(Properties properties) {
        super(properties);
    }

    @Override
    public SkillContext createContext(ServerPlayer player) {
        return new DirBlastContext(player, this);
    }

    /** 空气、带方块实体的方块和流体不可移除。 */
    static boolean removable(BlockState state) {
        return !state.isAir() && !state.hasBlockEntity()
                && !state.liquid() && state.getFluidState().isEmpty();
    }

    private static final class DirBlastContext extends SkillContext {

        private final float exp = getSkillExp();

        DirBlastContext(ServerPlayer player, DirBlastSkill skill) {
            super(player, skill);
        }

        private double roll() {
            // The field is copied to a local first, so the null check and the call see the same
            // supplier even if another thread changes the field.
            DoubleSupplier r = rollOverride;
            return r != null ? r.getAsDouble() : getPlayer().getRandom().nextDouble();
        }

        @Override
        protected void tick() {
            // getTicksAlive counts from activation, so holding for 200 ticks or more ends the cast
            // without a blast.
            if (getTicksAlive() >= DirBlastRules.TIMEOUT_TICKS) {
                terminate();
            }
        }

        @Override
        protected void onKeyUp() {
            // A release outside the window, such as after only 4 ticks, terminates without
            // blasting.
            if (DirBlastRules.serverHoldAccepted(getTicksAlive())) {
                blast();
            }
            terminate();
        }

        private void blast() {
            ServerPlayer player = getPlayer();
            // When consume returns false, the deny sound plays and nothing else happens. Once it
            // returns true, the cooldown starts and the blast goes ahead even if it then hits and
            // breaks nothing.
            if (!consume(DirBlastRules.overload(exp), DirBlastRules.cp(exp))) {
                player.playNotifySound(ModSounds.DENY.get(), SoundSource.PLAYERS, 1f, 1f);
                return;
            }
            setCooldown(DirBlastRules.cooldownTicks(exp));
            player.swing(InteractionHand.MAIN_HAND, true);
            ServerLevel level = player.serverLevel();
            Vec3 eye = player.getEyePosition();
            Vec3 look = player.getViewVector(1f);

            // 中心优先取射线命中实体的眼睛位置，其次取命中方块的中心，否则取射线终点。
            Vec3 end = eye.add(look.scale(DirBlastRules.TARGET_RANGE));
            Entity target = ElectronBombSkill.traceRay(player, eye, end).entity();
            BlockHitResult tip = level.clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, player));
            Vec3 center;
            BlockPos anchor;
            // For an entity hit, the anchor is the block containing the entity's eye, so block
            // breaking centres there too. A ray that hits nothing blasts in the air at the 4-block
            // end point.
            if (target != null) {
                center = target.getEyePosition();
                anchor = BlockPos.containing(center);
            } else if (tip.getType() == HitResult.Type.BLOCK) {
                anchor = tip.getBlockPos();
                center = Vec3.atCenterOf(anchor);
            } else {
                center = end;
                anchor = BlockPos.containing(center);
            }

            boolean hit = hitEntities(player, level, center, look);
            boolean broke = breakBlocks(player, level, anchor);
            float expGain = DirBlastRules.expGain(hit, broke);
            if (expGain > 0f) {
                addSkillExp(expGain);
            }

            CompoundTag data = new CompoundTag();
            data.put(POINT_KEY, vec(center));
            data.put(DIR_KEY, vec(look));
            sendEffect(CHANNEL_BLAST, data);
        }

        private boolean hitEntities(ServerPlayer player, ServerLevel level, Vec3 center, Vec3 look) {
            double radius = DirBlastRules.DAMAGE_RADIUS;
            AABB scan = new AABB(center, center).inflate(radius);
            boolean hit = false;
            // The query box is a cube around the centre. The nearest-point check below trims it to
            // a sphere of radius 3, measured to each entity's box rather than its position.
            for (Entity entity : level.getEntities(player, scan, SkillTargets::isTargetable)) {
                if (!SkillTargets.mayHarm(player, entity, true)) {
                    continue;
                }
                if (nearestDistanceSq(entity.getBoundingBox(), center) > radius * radius) {
                    continue;
                }
                if (VecDamage.attack(player, getSkill(),
                        ModDamageTypes.DIR_BLAST, entity, DirBlastRules.damage(exp))) {
                    hit = true;
                }
                // Knockback is applied whenever mayHarm allowed the entity, even when attack
                // returned false.
                double[] kb = DirBlastRules.knockback(
                        center.x, center.z, entity.getX(), entity.getZ(), look.x, look.z);
                entity.setPos(entity.getX(), entity.getY() + DirBlastRules.LIFT,
                        entity.getZ());
                // Setting hurtMarked makes the server send the new velocity to clients.
                entity.setDeltaMovement(kb[0], kb[1], kb[2]);
                entity.hurtMarked = true;
            }
            return hit;
        }

        /** 点到碰撞箱最近点的距离平方。 */
        private static double nearestDistanceSq(AABB box, Vec3 p) {
            // Example: with a box spanning 0..1 on each axis, p (3, 0.5, 0.5) clamps to (1, 0.5,
            // 0.5), giving 4.
            double x = Mth.clamp(p.x, box.minX, box.maxX);
            double y = Mth.clamp(p.y, box.minY, box.maxY);
            double z = Mth.clamp(p.z, box.minZ, box.maxZ);
            return p.distanceToSqr(x, y, z);
        }

        private boolean breakBlocks(ServerPlayer player, ServerLevel level, BlockPos anchor) {
            // Without permission to modify the world, no block is touched, and returning false
            // keeps block experience off.
            if (!BlockPermissions.mayModifyWorld(player, getSkill())) {
                return false;
            }
            double prob = DirBlastRules.breakProb(exp);
            AABB playerBox = player.getBoundingBox();
            int broken = 0;
            boolean first = true;
            for (int[] c : DirBlastRules.cells()) {
                // Only the first entry, the centre offset, skips the roll. Every other cell draws
                // one random value before any other check, whether or not it could be broken.
                boolean anchorCell = first;
                first = false;
                // 中心格不掷骰，其余格按概率决定是否尝试破坏。
                if (!anchorCell && roll() >= prob) {
                    continue;
                }
                BlockPos pos = anchor.offset(c[0], c[1], c[2]);
                // The block layer under the player's feet is kept, even when it is the centre
                // cell.
                if (underFeet(playerBox, pos)) {
                    continue;
                }
                BlockState state = level.getBlockState(pos);
                if (!removable(state)
                        || !DirBlastRules.canBreak(state.getDestroySpeed(level, pos), exp)) {
                    continue;
                }
                if (!BlockPermissions.mayBreakAt(player, pos, state)) {
                    continue;
                }
                drop(level, pos, state, player);
                // The first broken block gets the full break level event, and the next
                // MAX_PARTICLE_CELLS breaks get particle bursts, so at most 7 cells show effects.
                if (broken == 0) {
                    level.levelEvent(LevelEvent.PARTICLES_DESTROY_BLOCK, pos, Block.getId(state));
                } else if (broken <= DirBlastRules.MAX_PARTICLE_CELLS) {
                    level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state),
                            pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                            12, 0.3, 0.3, 0.3, 0.05);
                }
                level.removeBlock(pos, false);
                broken++;
            }
            return broken > 0;
        }

        private void drop(ServerLevel level, BlockPos pos, BlockState state, ServerPlayer player) {
            // At full experience the block's own item drops. A block with no item form gives an
            // empty stack and falls back to normal drops.
            if (DirBlastRules.dropsBlockItself(exp)) {
                ItemStack stack = new ItemStack(state.getBlock().asItem());
                if (!stack.isEmpty()) {
                    Block.popResource(level, pos, stack);
                    return;
                }
            }
            // No block entity is passed, which matches removable's exclusion of blocks that have
            // one; the tool is an empty stack.
            Block.dropResources(state, level, pos, null, player, ItemStack.EMPTY);
        }

        /** 玩家脚下正下方一层的方块不破坏。 */
        private static boolean underFeet(AABB playerBox, BlockPos pos) {
            // Subtracting 0.001 selects the layer below the feet: feet at y 64.0 give footY 63.
            int footY = Mth.floor(playerBox.minY - 0.001);
            // The -1.0e-7 on the max edges stops a box that ends exactly on a block boundary from
            // claiming the next block, so maxX 11.0 maps to 10.
            return pos.getY() == footY
                    && pos.getX() >= Mth.floor(playerBox.minX)
                    && pos.getX() <= Mth.floor(playerBox.maxX - 1.0e-7)
                    && pos.getZ() >= Mth.floor(playerBox.minZ)
                    && pos.getZ() <= Mth.floor(playerBox.maxZ - 1.0e-7);
        }

        /**
         * Serializes a vector as an x/y/z compound for the effect payload.
         */
        private static CompoundTag vec(Vec3 v) {
            CompoundTag tag = new CompoundTag();
            tag.putDouble("x", v.x);
            tag.putDouble("y", v.y);
            tag.putDouble("z", v.z);
            return tag;
        }
    }
}
