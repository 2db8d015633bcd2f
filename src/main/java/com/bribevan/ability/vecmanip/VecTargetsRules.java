/*
 * Plain decision rules for which entities the vector field affects and how hard each is to handle,
 * working from simple facts instead of game objects.
 */
package com.bribevan.ability.vecmanip;

import javax.annotation.Nullable;

public final class VecTargetsRules {


    /**
     * A squared speed of 0.0025 is 0.05 blocks per tick; anything slower is STILL.
     */
    public static final double MIN_SPEED_SQR = 0.0025;

    public static final float DEFAULT_DIFFICULTY = 1.0F;
    public static final float MIN_DIFFICULTY = 0.05F;
    public static final float MAX_DIFFICULTY = 10.0F;

    private VecTargetsRules() {
    }

    public enum Verdict {
        LIVING,
        EXCLUDED,
        OWN,
        MARKED,
        STILL,
        NOT_PROJECTILE,
        AFFECTED;

        public boolean affected() {
            return this == AFFECTED;
        }
    }

    public record Facts(boolean living, boolean excluded, boolean ownProjectile,
            boolean marked, double speedSqr, boolean projectile, boolean affectedExtra) {
    }

    /**
     * The first matching check wins, so an excluded living entity reports LIVING and a moving
     * marked arrow reports MARKED; only moving projectiles or AFFECTED_EXTRA types that pass every
     * earlier check are AFFECTED.
     */
    public static Verdict classify(Facts f) {
        if (f.living()) return Verdict.LIVING;
        if (f.excluded()) return Verdict.EXCLUDED;
        if (f.ownProjectile()) return Verdict.OWN;
        if (f.marked()) return Verdict.MARKED;
        if (f.speedSqr() < MIN_SPEED_SQR) return Verdict.STILL;
        if (!f.projectile() && !f.affectedExtra()) return Verdict.NOT_PROJECTILE;
        return Verdict.AFFECTED;
    }

    /**
     * Null and NaN fall back to 1.0; otherwise 25 clamps to 10 and 0 clamps to 0.05.
     */
    public static float clampDifficulty(@Nullable Float difficulty) {
        if (difficulty == null || difficulty.isNaN()) {
            return DEFAULT_DIFFICULTY;
        }
        return Math.clamp(difficulty, MIN_DIFFICULTY, MAX_DIFFICULTY);
    }
}
