package com.bribevan.ability.meltdowner;

import com.bribevan.registry.ModAttachments;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * Runs the radiation intensify marks: each counts down once per tick of its entity, and while it
 * is active every damage the entity takes is multiplied by its rate.
 */
@EventBusSubscriber(modid = "bribevan")
public final class RadIntensifyEvents {

    private RadIntensifyEvents() {
    }

    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Post event) {
        if (event.getEntity() instanceof LivingEntity living && !living.level().isClientSide()) {
            MdMark mark = living.getExistingDataOrNull(ModAttachments.MD_MARK);
            if (mark != null) {
                mark.tickDown();
            }
        }
    }

    @SubscribeEvent
    public static void onLivingDamage(LivingDamageEvent.Pre event) {
        MdMark mark = RadIntensifySkill.activeMark(event.getEntity());
        if (mark != null) {
            event.setNewDamage(event.getNewDamage() * mark.rate());
        }
    }
}
