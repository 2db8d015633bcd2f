package com.bribevan.entity;

/**
 * The coin's ballistic flight above its thrower, computed deterministically from one number --
 * the starting speed -- under a constant gravity of {@link #GRAVITY} blocks/tick^2.
 *
 * <p>Progress runs from 0 at launch to 0.5 at the apex (by speed lost) and on to 1 at landing
 * (by distance fallen). The catch window opens once progress passes {@link #WINDOW_PROGRESS}
 * and lasts until the tick before landing.
 *
 * <p>The simulation stops after {@link #MAX_TICKS} ticks if the coin hasn't landed by then.
 */
public final class CoinFlight
{

    public static final double BASE_SPEED = 0.92;
    public static final double GRAVITY = 0.06;
    /** Normalized flight progress past which the catch window opens. */
    public static final double WINDOW_PROGRESS = 0.70;
    /** Upper bound on the number of simulated flight ticks. */
    public static final int MAX_TICKS = 120;

    private final int landingTick;
    private final int firstWindowTick;
    private final double peak;
    private final double[] height;
    private final double[] progress;

    public CoinFlight(double baseSpeed)
    {
        // Indices 1..MAX_TICKS hold ticks. Index 0 goes unused because age <= 0 is answered
        // directly.
        double[] h = new double[MAX_TICKS + 2];
        double[] p = new double[MAX_TICKS + 2];
        double[] v = new double[MAX_TICKS + 2];

        double y = 0.0;
        double vel = baseSpeed;
        double apex = 0.0;
        // If the coin never drops below the hand, it counts as landed at MAX_TICKS.
        int landing = MAX_TICKS;
        // Example at 0.92: speed turns negative at tick 16. Apex is 6.6 at tick 15, landing at
        // tick 30 with y = -0.3.
        for (int t = 1; t <= MAX_TICKS; t++)
        {
            vel -= GRAVITY;
            y += vel;
            h[t] = y;
            v[t] = vel;
            apex = Math.max(apex, y);
            if (y < 0.0 && vel < 0.0)
            {
                landing = t;
                break;
            }
        }

        // If progress never passes 0.7, firstWindowTick stays above lastWindowTick, and only
        // tolerance can open the window.
        int windowStart = landing;
        for (int t = 1; t < landing; t++)
        {
            double pt;
            if (v[t] > 0.0)
            {
                // Rising half: upward speed lost relative to the base speed, over [0, 0.5].
                pt = (baseSpeed - v[t]) / baseSpeed * 0.5;
            }
            else if (apex <= 0.0)
            {
                // Progress is 1, so the window opens at tick 1.
                pt = 1.0; // never rose above the hand
            }
            else
            {
                // Falling half: the fraction of the way down this is, over [0.5, 1].
                pt = Math.min(1.0, 0.5 + (apex - h[t]) / apex * 0.5);
            }
            // Progress should not go negative; this clamps it to 0.
            p[t] = Math.max(0.0, pt);
            // At 0.92 the first tick past 0.7 is 25, at height 3.5, so the window is 25..29.
            if (windowStart == landing && p[t] > WINDOW_PROGRESS)
            {
                windowStart = t;
            }
        }

        this.landingTick = landing;
        this.firstWindowTick = windowStart;
        this.peak = apex;
        this.height = h;
        this.progress = p;
    }

    public int landingTick()
    {
        return landingTick;
    }

    public int firstWindowTick()
    {
        return firstWindowTick;
    }

    public int lastWindowTick()
    {
        return landingTick - 1;
    }

    /** Apex height above the thrower's hand, in blocks. */
    public double peak()
    {
        return peak;
    }

    public double heightAt(int age)
    {
        if (age <= 0)
        {
            return 0.0;
        }
        // Ages past landing keep the landing height, slightly below the hand.
        return height[Math.min(age, landingTick)];
    }

    /** 0.0 leaving the hand -> 1.0 back in it; exactly 1.0 from {@code landingTick} on. */
    public double progressAt(int age)
    {
        if (age <= 0)
        {
            return 0.0;
        }
        if (age >= landingTick)
        {
            return 1.0;
        }
        return progress[age];
    }

    /**
     * Whether the catch window is open at {@code age}. The upper edge can be extended by
     * {@code toleranceTicks} past {@link #lastWindowTick()}.
     */
    public boolean inWindow(int age, int toleranceTicks)
    {
        // Negative tolerance is treated as 0; it never narrows the window.
        return age >= firstWindowTick && age <= lastWindowTick() + Math.max(0, toleranceTicks);
    }
}
