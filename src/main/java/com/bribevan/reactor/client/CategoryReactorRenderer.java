package com.bribevan.reactor.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.bribevan.client.vecmanip.TornadoRenderType;
import com.bribevan.reactor.CategoryReactorBlockEntity;
import com.bribevan.reactor.CategoryReactorVisuals;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Draws the reactor's live state: a translucent coolant column matching the
 * tank fill, tinted by the displayed category (phase uses its own texture),
 * plus the meltdowner's drifting orbs, the vec manipulator's mini-tornadoes
 * and plasma spheres, and an expanding shockwave ring while firing.
 * Animation runs off the client game time, partial ticks included.
 */
public final class CategoryReactorRenderer implements BlockEntityRenderer<CategoryReactorBlockEntity> {
    /**
     * Phase liquid gets its own texture; every other look uses this one and is tinted by vertex
     * color.
     */
    private static final ResourceLocation PHASE_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "bribevan", "block/phase_liquid");
    private static final ResourceLocation TINTED_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "bribevan", "block/category_reactor_liquid");

    /** The drawn column's footprint, inset so it reads as sitting in the vat. */
    private static final float MIN_XZ = 0.1625F;
    /**
     * The footprint spans 0.1625 to 0.8375, so the column is 0.675 blocks wide and centered on the
     * block.
     */
    private static final float MAX_XZ = 0.8375F;
    private static final float BOTTOM = 0.125F;
    /**
     * A full tank tops out at 0.125 + 0.75 = 0.875.
     */
    private static final float MAX_HEIGHT = 0.75F;
    /**
     * Cast to an int this gives alpha 224.
     */
    private static final float LIQUID_ALPHA = 0.88F;

    /** Lifetime of the shockwave ring in ticks. */
    private static final int WAVE_TICKS = 25;
    /**
     * The ring is drawn only while age < WAVE_TICKS, so its radius grows from 0.6 to just under
     * 0.6 + 0.12 * 25 = 3.6.
     */
    private static final double WAVE_START_RADIUS = 0.6;
    private static final double WAVE_SPEED = 0.12;
    /** Camera distance from the ring's edge (blocks) that hides the ring entirely. */
    private static final double WAVE_CAMERA_GAP = 1.2;

    private static final int RING_SEGMENTS = 20;

    public CategoryReactorRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(
            final CategoryReactorBlockEntity be,
            final float partialTick,
            final PoseStack poseStack,
            final MultiBufferSource buffers,
            final int packedLight,
            final int packedOverlay) {
        // The game time below needs the level; without one, nothing is drawn.
        if (be.getLevel() == null) {
            return;
        }

        // An absent display category reaches lookOf as null.
        final CategoryReactorVisuals.Look look = CategoryReactorVisuals.lookOf(be.getDisplayCategory().orElse(null));
        final int firing = be.getFiringTicks();
        // 30000 is the tank capacity shown on the screen. 60 is the firing length: firing ticks
        // count down from 60, as the boost and the wave age below assume.
        final float fill = CategoryReactorVisuals.displayedFill(
                be.getTank().getFluidAmount(),
                30000,
                firing,
                60);
        // Partial ticks make the animation move between ticks instead of stepping once per tick.
        final double time = be.getLevel().getGameTime() + (double) partialTick;
        final Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
        final BlockPos pos = be.getBlockPos();
        // Camera position relative to the block origin, so it compares directly with the
        // block-local bounds below.
        final Vec3 cam = camera.getPosition().subtract(pos.getX(), pos.getY(), pos.getZ());

        final PoseStack.Pose pose = poseStack.last();

        // A near-empty tank draws no column at all.
        if (fill > 0.001F) {
            int tint = look.color();
            if (firing > 0) {
                // Ignition flash: pulse the column toward white, fading as the
                // firing ticks run down.
                final float boost = (firing / 60.0F)
                        * (0.25F + 0.55F * (0.5F + 0.5F * (float) Math.sin(time * 0.9)));
                // firing / 60 scales the pulse, which swings from 0.25 to 0.8. At firing = 60 the
                // boost reaches 0.8; at firing = 1 it stays under 0.014.
                tint = CategoryReactorVisuals.towardWhite(tint, boost);
            }
            drawLiquid(buffers.getBuffer(CategoryReactorRenderType.LIQUID),
                    pose, look, tint, fill, cam);
        }

        // Measured as a squared distance from the block center.
        if (!CategoryReactorVisuals.inEffectRange(cam.subtract(0.5, 0.5, 0.5).lengthSqr())) {
            return; // the column stays useful from anywhere; the flair does not
        }

        // The effects ride the coolant line, with a floor so an empty tank
        // still shows them.
        final float top = BOTTOM + MAX_HEIGHT * Math.max(fill, 0.25F);
        // Only these two looks have orbs or tornadoes. Every look gets the shockwave.
        if (look == CategoryReactorVisuals.Look.MELTDOWNER) {
            drawMeltdownerOrbs(buffers.getBuffer(TornadoRenderType.PLASMA_GLOW), pose, camera, time, top);
        } else if (look == CategoryReactorVisuals.Look.VECMANIP) {
            drawMiniTornadoes(buffers.getBuffer(TornadoRenderType.TORNADO), pose, time, top);
            drawPlasmaSpheres(buffers.getBuffer(TornadoRenderType.PLASMA_GLOW), pose, camera, time, top);
        }

        if (firing > 0) {
            // At firing = 60 the age is just partialTick, so the wave starts at the moment of
            // ignition.
            final float age = 60 - firing + partialTick;
            if (age < WAVE_TICKS) {
                drawShockwave(buffers.getBuffer(TornadoRenderType.TORNADO), pose, look, cam, age);
            }
        }
    }

    /**
     * The coolant column as quads with explicit UVs; its height follows the
     * displayed fill. Each side face is drawn only when the camera stands
     * outside it, and the top only when the camera is above the surface.
     */
    private static void drawLiquid(
            final VertexConsumer consumer,
            final PoseStack.Pose pose,
            final CategoryReactorVisuals.Look look,
            final int color,
            final float fill,
            final Vec3 cam) {
        final TextureAtlasSprite sprite = Minecraft.getInstance()
                .getTextureAtlas(InventoryMenu.BLOCK_ATLAS)
                .apply(look == CategoryReactorVisuals.Look.PHASE ? PHASE_TEXTURE : TINTED_TEXTURE);

        final int r = (color >> 16) & 0xFF;
        final int g = (color >> 8) & 0xFF;
        final int b = color & 0xFF;
        // Every column vertex shares the same tint and alpha.
        final int a = (int) (LIQUID_ALPHA * 255.0F);

        final float y0 = BOTTOM;
        // With the numbers above, a half-full tank puts the surface at 0.125 + 0.375 = 0.5.
        final float y1 = BOTTOM + MAX_HEIGHT * fill;
        final float uA = sprite.getU(MIN_XZ);
        final float uB = sprite.getU(MAX_XZ);
        // V is taken from the block-space height and flipped, so the texture stays fixed to the
        // block. A lower fill crops the texture rather than squashing it.
        final float vTop = sprite.getV(1.0F - y1);
        final float vBottom = sprite.getV(1.0F - y0);

        final Liquid liquid = new Liquid(consumer, pose, r, g, b, a);

        // cam.y is block-local, so the top face shows only when the eye is above the liquid
        // surface.
        if (cam.y > y1) {
            final float vi = sprite.getV(MIN_XZ);
            final float vj = sprite.getV(MAX_XZ);
            liquid.quad(0, 1, 0,
                    MIN_XZ, y1, MIN_XZ, uA, vi,
                    MIN_XZ, y1, MAX_XZ, uA, vj,
                    MAX_XZ, y1, MAX_XZ, uB, vj,
                    MAX_XZ, y1, MIN_XZ, uB, vi);
        }
        // A face is emitted only when the camera is beyond its plane. A camera inside the
        // footprint sees no side faces.
        if (cam.z < MIN_XZ) {
            liquid.quad(0, 0, -1,
                    MAX_XZ, y0, MIN_XZ, uB, vBottom,
                    MIN_XZ, y0, MIN_XZ, uA, vBottom,
                    MIN_XZ, y1, MIN_XZ, uA, vTop,
                    MAX_XZ, y1, MIN_XZ, uB, vTop);
        }
        if (cam.z > MAX_XZ) {
            liquid.quad(0, 0, 1,
                    MIN_XZ, y0, MAX_XZ, uA, vBottom,
                    MAX_XZ, y0, MAX_XZ, uB, vBottom,
                    MAX_XZ, y1, MAX_XZ, uB, vTop,
                    MIN_XZ, y1, MAX_XZ, uA, vTop);
        }
        if (cam.x < MIN_XZ) {
            liquid.quad(-1, 0, 0,
                    MIN_XZ, y0, MIN_XZ, uA, vBottom,
                    MIN_XZ, y0, MAX_XZ, uB, vBottom,
                    MIN_XZ, y1, MAX_XZ, uB, vTop,
                    MIN_XZ, y1, MIN_XZ, uA, vTop);
        }
        if (cam.x > MAX_XZ) {
            liquid.quad(1, 0, 0,
                    MAX_XZ, y0, MAX_XZ, uB, vBottom,
                    MAX_XZ, y0, MIN_XZ, uA, vBottom,
                    MAX_XZ, y1, MIN_XZ, uA, vTop,
                    MAX_XZ, y1, MAX_XZ, uB, vTop);
        }
    }

    /**
     * Builds column-liquid quads (four explicit vertices each, full bright
     * light, fixed tint and alpha).
     */
    private record Liquid(VertexConsumer consumer, PoseStack.Pose pose, int r, int g, int b, int a) {
        /**
         * The four corners are emitted in the order given, and all share one face normal.
         */
        void quad(
                final float nx, final float ny, final float nz,
                final float x1, final float y1, final float z1, final float u1, final float v1,
                final float x2, final float y2, final float z2, final float u2, final float v2,
                final float x3, final float y3, final float z3, final float u3, final float v3,
                final float x4, final float y4, final float z4, final float u4, final float v4) {
            vertex(x1, y1, z1, u1, v1, nx, ny, nz);
            vertex(x2, y2, z2, u2, v2, nx, ny, nz);
            vertex(x3, y3, z3, u3, v3, nx, ny, nz);
            vertex(x4, y4, z4, u4, v4, nx, ny, nz);
        }

        private void vertex(
                final float x, final float y, final float z,
                final float u, final float v,
                final float nx, final float ny, final float nz) {
            // Full-bright light keeps the column the same brightness whatever the world light.
            consumer.addVertex(pose, x, y, z)
                    .setColor(r, g, b, a)
                    .setUv(u, v)
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(LightTexture.FULL_BRIGHT)
                    .setNormal(pose, nx, ny, nz);
        }
    }

    /** Two glowing orbs drifting through the coolant column. */
    private static void drawMeltdownerOrbs(
            final VertexConsumer consumer,
            final PoseStack.Pose pose,
            final Camera camera,
            final double time,
            final float top) {
        // The two orbs sit half a turn apart on a 0.15-block orbit around the block center.
        for (int i = 0; i < 2; i++) {
            final double angle = time * 0.05 + i * Math.PI;
            // Height runs between 0.15 and 0.65 of the span from the bottom to the effect top.
            final double y = BOTTOM + (top - BOTTOM) * (0.4 + 0.25 * Math.sin(time * 0.07 + i * 2.1));
            final Vec3 at = new Vec3(0.5 + 0.15 * Math.cos(angle), y, 0.5 + 0.15 * Math.sin(angle));
            // The size pulses between 0.22 and 0.30 blocks.
            final float size = 0.26F + 0.04F * (float) Math.sin(time * 0.3 + i);
            billboard(consumer, pose, camera, at, size, 90, 255, 120, 200);
        }
    }

    /** Three plasma spheres circling the column at varying heights. */
    private static void drawPlasmaSpheres(
            final VertexConsumer consumer,
            final PoseStack.Pose pose,
            final Camera camera,
            final double time,
            final float top) {
        for (int i = 0; i < 3; i++) {
            // The three spheres are 120 degrees apart on a 0.22-block orbit. Their height runs
            // between 0.15 and 0.85 of the span.
            final double angle = time * 0.11 + i * (2.0 * Math.PI / 3.0);
            final double y = BOTTOM + (top - BOTTOM) * (0.5 + 0.35 * Math.sin(time * 0.09 + i * 1.7));
            final Vec3 at = new Vec3(0.5 + 0.22 * Math.cos(angle), y, 0.5 + 0.22 * Math.sin(angle));
            billboard(consumer, pose, camera, at, 0.14F, 200, 225, 255, 230);
        }
    }

    /**
     * Two small tornadoes rising through the coolant column: stacked rings
     * whose radius widens with height and whose spin slows toward the top.
     * Each base wanders on an ellipse so the vortex drifts instead of
     * spinning in place.
     */
    private static void drawMiniTornadoes(
            final VertexConsumer consumer,
            final PoseStack.Pose pose,
            final double time,
            final float top) {
        // f takes the values 0, 0.2 … 0.8, so the highest ring sits at 0.8 of the span, not at the
        // top.
        final int rings = 5;
        for (int t = 0; t < 2; t++) {
            final double wander = time * 0.04 + t * Math.PI;
            final double cx = 0.5 + 0.14 * Math.cos(wander);
            // z advances 1.3 times as fast as x, so the wander path does not close into a circle.
            final double cz = 0.5 + 0.14 * Math.sin(wander * 1.3);
            final double span = top - BOTTOM;
            for (int i = 0; i < rings; i++) {
                final double f = i / (double) rings;
                final double y = BOTTOM + span * f;
                // The radius runs from 0.05 at the base to 0.162 on the fifth ring.
                final double radius = Mth.lerp(f, 0.05, 0.19);
                // Higher rings spin slower.
                final double spin = time * (0.45 - 0.03 * i) + i * 0.9 + t;
                // The rings sway sideways more with height.
                final double sway = 0.03 * f * Math.sin(time * 0.15 + i * 0.7);
                // Each band is 70% of a ring step tall, which leaves gaps between bands. Alpha
                // rises from 89 to 160, and the 1.1 flare widens each band's top edge by 10%.
                ring(consumer, pose, new Vec3(cx + sway, y, cz),
                        radius, span / rings * 0.7, spin, 0xFFFFFF,
                        (int) (255.0F * (0.35F + 0.35F * (float) f)), 1.1);
            }
        }
    }

    /** An expanding ring from the column while firing. */
    private static void drawShockwave(
            final VertexConsumer consumer,
            final PoseStack.Pose pose,
            final CategoryReactorVisuals.Look look,
            final Vec3 cam,
            final float age) {
        final double radius = WAVE_START_RADIUS + WAVE_SPEED * age;
        // The ring's height above the block origin (0.35) is fixed.
        final Vec3 center = new Vec3(0.5, 0.35, 0.5);
        // Skip the ring entirely when the camera stands close to its edge.
        final double horizontal = Math.hypot(cam.x - center.x, cam.z - center.z);
        // This is the camera's distance to the ring's circle, measured in the vertical plane
        // through the center.
        if (Math.hypot(horizontal - radius, cam.y - center.y) < WAVE_CAMERA_GAP) {
            return;
        }
        // Alpha fades linearly from 200 to 0. At age 12.5 it is 100.
        final int alpha = (int) (200.0F * (1.0F - age / WAVE_TICKS));
        // A flare of 1.0 gives a straight vertical band 0.3 blocks tall that slowly rotates with
        // age.
        ring(consumer, pose, center, radius, 0.3, age * 0.2, effectColor(look), alpha, 1.0);
    }

    /** Teleporter and phase waves get their own colors; the rest use the look's color. */
    private static int effectColor(final CategoryReactorVisuals.Look look) {
        return switch (look) {
            case TELEPORTER -> 0x9050E0;
            case PHASE -> 0x7FC8FF;
            default -> look.color();
        };
    }

    /**
     * One ring band of vertex-colored quads (normals straight up, full bright
     * light) centered at {@code c}. {@code flare} scales the top edge's
     * radius relative to the bottom.
     */
    private static void ring(
            final VertexConsumer consumer,
            final PoseStack.Pose pose,
            final Vec3 c,
            final double radius,
            final double height,
            final double spin,
            final int rgb,
            final int alpha,
            final double flare) {
        final int r = (rgb >> 16) & 0xFF;
        final int g = (rgb >> 8) & 0xFF;
        final int b = rgb & 0xFF;
        // Scrolling V with the spin makes the texture appear to flow. Each band covers half the
        // texture's height.
        final float vOffset = (float) ((spin * 0.05) % 1.0);
        for (int s = 0; s < RING_SEGMENTS; s++) {
            // Every segment angle is offset by spin, so the whole ring rotates. Each segment spans
            // 18 degrees.
            final double t0 = spin + 2.0 * Math.PI * s / RING_SEGMENTS;
            final double t1 = spin + 2.0 * Math.PI * (s + 1) / RING_SEGMENTS;
            final double cos0 = Math.cos(t0) * radius;
            final double sin0 = Math.sin(t0) * radius;
            final double cos1 = Math.cos(t1) * radius;
            final double sin1 = Math.sin(t1) * radius;
            // U runs from 0 to 1 around the ring, so the texture wraps exactly once.
            final float uA = s / (float) RING_SEGMENTS;
            final float uB = (s + 1) / (float) RING_SEGMENTS;
            // The bottom edge runs from t0 to t1 and the top edge returns from t1 to t0, which
            // keeps each quad's corners in loop order.
            effectVertex(consumer, pose, c.x + cos0, c.y, c.z + sin0, r, g, b, alpha, uA, vOffset);
            effectVertex(consumer, pose, c.x + cos1, c.y, c.z + sin1, r, g, b, alpha, uB, vOffset);
            effectVertex(consumer, pose, c.x + cos1 * flare, c.y + height, c.z + sin1 * flare, r, g, b, alpha,
                    uB, vOffset + 0.5F);
            effectVertex(consumer, pose, c.x + cos0 * flare, c.y + height, c.z + sin0 * flare, r, g, b, alpha,
                    uA, vOffset + 0.5F);
        }
    }

    /** One camera-facing quad centered at {@code at}, {@code size} blocks across. */
    private static void billboard(
            final VertexConsumer consumer,
            final PoseStack.Pose pose,
            final Camera camera,
            final Vec3 at,
            final float size,
            final int r,
            final int g,
            final int b,
            final int a) {
        final Vector3f left = camera.getLeftVector();
        final Vector3f up = camera.getUpVector();
        final double h = size * 0.5;
        // The camera's left vector is negated to get a right-pointing half-width.
        final double rx = -left.x() * h;
        final double ry = -left.y() * h;
        final double rz = -left.z() * h;
        final double ux = up.x() * h;
        final double uy = up.y() * h;
        final double uz = up.z() * h;
        effectVertex(consumer, pose, at.x + rx - ux, at.y + ry - uy, at.z + rz - uz, r, g, b, a, 1, 1);
        effectVertex(consumer, pose, at.x + rx + ux, at.y + ry + uy, at.z + rz + uz, r, g, b, a, 1, 0);
        effectVertex(consumer, pose, at.x - rx + ux, at.y - ry + uy, at.z - rz + uz, r, g, b, a, 0, 0);
        effectVertex(consumer, pose, at.x - rx - ux, at.y - ry - uy, at.z - rz - uz, r, g, b, a, 0, 1);
    }

    private static void effectVertex(
            final VertexConsumer consumer,
            final PoseStack.Pose pose,
            final double x,
            final double y,
            final double z,
            final int r,
            final int g,
            final int b,
            final int a,
            final float u,
            final float v) {
        // Callers may pass alpha outside 0..255, so it is clamped here.
        consumer.addVertex(pose, (float) x, (float) y, (float) z)
                .setColor(r, g, b, Mth.clamp(a, 0, 255))
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(LightTexture.FULL_BRIGHT)
                .setNormal(pose, 0, 1, 0);
    }

    /**
     * Inflated four blocks sideways: the shockwave never exceeds radius 3.6 around the block
     * center, so it stays inside this box.
     */
    @Override
    public AABB getRenderBoundingBox(final CategoryReactorBlockEntity be) {
        // The firing flair can reach a few blocks out.
        return new AABB(be.getBlockPos()).inflate(4.0, 1.0, 4.0);
    }
}
