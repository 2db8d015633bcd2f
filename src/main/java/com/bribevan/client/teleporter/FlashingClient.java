package com.bribevan.client.teleporter;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.bribevan.ability.Skill;
import com.bribevan.ability.data.AbilityData;
import com.bribevan.ability.data.CPData;
import com.bribevan.ability.electromaster.MagMovementSkill;
import com.bribevan.ability.teleporter.FlashingRules;
import com.bribevan.ability.teleporter.FlashingSkill;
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
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundSource;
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
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * 閃空 client side — reads the four direction keys and renders the skill effects.
 */
@EventBusSubscriber(modid = "bribevan", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class FlashingClient {

    /**
     * Charge cap at exp 1. The server's "max" is clamped to it, and the tracker is sized one past
     * it.
     */
    private static final int LONGEST = FlashingRules.maxTicks(1);

    /** the red flash window before the cap, in ticks */
    private static final int WARNING_TICKS = 20;
    /**
     * ARGB colour of the normal part of the charge outline.
     */
    private static final int OUTLINE_COLOR = 0xFF8FD8F0;
    /**
     * ARGB colour of the last WARNING_TICKS ticks before the cap.
     */
    private static final int WARNING_COLOR = 0xFFFF4A3A;

    /** jumps longer than this play no effect */
    private static final double MAX_DISTANCE = 25;

    /** size of a teleport burst at both ends */
    private static final int BURST_PARTICLES = 12;

    /** mark alpha — semi-transparent */
    private static final float MARK_ALPHA = 0.75f;
    /** ticks per frame of the mark's animation */
    private static final float FRAME_TICKS = 2.5f;

    /**
     * Sized one past the largest cap a start message can produce after clamping.
     */
    private static final ChargeTracker TRACKER = new ChargeTracker(LONGEST + 1);
    /**
     * One outline per total tick count, so contexts with the same cap share a single instance.
     */
    private static final Map<Integer, ChargeOutline> OUTLINES = new ConcurrentHashMap<>();
    /** the active Flashing context, set once the server starts it */
    @Nullable private static FlashContext current;
    /** remaining ticks of lift after a jump */
    private static int hoverTicks;
    /**
     * Built on first use by model().
     */
    @Nullable private static HumanoidModel<LivingEntity> model;

    private FlashingClient() {}

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        SkillEffects.register(Teleporter.FLASHING.getId(), FlashingClient::effect);
        ClientSkillContexts.registerFactory(Teleporter.FLASHING.getId(), FlashContext::new);

        // default outline until a charge starts, sized for zero exp.
        KeyHintHud.registerChargeOutline(
                Teleporter.FLASHING.getId(), TRACKER, outline(FlashingRules.maxTicks(0)));
    }

    /** Gets an outline sized for {@code maxTicks} charge ticks (cached per cap). */
    static ChargeOutline outline(int maxTicks) {
        // the last WARNING_TICKS ticks before the cap form the warning band.
        int total = Math.max(maxTicks + 1, WARNING_TICKS + 1);
        // Cached per total. Example: maxTicks 60 gives total 61, a normal band to 41 and a warning
        // band from 41 to 61. The floor of WARNING_TICKS + 1 keeps the band start at 1 or more:
        // maxTicks 5 gives total 21 and a warning band from 1.
        return OUTLINES.computeIfAbsent(total, t -> ChargeOutline.builder(t)
                .band(t - WARNING_TICKS, OUTLINE_COLOR)
                .band(t, WARNING_COLOR)
                .warningFrom(t - WARNING_TICKS)
                .build());
    }

    /**
     * Only the "perform" channel plays anything; every other channel is ignored.
     */
    private static void effect(Player caster, int contextId, String channel, CompoundTag data) {
        if (!"perform".equals(channel)) return;
        Vec3 from = MagMovementSkill.readVec(data, "from");
        Vec3 to = MagMovementSkill.readVec(data, "to");
        // ignore missing or implausibly distant endpoints.
        if (from == null || to == null || from.distanceTo(to) > MAX_DISTANCE) return;

        Level level = caster.level();
        // The sound plays only at the destination, while particle bursts mark both ends.
        level.playLocalSound(to.x, to.y, to.z, ModSounds.TP_FLASHING.get(), SoundSource.PLAYERS, 0.5f, 1.0f, false);
        burst(level, caster.getRandom(), from);
        burst(level, caster.getRandom(), to);
    }

    /**
     * Particles spread ±0.5 horizontally and 0–1.8 upward from the feet, with a small random
     * drift.
     */
    private static void burst(Level level, RandomSource random, Vec3 feet) {
        for (int i = 0; i < BURST_PARTICLES; i++) {
            level.addParticle(ModParticles.TP.get(),
                    feet.x + (random.nextDouble() - 0.5), feet.y + random.nextDouble() * 1.8,
                    feet.z + (random.nextDouble() - 0.5),
                    (random.nextDouble() * 2 - 1) * 0.03, random.nextDouble() * 0.05,
                    (random.nextDouble() * 2 - 1) * 0.03);
        }
    }

    /** Client replica of a Flashing context — tracks the direction keys and the aim point. */
    private static final class FlashContext extends ClientSkillContext {

        /**
         * Sampled on each key down; drives both jump distance and jump cost.
         */
        private float exp;
        /**
         * False until the server's "start" message arrives. Until then tick() does nothing and
         * onTerminated() does not end the tracker.
         */
        private boolean started;
        /** direction keys held at the last sample — the previous state for edge detection. */
        private final boolean[] wasDown = new boolean[4];
        /** the direction currently picking a destination — the last one freshly pressed and not yet released. */
        @Nullable private FlashingRules.Dir performing;
        /** the current destination, null when there is none. */
        @Nullable private Vec3 aim;
        /**
         * Not read while aim is null, because rendering returns early in that case.
         */
        private Vec3 prevAim = Vec3.ZERO;
        /** ticks since the context started — drives the mark's frame animation. */
        private int age;

        FlashContext(int id, Skill skill, int slot) {
            super(id, skill, slot);
        }

        @Override
        protected void onKeyDown() {
            LocalPlayer player = Minecraft.getInstance().player;
            if (player != null) {
                exp = AbilityData.get(player).getSkillExp(getSkill().getId());
            }
        }

        @Override
        protected void onMessage(String channel, CompoundTag data) {
            if ("start".equals(channel)) {
                started = true;
                // A newer started context replaces the older one as the one rendered.
                current = this;

                // getInt gives 0 for a missing key, so the clamp turns that into 1. Values above
                // LONGEST are cut to LONGEST.
                int maxTicks = Math.clamp(data.getInt("max"), 1, LONGEST);
                // Replaces the zero-exp default outline with one sized for the server's cap.
                KeyHintHud.registerChargeOutline(Teleporter.FLASHING.getId(),
                        TRACKER, outline(maxTicks));
                // Paired with TRACKER.end() in onTerminated(), which runs only when started.
                TRACKER.start();

                // baseline: do not treat the keys held at the moment the context was obtained as "just pressed".
                readKeys(wasDown);
            } else if ("jump".equals(channel)) {
                // Gives 40 client ticks of lift, applied in Game.onClientTick.
                hoverTicks = 40;
                // cancel the falling speed so the lift starts from rest.
                LocalPlayer player = Minecraft.getInstance().player;
                // Only a downward speed is zeroed; an upward speed is kept.
                if (player != null && player.getDeltaMovement().y < 0) {
                    Vec3 dm = player.getDeltaMovement();
                    player.setDeltaMovement(dm.x, 0.0, dm.z);
                }
            }
        }

        @Override
        protected void tick() {
            Minecraft mc = Minecraft.getInstance();
            LocalPlayer player = mc.player;
            // nothing to do before the server's start message.
            if (!started || player == null) return;

            // Counts only after start, so the mark's animation begins at frame 0.
            age++;

            // A fresh array each tick, so wasDown still holds the previous sample during edge
            // detection.
            boolean[] down = new boolean[4];
            readKeys(down);
            boolean[] pressed = down;

            if (mc.screen != null) {
                // while a GUI screen is open, do not trigger jumps — key edges are still tracked below so a key
                // held while closing the screen is not taken for a fresh press.
                performing = null;
            } else {
                // A fresh press makes that direction the active one. If several keys are pressed
                // in the same tick, the last in Dir.values() order wins.
                for (FlashingRules.Dir dir : FlashingRules.Dir.values()) {
                    int i = dir.id();
                    if (pressed[i] && !wasDown[i]) {
                        performing = dir;
                    } else if (!pressed[i] && wasDown[i] && performing == dir) {
                        performing = null;
                        // Only the direction goes to the server; neither distance nor destination
                        // is sent.
                        if (canPay(player)) {
                            CompoundTag data = new CompoundTag();
                            data.putInt("dir", dir.id());
                            sendToServer("jump", data);
                        }
                    }
                }
            }
            // Copied after the loop, and also while a screen is open, so the next tick compares
            // against this sample.
            System.arraycopy(pressed, 0, wasDown, 0, pressed.length);

            // Drops the mark as soon as CP no longer covers a jump, even while the key is held.
            if (performing != null && !canPay(player)) {
                // can no longer pay: drop the mark.
                performing = null;
            }
            updateAim(player);
        }

        /**
         * The cost is jumpCp(exp) scaled by the skill's CP consume speed.
         */
        private boolean canPay(LocalPlayer player) {
            return CPData.get(player).canConsume(player,
                    0, FlashingRules.jumpCp(exp) * getSkill().getCpConsumeSpeed());
        }

        /** Recomputes the destination for the held direction and spawns hint particles around it. */
        private void updateAim(LocalPlayer player) {
            // No active direction means no mark.
            if (performing == null) {
                aim = null;
                return;
            }

            // An empty destination leaves aim null, which hides the mark.
            Optional<Vec3> dest = FlashingSkill.destination(player, performing, FlashingRules.distance(exp));
            Vec3 next = dest.orElse(null);

            // interpolation start: the old aim if there was one, else the new one, else the origin.
            prevAim = aim != null ? aim : next != null ? next : Vec3.ZERO;
            aim = next;

            // occasional floating particles around the destination.
            RandomSource random = player.getRandom();
            // About 40% of ticks spawn one hint particle.
            if (aim != null && random.nextFloat() < 0.4f) {
                player.level().addParticle(ModParticles.TP.get(),
                        aim.x + (random.nextDouble() * 2 - 1), aim.y + 0.2 + random.nextDouble() * 1.4,
                        aim.z + (random.nextDouble() * 2 - 1),
                        (random.nextDouble() * 2 - 1) * 0.03, random.nextDouble() * 0.05,
                        (random.nextDouble() * 2 - 1) * 0.03);
            }
        }

        /**
         * Clears current only if it still points here, so a newer context is left alone.
         */
        @Override
        protected void onTerminated() {
            // done with this context — no more rendering.
            performing = null;
            aim = null;
            if (current == this) {
                current = null;
            }
            if (started) {
                TRACKER.end();
            }
        }
    }

    /** Samples the four direction keys in one fixed order. */
    private static void readKeys(boolean[] out) {
        Options options = Minecraft.getInstance().options;
        KeyMapping[] keys = new KeyMapping[4];
        keys[FlashingRules.Dir.LEFT.id()] = options.keyLeft;
        keys[FlashingRules.Dir.RIGHT.id()] = options.keyRight;
        keys[FlashingRules.Dir.FORWARD.id()] = options.keyUp;
        keys[FlashingRules.Dir.BACK.id()] = options.keyDown;
        for (int i = 0; i < keys.length; i++) {
            out[i] = keys[i].isDown();
        }
    }

    /**
     * Built once from the vanilla humanoid mesh (64×32 texture layout) and reused by every frame.
     */
    private static HumanoidModel<LivingEntity> model() {
        if (model == null) {
            model = new HumanoidModel<>(LayerDefinition.create(
                    HumanoidModel.createMesh(CubeDeformation.NONE, 0f), 64, 32).bakeRoot());
        }
        return model;
    }

    /**
     * Game-bus handlers: post-jump lift, world-space aim mark rendering and state reset on leaving.
     */
    @EventBusSubscriber(modid = "bribevan", value = Dist.CLIENT)
    public static final class Game {
        private Game() {}

        @SubscribeEvent
        public static void onClientTick(ClientTickEvent.Post event) {
            Minecraft mc = Minecraft.getInstance();
            LocalPlayer player = mc.player;
            // With no player there is nothing to lift, so leftover lift is discarded.
            if (player == null) {
                hoverTicks = 0;
                return;
            }
            // counts down while not paused; the lift only applies in the air and when not flying.
            if (mc.isPaused() || hoverTicks <= 0) return;
            // Counts down on the ground too, so ticks spent standing are used up.
            hoverTicks--;
            if (!player.getAbilities().flying && !player.onGround()) {
                Vec3 dm = player.getDeltaMovement();
                // Up to 40 × 0.072 = 2.88 of upward speed added in total, spread over the hover
                // ticks.
                player.setDeltaMovement(dm.x, dm.y + 0.072, dm.z);
            }
        }

        @SubscribeEvent
        public static void onRenderLevel(RenderLevelStageEvent event) {
            // Read once into a local, because the logout and clone handlers can clear current.
            FlashContext ctx = current;
            // pointing at nothing means no mark at all; after the context has ended, no mark either.
            if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL
                    || ctx == null || ctx.isTerminated() || ctx.aim == null) return;

            Minecraft mc = Minecraft.getInstance();
            LocalPlayer player = mc.player;
            if (mc.level == null || player == null) return;

            float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
            // interpolate between last tick's aim and this tick's.
            Vec3 feet = ctx.prevAim.lerp(ctx.aim, partial);
            // Made camera-relative to match the model-view matrix.
            Vec3 at = feet.subtract(event.getCamera().getPosition());

            PoseStack poseStack = new PoseStack();
            poseStack.mulPose(event.getModelViewMatrix());
            poseStack.translate(at.x, at.y, at.z);
            // face the way the player is looking.
            poseStack.mulPose(Axis.YP.rotationDegrees(180.0f - player.getViewYRot(partial)));
            // Flips the model's y-down space into world orientation, as entity rendering does.
            poseStack.scale(-1, -1, 1);
            // shift so the model's feet sit at the aim point.
            poseStack.translate(0.0f, -1.501f, 0.0f);

            HumanoidModel<LivingEntity> humanoid = model();
            // Degrees to radians; the mark's head follows the player's pitch.
            humanoid.head.xRot = player.getViewXRot(partial) * (float) (Math.PI / 180.0);
            // keep the hat layer aligned with the head.
            humanoid.hat.xRot = humanoid.head.xRot;

            // translucent white tint.
            int color = (int) (MARK_ALPHA * 255) << 24 | 0xFFFFFF;
            // Example: age 10 and partial 0.5 give 10.5 / 2.5 = frame 4.
            int frame = (int) ((ctx.age + partial) / FRAME_TICKS);
            RenderType type = TpMarkRenderType.mark(frame);
            MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
            humanoid.renderToBuffer(poseStack, buffers.getBuffer(type), LightTexture.FULL_BRIGHT,
                    OverlayTexture.NO_OVERLAY, color);
            // Flushes this render type now, so the mark is drawn in this stage.
            buffers.endBatch(type);
        }

        // rejoining in the same process keeps the same Minecraft instance, so the statics and the hover
        // ticks would carry across worlds — reset them here too.
        @SubscribeEvent
        public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
            // Stops rendering a context from the world being left.
            current = null;
            hoverTicks = 0;
        }

        @SubscribeEvent
        public static void onPlayerClone(ClientPlayerNetworkEvent.Clone event) {
            // A cloned player starts with no mark and no leftover lift.
            current = null;
            hoverTicks = 0;
        }
    }
}
