package com.bribevan.entity;

import com.bribevan.registry.ModEntities;
import com.bribevan.registry.ModItems;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * A tossed coin that flies straight up above its owner and falls back down, following the
 * deterministic profile in {@link CoinFlight}.
 *
 * Owner, launch speed and base Y are synced, so both sides compute the same position from
 * {@code tickCount} and the shared profile.
 *
 * Once {@link #consume()} has been called the coin will not refund itself. Any other removal
 * on the server of a coin spawned with {@code refundOnEnd} gives a coin item back to the owner
 * through {@link #giveBack()}.
 */
public class CoinEntity extends Entity
{

    /**
     * Ticks past {@link CoinFlight#landingTick()} the coin keeps existing before discarding
     * itself.
     */
    public static final int QTE_TOLERANCE_TICKS = 4;

    /** Marker sits about a block above the thrower, roughly where it leaves their hand. */
    public static final double HAND_HEIGHT = 1.0;

    /**
     * Synced so the client can read the owner too and make the coin follow their X/Z in tick().
     */
    private static final EntityDataAccessor<Optional<UUID>> DATA_OWNER =
            SynchedEntityData.defineId(CoinEntity.class, EntityDataSerializers.OPTIONAL_UUID);
    /**
     * The launch speed this coin was thrown with -- synced so the client computes the same
     * flight profile the server did (the profile is a pure function of this one float).
     */
    private static final EntityDataAccessor<Float> DATA_SPEED =
            SynchedEntityData.defineId(CoinEntity.class, EntityDataSerializers.FLOAT);
    /**
     * The Y the flight height is measured from (owner's Y at spawn plus hand height), synced
     * so both sides place the coin at the same height.
     */
    private static final EntityDataAccessor<Float> DATA_BASE_Y =
            SynchedEntityData.defineId(CoinEntity.class, EntityDataSerializers.FLOAT);

    /** Cache of the deterministic flight profile; rebuilt lazily in {@link #flight()}. */
    private CoinFlight flight;
    /**
     * NaN never equals a synced float, so the first flight() call always builds a profile.
     */
    private float flightSpeed = Float.NaN;

    /**
     * Set only by spawn(); cleared in remove() before refunding, so one coin refunds at most once.
     */
    private boolean refundOnEnd;
    /**
     * Set only by consume(); blocks both the refund and the catch window.
     */
    private boolean consumed;
    /**
     * Plain field, not synced, so each side tracks its own value.
     */
    private boolean attemptSpent;

    public CoinEntity(EntityType<? extends CoinEntity> type, Level level)
    {
        super(type, level);
        // Position comes from the flight profile, so skip collision handling.
        this.noPhysics = true;
    }

    /**
     * Spawns a fresh coin flicking up from {@code owner}'s hand. {@code refundOnEnd} makes
     * the coin pop back into the owner's inventory if it's later removed instead of
     * consumed.
     */
    public static CoinEntity spawn(Player owner, boolean refundOnEnd)
    {
        Level level = owner.level();
        CoinEntity coin = new CoinEntity(ModEntities.COIN.get(), level);
        // Flight heights are measured from here, one block above the owner's feet at the moment of
        // the throw.
        double baseY = owner.getY() + HAND_HEIGHT;
        coin.entityData.set(DATA_OWNER, Optional.of(owner.getUUID()));
        coin.entityData.set(DATA_BASE_Y, (float) baseY);
        // Launch speed adds the owner's vertical motion, clamped to [-0.1, 0.6].
        double speed = CoinFlight.BASE_SPEED
                + Math.max(-0.1, Math.min(0.6, owner.getDeltaMovement().y));
        // The clamp keeps launch speed within [0.82, 1.52]. A player moving upward throws higher,
        // one falling throws lower.
        coin.entityData.set(DATA_SPEED, (float) speed);
        coin.refundOnEnd = refundOnEnd;
        // Start at height 0 of the profile so the first tick does not jump.
        coin.setPos(owner.getX(), baseY, owner.getZ());
        level.addFreshEntity(coin);
        return coin;
    }

    /** An active coin owned by {@code player} near them, or null if there isn't one. */
    @Nullable
    public static CoinEntity findActive(Player player)
    {
        List<CoinEntity> coins = player.level().getEntitiesOfClass(
                CoinEntity.class, player.getBoundingBox().inflate(4.0, 16.0, 4.0),
                c -> c.isAlive() && c.isOwnedBy(player));
        // With several matches, the first one the world query returns wins.
        return coins.isEmpty() ? null : coins.get(0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder)
    {
        builder.define(DATA_OWNER, Optional.empty());
        // Matches CoinFlight.BASE_SPEED, so a client that has not yet received the real speed
        // still builds the standard profile.
        builder.define(DATA_SPEED, 0.92F);
        builder.define(DATA_BASE_Y, 0.0F);
    }

    /**
     * The synced launch speed drives this coin's entire flight. Rebuilds the cached profile
     * whenever the synced value changes, so a late-arriving speed still produces the correct
     * flight.
     */
    public CoinFlight flight()
    {
        float speed = entityData.get(DATA_SPEED);
        // A changed synced speed, e.g. one arriving after the first tick, replaces the cached
        // profile.
        if (flight == null || speed != flightSpeed)
        {
            flightSpeed = speed;
            flight = new CoinFlight(flightSpeed);
        }
        return flight;
    }

    public boolean isOwnedBy(Player player)
    {
        return entityData.get(DATA_OWNER).map(id -> id.equals(player.getUUID())).orElse(false);
    }

    @Nullable
    public Player getOwner()
    {
        return entityData.get(DATA_OWNER).map(level()::getPlayerByUUID).orElse(null);
    }

    public int getAge()
    {
        return tickCount;
    }

    /** 0.0 leaving the hand -> 1.0 back in it; see {@link CoinFlight#progressAt}. */
    public float getProgress()
    {
        return (float) flight().progressAt(tickCount);
    }

    public boolean isFlying()
    {
        // With the base speed this is true for ages 0 to 29, since landing is tick 30.
        return tickCount < flight().landingTick();
    }

    public boolean isInQteWindow()
    {
        return isInQteWindow(0);
    }

    /**
     * Like {@link #isInQteWindow()}, but extends the upper edge by {@code toleranceTicks}.
     */
    public boolean isInQteWindow(int toleranceTicks)
    {
        // A consumed coin stays out of the window even if isAlive() has not caught up yet.
        return isAlive() && !consumed && flight().inWindow(tickCount, toleranceTicks);
    }

    /** True once {@link #spendAttempt()} has been called. */
    public boolean isAttemptSpent()
    {
        return attemptSpent;
    }

    public void spendAttempt()
    {
        attemptSpent = true;
    }

    /** Marks this coin as intentionally spent so {@link #remove} won't refund it. */
    public void consume()
    {
        consumed = true;
        discard();
    }

    /** Height above the thrower's hand, in blocks. */
    public double getHeightAboveHand()
    {
        return flight().heightAt(tickCount);
    }

    @Override
    public void tick()
    {
        super.tick();
        Player owner = getOwner();

        // Only the server discards. With the base speed the coin lives until age 34, landing at 30
        // plus 4 ticks. Losing the owner, death or a dimension change also ends it.
        if (!level().isClientSide
                && (owner == null || !owner.isAlive() || owner.isRemoved()
                    || owner.level() != level()
                    || tickCount >= flight().landingTick() + QTE_TOLERANCE_TICKS))
        {
            discard();
            return;
        }

        // X/Z follow the owner; Y is the synced launch base plus the shared flight profile.
        double x = owner != null ? owner.getX() : getX();
        double z = owner != null ? owner.getZ() : getZ();
        // On the client the owner can be null; the coin then keeps its own X/Z and still follows
        // the profile in Y.
        setPos(x, entityData.get(DATA_BASE_Y) + flight().heightAt(tickCount), z);
    }

    /**
     * Refunds the coin once on the server when it is removed without having been consumed.
     */
    @Override
    public void remove(RemovalReason reason)
    {
        // The isRemoved() check stops a second remove() call from refunding again.
        if (!level().isClientSide && !consumed && refundOnEnd && !isRemoved())
        {
            refundOnEnd = false;
            giveBack();
        }
        // The refund runs first, while the coin is not yet marked removed.
        super.remove(reason);
    }

    /**
     * Gives a coin back to the owner -- their main hand if empty, then the rest of their
     * inventory, then a world item drop as a last resort.
     */
    private void giveBack()
    {
        ItemStack coin = new ItemStack(ModItems.COIN.get());
        Player owner = getOwner();
        if (owner != null && owner.isAlive())
        {
            if (owner.getMainHandItem().isEmpty())
            {
                owner.setItemInHand(InteractionHand.MAIN_HAND, coin);
                return;
            }
            // add() shrinks the stack by what fit; an emptied stack means the coin went in.
            owner.getInventory().add(coin);
            if (coin.isEmpty())
            {
                return;
            }
        }
        // Any remainder, or the whole coin when the owner is missing or dead, drops as an item. It
        // drops at the owner if present, otherwise at the coin.
        double x = owner != null ? owner.getX() : getX();
        double y = owner != null ? owner.getY() + 0.6 : getY();
        double z = owner != null ? owner.getZ() : getZ();
        level().addFreshEntity(new ItemEntity(level(), x, y, z, coin));
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) { }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) { }
}
