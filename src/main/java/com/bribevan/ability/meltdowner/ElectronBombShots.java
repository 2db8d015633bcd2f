/*
 * Holds electron bomb shots queued by ElectronBombSkill and fires each one from the server tick
 * once its countdown ends, apart from the skill context that created it. Each tick walks a copy of
 * the queue. Shots whose player died, disconnected, was removed or changed level are dropped
 * unfired. Firing aims, traces a ray from the ball position, applies damage and experience, then
 * sends the ray effect to nearby players. The static queue is shared by all players and cleared
 * when the server stops.
 */
package com.bribevan.ability.meltdowner;

import com.bribevan.ability.Skill;
import com.bribevan.ability.data.AbilityData;
import com.bribevan.network.SkillEffectPayload;
import com.bribevan.registry.ModDamageTypes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * 电子炮的延时发射调度：每发与技能上下文解绑，按 {@link ElectronBombRules#fireTick}
 * 在服务端 tick 倒计时发射——射线检测、伤害/经验、特效负载都在此。
 */
@EventBusSubscriber(modid = "bribevan")
public final class ElectronBombShots {

    /**
     * Kept in insertion order, so shots that expire on the same tick fire in the order they were
     * added.
     */
    private static final List<Shot> PENDING = new ArrayList<>();

    private ElectronBombShots() {}

    private static final class Shot {
        final ServerPlayer player;
        /** 创建时的维度；发射前玩家换了维度则作废。 */
        final ServerLevel level;
        final Skill skill;
        final float exp;
        /** 发射点相对玩家位置的偏移。 */
        final Vec3 offset;
        int ticksLeft;

        Shot(ServerPlayer player, Skill skill, float exp, Vec3 offset) {
            this.player = player;
            this.level = player.serverLevel();
            this.skill = skill;
            this.exp = exp;
            this.offset = offset;
            // Counts down from the fire tick. For example, exp 0.5 fires after 18 server ticks.
            ticksLeft = ElectronBombRules.fireTick(exp);
        }
    }

    static void add(ServerPlayer player, Skill skill, float exp, Vec3 offset) {
        PENDING.add(new Shot(player, skill, exp, offset));
    }

    /** 当前待发射数。 */
    public static int pendingCount() {
        return PENDING.size();
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if(PENDING.isEmpty()) return;
        // Iterates over a copy because entries are removed from PENDING inside the loop. Removing
        // from the list being iterated would throw ConcurrentModificationException.
        for(Shot shot : new ArrayList<>(PENDING)) {
            if(!shot.player.isAlive() || shot.player.hasDisconnected() || shot.player.isRemoved() ||
                shot.player.serverLevel() != shot.level) {
                PENDING.remove(shot);
                continue;
            }
            // Pre-decrement means a shot created with ticksLeft 3 fires on the third tick after it
            // was added. A starting value of 1 or less fires on the next tick.
            if(--shot.ticksLeft <= 0) {
                // Removed before firing, so the shot is out of the queue even if fire throws.
                PENDING.remove(shot);
                fire(shot);
            }
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        PENDING.clear();
    }

    private static void fire(Shot shot) {
        ServerPlayer player = shot.player;
        // The offset is added to the player's current position, so the ray starts where the ball
        // sits after any movement since the key press.
        Vec3 from = player.position().add(shot.offset);
        Vec3 to = ElectronBombSkill.aimPoint(player);
        ElectronBombSkill.RayHit hit = ElectronBombSkill.traceRay(player, from, to);

        boolean hurt = false;
        // hurt stays false when there is no living entity on the ray or when MdDamage.attack
        // reports no damage, and in either case no experience is given.
        if(hit.entity() != null)
            hurt = MdDamage.attack(player, shot.skill, ModDamageTypes.ELECTRON_BOMB, hit.entity(),
                ElectronBombRules.damage(shot.exp));

        float gain = ElectronBombRules.expGain(hurt);
        if(gain > 0)
            AbilityData.get(player).addSkillExp(shot.skill.getId(), gain * shot.skill.getExpIncrSpeed());

        CompoundTag data = new CompoundTag();
        data.put(ElectronBombSkill.FROM_KEY, ElectronBombSkill.vec(from));
        data.put(ElectronBombSkill.TO_KEY, ElectronBombSkill.vec(hit.end()));
        // Goes to players within 25 blocks of the shooter in the shot's stored level. The end
        // point is the traced one, so the beam stops at the hit entity or block.
        PacketDistributor.sendToPlayersNear(shot.level, null, player.getX(), player.getY(),
            player.getZ(), 25.0,
            new SkillEffectPayload(player.getId(), shot.skill, 0, ElectronBombSkill.CHANNEL_RAY, data),
            new CustomPacketPayload[0]);
    }
}
