package com.bribevan.reactor;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

/**
 * Pure derivations of the Category Reactor render behaviour. Nothing in here touches a game object.
 */
public final class CategoryReactorVisuals {
    /**
     * Beyond 32 blocks reactors draw no effects.
     */
    public static final double EFFECT_RANGE = 32.0;
    /**
     * Beam shake starts only inside 16 blocks and scales to zero at the edge.
     */
    public static final double SHAKE_RANGE = 16.0;

    private CategoryReactorVisuals() {
    }

    /** The accent color of each category look. */
    public enum Look {
        /**
         * Colours are 0xRRGGBB with no alpha byte.
         */
        PHASE(0xFFFFFF),
        TELEPORTER(0x1C0E2A),
        MELTDOWNER(0x3CFF64),
        VECMANIP(0xF4F7FF),
        ELECTROMASTER(0x6FD6FF);

        private final int color;

        Look(int color) {
            this.color = color;
        }

        public int color() {
            return color;
        }
    }

    public static Look lookOf(@Nullable ResourceLocation category) {
        // A category in another namespace, or an unknown path, falls back to PHASE.
        if (category == null || !"bribevan".equals(category.getNamespace())) {
            return Look.PHASE;
        }
        return switch (category.getPath()) {
            case "teleporter" -> Look.TELEPORTER;
            case "meltdowner" -> Look.MELTDOWNER;
            case "vecmanip" -> Look.VECMANIP;
            case "electromaster" -> Look.ELECTROMASTER;
            default -> Look.PHASE;
        };
    }

    /**
     * The displayed fill: the charge fill normally, but during a firing cycle the firing progress takes over when
     * it is higher.
     */
    public static float displayedFill(int amount, int capacity, int firingTicks, int firingDuration) {
        // Clamped to 0..1. A capacity of zero or less gives 0. Example: 500 / 2000 gives 0.25.
        float fill = capacity <= 0 ? 0.0F : Math.max(0.0F, Math.min(1.0F, (float) amount / capacity));
        if (firingTicks > 0 && firingDuration > 0) {
            // Firing progress can only raise the fill. At 30 of 60 ticks it gives 0.5, which
            // replaces 0.25.
            fill = Math.max(fill, Math.min(1.0F, (float) firingTicks / firingDuration));
        }
        return fill;
    }

    /** Blends a color toward pure white by {@code t}, clamped to 0..1. */
    public static int towardWhite(int rgb, float t) {
        t = Math.max(0.0F, Math.min(1.0F, t));
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >> 8) & 0xFF;
        int b = rgb & 0xFF;
        // Example: channel 0x1C (28) with t=0.5 gives 28 + 227 × 0.5 = 141.5, which rounds to 142.
        r = Math.round(r + (255 - r) * t);
        g = Math.round(g + (255 - g) * t);
        b = Math.round(b + (255 - b) * t);
        return (r << 16) | (g << 8) | b;
    }

    /** Whether a squared distance lies within {@link #EFFECT_RANGE}. */
    public static boolean inEffectRange(double distanceSqr) {
        // Compares squared distances to avoid a square root: 32 × 32 = 1024.
        return distanceSqr <= EFFECT_RANGE * EFFECT_RANGE;
    }

    /**
     * 0..1 camera-shake strength for a beam whose controller is {@code distance} away: full near the reactor,
     * fading linearly to nothing at {@link #SHAKE_RANGE}, and only while a firing cycle is running at all.
     */
    public static float shakeStrength(double distance, int firingTicks, int firingDuration) {
        if (firingTicks <= 0 || firingDuration <= 0 || distance >= SHAKE_RANGE) {
            return 0.0F;
        }
        // Example: distance 4 with 30 of 60 ticks gives 0.75 × 0.5 = 0.375.
        float near = (float) (1.0 - distance / SHAKE_RANGE);
        float time = Math.min(1.0F, (float) firingTicks / firingDuration);
        return near * time;
    }
}
