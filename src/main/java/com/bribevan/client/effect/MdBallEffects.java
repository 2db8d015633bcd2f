package com.bribevan.client.effect;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Vector3f;

/**
 * MD ball: a camera-facing glow halo with one of five core textures on top,
 * randomly switching core and flickering in brightness.
 *
 * <p>Balls attach to a moving entity at a fixed offset. {@link #spawn} creates a
 * ball with a fixed lifespan; {@link #spawnHeld} creates a held ball that lives
 * until removed or {@link #HELD_MAX_AGE} ticks have passed.
 */
@EventBusSubscriber(modid = "bribevan", value = Dist.CLIENT)
public final class MdBallEffects {

    private static final int CORE_VARIANTS = 5;
    private static final ResourceLocation GLOW = texture("glow");
    private static final ResourceLocation[] CORES = new ResourceLocation[CORE_VARIANTS];
    static {
        for (int i = 0; i < CORE_VARIANTS; i++) CORES[i] = texture(Integer.toString(i));
    }

    private static final double GLOW_SIZE = 0.70;   // quad edge of the halo
    private static final double CORE_SIZE = 0.50;   // quad edge of the core
    /**
     * 230 ticks is 11.5 s at 20 ticks per second. tick() removes the ball when its age reaches
     * this value.
     */
    private static final int HELD_MAX_AGE = 230;    // lifetime of a held ball in ticks

    private static final List<Ball> BALLS = new ArrayList<>();
    /**
     * A separate Random, so ball flicker does not draw from any world or entity random.
     */
    private static final Random RANDOM = new Random();

    private MdBallEffects() {}

    private static ResourceLocation texture(String name) {
        return ResourceLocation.fromNamespaceAndPath(
                "bribevan", "textures/effect/mdball/" + name + ".png");
    }

    private static final class Ball {
        final Entity owner;
        final Vec3 offset;
        final int life;        // lifetime in ticks, at least 1
        final boolean held;
        final int id;          // held form only: lets the owner remove one held ball
        int age;
        int core;
        double flicker = 0.5;
        double flickerSpeed;

        Ball(Entity owner, Vec3 offset, int life, boolean held, int id) {
            this.id = id;
            this.owner = owner;
            this.offset = offset;
            this.held = held;
            // Clamping means a life of 0 or below still dies on its first tick. It also keeps life
            // / 3.0 in scale() from being zero.
            this.life = Math.max(life, 1);
        }

        /** Advances one client tick. Returns false when the ball is finished. */
        boolean tick() {
            if (owner.isRemoved() || ++age >= life) return false;
            // There is a 2-in-8 chance per tick to pick a core, which may be the current one
            // again.
            if (RANDOM.nextInt(8) < 2) core = RANDOM.nextInt(CORE_VARIANTS);
            // There is a 3-in-8 chance of a new speed in [-4, 4). Times 0.05, that moves flicker
            // by at most 0.2 per tick.
            if (RANDOM.nextInt(8) < 3) flickerSpeed = (RANDOM.nextDouble() * 2 - 1) * 4.0;
            flicker = Mth.clamp(flicker + flickerSpeed * 0.05, 0, 1);
            return true;
        }

        /** Alpha envelope in seconds: fades in to 0.6 over 0.3s. Unheld balls
         *  brighten toward 1.0 in their last 0.4s and fade out in the last 0.15s.
         *  The held form never fades out. */
        float baseAlpha(float partialTick) {
            // One tick is 0.05 s, so ticks and partial ticks convert to seconds here.
            double t = (age + partialTick) * 0.05;
            if (held) return (float) (Math.min(t / 0.3, 1.0) * 0.6);
            double total = life * 0.05;
            double remaining = total - t;
            double a = Math.min(t / 0.3, 1.0) * 0.6;
            // Example with life 40 (2.0 s): at t = 1.8 the remaining time is 0.2, so a = 0.6 + 0.4
            // × 0.5 = 0.8. At t = 1.95 the remaining time is 0.05, brightening gives 0.95 and the
            // fade caps it at 0.05/0.15 ≈ 0.33.
            if (remaining < 0.4) {
                a = Math.max(a, 0.6 + 0.4 * (1.0 - remaining / 0.4));
            }
            if (remaining < 0.15) {
                // max(…, 0) stops alpha from going negative if the remaining time drops below
                // zero.
                a = Math.min(a, Math.max(remaining / 0.15, 0.0));
            }
            return (float) Mth.clamp(a, 0.0, 1.0);
        }

        /** Scale 0.5 → 1 over 6 ticks (held) or a third of the lifespan, then constant. */
        double scale(float partialTick) {
            double t = age + partialTick;
            // Example: life 30 reaches full size at age 10, and a held ball reaches it at age 6.
            return 0.5 + 0.5 * Math.min(t / (held ? 6.0 : life / 3.0), 1.0);
        }
    }

    /** Fixed-lifespan ball. */
    public static void spawn(Entity owner, Vec3 offset, int lifeTicks) {
        // Id -1 here has no effect on removal, because removeHeld only matches held balls.
        BALLS.add(new Ball(owner, offset, lifeTicks, false, -1));
    }

    /** Held ball without an id. */
    public static void spawnHeld(Entity owner, Vec3 offset) {
        spawnHeld(owner, offset, -1);
    }

    public static void spawnHeld(Entity owner, Vec3 offset, int id) {
        BALLS.add(new Ball(owner, offset, HELD_MAX_AGE, true, id));
    }

    /** Immediately removes the owner's held balls with this id. */
    public static void removeHeld(Entity owner, int id) {
        // An id of -1 removes the held balls that were spawned without an id.
        BALLS.removeIf(ball -> ball.held && ball.owner == owner && ball.id == id);
    }

    public static void releaseHeld(Entity owner) {
        // Removes every held ball of the owner regardless of id; fixed-lifespan balls stay.
        BALLS.removeIf(ball -> ball.held && ball.owner == owner);
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.isPaused() || BALLS.isEmpty()) return;
        Iterator<Ball> it = BALLS.iterator();
        while (it.hasNext()) {
            Ball ball = it.next();
            // Balls whose owner is not in the client's current level are dropped, as are balls
            // whose tick reports they finished.
            if (ball.owner.level() != mc.level || !ball.tick()) it.remove();
        }
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || BALLS.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Camera camera = event.getCamera();
        PoseStack.Pose pose = event.getPoseStack().last();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();

        // All halos are drawn and flushed before any core, so cores are drawn after halos.
        RenderType glowType = ArcRenderType.arc(GLOW);
        VertexConsumer glow = buffers.getBuffer(glowType);
        for (Ball ball : BALLS) {
            // Halo alpha is base × (0.3 to 1.0) and core alpha is base × (0.8 to 1.0). With base
            // 0.6 and flicker 0.5 that gives 0.39 and 0.54.
            draw(ball, glow, pose, camera, partial, GLOW_SIZE,
                    ball.baseAlpha(partial) * (0.3f + 0.7f * (float) ball.flicker));
        }
        buffers.endBatch(glowType);

        for (int i = 0; i < CORE_VARIANTS; i++) {
            RenderType coreType = null;
            for (Ball ball : BALLS) {
                if (ball.core != i) continue;
                // The core render type is fetched only for variants some ball is currently
                // showing.
                if (coreType == null) coreType = ArcRenderType.arc(CORES[i]);
                draw(ball, buffers.getBuffer(coreType), pose, camera, partial,
                        CORE_SIZE, ball.baseAlpha(partial) * (0.8f + 0.2f * (float) ball.flicker));
            }
            if (coreType != null) buffers.endBatch(coreType);
        }
    }

    /** Camera-facing quad around the entity-anchored center, drawn full-bright. */
    private static void draw(Ball ball, VertexConsumer vc, PoseStack.Pose pose, Camera camera,
                             float partial, double edge, float alpha) {
        Entity owner = ball.owner;
        Vec3 interp = new Vec3(
                Mth.lerp(partial, owner.xo, owner.getX()),
                Mth.lerp(partial, owner.yo, owner.getY()),
                Mth.lerp(partial, owner.zo, owner.getZ()));
        Vec3 center = interp.add(ball.offset).subtract(camera.getPosition());
        // Half the edge times scale. For example, the halo spans 0.175 to 0.35 blocks from center
        // as scale goes from 0.5 to 1.
        double half = edge / 2.0 * ball.scale(partial);

        Vector3f left = camera.getLeftVector();
        Vector3f up = camera.getUpVector();
        Vec3 l = new Vec3(left.x, left.y, left.z).scale(half);
        Vec3 u = new Vec3(up.x, up.y, up.z).scale(half);

        // The +left/+up corner gets uv (0,0) and the −left/−up corner gets (1,1).
        vertex(vc, pose, center.add(l).add(u), 0, 0, alpha);
        vertex(vc, pose, center.add(l).subtract(u), 0, 1, alpha);
        vertex(vc, pose, center.subtract(l).subtract(u), 1, 1, alpha);
        vertex(vc, pose, center.subtract(l).add(u), 1, 0, alpha);
    }

    private static void vertex(VertexConsumer vc, PoseStack.Pose pose, Vec3 p, float u, float v, float alpha) {
        vc.addVertex(pose, (float) p.x, (float) p.y, (float) p.z)
                .setColor(1f, 1f, 1f, alpha)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(LightTexture.FULL_BRIGHT)
                .setNormal(pose, 0, 1, 0);
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clears balls so none survive into the next world.
        BALLS.clear();
    }
}
