package com.bribevan.client.effect;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Box geometry for the target markers.
 */
public final class TargetMarkerBoxes {

    /** The per-axis scale applied to a target's bounding box. */
    public static final double TARGET_SCALE = 1.2;
    /** The edge length of the box marking a point with no target. */
    public static final double POINT_SIZE = 0.5;

    private TargetMarkerBoxes() {}

    /** A box scaled per-axis about its center. */
    public static AABB scaled(AABB box, double scale) {
        // A 0.6 x 1.8 x 0.6 box at scale 1.2 becomes 0.72 x 2.16 x 0.72 with the same centre; a
        // scale of 0 collapses it to a point.
        Vec3 c = box.getCenter();
        double hx = box.getXsize() * scale / 2;
        double hy = box.getYsize() * scale / 2;
        double hz = box.getZsize() * scale / 2;
        return new AABB(c.x - hx, c.y - hy, c.z - hz, c.x + hx, c.y + hy, c.z + hz);
    }

    /** An axis-aligned cube centered at a point. */
    public static AABB around(Vec3 pos, double size) {
        // size is the full edge length, so each side extends size / 2 from pos.
        return new AABB(pos.x - size / 2, pos.y - size / 2, pos.z - size / 2,
                pos.x + size / 2, pos.y + size / 2, pos.z + size / 2);
    }
}
