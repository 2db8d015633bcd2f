// Stand-in for the host (Minecraft): makes the client particle for a particle option.
package net.minecraft.client.particle;

import javax.annotation.Nullable;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;

@FunctionalInterface
public interface ParticleProvider<T extends ParticleOptions> {
    @Nullable
    Particle createParticle(T options, ClientLevel level, double x, double y, double z, double xd, double yd, double zd);
}
