package com.bribevan.ability.develop;

/**
 * The three developer variants. Each defines the per-stim cadence, the maximum
 * skill level it can teach, the synchronization rate, the energy one stim
 * consumes, and its onboard energy parameters.
 *
 * <pre>
 * PORTABLE   ticksPerStim 26  maxSkillLevel 2  syncRate 0.3  perStim 750  cap 10000   bw  50
 * NORMAL     ticksPerStim 21  maxSkillLevel 3  syncRate 0.7  perStim 700  cap 50000   bw 100
 * ADVANCED   ticksPerStim 16  maxSkillLevel 5  syncRate 1.0  perStim 600  cap 200000  bw 300
 * </pre>
 */
public enum DeveloperType {
    /**
     * Declaration order matters: minimumFor returns the first match, and byOrdinal maps synced
     * ordinals back, so keep these ordered cheapest first with rising maxSkillLevel.
     */
    PORTABLE(26, 2, 0.3f, 750, 10_000, 50),
    NORMAL(21, 3, 0.7f, 700, 50_000, 100),
    ADVANCED(16, 5, 1.0f, 600, 200_000, 300);

    private final int ticksPerStim;
    private final int maxSkillLevel;
    private final float syncRate;
    private final int energyPerStim;
    private final int energyCapacity;
    private final int energyBandwidth;

    DeveloperType(int ticksPerStim, int maxSkillLevel, float syncRate, int energyPerStim,
                  int energyCapacity, int energyBandwidth) {
        this.ticksPerStim = ticksPerStim;
        this.maxSkillLevel = maxSkillLevel;
        this.syncRate = syncRate;
        this.energyPerStim = energyPerStim;
        this.energyCapacity = energyCapacity;
        this.energyBandwidth = energyBandwidth;
    }

    public int ticksPerStim() {
        return ticksPerStim;
    }

    public int maxSkillLevel() {
        return maxSkillLevel;
    }

    /** Whether this developer can teach (level up) a skill at the given level. */
    public boolean canTeach(int skillLevel) {
        // Inclusive, so NORMAL teaches any level up to and including 3.
        return skillLevel <= maxSkillLevel;
    }

    public float syncRate() {
        return syncRate;
    }

    /** Energy one stim of development consumes. */
    public int energyPerStim() {
        return energyPerStim;
    }

    /** Total energy a task of {@code stims} stims consumes. */
    public int energyForStims(int stims) {
        // PORTABLE at 4 stims needs 750 × 4 = 3000.
        return energyPerStim * stims;
    }

    public int energyCapacity() {
        return energyCapacity;
    }

    public int energyBandwidth() {
        return energyBandwidth;
    }

    /**
     * The cheapest developer whose {@link #maxSkillLevel} can teach
     * {@code skillLevel}; throws if none can.
     */
    public static DeveloperType minimumFor(int skillLevel) {
        // Declaration order makes the first match the cheapest. For example, minimumFor(3) returns
        // NORMAL and minimumFor(6) throws.
        for (DeveloperType type : values()) {
            if (type.canTeach(skillLevel)) {
                return type;
            }
        }
        throw new IllegalArgumentException("No developer can teach level " + skillLevel);
    }

    /** Lookup by ordinal, falling back to PORTABLE for out-of-range values. */
    public static DeveloperType byOrdinal(int ordinal) {
        DeveloperType[] values = values();
        // Out-of-range values fall back to the first constant, PORTABLE, instead of throwing.
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : PORTABLE;
    }
}
