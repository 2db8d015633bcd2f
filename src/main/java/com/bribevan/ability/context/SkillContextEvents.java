/*
 * Connects server-side player events to the context registry and to the per-player CP and cooldown
 * stores. Every handler acts only when the entity is a ServerPlayer, so client-side copies of
 * these events do nothing. Death, non-death clone, logout and dimension change each end all live
 * contexts with a matching TerminationReason. A per-tick handler advances CP, any open developer
 * menu, cooldowns and contexts, then pushes cooldowns if they changed.
 */
package com.bribevan.ability.context;

import com.bribevan.ability.data.CPData;
import com.bribevan.ability.data.CooldownData;
import com.bribevan.ability.develop.DeveloperMenu;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * 把玩家生命周期事件接到 {@link SkillContexts}，在死亡、clone、断开、维度切换时终止所有进行中的上下文。
 *
 * <p>同时驱动冷却：每 tick 跑 {@link CooldownData#tick()} 再
 * {@link SkillContexts#syncCooldowns}（无变化则不发包）。
 */
@EventBusSubscriber(modid = "bribevan")
public final class SkillContextEvents {

    private SkillContextEvents() {
    }

    /** 每 tick：冷却自减 → 上下文 tick → 冷却推送。 */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // CP and overload recover, and an open developer advances its session, once per tick.
            CPData.get(player).tick(player);
            if (player.containerMenu instanceof DeveloperMenu developer) {
                developer.serverTick(player);
            }
            // Cooldowns count down before contexts tick, and the sync comes last, so one packet
            // carries the decrement, any category-change clear and any cooldown a context set
            // during its tick.
            CooldownData.get(player).tick();
            SkillContexts.tick(player);
            SkillContexts.syncCooldowns(player);
        }
    }

    /** 玩家死亡时终止所有上下文。 */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Contexts end before the clear, so a cooldown written from an onTerminated callback
            // is wiped along with the rest.
            SkillContexts.terminateAll(player, TerminationReason.DEATH);
            // 死亡清空冷却并立即推送给客户端。
            CooldownData.get(player).clear();
            SkillContexts.syncCooldowns(player);
        }
    }

    /** clone 时按是否死亡区分终止原因。 */
    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        if (event.getOriginal() instanceof ServerPlayer old) {
            // The registry is read from the original entity, so the contexts ended are the ones on
            // the discarded player instance.
            SkillContexts.terminateAll(old, event.isWasDeath()
                    ? TerminationReason.DEATH
                    : TerminationReason.DIMENSION_CHANGE);
        }
    }

    /** A respawn after death switches the ability off and refills CP. */
    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // Leaving the End also fires a respawn; the isEndConquered check excludes it, so CP is
        // refilled only on a respawn after death.
        if (event.getEntity() instanceof ServerPlayer player && !event.isEndConquered()) {
            CPData.get(player).onRespawnAfterDeath();
        }
    }

    /** 断开时终止。 */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            SkillContexts.terminateAll(player, TerminationReason.LOGOUT);
        }
    }

    /** 维度切换时终止。 */
    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Ending contexts first means any cooldown they write on termination is included in
            // the forced push.
            SkillContexts.terminateAll(player, TerminationReason.DIMENSION_CHANGE);
            SkillContexts.forceSyncCooldowns(player);   // 无论是否有变化都推送一次当前冷却
        }
    }
}
