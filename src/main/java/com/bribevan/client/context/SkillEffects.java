package com.bribevan.client.context;

import com.bribevan.BribeVan;
import com.bribevan.network.SkillEffectPayload;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/**
 * Routes skill effect messages from the server to per-skill visual effect handlers, keyed by skill id.
 */
public final class SkillEffects {

    /** Handles one effect message. {@code caster} is the player entity with the payload's caster id. */
    @FunctionalInterface
    public interface Handler {
        void handle(Player caster, int contextId, String channel, CompoundTag data);
    }

    private static final Map<ResourceLocation, Handler> HANDLERS = new ConcurrentHashMap<>();

    private SkillEffects() {
    }

    public static void register(ResourceLocation skill, Handler handler) {
        // Registering again for the same skill id replaces the earlier handler.
        HANDLERS.put(skill, handler);
    }

    public static void dispatch(SkillEffectPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        // Effects that arrive with no level loaded are dropped.
        if (mc.level == null) {
            return;
        }

        Entity entity = mc.level.getEntity(payload.casterId());
        // A missing or non-player entity just drops the effect.
        if (!(entity instanceof Player caster)) {
            return;
        }

        ResourceLocation skillId = payload.skill().getId();
        Handler handler = HANDLERS.get(skillId);
        // An unhandled skill is only logged at debug level, and the effect is dropped.
        if (handler == null) {
            BribeVan.LOGGER.debug("No effect handler for {} ({})", skillId, payload.channel());
            return;
        }

        handler.handle(caster, payload.contextId(), payload.channel(), payload.data());
    }
}
