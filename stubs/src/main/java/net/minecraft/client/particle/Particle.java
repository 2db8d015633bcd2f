// Stand-in for the host (Minecraft): a client particle that moves by its speed each tick until its lifetime ends.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;

public abstract class Particle {
    protected final ClientLevel level;
    protected double x, y, z, xd, yd, zd;
    protected int age, lifetime = 20;
    protected float gravity, scale = 1;
    protected boolean removed;

    protected Particle(ClientLevel level, double x, double y, double z) {
        this.level = level;
        setPos(x, y, z);
    }

    protected Particle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        this(level, x, y, z);
        setParticleSpeed(xd, yd, zd);
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setParticleSpeed(double xd, double yd, double zd) {
        this.xd = xd;
        this.yd = yd;
        this.zd = zd;
    }

    public Particle scale(float factor) { scale *= factor; return this; }
    public boolean isAlive() { return !removed; }
    public void remove() { removed = true; }

    public void tick() {
        // Unlike Minecraft, the speed is never damped by friction or ground contact and no block
        // collision is checked.
        if (age++ >= lifetime) {
            remove();
            return;
        }
        yd -= 0.04 * gravity;
        x += xd;
        y += yd;
        z += zd;
    }

    public abstract ParticleRenderType getRenderType();
}
