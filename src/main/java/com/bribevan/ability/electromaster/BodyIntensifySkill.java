/*
 * Runs a hold-to-charge buff skill on the server. Key down adds the overload cost once and records
 * the resulting overload as a floor. Each key tick pins overload back to that floor, counts a tick
 * and pays CP until the charge cap, ending the charge on non-payment or timeout. Key up performs
 * the cast only after the minimum charge. sendEnd sends at most one end message, and onTerminated
 * sends one only if none went out yet.
 */
package com.bribevan.ability.electromaster;

import com.bribevan.ability.Skill;
import com.bribevan.ability.context.SkillContext;
import com.bribevan.ability.context.TerminationReason;
import com.bribevan.ability.data.CPData;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

/**
 * Body Intensify. Hold the key to charge: CP is drained each tick and overload cannot recover
 * while charging. Releasing after the minimum charge rolls random personal boosts - Speed,
 * Strength, Jump, Resistance and Regeneration - applies hunger, grants mastery and starts the
 * cooldown. Releasing too early, running out of CP or holding past the timeout ends the charge
 * without a cast.
 */
public class BodyIntensifySkill extends Skill {
    /**
     * Channel names and payload key for sendEffect: start carries an empty tag, end carries the
     * performed flag.
     */
    public static final String START_CHANNEL = "start";
    public static final String END_CHANNEL = "end";
    public static final String PERFORMED_KEY = "performed";

    public BodyIntensifySkill(Skill.Properties props) {
        super(props);
    }

    @Override
    public SkillContext createContext(ServerPlayer player) {
        return new BodyIntensifyContext(player, this);
    }

    /**
     * Every Buff constant needs a case here, because the switch expression must be exhaustive.
     */
    private static Holder<MobEffect> effectOf(BodyIntensifyRules.Buff buff) {
        return switch (buff) {
            case SPEED -> MobEffects.MOVEMENT_SPEED;
            case STRENGTH -> MobEffects.DAMAGE_BOOST;
            case JUMP -> MobEffects.JUMP;
            case RESISTANCE -> MobEffects.DAMAGE_RESISTANCE;
            case REGENERATION -> MobEffects.REGENERATION;
        };
    }

    private static final class BodyIntensifyContext extends SkillContext {
        private final float exp;
        private int ticks;
        /**
         * Overload just after the key-down cost; onKeyTick raises overload back up to it, so it
         * cannot recover during the charge.
         */
        private float overloadFloor;
        /**
         * Set by the first sendEnd call so later calls send nothing.
         */
        private boolean endSent;

        BodyIntensifyContext(ServerPlayer player, BodyIntensifySkill skill) {
            super(player, skill);
            this.exp = getSkillExp();
        }

        @Override
        protected void onKeyDown() {
            consume(BodyIntensifyRules.overloadCost(exp), 0.0f);
            overloadFloor = CPData.get(getPlayer()).getOverload();
            sendEffect(START_CHANNEL, new CompoundTag());
        }

        @Override
        protected void onKeyTick() {
            CPData.get(getPlayer()).raiseOverloadTo(overloadFloor); // overload cannot recover while charging.
            ticks++;
            // Past MAX_CHARGE_TICKS the short-circuit skips consume, so from tick 41 no CP is
            // drained and the charge runs on until tick 100 times out.
            boolean paid = ticks > BodyIntensifyRules.MAX_CHARGE_TICKS
                    || consume(0.0f, BodyIntensifyRules.cpPerTick(exp));
            if (!paid || ticks >= BodyIntensifyRules.TIMEOUT_TICKS) {
                sendEnd(false);
                terminate();
            }
        }

        @Override
        protected void onKeyUp() {
            // At least MIN_TICKS (10) ticks must have passed, so a release after 9 ticks reports
            // performed as false.
            if (ticks >= BodyIntensifyRules.MIN_TICKS) {
                perform();
                sendEnd(true);
            } else {
                sendEnd(false);
            }
            terminate();
        }

        private void perform() {
            ServerPlayer player = getPlayer();
            int charge = BodyIntensifyRules.chargeTicks(ticks);
            // One duration for every buff: charge 28, exp 0 and random factor 1.5 give (int)(1.5 *
            // 28 * 1.5) = 63 ticks.
            int duration = BodyIntensifyRules.buffTicks(
                    charge, exp, 1.0f + player.getRandom().nextFloat());
            for (BodyIntensifyRules.Buff buff : BodyIntensifyRules.chooseBuffs(charge, player.getRandom())) {
                // At charge 28 the probability is (28 - 10) / 18 = 1, so each buff gets amplifier
                // 1.
                player.addEffect(new MobEffectInstance(effectOf(buff), duration,
                        BodyIntensifyRules.amplifier(charge, buff), false, true));
            }
            player.addEffect(new MobEffectInstance(MobEffects.HUNGER,
                    BodyIntensifyRules.hungerTicks(charge), BodyIntensifyRules.HUNGER_AMPLIFIER,
                    false, true));
            addSkillExp(BodyIntensifyRules.EXP_GAIN);
            // Reads getSkillExp() afresh rather than the exp snapshot that the cost formulas use.
            setCooldown(BodyIntensifyRules.cooldownTicks(getSkillExp()));
        }

        private void sendEnd(boolean performed) {
            if (endSent) {
                return;
            }
            endSent = true;
            CompoundTag data = new CompoundTag();
            data.putBoolean(PERFORMED_KEY, performed);
            sendEffect(END_CHANNEL, data);
        }

        /** Makes sure the client is told the charge ended, however the context terminates. */
        @Override
        protected void onTerminated(TerminationReason reason) {
            sendEnd(false);
        }
    }
}
