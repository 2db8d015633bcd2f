package com.bribevan.config;

import javax.annotation.Nullable;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Mod-wide configuration, all values in the {@code energy} section.
 */
public final class RailgunConfig {

    public static final ModConfigSpec SPEC;

    /** Default maximum IF per tick accepted by the Category Reactor while charging. */
    public static final int DEFAULT_REACTOR_CHARGE_RATE = 1000;

    /**
     * Whether machines need energy to operate (Imag Fusor, Metal Former, Developers, Category
     * Reactor).
     */
    public static final ModConfigSpec.BooleanValue ENERGY_REQUIRED;

    /** Maximum IF/tick accepted by the Category Reactor while charging. */
    public static final ModConfigSpec.IntValue REACTOR_CHARGE_RATE;

    /** Multiplier applied to the output of every generator of the mod. */
    public static final ModConfigSpec.DoubleValue GENERATOR_MULTIPLIER;

    /**
     * When non-null, this value replaces the config value in energyRequired(); null falls back to
     * the config. It is volatile so a value written on one thread is seen by readers on other
     * threads.
     */
    @Nullable
    private static volatile Boolean energyRequiredOverride;

    static {
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();

        // All three values sit inside the "energy" section. The push here must be matched by the
        // pop below, or later entries land inside the section.
        b.push("energy");
        ENERGY_REQUIRED = b
                .comment("If false, the Imag Fusor, Metal Former, Developers and Category Reactor work without energy.")
                .define("energyRequired", true);
        // The lower bound of 1 means the configured charge rate can never be 0.
        REACTOR_CHARGE_RATE = b
                .comment("Maximum IF (FE) per tick the Category Reactor accepts while charging.")
                .defineInRange("reactorChargeRate", DEFAULT_REACTOR_CHARGE_RATE, 1, Integer.MAX_VALUE);
        // Allowed range is 0 to 100. A value of 0 makes every generator produce nothing.
        GENERATOR_MULTIPLIER = b
                .comment("Multiplier applied to the output of every generator of the mod.")
                .defineInRange("generatorMultiplier", 1.0D, 0.0D, 100.0D);
        b.pop();

        SPEC = b.build();
    }

    private RailgunConfig() {
    }

    public static boolean energyRequired() {
        Boolean forced = energyRequiredOverride;
        return forced != null ? forced : readOrDefault(SPEC, ENERGY_REQUIRED);
    }

    public static void setEnergyRequiredOverrideForTests(@Nullable Boolean value) {
        energyRequiredOverride = value;
    }

    public static int reactorChargeRate() {
        return readOrDefault(SPEC, REACTOR_CHARGE_RATE);
    }

    public static double generatorMultiplier() {
        return readOrDefault(SPEC, GENERATOR_MULTIPLIER);
    }

    /**
     * Reads a value, falling back to its declared default while the spec is not loaded or the
     * value cannot be read yet.
     */
    public static <T> T readOrDefault(ModConfigSpec spec, ModConfigSpec.ConfigValue<T> value) {
        // Before the config file is loaded the value cannot be read, so the declared default is
        // returned instead.
        if (!spec.isLoaded()) {
            return value.getDefault();
        }

        // Even after loading, get() can throw IllegalStateException. That case also falls back to
        // the default.
        try {
            return value.get();
        } catch (IllegalStateException exception) {
            return value.getDefault();
        }
    }
}
