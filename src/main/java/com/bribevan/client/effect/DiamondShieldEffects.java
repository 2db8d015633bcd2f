package com.bribevan.client.effect;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.bribevan.registry.ModParticles;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * Diamond shield: a four-sided pyramid floating {@link #DISTANCE} in front of the
 * caster at {@link #HEIGHT} above the feet, its tip pointing along the view
 * direction. Each side face is one textured quad from a base edge to the tip.
 *
 * <p>The pyramid is {@link #SCALE} × the unit shape. Shields are kept on the
 * client, keyed by the player's entity id, and spray MD particles around the
 * caster every tick until stopped or {@link #SAFETY_TICKS} have passed.
 */
@EventBusSubscriber(modid = "bribevan", value = Dist.CLIENT)
public final class DiamondShieldEffects {

    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("bribevan", "textures/effect/diamond_shield.png");

    /**
     * Base corners sit 1.5 blocks from the center and the tip 1.5 blocks ahead of it.
     */
    private static final double SCALE = 1.5;        // scale of the unit pyramid
    private static final double DISTANCE = 1.0;      // distance ahead of the caster along the view
    private static final double HEIGHT = 1.1;        // height above the feet

    private static final int PARTICLES_PER_TICK = 11;
    /**
     * Particles start anywhere in a ±0.3 block cube around the caster's feet and drift at most
     * 0.02 per axis per tick.
     */
    private static final double PARTICLE_SPREAD = 0.3;  // box half-extent per axis
    private static final double PARTICLE_SPEED = 0.02;  // maximum velocity per axis
    /** Maximum lifetime in ticks. */
    private static final int SAFETY_TICKS = 35;

    /** Unit pyramid: base corners in the right/up plane, tip one unit forward. */
    private static final double[][] BASE = {
            {1.0, 0.0, 0.0},
            {0.0, 1.0, 0.0},
            {-1.0, 0.0, 0.0},
            {0.0, -1.0, 0.0},
    };
    private static final double[] TIP = {0.0, 0.0, 1.0};

    /**
     * Keyed by entity id, so each player has at most one shield.
     */
    private static final Map<Integer, Shield> SHIELDS = new HashMap<>();

    private DiamondShieldEffects() {}

    private static final class Shield {
        final Player caster;
        final int contextId;
        int age;

        Shield(Player caster, int contextId) {
            this.caster = caster;
            this.contextId = contextId;
        }

        /** Advances one tick. Returns false once the shield has ended. */
        boolean tick() {
            // Age reaches 35 on the 35th tick, which still sprays particles; the 36th tick ends
            // the shield. That makes 35 bursts of 11 particles.
            if (caster.isRemoved() || ++age > SAFETY_TICKS) return false;
            RandomSource rand = caster.getRandom();
            for (int i = 0; i < PARTICLES_PER_TICK; i++) {
                double px = caster.getX() + (rand.nextDouble() * 2 - 1) * PARTICLE_SPREAD;
                double py = caster.getY() + (rand.nextDouble() * 2 - 1) * PARTICLE_SPREAD;
                double pz = caster.getZ() + (rand.nextDouble() * 2 - 1) * PARTICLE_SPREAD;
                caster.level().addParticle(ModParticles.MD.get(), px, py, pz,
                        (rand.nextDouble() * 2 - 1) * PARTICLE_SPEED,
                        (rand.nextDouble() * 2 - 1) * PARTICLE_SPEED,
                        (rand.nextDouble() * 2 - 1) * PARTICLE_SPEED);
            }
            return true;
        }
    }

    public static void start(Player caster, int contextId) {
        // Replaces any shield already running for this player, resetting its age and taking the
        // new contextId.
        SHIELDS.put(caster.getId(), new Shield(caster, contextId));
    }

    /**
     * Stops the caster's shield if it was started with {@code contextId};
     * a negative id stops it regardless.
     */
    public static void stop(Player caster, int contextId) {
        Shield shield = SHIELDS.get(caster.getId());
        // Matching contextId keeps a stop meant for an earlier start from ending a later shield
        // that has a different id.
        if (shield != null && (contextId < 0 || shield.contextId == contextId)) {
            SHIELDS.remove(caster.getId());
        }
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.isPaused() || SHIELDS.isEmpty()) return;
        Iterator<Shield> it = SHIELDS.values().iterator();
        while (it.hasNext()) {
            Shield shield = it.next();
            // Shields whose caster is not in the client's current level are dropped, as are
            // shields whose tick reports they ended.
            if (shield.caster.level() != mc.level || !shield.tick()) it.remove();
        }
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || SHIELDS.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 camera = event.getCamera().getPosition();
        PoseStack.Pose pose = event.getPoseStack().last();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        // Every shield shares one texture, so all of them go into a single batch.
        RenderType type = ArcRenderType.arc(TEXTURE);
        VertexConsumer vc = buffers.getBuffer(type);

        for (Shield shield : SHIELDS.values()) {
            draw(shield.caster, vc, pose, camera, partial);
        }
        buffers.endBatch(type);
    }

    private static void draw(Player caster, VertexConsumer vc, PoseStack.Pose pose, Vec3 camera, float partial) {
        Vec3 feet = new Vec3(
                Mth.lerp(partial, caster.xo, caster.getX()),
                Mth.lerp(partial, caster.yo, caster.getY()),
                Mth.lerp(partial, caster.zo, caster.getZ()));
        Vec3 look = caster.getViewVector(partial);
        // Center: 1.1 above the interpolated feet, then 1.0 along the look vector, made
        // camera-relative. The tip therefore sits 2.5 blocks along the look from that height.
        Vec3 center = feet.add(0, HEIGHT, 0).add(look.scale(DISTANCE)).subtract(camera);

        // right from the view yaw; up = right × forward.
        double yaw = Math.toRadians(caster.getViewYRot(partial));
        // Horizontal right vector derived from yaw alone. At yaw 0 it is (-1,0,0) and the look is
        // (0,0,1), giving up = (0,1,0). Right is always perpendicular to the look, so the cross
        // product never vanishes before normalize.
        Vec3 right = new Vec3(-Math.cos(yaw), 0, -Math.sin(yaw));
        Vec3 up = right.cross(look).normalize();

        Vec3 tip = toWorld(center, right, up, look, TIP);

        // Four base-edge → tip faces. uv: v=1 at the base rim, v=0 at the tip;
        // u = 0 at the first base corner (b0), u = 1 at the next (b1).
        for (int i = 0; i < BASE.length; i++) {
            Vec3 b0 = toWorld(center, right, up, look, BASE[i]);
            // The modulo wraps the last base corner back to the first, closing the fourth face.
            Vec3 b1 = toWorld(center, right, up, look, BASE[(i + 1) % BASE.length]);
            vertex(vc, pose, b0, 0f, 1f);
            vertex(vc, pose, b1, 1f, 1f);
            vertex(vc, pose, tip, 0.5f, 0f);
            vertex(vc, pose, tip, 0.5f, 0f); // repeated tip closes the quad as a triangle
        }
    }

    /** Maps a unit-pyramid coordinate (x=right, y=up, z=forward) to the world. */
    private static Vec3 toWorld(Vec3 center, Vec3 right, Vec3 up, Vec3 forward, double[] local) {
        return center
                .add(right.scale(local[0] * SCALE))
                .add(up.scale(local[1] * SCALE))
                .add(forward.scale(local[2] * SCALE));
    }

    private static void vertex(VertexConsumer vc, PoseStack.Pose pose, Vec3 p, float u, float v) {
        // White full-bright vertices leave the texture colours unchanged.
        vc.addVertex(pose, (float) p.x, (float) p.y, (float) p.z)
                .setColor(1f, 1f, 1f, 1f)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(LightTexture.FULL_BRIGHT)
                .setNormal(pose, 0, 1, 0);
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clears shields so none survive into the next world.
        SHIELDS.clear();
    }
}
