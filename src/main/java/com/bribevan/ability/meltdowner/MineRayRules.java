package com.bribevan.ability.meltdowner;

/**
 * Static rules for the mine ray variants (basic / expert / luck) —
 * a sustained ray that mines the aimed-at block.
 * <p>
 * Parameters are linear interpolations across [exp0=0, exp5=1]. Variants differ by the
 * table below: range, whether blocks needing better than an iron tool can be mined,
 * and the fortune level of the tool used for drops.
 */
public final class MineRayRules {

    /**
     * Constructor pairs are given as exp 0 value then exp 5 value, in this order: CP per tick,
     * overload, cooldown, speed.
     */
    public enum Variant {
        BASIC("mine_ray_basic", 10.0D, false, 0, 0.0005F,
                12.0F, 7.0F, 200.0F, 150.0F, 40.0F, 20.0F, 0.2F, 0.4F),
        EXPERT("mine_ray_expert", 20.0D, true, 0, 0.0003F,
                25.0F, 15.0F, 300.0F, 200.0F, 60.0F, 30.0F, 0.5F, 1.0F),
        LUCK("mine_ray_luck", 20.0D, true, 3, 0.0003F,
                50.0F, 35.0F, 350.0F, 300.0F, 60.0F, 30.0F, 0.5F, 1.0F);

        /** Identifier path of this variant. */
        public final String path;
        /** Block reach for this variant (BASIC 10 / others 20). */
        public final double range;
        /** true → blocks needing better than an iron tool can be mined too. */
        public final boolean unlimitedTier;
        /** Fortune enchant level applied to the tool (LUCK only). */
        public final int fortune;
        /** Skill exp gained per block mined. */
        public final float expPerBlock;

        private final float cp0;
        private final float cp1;
        private final float overload0;
        private final float overload1;
        private final float cooldown0;
        private final float cooldown1;
        private final float speed0;
        private final float speed1;

        Variant(String path, double range, boolean unlimitedTier, int fortune, float expPerBlock,
                float cp0, float cp1, float overload0, float overload1,
                float cooldown0, float cooldown1, float speed0, float speed1) {
            this.path = path;
            this.range = range;
            this.unlimitedTier = unlimitedTier;
            this.fortune = fortune;
            this.expPerBlock = expPerBlock;
            this.cp0 = cp0;
            this.cp1 = cp1;
            this.overload0 = overload0;
            this.overload1 = overload1;
            this.cooldown0 = cooldown0;
            this.cooldown1 = cooldown1;
            this.speed0 = speed0;
            this.speed1 = speed1;
        }
    }

    private MineRayRules() {
    }

    public static float lerp(float e0, float e5, float exp) {
        return e0 + (e5 - e0) * exp;
    }

    /** CP upkeep per held tick. */
    public static float cpPerTick(Variant v, float exp) {
        return lerp(v.cp0, v.cp1, exp);
    }

    /** Key-down overload cost. */
    public static float initialOverload(Variant v, float exp) {
        return lerp(v.overload0, v.overload1, exp);
    }

    /** Release cooldown in ticks. */
    public static int cooldown(Variant v, float exp) {
        // Truncated toward zero. Example: BASIC at exp 0.5 gives 40 + (20 - 40) × 0.5 = 30 ticks.
        return (int) lerp(v.cooldown0, v.cooldown1, exp);
    }

    /** Hardness removed from the target per tick. */
    public static float speed(Variant v, float exp) {
        return lerp(v.speed0, v.speed1, exp);
    }

    /**
     * Whether the variant can mine this block.
     *
     * @param hardness                  the block's destroy speed (negative == unbreakable).
     * @param tooHardForDefaultInstance whether the block needs better than an iron tool.
     */
    public static boolean canMine(Variant v, float hardness, boolean tooHardForDefaultInstance) {
        if (hardness < 0.0F) {
            return false;
        }
        // The unbreakable check comes first, so even unlimitedTier cannot mine negative hardness.
        return v.unlimitedTier || !tooHardForDefaultInstance;
    }

    /** Ticks needed to break a block of this hardness; MAX_VALUE if it never breaks. */
    public static int ticksToBreak(float hardness, float speed) {
        // A speed of zero or less would never bring remaining below zero, so it is reported as
        // never breaking.
        if (hardness < 0.0F || speed <= 0.0F) {
            return Integer.MAX_VALUE;
        }
        float remaining = hardness;
        // The count starts at 1 for the tick that selects the block and adds one per subtraction,
        // so the result is always at least 2. Example: hardness 1.5 at speed 0.4 takes 4
        // subtractions, giving 5 ticks.
        int ticks = 1;
        do {
            remaining -= speed;
            ticks++;
        } while (remaining > 0.0F);
        return ticks;
    }
}
