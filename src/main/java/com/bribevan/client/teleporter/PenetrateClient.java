/*
 * Drives the client side of spatial penetration aiming. When the key goes down, an AimContext
 * reads the caster's skill exp, starts at the full distance for that exp, predicts the landing
 * point, and becomes the shared static aiming context. Each tick it re-predicts while the key is
 * held and clears itself once the key is released. The scroll listener changes the requested
 * distance in whole notches and sends it to the server, and the render listener draws the
 * silhouette and a distance label at the predicted point. Server effects play a sound and a
 * particle burst at both ends of a teleport.
 */
package com.bribevan.client.teleporter;

import com.mojang.blaze3d.vertex.PoseStack;
import com.bribevan.ability.Skill;
import com.bribevan.ability.common.SafeTeleport;
import com.bribevan.ability.data.AbilityData;
import com.bribevan.ability.electromaster.MagMovementSkill;
import com.bribevan.ability.teleporter.PenetrateRules;
import com.bribevan.ability.teleporter.PenetrateTeleportSkill;
import com.bribevan.ability.teleporter.Teleporter;
import com.bribevan.client.context.ClientSkillContext;
import com.bribevan.client.context.ClientSkillContexts;
import com.bribevan.client.context.SkillEffects;
import com.bribevan.registry.ModParticles;
import com.bribevan.registry.ModSounds;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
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
 * Client half of spatial penetration: the scroll-resized aim context and the
 * silhouette at the predicted landing point.
 *
 * <p>The landing is predicted locally from the player's view. Scrolling sends
 * the requested distance to the server.
 */
@EventBusSubscriber(modid = "bribevan", value = Dist.CLIENT)
public final class PenetrateClient {

    /** Blinks further apart than this get no effects. */
    private static final double MAX_EFFECT_DISTANCE = 45.0;

    /**
     * Per-tick chance of one dust particle at an available landing point.
     */
    private static final float MARK_PARTICLE_CHANCE = 0.4f;

    /**
     * Particles spawned at each end of a teleport, so 24 in all.
     */
    private static final int BURST_PARTICLES = 12;

    /**
     * The one context being aimed, read by the static scroll and render listeners; a new key press
     * replaces it.
     */
    @Nullable
    private static AimContext aiming;

    private PenetrateClient() {
    }

    /**
     * Registered on the mod bus because FMLClientSetupEvent is posted there, while the outer class
     * listens on the game bus.
     */
    @EventBusSubscriber(modid = "bribevan", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class Setup {

        private Setup() {
        }

        @SubscribeEvent
        public static void onClientSetup(FMLClientSetupEvent event) {
            // The effect handler and the context factory are both keyed by the skill's id.
            SkillEffects.register(Teleporter.PENETRATE_TELEPORT.getId(), PenetrateClient::effect);
            ClientSkillContexts.registerFactory(Teleporter.PENETRATE_TELEPORT.getId(), AimContext::new);
        }
    }

    /** Server bursts and sounds. Parallels {@code MagMovementClient.effect}. */
    private static void effect(Player caster, int contextId, String channel, CompoundTag data) {
        if (!"teleport".equals(channel)) {
            return;
        }
        Vec3 from = MagMovementSkill.readVec(data, "from");
        Vec3 to = MagMovementSkill.readVec(data, "to");
        // A missing vector or a long jump gets no effects: from (0,64,0) to (50,64,0) is 50
        // blocks, over the 45-block limit, so nothing plays.
        if (from == null || to == null || from.distanceTo(to) > MAX_EFFECT_DISTANCE) {
            return;
        }
        Level level = caster.level();
        // The same sound and burst play at the departure and the arrival point.
        for (Vec3 at : new Vec3[]{from, to}) {
            level.playLocalSound(at.x, at.y, at.z, ModSounds.TP.get(),
                    SoundSource.PLAYERS, 0.4f, 1.0f, false);
            for (int i = 0; i < BURST_PARTICLES; i++) {
                bodyParticle(level, caster.getRandom(), at);
            }
        }
    }

    /**
     * Spawns within one block of the feet on x and z, from 0.2 to 1.6 blocks up, drifting slowly
     * with a small upward speed.
     */
    private static void bodyParticle(Level level, RandomSource random, Vec3 feet) {
        level.addParticle(ModParticles.TP.get(),
                feet.x + (random.nextDouble() * 2.0D - 1.0D),
                feet.y + 0.2D + random.nextDouble() * 1.4D,
                feet.z + (random.nextDouble() * 2.0D - 1.0D),
                (random.nextDouble() * 2.0D - 1.0D) * 0.03D,
                random.nextDouble() * 0.05D,
                (random.nextDouble() * 2.0D - 1.0D) * 0.03D);
    }

    /** Live state while the key is held and the distance is being aimed. */
    private static final class AimContext extends ClientSkillContext {

        /**
         * Read once per key press and kept for the whole hold, so distance limits do not shift
         * mid-aim.
         */
        float exp;
        /** The distance the scroll wheel asked for. */
        double requested;
        /** Scroll offered by the wheel but not yet spent on a distance step. */
        double wheelRemainder;
        /** The predicted landing point. */
        Vec3 point = Vec3.ZERO;
        /** Last tick's point, so rendering can lerp between the two. */
        Vec3 prevPoint = Vec3.ZERO;
        /** Whether the predicted landing has room for the player's body. */
        boolean available;
        /**
         * Ticks the key has been held: drives the silhouette's animation frame.
         */
        int age;

        AimContext(int contextId, Skill skill, int slot) {
            super(contextId, skill, slot);
        }

        @Override
        protected void onKeyDown() {
            LocalPlayer player = Minecraft.getInstance().player;
            if (player == null) {
                return;
            }
            exp = AbilityData.get(player).getSkillExp(getSkill().getId());
            // Each press resets the request to the full distance for this exp, so a hold with no
            // scrolling aims at maximum range.
            requested = PenetrateRules.maxDistance(exp);
            update(player);
            // Seeding the previous point stops the first rendered frame lerping in from the world
            // origin.
            prevPoint = point;
            // Published only after update, so the render listener never sees a context without a
            // point.
            aiming = this;
        }

        @Override
        protected void tick() {
            LocalPlayer player = Minecraft.getInstance().player;
            // A context that has been replaced, or a tick with no player, does nothing.
            if (aiming != this || player == null) {
                return;
            }
            // Covers a release seen here before onKeyUp arrives.
            if (!isKeyHeld()) {
                aiming = null;
                return;
            }
            age++;
            // Saved before update so rendering lerps from last tick's point to this tick's.
            prevPoint = point;
            update(player);
            // Dust only marks points with room for the body.
            if (available && player.getRandom().nextFloat() < MARK_PARTICLE_CHANCE) {
                bodyParticle(player.level(), player.getRandom(), point);
            }
        }

        /**
         * Re-predict the landing point for the requested distance, limited to
         * what the caster can reach.
         */
        private void update(LocalPlayer player) {
            PenetrateTeleportSkill skill = (PenetrateTeleportSkill) getSkill();
            // The requested distance is cut down to what the caster can reach.
            double distance = skill.reachable(player, requested, exp);
            // A reach under half a block is treated as no teleport: the point stays on the player
            // and is marked unavailable.
            if (distance < 0.5) {
                point = player.position();
                available = false;
                return;
            }
            PenetrateRules.Dest dest = PenetrateTeleportSkill.findDestination(player.level(), player, distance);
            point = new Vec3(dest.x(), dest.y(), dest.z());
            // Available needs both the destination's own flag and no collision for the player's
            // box placed at the point.
            available = dest.available()
                    && player.level().noCollision(player, SafeTeleport.boxAt(player, point));
        }

        /** Resize the requested distance from the wheel. */
        void scroll(double delta) {
            wheelRemainder += delta;
            // The cast truncates toward zero: a remainder of 0.4 plus a delta of 0.7 gives 1.1,
            // one notch, leaving 0.1; a total of -0.6 gives no notch until it reaches -1.
            int notches = (int) wheelRemainder;
            if (notches == 0) {
                return;
            }
            wheelRemainder -= notches;
            // The notches move the request within limits that depend on exp.
            double next = PenetrateRules.wheel(requested, notches, exp);
            // An unchanged result means the wheel is pushing against a limit, so nothing is sent.
            if (next == requested) {
                return;
            }
            // The point is not re-predicted here; the next tick's update uses the new request.
            requested = next;
            CompoundTag data = new CompoundTag();
            data.putDouble("d", requested);
            sendToServer("distance", data);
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

        /**
         * Clears only if this is still the shared context, so a newer one is not dropped.
         */
        private void stopAiming() {
            if (aiming == this) {
                aiming = null;
            }
        }
    }

    /**
     * Claim the wheel for distance while the key is held, as
     * {@link MarkTeleportClient} does, so the hotbar slot does not change.
     */
    @SubscribeEvent
    public static void onMouseScroll(InputEvent.MouseScrollingEvent event) {
        AimContext context = aiming;
        // The wheel is claimed only while a live context has its key held.
        if (context == null || context.isTerminated() || !context.isKeyHeld()) {
            return;
        }
        // Canceling keeps the scroll from also changing the hotbar slot.
        event.setCanceled(true);
        context.scroll(event.getScrollDeltaY());
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        AimContext context = aiming;
        // Draws once per frame, after the level, and only while a live context exists.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL
                || context == null
                || context.isTerminated()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (mc.level == null || player == null) {
            return;
        }
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // Lerped by the partial tick for smooth motion, then made camera-relative because the pose
        // stack starts from the view matrix.
        Vec3 at = context.prevPoint.lerp(context.point, partialTick)
                .subtract(event.getCamera().getPosition());
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        PoseStack poseStack = new PoseStack();
        poseStack.mulPose(event.getModelViewMatrix());
        poseStack.translate(at.x, at.y, at.z);

        // The fractional age keeps the frame animation smooth between ticks.
        PenetrateSilhouette.render(poseStack, buffers, context.age + partialTick,
                player.getViewYRot(partialTick), player.getViewXRot(partialTick), context.available);
        // The label shows the requested distance, not the reachable one used for the point.
        TeleportDistanceLabel.draw(event, mc, at, context.requested, context.available);
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Dropped on logout so no context carries over into the next session.
        aiming = null;
    }

    @SubscribeEvent
    public static void onPlayerClone(ClientPlayerNetworkEvent.Clone event) {
        // Cleared when the local player object is replaced, as on logout.
        aiming = null;
    }
}
