package com.bribevan.ability.vecmanip;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

/**
 * Bridges incoming <b>player damage</b> to the active 벡터 편향.
 *
 * <p>The deflector cuts a hit's damage by an exp-scaled fraction — <em>after</em>
 * armour and resistance have applied. {@link LivingDamageEvent.Pre#setNewDamage}
 * changes the final number before the health is actually subtracted.
 *
 * <p>The skill experience for reduced damage is granted inside {@link VecDeviationSkill.
 * VecDeviationContext#handleDamage}.
 */
@EventBusSubscriber(modid = "bribevan")
public final class VecDeviationEvents {
    private VecDeviationEvents() {}

    /**
     * LOW priority lets normal-priority listeners adjust the amount first, and getNewDamage
     * carries their result into the cut.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onLivingDamage(LivingDamageEvent.Pre event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        VecDeviationSkill.VecDeviationContext field = VecDeviationSkill.activeField(player);
        // Null means no started, unterminated field exists, so the damage passes untouched.
        if (field == null) return;
        event.setNewDamage(field.handleDamage(event.getSource(), event.getNewDamage()));
    }
}
