package com.bribevan.ability.electromaster;

import com.bribevan.energy.DirectChargeable;

import javax.annotation.Nullable;

import net.neoforged.neoforge.energy.IEnergyStorage;

/**
 * Pure charging rules shared by the level-up formula and the per-tick transfer logic.
 * Direct block-entity charging is preferred over energy capabilities.
 */
public final class ChargingRules {
    private ChargingRules() {
    }

    static float lerp(float from, float to, float t) {
        return from + (to - from) * t;
    }

    /** Instantaneous overload added when the skill is triggered. */
    public static float overloadCost(float exp) {
        return lerp(65f, 48f, exp);
    }

    /** CP drained each tick while held. */
    public static float cpPerTick(float exp) {
        // Drain rises with mastery: 3 CP per tick at 0, 5 at 0.5, 7 at 1.
        return lerp(3f, 7f, exp);
    }

    /** Energy pushed into the target each tick (15-35, floored). */
    public static int chargePerTick(float exp) {
        // Mastery 0.5 gives 25; mastery 0.3 gives 21.
        return (int) Math.floor(lerp(15f, 35f, exp));
    }

    /** Mastery gain for one tick, by whether the beam is effectively coupled. */
    public static float expGain(boolean effective) {
        // At 20 ticks per second, a coupled second earns 0.002 mastery and an idle one 0.0006.
        return effective ? EXP_EFFECTIVE : EXP_IDLE;
    }

    // ---- capability checks -----------------------------------------------------------------

    /** Whether an item/block energy holder can accept charge: present and accepting receivers. */
    public static boolean isChargeable(@Nullable IEnergyStorage storage) {
        // A missing holder and one that refuses input both count as not chargeable.
        return storage != null && storage.canReceive();
    }

    /**
     * Charges a present holder, reporting whether the beam is effectively coupled this tick. Use
     * the direct-target method below for a block-entity receiver.
     */
    public static boolean charge(@Nullable IEnergyStorage storage, int amount) {
        // Coupling depends only on canReceive, not on how much energy the holder actually
        // accepted.
        return chargeStorage(storage, amount);
    }

    /** Charges a custom block-entity receiver directly; always counts as coupled. */
    public static boolean chargeDirect(DirectChargeable target, int amount) {
        // Non-positive amounts skip the transfer, but the target still counts as coupled.
        if (amount > 0) {
            target.chargeDirect(amount, false);
        }
        return true;
    }

    /** Inserts up to {@code amount} FE into a present holder that accepts it. */
    private static boolean chargeStorage(@Nullable IEnergyStorage storage, int amount) {
        if (!isChargeable(storage)) {
            return false;
        }
        if (amount > 0) {
            // false performs the insert rather than simulating it; the accepted amount is ignored.
            storage.receiveEnergy(amount, false);
        }
        return true;
    }

    /** Range of the aim trace in blocks. */
    public static final float RANGE = 15.0f;
    /** Mastery gained per tick when the beam couples to a chargeable target. */
    public static final float EXP_EFFECTIVE = 0.0001f;
    /** Mastery gained on an idle tick. */
    public static final float EXP_IDLE = 0.00003f;
}
