package com.bribevan.ability.meltdowner;

/**
 * Timed mark on an entity, with a rate.
 */
public final class MdMark {

    private int ticks;
    /**
     * Defaults to rate 1 with zero ticks, which is inactive.
     */
    private float rate = 1f;

    public MdMark() {
    }

    public MdMark(int ticks, float rate) {
        this.ticks = ticks;
        this.rate = rate;
    }

    public int ticks() {
        return ticks;
    }

    public float rate() {
        return rate;
    }

    public boolean isActive() {
        return ticks > 0;
    }

    /** Advances one tick; returns whether the mark is still active. */
    boolean tickDown() {
        // Never goes below zero; starting from 1 this call returns false.
        if (ticks > 0) {
            ticks--;
        }
        return ticks > 0;
    }
}
