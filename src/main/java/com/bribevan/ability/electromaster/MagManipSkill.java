package com.bribevan.ability.electromaster;

import com.bribevan.ability.Skill;
import com.bribevan.ability.context.SkillContext;
import com.bribevan.ability.context.TerminationReason;
import com.bribevan.entity.MagneticBlockEntity;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.piston.MovingPistonBlock;
import net.minecraft.world.level.block.piston.PistonBaseBlock;
import net.minecraft.world.level.block.piston.PistonHeadBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Magnetic Manipulation, per-player: grab a magnetic block from the hand or the world, hold it as
 * a {@link MagneticBlockEntity} for as long as the key is held, then throw it toward the
 * crosshair on release.
 */
public class MagManipSkill extends Skill {
    /**
     * Effect channel name; clients have to match this string to play the throw effect.
     */
    public static final String THROW_CHANNEL = "throw";
    public static final boolean ATTACK_PLAYER = true;

    public MagManipSkill(Skill.Properties props) {
        super(props);
    }

    @Override
    public SkillContext createContext(ServerPlayer player) {
        // Each activation gets a fresh context, so held-block state never carries over between
        // uses.
        return new MagManipContext(player, this);
    }

    /**
     * Any magnetic block (strong or weak magnetic tag) except block-entity blocks, doors, piston
     * heads, moving pistons, extended piston bases and unbreakable blocks.
     */
    public static boolean isGrabbable(net.minecraft.world.level.BlockGetter level, BlockPos pos, BlockState state) {
        boolean magnetic = state.is(MagneticTargets.MAGNETIC_BLOCKS) || state.is(MagneticTargets.WEAK_MAGNETIC_BLOCKS);
        Block block = state.getBlock();
        boolean excludedShape =
                block instanceof DoorBlock
                        || block instanceof PistonHeadBlock
                        || block instanceof MovingPistonBlock
                        || (block instanceof PistonBaseBlock && state.getValue(PistonBaseBlock.EXTENDED));
        // A negative destroy speed marks an unbreakable block.
        return MagManipRules.isGrabbable(magnetic, state.hasBlockEntity(), excludedShape, state.getDestroySpeed(level, pos) < 0.0f);
    }

    /**
     * Raycasts for the block to grab within {@link MagManipRules#GRAB_RANGE}: magnetic blocks are
     * hit on their outline shape, all other blocks on their collision shape.
     */
    public static net.minecraft.world.phys.BlockHitResult traceGrab(ServerPlayer player) {
        net.minecraft.world.level.Level level = player.level();
        Vec3 from = player.getEyePosition();
        Vec3 to = from.add(player.getViewVector(1.0f).scale(MagManipRules.GRAB_RANGE));
        // Magnetic blocks are hit on their outline so they can be targeted even without collision.
        // Other blocks use collision, so passable ones don't stop the ray.
        net.minecraft.world.phys.shapes.CollisionContext collision = net.minecraft.world.phys.shapes.CollisionContext.of(player);
        return net.minecraft.world.level.BlockGetter.traverseBlocks(
                from,
                to,
                collision,
                (ctx, pos) -> {
                    BlockState state = level.getBlockState(pos);
                    boolean magnetic = state.is(MagneticTargets.MAGNETIC_BLOCKS) || state.is(MagneticTargets.WEAK_MAGNETIC_BLOCKS);
                    net.minecraft.world.phys.shapes.VoxelShape shape =
                            magnetic ? state.getShape(level, pos, ctx) : state.getCollisionShape(level, pos, ctx);
                    // traverseBlocks may hand over a reused mutable position, so it is copied
                    // before it goes into the hit result.
                    return level.clipWithInteractionOverride(from, to, pos.immutable(), shape, state);
                },
                ctx -> net.minecraft.world.phys.BlockHitResult.miss(
                        to, Direction.getNearest(to.x - from.x, to.y - from.y, to.z - from.z), BlockPos.containing(to)));
    }

    /** Whether this player may use the skill to modify the world. */
    public boolean mayModifyWorld(ServerPlayer player) {
        return com.bribevan.ability.common.BlockPermissions.mayModifyWorld(player, this);
    }

    /** Whether this player may place a block at {@code pos}. */
    public static boolean mayPlaceAt(ServerPlayer player, BlockPos pos) {
        return com.bribevan.ability.common.BlockPermissions.mayBuildAt(player, pos);
    }

    /**
     * Throw target: the entity the crosshair hits (toward its eyes), the block it hits, or a point
     * {@link MagManipRules#AIM_RANGE} out along the look.
     */
    static Vec3 aimPoint(ServerPlayer player) {
        net.minecraft.world.phys.HitResult hit = ArcGenSkill.trace(player, MagManipRules.AIM_RANGE, ClipContext.Fluid.NONE);
        if (hit instanceof EntityHitResult entityHit) {
            Entity e = entityHit.getEntity();
            // Example: an eye height of 1.62 aims 0.972 blocks above the entity's feet.
            return new Vec3(e.getX(), e.getY() + e.getEyeHeight() * MagManipRules.AIM_EYE_FRACTION, e.getZ());
        }
        if (hit.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK) {
            return hit.getLocation();
        }
        return player.getEyePosition().add(player.getViewVector(1.0f).scale(MagManipRules.AIM_RANGE));
    }

    /** Lifecycle: grab on key press, throw on key release; a block never thrown is dropped on termination. */
    private static final class MagManipContext extends SkillContext {
        private final MagManipSkill skill;
        private final float exp;
        @Nullable
        private MagneticBlockEntity block;
        private boolean launched;

        MagManipContext(ServerPlayer player, MagManipSkill skill) {
            super(player, skill);
            this.skill = skill;
            // Exp is read once per activation, so exp gained by this throw only affects the costs
            // of later activations.
            this.exp = getSkillExp();
        }

        @Override
        protected void onKeyDown() {
            // The main hand is tried before the world, so a grabbable block item wins over the
            // block in sight.
            block = grabFromHand();
            if (block == null) {
                block = grabFromWorld();
            }
            if (block == null) {
                terminate(); // nothing grabbable in hand or in sight
            }
        }

        /**
         * Grabs the block item held in the main hand, if it is grabbable. Outside creative mode one
         * item is consumed.
         */
        @Nullable
        private MagneticBlockEntity grabFromHand() {
            ServerPlayer player = getPlayer();
            ItemStack stack = player.getItemInHand(InteractionHand.MAIN_HAND);
            if (!(stack.getItem() instanceof BlockItem blockItem)) {
                return null;
            }
            BlockState state = blockItem.getBlock().defaultBlockState();
            // An item has no world position yet, so grabbability is judged at the player's own
            // position.
            if (!isGrabbable(player.level(), player.blockPosition(), state)) {
                return null; // not grabbable → nothing happens
            }
            // Creative players keep the item. Otherwise it is consumed before the entity spawns.
            if (!player.getAbilities().instabuild) {
                stack.shrink(1);
            }
            return MagneticBlockEntity.spawnHeld(player, state, player.getEyePosition());
        }

        /**
         * Grabs the block the player looks at: if it is grabbable and the player may modify the
         * world and break it there, the block is removed from the world and spawned as a held
         * entity at its center.
         */
        @Nullable
        private MagneticBlockEntity grabFromWorld() {
            ServerPlayer player = getPlayer();
            net.minecraft.world.phys.BlockHitResult hit = traceGrab(player);
            if (hit.getType() != net.minecraft.world.phys.HitResult.Type.BLOCK) {
                return null;
            }
            ServerLevel level = player.serverLevel();
            BlockPos pos = hit.getBlockPos();
            BlockState state = level.getBlockState(pos);
            if (!isGrabbable(level, pos, state)
                    || !skill.mayModifyWorld(player)
                    || !com.bribevan.ability.common.BlockPermissions.mayBreakAt(player, pos, state)) {
                return null;
            }
            
            // Flag 3 both notifies neighbours and syncs clients. The block is cleared before the
            // entity appears at its centre.
            level.setBlock(pos, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
            return MagneticBlockEntity.spawnHeld(player, state, net.minecraft.world.phys.Vec3.atCenterOf(pos));
        }

        @Override
        protected void tick() {
            // Ends the context if the entity was removed or let go by something other than this
            // skill.
            if (block == null || block.isRemoved() || !block.isHeld()) {
                terminate(); // the block is gone or no longer held
            }
        }

        @Override
        protected void onKeyUp() {
            // release() must run before terminate() so that launched is already set when
            // onTerminated checks it.
            release();
            terminate();
        }

        private void release() {
            if (block == null || block.isRemoved() || !block.isHeld()) {
                return; // nothing held
            }
            ServerPlayer player = getPlayer();
            Vec3 center = block.getCenter();
            // Range is measured from the eyes to the block centre, the same points used by the
            // throw gate.
            double distanceSqr = player.getEyePosition().distanceToSqr(center);
            // The gate short-circuits: out-of-range throws charge nothing.
            boolean paid = distanceSqr < MagManipRules.MAX_THROW_DISTANCE_SQR
                    && consume(MagManipRules.overloadCost(exp), MagManipRules.cpCost(exp));
            // An out-of-range or unpaid throw drops the block in place instead of launching it.
            if (!MagManipRules.canThrow(distanceSqr, paid)) {
                block.drop();
                return;
            }
            Vec3 dir = aimPoint(player).subtract(center);
            // When the aim point is within 0.01 blocks of the block centre the direction is
            // unreliable, so the look vector is used instead.
            if (dir.lengthSqr() < 1.0e-4) {
                dir = player.getViewVector(1.0f);
            }
            // Base damage grows with exp and is then multiplied by the skill's damage scale.
            block.launch(dir.normalize().scale(MagManipRules.throwSpeed(exp)), MagManipRules.damage(exp) * skill.getDamageScale());
            // Marks the block as thrown so onTerminated leaves it alone.
            launched = true;
            setCooldown(MagManipRules.cooldownTicks(exp));
            addSkillExp(MagManipRules.EXP_GAIN);
            // Throw effect for clients.
            sendEffect(THROW_CHANNEL, new net.minecraft.nbt.CompoundTag());
        }

        @Override
        protected void onTerminated(TerminationReason reason) {
            // A block that was never launched is dropped.
            if (block != null && !launched && !block.isRemoved()) {
                block.drop();
            }
        }
    }
}
