package com.bribevan.ability.meltdowner;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

/**
 * The annotation registers this class's static handlers for the bribevan mod.
 */
@EventBusSubscriber(modid = "bribevan")
public final class LightShieldEvents {

    private LightShieldEvents() {
    }

    /** Lets an active Light Shield reduce incoming damage; runs at low priority. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onLivingDamage(LivingDamageEvent.Pre event) {
        // Only server players can hold a shield.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        LightShieldSkill.LightShieldContext shield = LightShieldSkill.activeShield(player);
        if (shield != null) {
            // Starting from getNewDamage keeps reductions already applied by earlier,
            // higher-priority handlers.
            event.setNewDamage(shield.handleAttacked(event.getSource(), event.getNewDamage()));
        }
    }
}
