// Stand-in for the host (Minecraft): particle settings.
package net.minecraft.client;

public enum ParticleStatus { ALL, MINIMAL }
