package com.bribevan.entity;

import com.bribevan.registry.ModEntities;
import com.bribevan.registry.ModItems;

import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A thrown magnetic hook. In flight it falls slowly and faces along its velocity; hitting a mob
 * deals {@link #DAMAGE} and drops the hook as an item. On a block it sticks to the struck face for
 * good, with a 1x1 box Magnet Movement can aim at, until the block goes or a player hits it.
 */
public class MagHookEntity extends Entity {

    private static final double LAUNCH_SPEED = 2.0D;
    private static final float DAMAGE = 4.0F;
    private static final double GRAVITY = 0.05D;
    /** The stuck box's centre sits this far out from the face; the renderer draws the model's base there. */
    private static final double STUCK_OFFSET = 0.2D;
    private static final EntityDimensions STUCK_SIZE = EntityDimensions.fixed(1.0F, 1.0F);

    /** The block the hook sticks to; empty while it flies. */
    private static final EntityDataAccessor<Optional<BlockPos>> DATA_HOOK_POS =
            SynchedEntityData.defineId(MagHookEntity.class, EntityDataSerializers.OPTIONAL_BLOCK_POS);
    private static final EntityDataAccessor<Direction> DATA_SIDE =
            SynchedEntityData.defineId(MagHookEntity.class, EntityDataSerializers.DIRECTION);

    /** Not saved: a reloaded hook in flight may hit its thrower. */
    @Nullable
    private Entity owner;

    public MagHookEntity(EntityType<? extends MagHookEntity> type, Level level) {
        super(type, level);
        // Flight and sticking move the hook by setPos.
        this.noPhysics = true;
    }

    /** Server-side: throw a hook from the player's eyes along their look. */
    public static MagHookEntity launch(Player player) {
        Level level = player.level();
        MagHookEntity hook = new MagHookEntity(ModEntities.MAG_HOOK.get(), level);
        hook.owner = player;
        Vec3 eye = player.getEyePosition();
        hook.setPos(eye.x, eye.y - hook.getBbHeight() / 2.0F, eye.z);
        hook.setDeltaMovement(player.getLookAngle().scale(LAUNCH_SPEED));
        hook.turnToVelocity();
        level.addFreshEntity(hook);
        return hook;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_HOOK_POS, Optional.empty());
        builder.define(DATA_SIDE, Direction.UP);
    }

    public boolean isStuck() {
        return getHookPos() != null;
    }

    @Nullable
    public BlockPos getHookPos() {
        return this.entityData.get(DATA_HOOK_POS).orElse(null);
    }

    /** The face of {@link #getHookPos()} the hook sits on. */
    public Direction getStuckSide() {
        return this.entityData.get(DATA_SIDE);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        if (DATA_HOOK_POS.equals(key)) {
            refreshDimensions();
        }
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        return isStuck() ? STUCK_SIZE : super.getDimensions(pose);
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) {
            return;
        }
        if (isStuck()) {
            if (level().getBlockState(getHookPos()).isAir()) {
                dropAsItem();
            }
            return;
        }

        Vec3 velocity = getDeltaMovement();
        Vec3 from = position().add(0.0D, getBbHeight() / 2.0D, 0.0D);
        Vec3 to = from.add(velocity);
        BlockHitResult block = level().clip(new ClipContext(from, to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (block.getType() != HitResult.Type.MISS) {
            to = block.getLocation();
        }
        // Only mobs in front of the block hit count.
        EntityHitResult mob = ProjectileUtil.getEntityHitResult(level(), this, from, to,
                getBoundingBox().expandTowards(velocity).inflate(1.0D), this::canHit);
        if (mob != null) {
            mob.getEntity().hurt(damageSources().thrown(this, owner), DAMAGE);
            dropAsItem();
        } else if (block.getType() != HitResult.Type.MISS) {
            stick(block);
        } else {
            setPos(getX() + velocity.x, getY() + velocity.y, getZ() + velocity.z);
            setDeltaMovement(velocity.x, velocity.y - GRAVITY, velocity.z);
            turnToVelocity();
        }
    }

    private boolean canHit(Entity entity) {
        return entity instanceof LivingEntity && entity != owner && entity.isAlive()
                && entity.isPickable() && !entity.isSpectator();
    }

    /** Same angles as a look: yaw 0 faces +Z, negative pitch points up. */
    private void turnToVelocity() {
        Vec3 v = getDeltaMovement();
        setYRot((float) (Mth.atan2(-v.x, v.z) * Mth.RAD_TO_DEG));
        setXRot((float) (-Mth.atan2(v.y, v.horizontalDistance()) * Mth.RAD_TO_DEG));
    }

    private void stick(BlockHitResult hit) {
        Direction side = hit.getDirection();
        setDeltaMovement(Vec3.ZERO);
        this.entityData.set(DATA_SIDE, side);
        this.entityData.set(DATA_HOOK_POS, Optional.of(hit.getBlockPos()));
        // Placed after the stuck state has given the hook its 1x1 box.
        Vec3 center = hit.getLocation().add(side.getStepX() * STUCK_OFFSET, side.getStepY() * STUCK_OFFSET,
                side.getStepZ() * STUCK_OFFSET);
        setPos(center.x, center.y - getBbHeight() / 2.0D, center.z);
    }

    private void dropAsItem() {
        ItemEntity item = new ItemEntity(level(), getX(), getY(), getZ(),
                new ItemStack(ModItems.MAG_HOOK.get()));
        item.setDefaultPickUpDelay();
        level().addFreshEntity(item);
        discard();
    }

    @Override
    public boolean isPickable() {
        // Only a stuck hook can be aimed at and hit.
        return isStuck();
    }

    /** A player's hit takes the hook down as an item instead of attacking it. */
    @Override
    public boolean skipAttackInteraction(Entity attacker) {
        if (attacker instanceof Player && !level().isClientSide && isAlive()) {
            dropAsItem();
        }
        return attacker instanceof Player;
    }

    @Override
    public boolean isPushedByFluid() {
        return false;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.contains("hook_pos")) {
            this.entityData.set(DATA_SIDE, Direction.from3DDataValue(tag.getByte("side")));
            this.entityData.set(DATA_HOOK_POS, Optional.of(BlockPos.of(tag.getLong("hook_pos"))));
        }
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        BlockPos pos = getHookPos();
        if (pos != null) {
            tag.putLong("hook_pos", pos.asLong());
            tag.putByte("side", (byte) getStuckSide().get3DDataValue());
        }
    }
}
