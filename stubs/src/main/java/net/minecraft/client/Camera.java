// Stand-in for the host (Minecraft): the client camera, at an entity's eyes.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Camera {
    private Vec3 position = Vec3.ZERO;
    private final Quaternionf rotation = new Quaternionf();
    private final Vector3f look = new Vector3f(0, 0, 1), up = new Vector3f(0, 1, 0), left = new Vector3f(1, 0, 0);

    /**
     * Always puts the camera at the entity's eyes; vanilla's setup also takes the level and
     * perspective flags and can pull back for third person.
     */
    public void setup(Entity entity, float partialTick) {
        Vec3 pos = entity.getEyePosition(partialTick);
        setPosition(pos, entity.getViewYRot(partialTick), entity.getViewXRot(partialTick));
    }

    public void setPosition(Vec3 pos, float yRot, float xRot) {
        position = pos;
        float y = (float) Math.toRadians(yRot), x = (float) Math.toRadians(xRot);
        look.set(-Math.sin(y) * Math.cos(x), -Math.sin(x), Math.cos(y) * Math.cos(x));
        left.set(Math.cos(y), 0, Math.sin(y));
        look.cross(left, up);
        rotation.rotationYXZ((float) Math.PI - y, -x, 0);
    }

    public Vec3 getPosition() { return position; }
    public Quaternionf rotation() { return rotation; }
    public Vector3f getLookVector() { return look; }
    public Vector3f getUpVector() { return up; }
    public Vector3f getLeftVector() { return left; }
}
