/*
 * Shows where a Jet Engine dash will land while its key is held, and moves the local player along
 * the predicted dash path. Two static slots link the pieces: aiming holds the AimContext that
 * onRenderLevel draws as green ripple rings, and dash holds the running Dash that onClientTick
 * advances. setup must run first, because it registers the effect handler and the factory that
 * creates each AimContext. Key down fills aiming and each context tick samples a new destination.
 * A "dash" message clears aiming and, if its destination passes the plausibility check, starts a
 * Dash that sets the player's motion every tick. Logout and respawn clear both slots.
 */
package com.bribevan.client.meltdowner;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.bribevan.ability.Skill;
import com.bribevan.ability.electromaster.MagMovementSkill;
import com.bribevan.ability.electromaster.ThunderclapRules;
import com.bribevan.ability.meltdowner.JetEngineRules;
import com.bribevan.ability.meltdowner.JetEngineSkill;
import com.bribevan.ability.meltdowner.Meltdowner;
import com.bribevan.client.context.ClientSkillContext;
import com.bribevan.client.context.ClientSkillContexts;
import com.bribevan.client.context.SkillEffects;
import com.bribevan.client.effect.DiamondShieldEffects;
import com.bribevan.client.electromaster.RippleRenderType;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/** Jet Engine: green ripple at the aimed destination while aiming, and the predicted dash motion. */
@EventBusSubscriber(modid = "bribevan", value = Dist.CLIENT)
public final class JetEngineClient {
    /**
     * At most one context is drawn; the latest key down takes the slot, and it is null when
     * nothing is being aimed.
     */
    @Nullable
    private static AimContext aiming;
    /**
     * Only one dash runs at a time; a new accepted "dash" message replaces the running one.
     */
    @Nullable
    private static Dash dash;

    private JetEngineClient() {
    }

    static void setup() {
        SkillEffects.register(Meltdowner.JET_ENGINE.getId(), JetEngineClient::handleEffect);
        ClientSkillContexts.registerFactory(Meltdowner.JET_ENGINE.getId(), AimContext::new);
    }

    /**
     * Runs for every caster, not only the local player, and passes contextId on so each cast's
     * shield effect is started and stopped separately.
     */
    private static void handleEffect(Player caster, int contextId, String channel, CompoundTag payload) {
        switch (channel) {
            case "dash" -> DiamondShieldEffects.start(caster, contextId);
            case "stop" -> DiamondShieldEffects.stop(caster, contextId);
            default -> { }
        }
    }

    /** The aim context tracks the destination under the crosshair while the key is held. */
    private static final class AimContext extends ClientSkillContext {
        /**
         * The renderer interpolates between prevPoint and point by partial tick; age drives the
         * ripple phase.
         */
        Vec3 point = Vec3.ZERO;
        Vec3 prevPoint = Vec3.ZERO;
        int age;

        AimContext(int id, Skill skill, int slot) {
            super(id, skill, slot);
        }

        @Override
        protected void onKeyDown() {
            LocalPlayer player = Minecraft.getInstance().player;
            if (player != null) {
                point = JetEngineSkill.destination(player);
                // Setting prevPoint equal to point keeps the first frame from interpolating in
                // from Vec3.ZERO.
                prevPoint = point;
                aiming = this;
            }
        }

        @Override
        protected void tick() {
            LocalPlayer player = Minecraft.getInstance().player;
            // A context that no longer owns the aiming slot stops resampling.
            if (aiming != this || player == null) {
                return;
            }
            // A released key clears the slot here as well, so the rings vanish even if no key-up
            // callback has arrived yet.
            if (!isKeyHeld()) {
                aiming = null;
                return;
            }
            age++;
            // prevPoint is copied before the new sample, so the render interpolation spans exactly
            // the last tick.
            prevPoint = point;
            point = JetEngineSkill.destination(player);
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
            // Clearing only when this context still owns the slot keeps an older context from
            // hiding a newer one's rings.
            if (aiming == this) {
                aiming = null;
            }
        }

        @Override
        protected void onMessage(String channel, CompoundTag payload) {
            if (!"dash".equals(channel)) {
                return;
            }
            stopAiming();
            LocalPlayer player = Minecraft.getInstance().player;
            // A null dest means the payload had no readable destination; both that case and an
            // implausible distance leave the player unmoved.
            Vec3 dest = MagMovementSkill.readVec(payload, "dest");
            if (player == null || dest == null
                    || !JetEngineRules.plausibleDestination(dest.distanceTo(player.position()))) {
                return;
            }
            // The path starts at the player's current client position, not at the last aimed
            // point.
            dash = new Dash(player, player.position(), dest);
        }
    }

    /** A running dash: the predicted position path, applied as motion until the flight is over. */
    private static final class Dash {
        private final LocalPlayer player;
        private final double[] start;
        private final double[] dest;
        /**
         * This is the per-tick cap on the applied motion, derived from the full dash distance.
         */
        private final double maxStep;
        private int ticks;

        Dash(LocalPlayer player, Vec3 from, Vec3 to) {
            this.player = player;
            start = new double[]{from.x, from.y, from.z};
            dest = new double[]{to.x, to.y, to.z};
            maxStep = JetEngineRules.maxStep(from.distanceTo(to));
        }

        /** @return false once the player is gone or the flight has elapsed. */
        boolean tick() {
            // A respawn replaces the LocalPlayer, so a dash bound to the old instance ends here.
            if (player.isRemoved() || player != Minecraft.getInstance().player) {
                return false;
            }
            // Fall distance is reset every tick while the dash lasts, so the flight builds up
            // none.
            player.resetFallDistance();
            if (player.isPassenger()) {
                // mounted: no motion is applied, only the flight time runs out
                return !JetEngineRules.flightOver(++ticks);
            }
            // After arrival no path motion is applied, and ticks keeps counting until the flight
            // is over.
            if (JetEngineRules.arrived(ticks)) {
                // Motion is zeroed only on the tick where the counter is exactly 8, so the later
                // waiting ticks leave the player's motion alone.
                if (ticks == 8) {
                    // stop once on arrival and wait out the rest of the flight
                    player.setDeltaMovement(Vec3.ZERO);
                }
                return !JetEngineRules.flightOver(++ticks);
            }
            // The counter is incremented before sampling, so the first path position used is tick
            // 1.
            ticks++;
            double[] pos = JetEngineRules.dashPosition(start, dest, ticks);
            Vec3 step = new Vec3(pos[0], pos[1], pos[2]).subtract(player.position());
            // The step is the gap between the path point and the actual position, applied as
            // velocity. For example, a 3-block gap with maxStep 1.5 becomes 1.5 blocks in the same
            // direction.
            if (step.length() > maxStep) {
                step = step.normalize().scale(maxStep);
            }
            player.setDeltaMovement(step);
            return true;
        }
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // While paused the dash neither moves nor ages.
        if (mc.isPaused() || dash == null) {
            return;
        }
        if (!dash.tick()) {
            dash = null;
        }
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        AimContext ctx = aiming;
        // The context is read once into ctx, and a terminated context is skipped even if it still
        // sits in the slot.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL || ctx == null || ctx.isTerminated()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null || mc.player == null) {
            return;
        }
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        PoseStack pose = new PoseStack();
        // The model-view matrix alone is used, so every vertex below must be relative to the
        // camera, which is why the point subtracts cam.
        pose.mulPose(event.getModelViewMatrix());
        Matrix4f matrix = pose.last().pose();
        Vec3 cam = event.getCamera().getPosition();
        Vec3 at = ctx.prevPoint.lerp(ctx.point, partialTick).subtract(cam);
        // age is in ticks plus the partial tick; dividing by 20 turns it into seconds for the
        // ripple phase.
        double age = ctx.age + partialTick;
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        VertexConsumer consumer = buffers.getBuffer(RippleRenderType.RIPPLE);
        // Each ring offset gives one flat horizontal quad centred on the aimed point and raised by
        // its own height.
        for (int ring = 0; ring < ThunderclapRules.RIPPLE_OFFSETS.length; ring++) {
            double phase = ThunderclapRules.ripplePhase(age / 20.0, ring);
            // The ripple alpha is scaled by a fixed factor and then into the 0 to 255 range; rings
            // that come out at zero are not drawn.
            int alpha = (int) (ThunderclapRules.rippleAlpha(phase) * 0.7019608020782471 * 255.0);
            if (alpha <= 0) {
                continue;
            }
            float half = (float) (ThunderclapRules.rippleSize(phase) / 2.0);
            float x = (float) at.x;
            float y = (float) (at.y + ThunderclapRules.rippleHeight(phase));
            float z = (float) at.z;
            // The four corners are emitted in order around the square, with UVs on the texture's
            // corners.
            vertex(consumer, matrix, x - half, y, z - half, 0f, 0f, alpha);
            vertex(consumer, matrix, x - half, y, z + half, 0f, 1f, alpha);
            vertex(consumer, matrix, x + half, y, z + half, 1f, 1f, alpha);
            vertex(consumer, matrix, x + half, y, z - half, 1f, 0f, alpha);
        }
        // The ripple batch is flushed right away, so these quads are drawn in this stage.
        buffers.endBatch(RippleRenderType.RIPPLE);
    }

    private static void vertex(VertexConsumer c, Matrix4f m, float x, float y, float z, float u, float v, int alpha) {
        // Every vertex has the same fixed green colour; only the alpha varies per ring.
        c.addVertex(m, x, y, z).setUv(u, v).setColor(51, 255, 51, alpha);
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        aiming = null;
        dash = null;
    }

    @SubscribeEvent
    public static void onPlayerClone(ClientPlayerNetworkEvent.Clone event) {
        // respawn: the old LocalPlayer (and any dash flying it) is gone for good
        aiming = null;
        dash = null;
    }
}
