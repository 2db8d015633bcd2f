// Stand-in for the host (Minecraft): the vanilla particle types.
package net.minecraft.core.particles;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

public final class ParticleTypes {
    private ParticleTypes() {}

    public static final ParticleType<BlockParticleOption> BLOCK = register("block", new ParticleType<>(false));
    public static final ParticleType<ItemParticleOption> ITEM = register("item", new ParticleType<>(false));
    public static final ParticleType<DustParticleOptions> DUST = register("dust", new ParticleType<>(false));
    public static final SimpleParticleType CLOUD = simple("cloud");
    public static final SimpleParticleType ELECTRIC_SPARK = simple("electric_spark");
    public static final SimpleParticleType END_ROD = simple("end_rod");
    public static final SimpleParticleType EXPLOSION = simple("explosion");
    /**
     * Registered here with overrideLimiter false, whereas Minecraft registers the explosion
     * emitter with true.
     */
    public static final SimpleParticleType EXPLOSION_EMITTER = simple("explosion_emitter");
    public static final SimpleParticleType POOF = simple("poof");
    public static final SimpleParticleType PORTAL = simple("portal");
    public static final SimpleParticleType REVERSE_PORTAL = simple("reverse_portal");
    public static final SimpleParticleType WHITE_ASH = simple("white_ash");

    private static SimpleParticleType simple(String name) { return register(name, new SimpleParticleType(false)); }

    private static <T extends ParticleType<?>> T register(String name, T type) { return Registry.register(BuiltInRegistries.PARTICLE_TYPE, name, type); }
}
