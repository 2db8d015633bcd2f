package com.bribevan.client.electromaster;

import com.bribevan.ability.Skill;
import com.bribevan.ability.electromaster.Electromaster;
import com.bribevan.ability.electromaster.RailgunSkill;
import com.bribevan.client.context.ClientSkillContext;
import com.bribevan.client.context.ClientSkillContexts;
import com.bribevan.client.context.SkillEffects;
import com.bribevan.client.effect.RailgunEffects;
import com.bribevan.client.hud.KeyHintHud;
import com.bribevan.entity.CoinEntity;
import com.bribevan.registry.ModSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side handling for Railgun: the charge sparks, the beam effect with its sound, the
 * iron-mode charge state and the key hint state.
 */
public final class RailgunClient {

    /** Upper bound for the drawn beam length. */
    private static final double MAX_LENGTH = 50.0D;

    /** A claimed beam origin farther than this from the caster's eyes is discarded. */
    private static final double MAX_ORIGIN_DISTANCE = 8.0;

    /** Set while the local player charges in iron mode; shows the "charging" hint. */
    private static boolean ironCharging;

    private RailgunClient() {}

    static void setup() {
        // All three registrations are keyed by the Railgun skill id.
        SkillEffects.register(Electromaster.RAILGUN.getId(), RailgunClient::handleEffect);
        ClientSkillContexts.registerFactory(Electromaster.RAILGUN.getId(), RailgunClientContext::new);
        KeyHintHud.registerStateProvider(Electromaster.RAILGUN.getId(), RailgunClient::hintState);
    }

    /** Effect handler: "charge" starts hand sparks; "perform" draws the beam along the
     *  caster-supplied direction, falling back to the caster's view if it is invalid. */
    private static void handleEffect(Player caster, int contextId, String channel, CompoundTag data) {
        // "charge" only starts hand sparks; nothing else in data is read.
        if ("charge".equals(channel)) {
            RailgunEffects.startHandSparks(caster);
            return;
        }
        if (!"perform".equals(channel)) {
            return;
        }
        // Start point and direction are claimed by the caster.
        Vec3 origin = RailgunSkill.readVec(data, "origin");
        Vec3 dir = RailgunSkill.readVec(data, "dir");
        // Origin and direction are replaced together, so a claimed value is never mixed with a
        // local one. A direction shorter than 0.001 gives no usable heading.
        if (origin == null || dir == null || dir.lengthSqr() < 1.0e-6
                || origin.distanceTo(caster.getEyePosition()) > MAX_ORIGIN_DISTANCE) {
            origin = caster.getEyePosition();
            dir = caster.getViewVector(1.0F);
        }
        // Limits the beam to 0..50 blocks; a missing "length" reads as 0.
        double length = Mth.clamp(data.getFloat("length"), 0.0F, (float) MAX_LENGTH);
        RailgunEffects.spawnBeam(caster, origin, dir, length);
        // The sound plays only locally, at the beam origin, without a distance delay.
        caster.level().playLocalSound(origin.x, origin.y, origin.z,
                ModSounds.RAILGUN.get(), SoundSource.PLAYERS, 0.5F, 1.0F, false);
    }

    /** CHARGE while iron-charging; for a flying coin ACTIVE inside the QTE window, otherwise
     *  CHARGE; IDLE in all other cases. */
    private static KeyHintHud.HintState hintState(LocalPlayer player) {
        // Iron charging takes precedence over any coin state.
        if (ironCharging) return KeyHintHud.HintState.CHARGE;
        CoinEntity coin = CoinEntity.findActive(player);
        if (coin != null && coin.isFlying()) {
            return coin.isInQteWindow() ? KeyHintHud.HintState.ACTIVE : KeyHintHud.HintState.CHARGE;
        }
        return KeyHintHud.HintState.IDLE;
    }

    /** Local context: starts iron-mode charging with hand sparks when no coin is active. */
    private static final class RailgunClientContext extends ClientSkillContext {

        /**
         * Per-context flag. Only a context that set ironCharging clears it, so a context that
         * never charged cannot reset the shared hint.
         */
        private boolean charging;

        RailgunClientContext(int contextId, Skill skill, int slot) {
            super(contextId, skill, slot);
        }

        @Override
        protected void onKeyDown() {
            LocalPlayer player = Minecraft.getInstance().player;
            // Only one outstanding coin at a time; iron mode needs no active coin.
            if (player != null && CoinEntity.findActive(player) == null
                    && RailgunSkill.canUseIronMode(player)) {
                charging = true;
                ironCharging = true;
                RailgunEffects.startHandSparks(player);
            }
        }

        @Override
        protected void tick() {
            LocalPlayer player = Minecraft.getInstance().player;
            // A coin appearing ends the local iron charge.
            if (charging && player != null && CoinEntity.findActive(player) != null) {
                stopCharging();
            }
        }

        @Override
        protected void onKeyUp() {
            stopCharging();
        }

        @Override
        protected void onKeyAbort() {
            stopCharging();
        }

        @Override
        protected void onTerminated() {
            stopCharging();
        }

        /**
         * Key up, abort and termination all end a charge here. Repeated calls are harmless.
         */
        private void stopCharging() {
            if (charging) {
                charging = false;
                ironCharging = false;
            }
        }
    }
}
