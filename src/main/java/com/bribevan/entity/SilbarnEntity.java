package com.bribevan.entity;

import com.bribevan.registry.ModEntities;
import com.bribevan.registry.ModItems;
import com.bribevan.registry.ModSounds;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A thrown Silbarn, simulated on the server: it flies with drag and delayed gravity (see
 * {@link SilbarnFlight}), breaks when it touches a block, and is removed ten ticks after it is
 * hit or consumed.
 */
public class SilbarnEntity extends Entity {

    /**
     * Synced so clients can spawn fragments and drop the barn from picking once it is hit.
     */
    private static final EntityDataAccessor<Boolean> DATA_HIT =
            SynchedEntityData.defineId(SilbarnEntity.class, EntityDataSerializers.BOOLEAN);

    /** Extra margin on the barn's box for the aim raycast. */
    public static final double AIM_MARGIN = 0.30D;

    /**
     * −1 means no removal scheduled.
     */
    private int removeAtTick = -1;
    /**
     * Client-only guard so fragments spawn at most once, even if the hit flag is synced again.
     */
    private boolean hitHandled;

    public SilbarnEntity(EntityType<? extends SilbarnEntity> type, Level level) {
        super(type, level);
    }

    /** Server-side: spawn a barn flying where the player is looking. */
    public static SilbarnEntity launch(Player player) {
        Level level = player.level();
        SilbarnEntity barn = new SilbarnEntity(ModEntities.SILBARN.get(), level);
        Vec3 eye = player.getEyePosition();
        // Centers the barn's box on the eye height.
        barn.setPos(eye.x, eye.y - barn.getBbHeight() / 2.0F, eye.z);
        barn.setDeltaMovement(player.getLookAngle().scale(SilbarnFlight.LAUNCH_SPEED));
        barn.setYRot(player.getYHeadRot());
        level.addFreshEntity(barn);
        return barn;
    }

    /** The usable barn aimed at, within {@code range}: the closest hit among barns and blocks wins. */
    @Nullable
    public static SilbarnEntity findLookedAt(Player player, double range) {
        Level level = player.level();
        Vec3 from = player.getEyePosition();
        Vec3 to = from.add(player.getViewVector(1.0F).scale(range));
        // With no block in the way, any barn within range qualifies; a block hit caps the
        // distance.
        double blockDist = range * range;
        HitResult block = level.clip(new ClipContext(from, to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        if (block.getType() != HitResult.Type.MISS) {
            blockDist = block.getLocation().distanceToSqr(from);
        }
        List<SilbarnEntity> candidates = level.getEntitiesOfClass(SilbarnEntity.class,
                new AABB(from, to).inflate(1.0D), SilbarnEntity::isUsable);
        SilbarnEntity best = null;
        double bestDist = Double.MAX_VALUE;
        for (SilbarnEntity barn : candidates) {
            Optional<Vec3> hit = barn.getBoundingBox().inflate(AIM_MARGIN).clip(from, to);
            if (hit.isPresent()) {
                double dist = hit.get().distanceToSqr(from);
                // Squared distances are compared; a barn exactly at the block distance still
                // counts.
                if (dist < bestDist && dist <= blockDist) {
                    bestDist = dist;
                    best = barn;
                }
            }
        }
        return best;
    }

    public boolean isUsable() {
        return isAlive() && !isHit();
    }

    public boolean isHit() {
        return this.entityData.get(DATA_HIT);
    }

    public Vec3 getCenter() {
        return getBoundingBox().getCenter();
    }

    /** Server-side: mark the barn as used; false if it already was or on the client. */
    public boolean consume() {
        // A second call returns false, so the removal timer and sound fire only once.
        if (!level().isClientSide && isUsable()) {
            markHit(true);
            return true;
        }
        return false;
    }

    /** Server-side: break the barn, same as consuming it. */
    public void shatter() {
        // Shattering uses the heavy sound, the same as consuming.
        consume();
    }

    private void markHit(boolean heavy) {
        this.entityData.set(DATA_HIT, true);
        this.removeAtTick = this.tickCount + SilbarnFlight.REMOVE_DELAY;
        level().playSound(null, getX(), getY(), getZ(),
                heavy ? ModSounds.SILBARN_HEAVY.get() : ModSounds.SILBARN_LIGHT.get(),
                SoundSource.NEUTRAL, 0.5F, 1.0F);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_HIT, false);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        if (DATA_HIT.equals(key) && level().isClientSide && isHit() && !this.hitHandled) {
            this.hitHandled = true;
            spawnFragments();
        }
    }

    /** Client-side: a spray of item particles when the barn breaks. */
    private void spawnFragments() {
        ItemParticleOption particle = new ItemParticleOption(ParticleTypes.ITEM,
                new ItemStack(ModItems.SILBARN.get()));
        // Between 18 and 26 particles.
        int count = 18 + this.random.nextInt(9);
        Vec3 c = getCenter();
        for (int i = 0; i < count; i++) {
            // Normalized Gaussian samples give directions spread evenly over the sphere.
            Vec3 dir = new Vec3(this.random.nextGaussian(), this.random.nextGaussian(),
                    this.random.nextGaussian()).normalize();
            // Speed 0.08–0.18, plus 0.20 upward.
            double speed = 0.08D + this.random.nextDouble() * 0.10D;
            level().addParticle(particle, c.x, c.y, c.z,
                    dir.x * speed, dir.y * speed + 0.20D, dir.z * speed);
        }
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) {
            return;
        }

        // Hit → removed ten ticks later.
        if (this.removeAtTick >= 0 && this.tickCount >= this.removeAtTick) {
            discard();
            return;
        }
        // Lifetime limit, and barns that fall out of the world.
        if (this.tickCount > SilbarnFlight.MAX_LIFETIME
                || getY() < level().getMinBuildHeight() - 16) {
            discard();
            return;
        }

        Vec3 v = getDeltaMovement();
        setDeltaMovement(SilbarnFlight.nextHorizontalVelocity(v.x),
                SilbarnFlight.nextVerticalVelocity(v.y, this.tickCount),
                SilbarnFlight.nextHorizontalVelocity(v.z));
        // Full block collision; touching a block breaks the barn.
        move(MoverType.SELF, getDeltaMovement());

        // Only the first collision schedules removal and plays the light sound.
        if (!isHit() && (this.horizontalCollision || this.verticalCollision)) {
            markHit(false);
        }
    }

    @Override
    public boolean isPickable() {
        // Only usable barns take part in the look-raycast.
        return isUsable();
    }

    @Override
    public boolean isNoGravity() {
        // Gravity is applied by SilbarnFlight, not by vanilla.
        return true;
    }

    @Override
    public boolean isPushedByFluid() {
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        // Never saved with the chunk.
        return false;
    }

    /** Egg-throw sound at the player, with a slightly random pitch. */
    public static void playThrowSound(Player player) {
        // Pitch ranges from about 0.33 to 0.5.
        float pitch = 0.4F / (player.getRandom().nextFloat() * 0.4F + 0.8F);
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.EGG_THROW, SoundSource.PLAYERS, 0.5F, pitch);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {}

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {}
}
