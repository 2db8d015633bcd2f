/*
 * Adds the client side of the Shift Teleport skill: at client setup it registers a particle effect
 * and a factory for aiming contexts, both keyed by the skill id. While the skill key is held, an
 * AimContext recomputes the aim every tick and stores itself in the static `aiming` field. Render
 * reads that field at the AFTER_LEVEL stage and draws one cube around the aim centre plus one box
 * per living target. Key up, abort, termination, logout and player clone each clear `aiming`.
 */
package com.bribevan.client.teleporter;

import com.bribevan.ability.Skill;
import com.bribevan.ability.data.AbilityData;
import com.bribevan.ability.electromaster.MagMovementSkill;
import com.bribevan.ability.teleporter.ShiftTeleportRules;
import com.bribevan.ability.teleporter.ShiftTeleportSkill;
import com.bribevan.ability.teleporter.Teleporter;
import com.bribevan.client.context.ClientSkillContext;
import com.bribevan.client.context.ClientSkillContexts;
import com.bribevan.client.context.SkillEffects;
import com.bribevan.client.effect.TargetMarkerRenderer;
import com.bribevan.registry.ModParticles;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * Client side of Shift Teleport: aiming (block outline + entity markers), execution effect.
 * Registered via the {@code @EventBusSubscriber} annotation so it only loads on the client.
 */
@EventBusSubscriber(modid = "bribevan", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class ShiftTeleportClient {

    private ShiftTeleportClient() {
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // Registering both the effect and the context factory under the same id lets this skill's
        // effect calls reach effect and its client contexts be built as AimContext.
        SkillEffects.register(Teleporter.SHIFT_TP.getId(), ShiftTeleportClient::effect);
        ClientSkillContexts.registerFactory(Teleporter.SHIFT_TP.getId(), AimContext::new);
    }

    /**
     * Only the "execute" channel draws anything: it lays TP particles along the segment from
     * "from" to "to" at random spacings between 0.6 and 1.0 blocks, so a 5-block teleport gives
     * between 6 and 9 particles.
     */
    private static void effect(Player caster, int contextId, String channel, CompoundTag data) {
        if (!"execute".equals(channel)) {
            return;
        }
        Vec3 from = MagMovementSkill.readVec(data, "from");
        Vec3 to = MagMovementSkill.readVec(data, "to");
        // A missing endpoint, or endpoints more than MAX_DISTANCE apart, draws nothing.
        if (from == null || to == null || from.distanceTo(to) > MAX_DISTANCE) {
            return;
        }

        Level level = caster.level();
        RandomSource random = caster.getRandom();
        Vec3 delta = to.subtract(from);
        double length = delta.length();
        // A near-zero length would make the division below blow up, so a teleport that does not
        // move draws nothing.
        if (length < 0.001) {
            return;
        }
        Vec3 dir = delta.scale(1.0 / length);
        // The loop starts at d = 0, so the first particle always sits on the start point.
        for (double d = 0; d <= length; d += 0.6 + random.nextDouble() * 0.4) {
            Vec3 p = from.add(dir.scale(d));
            // Horizontal speed lies within ±0.05 and vertical speed in [-0.02, 0.05), so most
            // particles drift slightly upward.
            level.addParticle(ModParticles.TP.get(), p.x, p.y, p.z,
                    (random.nextDouble() * 2 - 1) * 0.05,
                    -0.02 + random.nextDouble() * 0.07,
                    (random.nextDouble() * 2 - 1) * 0.05);
        }
    }

    private static final double MAX_DISTANCE = 40.0;
    /**
     * The block marker is a cube 1.2 wide, extending 0.6 from the aim centre on each axis.
     */
    private static final double BLOCK_MARKER_SIZE = 1.2;

    /**
     * Only one aim is drawn at a time: a newer context's key down replaces this, and stopAiming
     * clears it only if it still points at the caller, so an older context ending cannot wipe a
     * newer one.
     */
    @Nullable
    private static AimContext aiming;

    /** Player-facing aiming state, drawn by {@link Render}. */
    private static final class AimContext extends ClientSkillContext {
        /**
         * Experience is read once at key down, so the range stays fixed for the whole hold.
         */
        float exp;
        int age;
        @Nullable
        ShiftTeleportSkill.Aim aim;
        /**
         * Starts as an empty list rather than null, so Render can iterate it without a check.
         */
        List<LivingEntity> targets = List.of();

        AimContext(int id, Skill skill, int slot) {
            super(id, skill, slot);
        }

        @Override
        protected void onKeyDown() {
            LocalPlayer player = Minecraft.getInstance().player;
            if (player == null) {
                return;
            }
            exp = AbilityData.get(player).getSkillExp(getSkill().getId());
            aiming = this;
            // Targets are refreshed on the first update so markers appear on the very first frame.
            update(player, true);
        }

        /**
         * If the main-hand item is not a valid block, aim and targets are cleared and Render skips
         * drawing; otherwise the aim is rebuilt at the stored range, and the targets are rebuilt
         * only when asked.
         */
        private void update(LocalPlayer player, boolean refreshTargets) {
            ItemStack held = player.getItemInHand(InteractionHand.MAIN_HAND);
            if (!ShiftTeleportSkill.isValidBlock(held)) {
                aim = null;
                targets = List.of();
                return;
            }
            aim = ShiftTeleportSkill.aim(player, held, ShiftTeleportRules.range(exp));
            if (refreshTargets) {
                targets = ShiftTeleportSkill.lineTargets(player, player.getEyePosition(), aim.center());
            }
        }

        @Override
        protected void tick() {
            LocalPlayer player = Minecraft.getInstance().player;
            // Ticks from a context that is no longer the current aim are ignored.
            if (aiming != this || player == null) {
                return;
            }
            // Stops aiming even if no key-up event arrives.
            if (!isKeyHeld()) {
                stopAiming();
                return;
            }
            age++;
            // The aim updates every tick, but the line targets only refresh when age reaches 3, 6,
            // 9 and so on, so the drawn targets can be up to two ticks old.
            update(player, age % 3 == 0);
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
            if (aiming == this) {
                aiming = null;
            }
        }
    }

    /**
     * Declares no bus, so these handlers go to the default game bus, unlike the MOD-bus setup
     * above.
     */
    @EventBusSubscriber(modid = "bribevan", value = Dist.CLIENT)
    public static final class Render {
        private Render() {
        }

        @SubscribeEvent
        public static void onRenderLevel(RenderLevelStageEvent event) {
            // The static is read once, so every check and draw below uses the same context.
            AimContext current = aiming;
            if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL
                    || current == null || current.isTerminated() || current.aim == null) {
                return;
            }
            Minecraft mc = Minecraft.getInstance();
            if (mc.level == null || mc.player == null) {
                return;
            }
            float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
            List<TargetMarkerRenderer.Marker> markers = new ArrayList<>();
            Vec3 center = current.aim.center();
            double half = BLOCK_MARKER_SIZE / 2.0;
            markers.add(new TargetMarkerRenderer.Marker(
                    new AABB(center.x - half, center.y - half, center.z - half,
                            center.x + half, center.y + half, center.z + half),
                    0xB48B8B8B));
            for (LivingEntity target : current.targets) {
                if (target.isAlive()) {
                    // The box is shifted by the interpolated position minus the tick position, so
                    // the marker follows the entity smoothly between ticks.
                    markers.add(new TargetMarkerRenderer.Marker(
                            target.getBoundingBox().move(
                                    target.getPosition(partialTick).subtract(target.position())),
                            0xB4EB5151));
                }
            }
            TargetMarkerRenderer.draw(event, markers.toArray(new TargetMarkerRenderer.Marker[0]));
        }

        @SubscribeEvent
        public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
            // Clearing on logout and on player clone stops a context from the previous player or
            // world from being drawn.
            aiming = null;
        }

        @SubscribeEvent
        public static void onPlayerClone(ClientPlayerNetworkEvent.Clone event) {
            aiming = null;
        }
    }
}
