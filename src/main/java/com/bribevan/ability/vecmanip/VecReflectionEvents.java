package com.bribevan.ability.vecmanip;

import com.bribevan.ability.common.BeamReflectEvent;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Bridges incoming <b>player damage</b> and beams to the active 벡터 반사.
 *
 * <p>Damage is intercepted at {@link LivingIncomingDamageEvent}: a hit the field
 * reflects is cancelled.
 */
@EventBusSubscriber(modid = "bribevan")
public final class VecReflectionEvents {
    /** Half of the vanilla invulnerability window after a hit, in ticks. */
    private static final int INVULNERABLE_HALF = VecReflectionRules.PULSE_TICKS / 2;

    private VecReflectionEvents() {}

    /**
     * Lets an active reflection field handle a beam aimed at the player; the beam
     * event is cancelled when the field reflects it.
     */
    @SubscribeEvent
    public static void onBeamReflect(BeamReflectEvent event) {
        // With no active field the beam event is left as it was.
        VecReflectionSkill.VecReflectionContext field = VecReflectionSkill.activeField(event.getTarget());
        // handleBeam runs only when a field exists, and the beam is cancelled only when it returns
        // true.
        if (field != null && field.handleBeam(event)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        // Only server-side players are handled.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        VecReflectionSkill.VecReflectionContext field = VecReflectionSkill.activeField(player);
        if (field == null) return;
        // Hits arriving while the player is still inside the first half of the
        // invulnerability window are ignored, unless they bypass the cooldown.
        if (player.invulnerableTime > INVULNERABLE_HALF
                && !event.getSource().is(DamageTypeTags.BYPASSES_COOLDOWN)) {
            return;
        }
        // The window threshold above is PULSE_TICKS / 2 = 10, so changing the pulse length moves
        // it. Cancelling this event stops the hit before the player takes any of it.
        if (field.handleHit(event.getSource(), event.getAmount())) {
            event.setCanceled(true);
        }
    }

}
