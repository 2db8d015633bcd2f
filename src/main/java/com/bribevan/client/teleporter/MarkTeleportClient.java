package com.bribevan.client.teleporter;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.bribevan.ability.Skill;
import com.bribevan.ability.data.AbilityData;
import com.bribevan.ability.electromaster.MagMovementSkill;
import com.bribevan.ability.teleporter.MarkTeleportRules;
import com.bribevan.ability.teleporter.MarkTeleportSkill;
import com.bribevan.ability.teleporter.Teleporter;
import com.bribevan.client.context.ClientSkillContext;
import com.bribevan.client.context.ClientSkillContexts;
import com.bribevan.client.context.SkillEffects;
import com.bribevan.client.hud.ChargeOutline;
import com.bribevan.client.hud.ChargeTracker;
import com.bribevan.client.hud.KeyHintHud;
import com.bribevan.registry.ModParticles;
import com.bribevan.registry.ModSounds;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * Client half of mark teleport.
 *
 * <p>A live {@link AimContext} predicts the landing target from the local
 * player so the mark and range readout move with the view. The scroll
 * wheel resizes the range and is consumed while the key is held; the request
 * is sent to the server, and the preview applies the value at once. The mark
 * is not drawn while the aim is too short.
 */
@EventBusSubscriber(modid = "bribevan", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class MarkTeleportClient {

    /** Blinks further apart than this get no effects. */
    private static final double MAX_DISTANCE = 70.0;

    /**
     * Particles per burst; a blink bursts at both ends, so 16 at the origin and 16 at the landing.
     */
    private static final int BURST_PARTICLES = 16;

    /** Alpha of the landing mark. */
    private static final float MARK_ALPHA = 0.75F;

    /** Color of the charge outline band. */
    private static final int OUTLINE_COLOR = 0xFF8FD8F0;

    /** Ticks per frame of the mark animation; see {@link TpMarkRenderType}. */
    private static final float FRAME_TICKS = 2.5F;

    /**
     * One tracker serves every outline this class registers; onKeyDown starts it and stopAiming
     * ends it.
     */
    private static final ChargeTracker TRACKER = new ChargeTracker(1200);

    /**
     * Keyed by the clamped tick count, so equal deadlines reuse the same
     * instance instead of rebuilding one.
     */
    private static final Map<Integer, ChargeOutline> OUTLINES = new ConcurrentHashMap<>();

    /**
     * The one context whose aim is previewed. Static so the game-bus handlers in Render can reach
     * it. A newer key press replaces it, and it is cleared on key up, abort, termination, logout
     * and clone.
     */
    @Nullable
    private static AimContext aiming;

    /**
     * Built on first render and reused; its head pitch is overwritten every frame.
     */
    @Nullable
    private static HumanoidModel<LivingEntity> model;

    private MarkTeleportClient() {
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        SkillEffects.register(Teleporter.MARK_TELEPORT.getId(), MarkTeleportClient::effect);
        ClientSkillContexts.registerFactory(Teleporter.MARK_TELEPORT.getId(), AimContext::new);
        // Starts at the zero-exp deadline; a key press re-registers it for the
        // caster's exp.
        KeyHintHud.registerChargeOutline(Teleporter.MARK_TELEPORT.getId(), TRACKER,
                outline(MarkTeleportRules.ticksToMaxRange(0f)));
    }

    /** The outline for a deadline, built once and reused from then on. */
    static ChargeOutline outline(int ticksToMax) {
        // A zero or negative deadline becomes one tick, so the outline always has a non-empty
        // band. Because the key is the clamped count, 0 and -3 share one entry.
        int total = Math.max(1, ticksToMax);
        return OUTLINES.computeIfAbsent(total,
                t -> ChargeOutline.builder(t).band(t, OUTLINE_COLOR).build());
    }

    /** Server bursts and sounds. Parallels {@code MagMovementClient.effect}. */
    private static void effect(Player caster, int contextId, String channel, CompoundTag data) {
        // Only the "teleport" channel carries effects; other channels are ignored.
        if (!"teleport".equals(channel)) {
            return;
        }
        Vec3 from = MagMovementSkill.readVec(data, "from");
        Vec3 to = MagMovementSkill.readVec(data, "to");
        // A missing endpoint, or a blink longer than MAX_DISTANCE, plays nothing at either end.
        if (from == null || to == null || from.distanceTo(to) > MAX_DISTANCE) {
            return;
        }
        Level level = caster.level();
        for (Vec3 at : new Vec3[]{from, to}) {
            level.playLocalSound(at.x, at.y, at.z, ModSounds.TP.get(),
                    SoundSource.PLAYERS, 0.4f, 1.0f, false);
            burst(level, caster.getRandom(), at);
        }
    }

    private static void burst(Level level, net.minecraft.util.RandomSource random, Vec3 feet) {
        for (int i = 0; i < BURST_PARTICLES; i++) {
            // Spread ±0.5 horizontally and up to 1.8 above the feet, about one body's volume, with
            // a slow drift.
            level.addParticle(ModParticles.TP.get(),
                    feet.x + (random.nextDouble() - 0.5),
                    feet.y + random.nextDouble() * 1.8,
                    feet.z + (random.nextDouble() - 0.5),
                    (random.nextDouble() * 2.0D - 1.0D) * 0.03D,
                    random.nextDouble() * 0.05D,
                    (random.nextDouble() * 2.0D - 1.0D) * 0.03D);
        }
    }

    /** Live state while the key is held and the distance is being aimed. */
    private static final class AimContext extends ClientSkillContext {

        /** The caster's exp, read once when the key goes down. */
        float exp;

        /** Ticks the key has been held; the available range grows with it. */
        int heldTicks;

        /** Ticks since the key went down; drives the mark's animation frame. */
        int age;

        /** The range the scroll wheel last asked for (NaN before the first scroll). */
        double requested = Double.NaN;

        /** Scroll offered by the wheel but not yet spent on a distance step. */
        double wheelRemainder;

        /** The range in effect after clamping the request. */
        double range;

        /** The predicted landing, refreshed each tick. */
        MarkTeleportSkill.Aim aim;

        /** The landing point last tick, so rendering can lerp between the two. */
        Vec3 prevFeet = Vec3.ZERO;

        AimContext(int contextId, Skill skill, int slot) {
            super(contextId, skill, slot);
        }

        @Override
        protected void onKeyDown() {
            LocalPlayer player = Minecraft.getInstance().player;
            // With no player, aiming stays unset, so tick and rendering ignore this context.
            if (player == null) {
                return;
            }
            // Exp is read once per press; gaining exp while the key is held does not change the
            // range.
            exp = AbilityData.get(player).getSkillExp(getSkill().getId());
            update(player);
            // update has just set aim. Seeding prevFeet from it keeps the first frame from lerping
            // in from the origin.
            prevFeet = aim.feet();
            aiming = this;
            // The deadline depends on exp, so re-register the outline for it.
            KeyHintHud.registerChargeOutline(Teleporter.MARK_TELEPORT.getId(), TRACKER,
                    outline(MarkTeleportRules.ticksToMaxRange(exp)));
            // Started only after the outline for this exp is registered, so the HUD tracks the
            // right deadline.
            TRACKER.start();
        }

        private void update(LocalPlayer player) {
            double now = MarkTeleportRules.rangeNow(exp, heldTicks, MarkTeleportSkill.cpBudget(player, getSkill()));
            // requested stays NaN until the first scroll and is passed to effectiveRange as is.
            range = MarkTeleportRules.effectiveRange(now, requested);
            aim = MarkTeleportSkill.aim(player, range);
        }

        /** Resize the range from the wheel. */
        void scroll(double delta, LocalPlayer player) {
            wheelRemainder += delta;
            // The cast truncates toward zero, so fractional deltas pile up until a whole notch.
            // For example, 0.4 three times gives 1.2, which is one notch with 0.2 kept. A delta of
            // -1.5 gives -1 with -0.5 kept.
            int notches = (int) wheelRemainder;
            if (notches == 0) {
                return;
            }
            wheelRemainder -= notches;

            double now = MarkTeleportRules.rangeNow(exp, heldTicks, MarkTeleportSkill.cpBudget(player, getSkill()));
            // Steps from the clamped range in effect, not from the raw request, bounded by what is
            // available now.
            double next = MarkTeleportRules.wheel(range, notches, now);
            // NaN never equals anything, so the first scroll always sends a request.
            if (next == requested) {
                // Already at whichever end the wheel is pushing against.
                return;
            }

            requested = next;
            CompoundTag data = new CompoundTag();
            data.putDouble("d", requested);
            sendToServer("distance", data);
            // The preview applies the new range at once instead of waiting for the server.
            update(player);
        }

        @Override
        protected void tick() {
            LocalPlayer player = Minecraft.getInstance().player;
            // Only the current context ticks; a replaced or never-started one does nothing.
            if (aiming != this || player == null) {
                return;
            }
            // Covers a release that did not arrive as onKeyUp.
            if (!isKeyHeld()) {
                stopAiming();
                return;
            }
            heldTicks++;
            age++;
            // Captured before update, so rendering lerps from last tick's landing to this tick's.
            prevFeet = aim.feet();
            update(player);

            // Occasional dust at a valid landing point.
            RandomSource random = player.getRandom();
            // About 40% of ticks add one dust particle, and only while the landing is valid.
            if (aim.status() == MarkTeleportSkill.Status.OK && random.nextFloat() < 0.4f) {
                Vec3 feet = aim.feet();
                player.level().addParticle(ModParticles.TP.get(),
                        feet.x + (random.nextDouble() * 2.0D - 1.0D),
                        feet.y + 0.2D + random.nextDouble() * 1.4D,
                        feet.z + (random.nextDouble() * 2.0D - 1.0D),
                        (random.nextDouble() * 2.0D - 1.0D) * 0.03D,
                        random.nextDouble() * 0.05D,
                        (random.nextDouble() * 2.0D - 1.0D) * 0.03D);
            }
        }

        @Override
        protected void onKeyUp() {
            stopAiming();
        }

        @Override
        protected void onKeyAbort() {
            stopAiming();
        }

        @Override
        protected void onTerminated() {
            stopAiming();
        }

        private void stopAiming() {
            // The guard keeps a replaced context from clearing a newer aim or ending the tracker a
            // second time.
            if (aiming == this) {
                aiming = null;
                TRACKER.end();
            }
        }
    }

    private static HumanoidModel<LivingEntity> model() {
        if (model == null) {
            model = new HumanoidModel<>(
                    LayerDefinition.create(HumanoidModel.createMesh(CubeDeformation.NONE, 0.0f), 64, 32)
                            .bakeRoot());
        }
        return model;
    }

    /** Game-bus listeners for the wheel, the mark rendering and disconnects. */
    @EventBusSubscriber(modid = "bribevan", value = Dist.CLIENT)
    public static final class Render {

        private Render() {
        }

        /**
         * Claim the wheel for distance while the key is held, so the hotbar
         * slot does not change under it.
         */
        @SubscribeEvent
        public static void onMouseScroll(InputEvent.MouseScrollingEvent event) {
            // The static is read once, so a clear between the checks cannot null it partway
            // through.
            AimContext context = aiming;
            LocalPlayer player = Minecraft.getInstance().player;
            if (context == null || player == null || context.isTerminated() || !context.isKeyHeld()) {
                return;
            }
            // Cancelling keeps the hotbar selection from moving while the wheel sets the distance.
            event.setCanceled(true);
            context.scroll(event.getScrollDeltaY(), player);
        }

        /**
         * The humanoid mark at the landing point, animating through its
         * frames, and a label with the range. Skipped while the aim is too
         * short.
         */
        @SubscribeEvent
        public static void onRenderLevel(RenderLevelStageEvent event) {
            AimContext context = aiming;
            if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL
                    || context == null
                    || context.isTerminated()
                    || context.aim == null
                    || context.aim.status() == MarkTeleportSkill.Status.TOO_SHORT) {
                return;
            }

            Minecraft mc = Minecraft.getInstance();
            LocalPlayer player = mc.player;
            if (mc.level == null || player == null) {
                return;
            }

            float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
            // Smooths the mark between the 20 Hz updates.
            Vec3 feet = context.prevFeet.lerp(context.aim.feet(), partialTick);
            // Camera-relative, because the model-view matrix has no camera translation.
            Vec3 at = feet.subtract(event.getCamera().getPosition());

            PoseStack poseStack = new PoseStack();
            poseStack.mulPose(event.getModelViewMatrix());
            poseStack.translate(at.x, at.y, at.z);
            // Faces the mark the way the player looks. The flip and the 1.501 offset follow the
            // living-entity convention and put the model's feet on the landing point.
            poseStack.mulPose(Axis.YP.rotationDegrees(180.0F - player.getViewYRot(partialTick)));
            poseStack.scale(-1.0F, -1.0F, 1.0F);
            poseStack.translate(0.0F, -1.501F, 0.0F);

            HumanoidModel<LivingEntity> humanoid = model();
            // Pitch the head to the player's view.
            humanoid.head.xRot = player.getViewXRot(partialTick) * Mth.DEG_TO_RAD;
            humanoid.hat.xRot = humanoid.head.xRot;

            boolean valid = context.aim.status() == MarkTeleportSkill.Status.OK;
            // The alpha byte is (int) (255 × 0.75) = 191. The mark is white when the landing is
            // valid and red otherwise.
            int color = ((int) (255 * MARK_ALPHA)) << 24 | (valid ? 0xFFFFFF : 0xFF5050);

            // At 2.5 ticks per frame, age 5 gives frame 2 and age 10 gives frame 4.
            int frame = (int) ((context.age + partialTick) / FRAME_TICKS);
            RenderType type = TpMarkRenderType.mark(frame);
            MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
            humanoid.renderToBuffer(poseStack, buffers.getBuffer(type),
                    15728880, OverlayTexture.NO_OVERLAY, color);
            // Flushes this type now so the mark draws within this stage.
            buffers.endBatch(type);

            // Shows the clamped range in effect, not the raw request.
            TeleportDistanceLabel.draw(event, mc, at, context.range, valid);
        }

        @SubscribeEvent
        public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
            // Drops the aim so nothing from the old session is drawn or scrolled.
            if (aiming != null) {
                aiming.stopAiming();
            }
            aiming = null;
        }

        @SubscribeEvent
        public static void onPlayerClone(ClientPlayerNetworkEvent.Clone event) {
            // The respawned player gets a fresh aim; the old context is no longer previewed.
            if (aiming != null) {
                aiming.stopAiming();
            }
            aiming = null;
        }
    }
}
