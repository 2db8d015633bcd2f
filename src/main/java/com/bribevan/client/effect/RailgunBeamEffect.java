/*
 * Fixes the ray style of the railgun's main beam and passes it, together with the caster and the
 * beam geometry, straight to RayEffect.
 */
package com.bribevan.client.effect;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * 电磁炮的主光束：光晕加两层圆柱（外层橙、内层黄白），从手部发出。
 */
public final class RailgunBeamEffect extends RayEffect {

    /** 光束生命 50 tick。 */
    public static final int LIFE_TICKS = 50;

    /** 光束样式：外层 r0.13 橙色、内层 r0.09 黄白色。 */
    public static final RayStyle STYLE = RayStyle.builder("railgun")
            .glow(1.1, -0.3, 0.3, 1.1).glowColor(-1, 0.2)
            .cylinders(0.13, RayStyle.rgba(236, 170, 93, 60), 0.09, RayStyle.rgba(241, 240, 222, 200))
            .timing(LIFE_TICKS, 150.0, 1000.0, 800.0).wiggle(0.3, 0.8)
            .fromHand(true).build();

    /** 光晕纹理，取自样式。 */
    static final ResourceLocation[] GLOW_TEXTURES = STYLE.glowTextures;

    /**
     * Origin, dir and length go to RayEffect unchanged. All look and timing come from STYLE.
     */
    public RailgunBeamEffect(Player caster, Vec3 origin,
                             Vec3 dir, double length) {
        super(STYLE, caster, origin, dir, length);
    }
}
