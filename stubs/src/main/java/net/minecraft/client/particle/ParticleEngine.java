// Stand-in for the host (Minecraft): particle providers by type and the live particles, ticked each client tick.
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

public class ParticleEngine {
    private final Map<ParticleType<?>, ParticleProvider<?>> providers = new HashMap<>();
    public final List<Particle> particles = new ArrayList<>();

    public <T extends ParticleOptions> void register(ParticleType<T> type, SpriteParticleRegistration<T> registration) {
        ResourceLocation id = BuiltInRegistries.PARTICLE_TYPE.getKey(type);
        // The sprite set always returns this one sprite named after the type; Minecraft loads the
        // sprites listed in the particle's definition.
        TextureAtlasSprite sprite = new TextureAtlasSprite(id == null ? ResourceLocation.withDefaultNamespace("particle") : id);
        providers.put(type, registration.create(new SpriteSet() {
            @Override public TextureAtlasSprite get(RandomSource random) { return sprite; }
        }));
    }

    // Without a registered provider (vanilla types) the particle only moves.
    @Nullable
    @SuppressWarnings("unchecked")
    public <T extends ParticleOptions> Particle createParticle(T options, double x, double y, double z, double xd, double yd, double zd) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return null;
        ParticleProvider<T> provider = (ParticleProvider<T>) providers.get(options.getType());
        // Minecraft returns null when no provider is registered.
        Particle p = provider != null ? provider.createParticle(options, level, x, y, z, xd, yd, zd)
                : new Particle(level, x, y, z, xd, yd, zd) {
                    @Override public ParticleRenderType getRenderType() { return ParticleRenderType.NO_RENDER; }
                };
        if (p != null) particles.add(p);
        return p;
    }

    public void tick() {
        for (Particle p : List.copyOf(particles)) {
            p.tick();
            if (!p.isAlive()) particles.remove(p);
        }
    }

    @FunctionalInterface
    public interface SpriteParticleRegistration<T extends ParticleOptions> {
        ParticleProvider<T> create(SpriteSet sprites);
    }
}
