// Stand-in for the host (Minecraft): how a particle is drawn (it is not, here).
package net.minecraft.client.particle;

public enum ParticleRenderType { PARTICLE_SHEET_TRANSLUCENT, NO_RENDER }
