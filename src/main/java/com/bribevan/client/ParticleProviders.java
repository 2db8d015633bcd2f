/*
 * Registers client providers for four particle types on the mod event bus. Each type shares one
 * provider factory that builds a SpriteParticle. That particle takes a random sprite from the
 * type's sprite set, keeps the spawn velocity, and draws with translucent blending.
 */
package com.bribevan.client;

import com.bribevan.registry.ModParticles;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;

/**
 * Client providers for the mod's particle types: one sprite each, moving by the speed it was
 * spawned with.
 */
@EventBusSubscriber(modid = "bribevan", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class ParticleProviders {
    /**
     * Holds only static event handlers, so it has no instances.
     */
    private ParticleProviders() {
    }

    @SubscribeEvent
    public static void register(RegisterParticleProvidersEvent event) {
        // The same factory serves each type. Only the sprite set passed in differs, and it is
        // loaded for that particle type.
        event.registerSpriteSet(ModParticles.MD.get(), SpriteParticle::provider);
        event.registerSpriteSet(ModParticles.MD_LUCK.get(), SpriteParticle::provider);
        event.registerSpriteSet(ModParticles.FORMULA.get(), SpriteParticle::provider);
        event.registerSpriteSet(ModParticles.TP.get(), SpriteParticle::provider);
    }

    private static final class SpriteParticle extends TextureSheetParticle {
        SpriteParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd,
                       SpriteSet sprites) {
            // The three-argument constructor sets only the position, and the speed is applied
            // right after it.
            super(level, x, y, z);
            // Set after construction so the spawn speed is kept exactly.
            setParticleSpeed(xd, yd, zd);
            // Picks one sprite at random from the set, fixed for the particle's lifetime.
            pickSprite(sprites);
        }

        static ParticleProvider<SimpleParticleType> provider(SpriteSet sprites) {
            // The particle type argument is ignored, since the sprites already identify the type.
            return (type, level, x, y, z, xd, yd, zd) -> new SpriteParticle(level, x, y, z, xd, yd, zd, sprites);
        }

        @Override
        public ParticleRenderType getRenderType() {
            // Uses the translucent particle sheet, so sprite alpha blends rather than cutting out.
            return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
        }
    }
}
