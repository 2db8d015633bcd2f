/*
 * Registers four simple particle types in the bribevan namespace through a deferred register that
 * the mod bus drives once register is called; each field is a supplier that resolves only after
 * that registration.
 */
package com.bribevan.registry;

import java.util.function.Supplier;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModParticles {
    private ModParticles() {}

    private static final DeferredRegister<ParticleType<?>> PARTICLES =
            DeferredRegister.create(Registries.PARTICLE_TYPE, "bribevan");

    /**
     * The constructor flag is the override-limiter setting: the two md types turn it on, while
     * formula and tp_particle leave it off.
     */
    public static final Supplier<SimpleParticleType> MD =
            PARTICLES.register("md", () -> new SimpleParticleType(true));
    public static final Supplier<SimpleParticleType> MD_LUCK =
            PARTICLES.register("md_luck", () -> new SimpleParticleType(true));
    public static final Supplier<SimpleParticleType> FORMULA =
            PARTICLES.register("formula", () -> new SimpleParticleType(false));
    public static final Supplier<SimpleParticleType> TP =
            PARTICLES.register("tp_particle", () -> new SimpleParticleType(false));

    public static void register(IEventBus modEventBus) {
        PARTICLES.register(modEventBus);
    }
}
