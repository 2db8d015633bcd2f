package com.bribevan.client.vecmanip;

import com.bribevan.ability.Skill;
import com.bribevan.ability.data.AbilityData;
import com.bribevan.ability.vecmanip.StormWingRules;
import com.bribevan.ability.vecmanip.VecManip;
import com.bribevan.client.context.ClientSkillContext;
import com.bribevan.client.context.ClientSkillContexts;
import com.bribevan.client.context.SkillEffects;
import com.bribevan.client.hud.ChargeOutline;
import com.bribevan.client.hud.ChargeTracker;
import com.bribevan.client.hud.KeyHintHud;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Client side of Vector Manipulation / Storm Wing: registers the skill's
 * effects, context factory, charge outline and key hint, and steers the local
 * player while the wing flies. Each tick while active the fall distance is
 * reset; with movement input the velocity follows StormWingRules, without it
 * the player hovers.
 */
@EventBusSubscriber(modid = "bribevan", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class StormWingClient {

    /** Charge outline colour. */
    private static final int BLUE = 0xFF4AA3FF;
    /** Longest possible charge (at zero exp); the outline is registered with it
     *  at setup until the server reports the real length. */
    private static final int LONGEST_CHARGE = StormWingRules.chargeTicks(0f);

    private static final ChargeTracker TRACKER = new ChargeTracker(LONGEST_CHARGE);

    /** Mod bus: effects handler, context factory, hotbar charge outline and
     *  the key hint state source. */
    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        SkillEffects.register(VecManip.STORM_WING.getId(), StormWingEffects::handle);
        ClientSkillContexts.registerFactory(VecManip.STORM_WING.getId(), WingContext::new);
        KeyHintHud.registerChargeOutline(VecManip.STORM_WING.getId(), TRACKER,
                outline(LONGEST_CHARGE));
        KeyHintHud.registerStateProvider(VecManip.STORM_WING.getId(), StormWingClient::hintState);
    }

    /** A single blue band covering the whole charge of {@code chargeTicks}. */
    static ChargeOutline outline(int chargeTicks) {
        // At least 1 so the outline builder never gets a zero-length charge.
        int total = Math.max(1, chargeTicks);
        return ChargeOutline.builder(total).band(total, BLUE).build();
    }

    /** ACTIVE while flying, CHARGE while the context is alive but not yet
     *  flying, IDLE otherwise. */
    private static KeyHintHud.HintState hintState(LocalPlayer player) {
        // The static field is read once into a local so both checks see the same context.
        WingContext ctx = current;
        if (ctx == null || ctx.isTerminated()) {
            return KeyHintHud.HintState.IDLE;
        }
        return ctx.flying ? KeyHintHud.HintState.ACTIVE : KeyHintHud.HintState.CHARGE;
    }

    /** The wing context whose key last went down; null once it terminates. */
    @Nullable
    private static WingContext current;

    private StormWingClient() {
    }

    private static final class WingContext extends ClientSkillContext {
        private float exp;
        private boolean started;
        private boolean flying;

        WingContext(int id, Skill skill, int slot) {
            super(id, skill, slot);
        }

        @Override
        protected void onKeyDown() {
            LocalPlayer player = Minecraft.getInstance().player;
            if (player != null) {
                // Exp is read once at key-down and used for the whole flight's speed.
                exp = AbilityData.get(player).getSkillExp(getSkill().getId());
            }
            // The last context whose key went down becomes the one the key hint reports.
            current = this;
        }

        @Override
        protected void onMessage(String channel, CompoundTag data) {
            if ("start".equals(channel)) {
                started = true;
                // Rebind the outline to the charge length the server reported.
                int charge = Math.clamp(data.getInt("charge"), 1, LONGEST_CHARGE);
                KeyHintHud.registerChargeOutline(VecManip.STORM_WING.getId(), TRACKER,
                        outline(charge));
                // The tracker starts only after the outline has been rebound to the reported
                // length.
                TRACKER.start();
            } else if ("active".equals(channel)) {
                // "active" also marks the context started, so steering works even if "start" was
                // never received.
                started = true;
                flying = true;
                TRACKER.end();
            }
        }

        @Override
        protected void tick() {
            Minecraft mc = Minecraft.getInstance();
            LocalPlayer player = mc.player;
            // Nothing happens before the server has answered, after the context leaves ALIVE, or
            // while the player rides something.
            if (!started || player == null || getState() != State.ALIVE
                    || player.isPassenger()) {
                return;
            }
            // No fall damage while the wing is on.
            player.resetFallDistance();

            Options o = mc.options;
            // While charging or while a screen is open, keys are ignored and the player hovers.
            boolean move = flying && mc.screen == null;
            double[] dir = move
                    ? StormWingRules.direction(
                            o.keyUp.isDown(), o.keyDown.isDown(), o.keyLeft.isDown(),
                            o.keyRight.isDown(), player.getYRot(), player.getXRot())
                    : new double[] {0, 0, 0};
            // An all-zero direction switches to hover instead of steering toward zero speed.
            if (dir[0] == 0 && dir[1] == 0 && dir[2] == 0) {
                hover(player);
                return;
            }

            // Steer from the actual last-tick motion toward the held direction
            // at the exp-scaled speed.
            double speed = StormWingRules.speed(exp);
            // Motion is measured from last tick's position rather than the stored velocity, so
            // movement blocked by collisions counts as zero.
            Vec3 actual = player.position().subtract(player.xo, player.yo, player.zo);
            double[] next = StormWingRules.nextVelocity(
                    new double[] {actual.x, actual.y, actual.z},
                    new double[] {dir[0] * speed, dir[1] * speed, dir[2] * speed});
            player.setDeltaMovement(next[0], next[1], next[2]);
        }

        /** No input: the vertical speed comes from StormWingRules.hoverVertical,
         *  depending on whether there is ground just below the feet. */
        private void hover(LocalPlayer player) {
            Vec3 feet = player.position();
            // The ray runs from 0.5 above the feet to 0.3 below. Fluids are ignored, so water does
            // not count as ground.
            HitResult hit = player.level().clip(new ClipContext(
                    feet.add(0, 0.5, 0), feet.add(0, -0.3, 0),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
            Vec3 dm = player.getDeltaMovement();
            // Horizontal velocity is kept unchanged; only the vertical part follows the hover
            // rule.
            player.setDeltaMovement(dm.x,
                    StormWingRules.hoverVertical(
                            dm.y, hit.getType() != HitResult.Type.MISS),
                    dm.z);
        }

        @Override
        protected void onTerminated() {
            TRACKER.end();
            // Cleared only if still current, so a newer context that took over is not dropped.
            if (current == this) {
                current = null;
            }
        }
    }
}
