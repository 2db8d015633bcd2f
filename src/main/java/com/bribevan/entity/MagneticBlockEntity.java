/*
 * Simulates a block pulled out of the world and carried, thrown or dropped by a player. The server
 * creates it held through spawnHeld, and each tick either steers it toward the aim point
 * (tickHeld) or sweeps its box along its velocity against blocks and living entities (tickFlight).
 * launch and drop move it out of HELD; an entity hit turns a throw into a fall, and a block hit
 * goes to land, which places the block or drops it as an item. Only the block state and mode are
 * synced; the client just interpolates the position received through lerpTo.
 */
package com.bribevan.entity;

import com.bribevan.BribeVan;
import com.bribevan.ability.electromaster.ArcGenRules;
import com.bribevan.ability.electromaster.Electromaster;
import com.bribevan.ability.electromaster.MagManipRules;
import com.bribevan.ability.electromaster.MagManipSkill;
import com.bribevan.registry.ModDamageTypes;
import com.bribevan.registry.ModEntities;

import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.EventHooks;

/**
 * A block ripped out of the world by Magnet Manipulation. It has no hitbox; targeting is done in
 * {@link com.bribevan.ability.electromaster.MagManipSkill}. While held it moves toward an
 * aim point computed by {@link MagManipRules}. Once released it follows a custom swept flight
 * and, on impact, is placed back into the world or dropped as an item. Everything beyond the
 * synced block and mode runs on the server.
 */
public class MagneticBlockEntity extends Entity {

    /**
     * Stored by ordinal as a byte in synced data and in the save tag, so reordering the constants
     * changes which mode old bytes decode to.
     */
    public enum Mode {
        HELD, THROWN, FALLING;

        static Mode byId(int id) {
            Mode[] values = values();
            // Any out-of-range id, such as 7 or a negative byte, decodes as FALLING rather than
            // throwing.
            return id >= 0 && id < values.length ? values[id] : FALLING;
        }
    }

    private static final EntityDataAccessor<BlockState> DATA_BLOCK =
            SynchedEntityData.defineId(MagneticBlockEntity.class, EntityDataSerializers.BLOCK_STATE);
    private static final EntityDataAccessor<Byte> DATA_MODE =
            SynchedEntityData.defineId(MagneticBlockEntity.class, EntityDataSerializers.BYTE);

    /** Half-size of the swept box, slightly inside the 1×1×1 block. */
    private static final double SWEEP_HALF = 0.49;

    /**
     * Only the UUID is saved; the cached player is rebuilt on demand by owner().
     */
    @Nullable private UUID ownerId;
    @Nullable private ServerPlayer ownerCache;
    /** True while the owner still steers the held block. */
    private boolean controlled;
    /**
     * Set by launch and read only by hitEntity, so a dropped block that was never launched deals
     * 0.
     */
    private float damage;
    /**
     * Counts ticks spent in tickFlight; launch and drop reset it, and past 1200 the block becomes
     * an item.
     */
    private int flightTicks;

    // Client-side interpolation target filled by lerpTo.
    private int lerpSteps;
    /**
     * Interpolation targets are only read while lerpSteps is above zero.
     */
    private double lerpX;
    private double lerpY;
    private double lerpZ;

    public MagneticBlockEntity(EntityType<? extends MagneticBlockEntity> type, Level level) {
        super(type, level);
        // With noPhysics set, the base entity does no collision of its own; every move here is a
        // direct setPos after a manual sweep.
        this.noPhysics = true;
    }

    /** Server-side: spawn a block already in the held state, centered at {@code center}. */
    public static MagneticBlockEntity spawnHeld(ServerPlayer owner, BlockState state, Vec3 center) {
        MagneticBlockEntity entity = new MagneticBlockEntity(ModEntities.MAGNETIC_BLOCK.get(), owner.level());
        entity.setBlockState(state);
        entity.ownerId = owner.getUUID();
        entity.ownerCache = owner;
        entity.controlled = true;
        // The entity position is the block's bottom, so a center at y 65.5 puts the entity at y
        // 65.0.
        entity.setPos(center.x, center.y - 0.5D, center.z);
        owner.level().addFreshEntity(entity);
        return entity;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // The iron block is only a default until spawnHeld or a loaded save sets the real state.
        builder.define(DATA_BLOCK, Blocks.IRON_BLOCK.defaultBlockState());
        builder.define(DATA_MODE, (byte) Mode.HELD.ordinal());
    }

    public BlockState getBlockState() {
        return this.entityData.get(DATA_BLOCK);
    }

    private void setBlockState(BlockState state) {
        this.entityData.set(DATA_BLOCK, state);
    }

    public Mode getMode() {
        return Mode.byId(this.entityData.get(DATA_MODE));
    }

    private void setMode(Mode mode) {
        this.entityData.set(DATA_MODE, (byte) mode.ordinal());
    }

    public boolean isHeld() {
        return getMode() == Mode.HELD;
    }

    /** The block's center — the entity position is at the bottom of the block. */
    public Vec3 getCenter() {
        return position().add(0.0D, 0.5D, 0.0D);
    }

    public boolean isOwnedBy(Player player) {
        // Returns false when no owner is recorded, because a non-null UUID never equals null.
        return player.getUUID().equals(this.ownerId);
    }

    /** Launch with {@code velocity}, dealing {@code damage} to the first entity hit. */
    public void launch(Vec3 velocity, float damage) {
        // Clearing control first means a later tick cannot steer the block again.
        this.controlled = false;
        this.damage = damage;
        this.flightTicks = 0;
        setDeltaMovement(velocity);
        // Switching to THROWN makes tick() use tickFlight, the only mode in which entities are
        // damaged.
        setMode(Mode.THROWN);
    }

    /** Release: detach from the aim and start falling (thrown flight continues as-is). */
    public void drop() {
        this.controlled = false;
        this.flightTicks = 0;
        // A block that is already THROWN stays THROWN, so it can still hit entities after being
        // released.
        if (getMode() == Mode.HELD) {
            setMode(Mode.FALLING);
        }
    }

    @Nullable
    private ServerPlayer owner() {
        // A removed player object is discarded and the UUID is looked up again, so a fresh player
        // object for the same owner is picked up.
        if (this.ownerCache != null && !this.ownerCache.isRemoved()) {
            return this.ownerCache;
        }
        this.ownerCache = null;
        // On the client, or when the owner is not in this level's player list, this yields null.
        if (this.ownerId != null && level() instanceof ServerLevel server
                && server.getPlayerByUUID(this.ownerId) instanceof ServerPlayer found) {
            this.ownerCache = found;
        }
        return this.ownerCache;
    }

    @Override
    public void tick() {
        super.tick();

        if (level().isClientSide) {
            if (this.lerpSteps > 0) {
                // Moves 1/steps of the remaining gap: with 3 steps it covers a third, then half
                // the rest, then all of it, landing on the target after exactly 3 ticks.
                double f = 1.0D / this.lerpSteps;
                setPos(getX() + (this.lerpX - getX()) * f,
                        getY() + (this.lerpY - getY()) * f,
                        getZ() + (this.lerpZ - getZ()) * f);
                this.lerpSteps--;
            }
            return;
        }

        // super.tick() can remove the entity, so the server logic stops here in that case.
        if (isRemoved()) {
            return;
        }
        // An air block has nothing to place or drop, so it is discarded without an item.
        if (getBlockState().isAir()) {
            // Nothing left to carry — quietly clean up.
            discard();
            return;
        }
        if (getMode() == Mode.HELD) {
            tickHeld();
        } else {
            tickFlight();
        }
    }

    /** Moves the block toward {@link MagManipRules#holdPoint}; drops it once control is lost. */
    private void tickHeld() {
        ServerPlayer owner = owner();
        // Losing control, the owner, their life or their dimension releases the block, which then
        // falls from the next tick.
        if (!this.controlled || owner == null || !owner.isAlive() || owner.level() != level()) {
            drop();
            return;
        }

        Vec3 eye = owner.getEyePosition();
        Vec3 look = owner.getViewVector(1.0F);
        // The wall probe reaches only 2 blocks; on a miss, NaN is passed to holdPoint instead of a
        // distance.
        Vec3 reachEnd = eye.add(look.scale(2.0D));
        BlockHitResult wall = level().clip(new ClipContext(
                eye, reachEnd, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));
        double wallDistance = wall.getType() == HitResult.Type.MISS
                ? Double.NaN : wall.getLocation().distanceTo(eye);

        Vec3 target = MagManipRules.holdPoint(eye, look, wallDistance);
        Vec3 velocity = MagManipRules.holdVelocity(getCenter(), target);
        // The velocity is kept as delta movement so that, if the block is released, it starts
        // falling with its last held motion.
        setDeltaMovement(velocity);
        setPos(getX() + velocity.x, getY() + velocity.y, getZ() + velocity.z);
    }

    private void tickFlight() {
        // The pre-increment means the 1201st flight tick is the one that turns the block into an
        // item.
        if (++this.flightTicks > 1200) {
            dropAsItem(getCenter());
            return;
        }

        Vec3 velocity = getDeltaMovement();
        Vec3 center = getCenter();
        double length = velocity.length();

        // Near-zero motion skips both sweeps; the block just moves and gains gravity.
        if (length > 1.0e-7D) {
            // Fused sweep: the closest impact along this tick's path wins, entity or block.
            BlockHitResult blockHit = sweepBlocks(center, velocity);
            // blockT is the hit's position along this tick's move as a fraction: velocity (2,0,0)
            // with a hit 0.5 ahead gives 0.5·2/4 = 0.25.
            double blockT = blockHit == null
                    ? Double.POSITIVE_INFINITY
                    : blockHit.getLocation().subtract(center).dot(velocity) / (length * length);

            if (getMode() == Mode.THROWN) {
                double[] entityT = {Double.POSITIVE_INFINITY};
                LivingEntity victim = sweepEntities(center, velocity, entityT);
                // Entity and block times share the same scale, and a tie goes to the entity.
                if (victim != null && entityT[0] <= blockT) {
                    // Negative times are clamped to 0 so the contact point never lies behind the
                    // start.
                    hitEntity(victim, center.add(velocity.scale(Math.max(0.0D, entityT[0]))));
                    return;
                }
            }
            if (blockHit != null) {
                land(blockHit);
                return;
            }
        }

        // Unobstructed flight: move the full velocity, then add 0.04 of downward speed per tick
        // with no drag.
        setPos(getX() + velocity.x, getY() + velocity.y, getZ() + velocity.z);
        setDeltaMovement(velocity.x, velocity.y - 0.04D, velocity.z);
    }

    /** Raycasts from the eight box corners and the center; the nearest block hit wins. */
    @Nullable
    private BlockHitResult sweepBlocks(Vec3 center, Vec3 velocity) {
        BlockHitResult best = null;
        double bestDist = Double.POSITIVE_INFINITY;
        // Bits 0, 1 and 2 of i choose the sign on x, y and z: i=0 is the all-negative corner, i=7
        // the all-positive one, and i=8 is the center.
        for (int i = 0; i < 9; i++) {
            Vec3 offset = i == 8 ? Vec3.ZERO : new Vec3(
                    (i & 1) == 0 ? -SWEEP_HALF : SWEEP_HALF,
                    (i & 2) == 0 ? -SWEEP_HALF : SWEEP_HALF,
                    (i & 4) == 0 ? -SWEEP_HALF : SWEEP_HALF);
            Vec3 from = center.add(offset);
            // An empty collision context is passed instead of this entity, so shape checks are
            // made without reference to the entity.
            BlockHitResult hit = level().clip(new ClipContext(from, from.add(velocity),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty()));
            if (hit.getType() == HitResult.Type.BLOCK) {
                // Distances are measured from each ray's own start, so all nine rays compare by
                // how far the box travels.
                double dist = hit.getLocation().distanceToSqr(from);
                if (dist < bestDist) {
                    bestDist = dist;
                    // Normalize the location back to the center line.
                    best = new BlockHitResult(hit.getLocation().subtract(offset),
                            hit.getDirection(), hit.getBlockPos(), hit.isInside());
                }
            }
        }
        return best;
    }

    @Nullable
    private LivingEntity sweepEntities(Vec3 center, Vec3 velocity, double[] outT) {
        ServerPlayer owner = owner();
        // The search box covers this tick's path plus one block of margin; exact tests follow
        // below.
        AABB search = getBoundingBox().expandTowards(velocity).inflate(1.0D);
        LivingEntity best = null;
        double lengthSqr = velocity.lengthSqr();
        for (Entity entity : level().getEntities(this, search, e -> canHit(e, owner))) {
            // Inflating the target by half a block lets the center line alone stand in for the
            // moving block's box when testing overlap.
            AABB box = entity.getBoundingBox().inflate(0.5D);
            double t;
            // An entity already overlapping the block counts as hit at time 0.
            if (box.contains(center)) {
                t = 0.0D;
            } else {
                Optional<Vec3> clip = box.clip(center, center.add(velocity));
                if (clip.isEmpty()) {
                    continue;
                }
                t = clip.get().subtract(center).dot(velocity) / lengthSqr;
            }
            // outT starts at positive infinity from the caller, so the earliest entity along the
            // path wins.
            if (t < outT[0]) {
                outT[0] = t;
                // The cast holds because canHit admits only LivingEntity instances.
                best = (LivingEntity) entity;
            }
        }
        return best;
    }

    /** Living, alive, pickable entities other than the owner; players only if the owner may harm them. */
    private static boolean canHit(Entity entity, @Nullable ServerPlayer owner) {
        if (!(entity instanceof LivingEntity) || !entity.isAlive() || entity.isSpectator()
                || !entity.isPickable() || entity == owner) {
            return false;
        }
        if (entity instanceof Player other) {
            // With no owner available, no player can be hit.
            return owner != null && ArcGenRules.canDamagePlayer(true, owner.canHarmPlayer(other));
        }
        return true;
    }

    private void hitEntity(LivingEntity victim, Vec3 contactCenter) {
        ServerPlayer owner = owner();
        // Without an owner, no damage is dealt, but the block still stops and falls.
        if (owner != null) {
            victim.hurt(damageSources().source(ModDamageTypes.MAG_MANIP, this, owner), this.damage);
        }
        // The block is placed at the contact point with zero speed and falls from there on
        // following ticks.
        setPos(contactCenter.x, contactCenter.y - 0.5D, contactCenter.z);
        setDeltaMovement(Vec3.ZERO);
        setMode(Mode.FALLING);
    }

    /** Impact: place the block in the first free candidate cell the owner may build in,
     *  otherwise drop it as an item. */
    private void land(BlockHitResult hit) {
        ServerLevel level = (ServerLevel) level();
        ServerPlayer owner = owner();
        MagManipSkill skill = Electromaster.MAG_MANIP.get();

        // With no owner, or an owner not allowed to modify the world, placement is skipped and the
        // block drops as an item.
        if (owner != null && skill.mayModifyWorld(owner)) {
            BlockPos hitPos = hit.getBlockPos();
            Direction face = hit.getDirection();
            for (MagManipRules.Cell cell : MagManipRules.placementCandidates(
                    new MagManipRules.Cell(hitPos.getX(), hitPos.getY(), hitPos.getZ()),
                    face.getStepX(), face.getStepY(), face.getStepZ())) {
                BlockPos pos = new BlockPos(cell.x(), cell.y(), cell.z());
                // The state is adjusted first because canSurvive and isUnobstructed depend on its
                // final shape.
                BlockState state = placeState(level, pos);
                if (level.isInWorldBounds(pos) && level.getBlockState(pos).canBeReplaced()
                        && state.canSurvive(level, pos)
                        && level.isUnobstructed(state, pos, CollisionContext.empty())
                        && MagManipSkill.mayPlaceAt(owner, pos)) {
                    if (place(level, owner, pos, state, face)) {
                        discard();
                        return;
                    }
                    // Only the first candidate passing every check is tried; if the place event
                    // vetoes it, the loop ends and the block drops as an item.
                    break;
                }
            }
        }
        dropAsItem(hit.getLocation());
    }

    private BlockState placeState(ServerLevel level, BlockPos pos) {
        // Connecting blocks take shapes that match their new neighbours, and a waterlogged
        // property follows whether water is at the cell.
        BlockState state = Block.updateFromNeighbourShapes(getBlockState(), level, pos);
        if (state.hasProperty(BlockStateProperties.WATERLOGGED)) {
            state = state.setValue(BlockStateProperties.WATERLOGGED,
                    level.getFluidState(pos).getType() == Fluids.WATER);
        }
        return state;
    }

    /** Standard placement sequence with the owner as placer, so the place event can veto it. */
    private static boolean place(ServerLevel level, ServerPlayer owner, BlockPos pos,
            BlockState state, Direction face) {
        // The snapshot is taken before setBlock so a veto can restore the cell's previous
        // contents.
        BlockSnapshot snapshot = BlockSnapshot.create(level.dimension(), level, pos);
        level.setBlock(pos, state, Block.UPDATE_ALL);
        if (EventHooks.onBlockPlace(owner, snapshot, face)) {
            snapshot.restore();
            return false;
        }
        level.gameEvent(owner, GameEvent.BLOCK_PLACE, pos);
        SoundType sound = state.getSoundType(level, pos, owner);
        // Volume is averaged with 1 and pitch scaled by 0.8: a volume of 0.5 plays at 0.75.
        level.playSound(null, pos, sound.getPlaceSound(), SoundSource.BLOCKS,
                (sound.getVolume() + 1.0F) / 2.0F, sound.getPitch() * 0.8F);
        return true;
    }

    private void dropAsItem(Vec3 at) {
        // Blocks without an item form give an empty stack here.
        ItemStack stack = new ItemStack(getBlockState().getBlock());
        if (stack.isEmpty()) {
            // No item form: the block is lost.
            BribeVan.LOGGER.warn("Magnet Manipulation: {} has no item form and could not be placed",
                    getBlockState());
        } else {
            ItemEntity item = new ItemEntity(level(), at.x, at.y, at.z, stack);
            // Zero speed keeps the item at the impact point instead of letting it scatter.
            item.setDeltaMovement(Vec3.ZERO);
            item.setDefaultPickUpDelay();
            level().addFreshEntity(item);
        }
        // The entity is discarded in both branches, so the block is never both an item and an
        // entity.
        discard();
    }

    @Override
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        // Position-only smoothing; rotation is ignored.
        this.lerpX = x;
        this.lerpY = y;
        this.lerpZ = z;
        // At least one step, so the client always reaches the received position.
        this.lerpSteps = Math.max(1, steps);
    }

    @Override
    public double lerpTargetX() {
        // While interpolating, the pending target is reported rather than the current position.
        return this.lerpSteps > 0 ? this.lerpX : getX();
    }

    @Override
    public double lerpTargetY() {
        return this.lerpSteps > 0 ? this.lerpY : getY();
    }

    @Override
    public double lerpTargetZ() {
        return this.lerpSteps > 0 ? this.lerpZ : getZ();
    }

    @Override
    public boolean isPickable() {
        // No hitbox: raycasts pass straight through.
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean isPushedByFluid() {
        return false;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // The argument is a squared distance, so this renders within 128 blocks.
        return distance < 128.0D * 128.0D;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        setBlockState(NbtUtils.readBlockState(level().holderLookup(Registries.BLOCK),
                tag.getCompound("block_state")));
        // A missing owner tag leaves the block ownerless, which rules out placement, damage and
        // player hits.
        this.ownerId = tag.hasUUID("owner") ? tag.getUUID("owner") : null;
        this.damage = tag.getFloat("damage");
        this.flightTicks = tag.getInt("flight_ticks");
        Mode mode = Mode.byId(tag.getByte("mode"));
        // A held block has no controller after a reload — it falls instead.
        setMode(mode == Mode.HELD ? Mode.FALLING : mode);
        // Control is never restored on load, matching the remap of HELD to FALLING above.
        this.controlled = false;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.put("block_state", NbtUtils.writeBlockState(getBlockState()));
        if (this.ownerId != null) {
            tag.putUUID("owner", this.ownerId);
        }
        tag.putFloat("damage", this.damage);
        tag.putInt("flight_ticks", this.flightTicks);
        // HELD is written as-is but read back as FALLING.
        tag.putByte("mode", (byte) getMode().ordinal());
    }
}
