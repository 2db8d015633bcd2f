/*
 * Runs the plasma cannon's server-side explosion and spreads oversized block destruction over
 * several ticks. `detonate` marks the current thread with a Detonation and calls level.explode.
 * `onDetonate` fires inside that call, recognises the explosion by its direct source, prunes
 * entities and blocks, and records the count. Beyond 2048 blocks, the nearest stay in the
 * explosion and the rest go to the static PENDING queue. `onServerTick` drains that queue within a
 * shared 2048-block budget, and `onServerStopping` empties it.
 */
package com.bribevan.ability.vecmanip;

import com.bribevan.ability.Skill;
import com.bribevan.ability.common.BlockPermissions;
import com.bribevan.ability.common.SkillTargets;
import com.bribevan.registry.ModDamageTypes;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.ExplosionDamageCalculator;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * 等离子炮爆炸的服务端处理。
 *
 * <p>{@link ExplosionEvent.Detonate} 中剔除射手、掉落物、经验球和不可伤害的玩家，以及无权破坏的方块。
 * 受影响方块超过 {@link #EXTRA_CAP} 时，按与爆心的距离排序只在本 tick 处理最近的部分，
 * 其余分摊到后续服务端 tick，每 tick 至多 {@link #EXTRA_CAP} 块。</p>
 */
@EventBusSubscriber(modid = "bribevan")
public final class PlasmaCannonEvents {

    /** 技能爆炸不直接伤害实体。 */
    private static final ExplosionDamageCalculator NO_DAMAGE = new ExplosionDamageCalculator() {
        @Override
        public boolean shouldDamageEntity(Explosion explosion, Entity entity) {
            // Refuses entity damage for every entity caught in the blast.
            return false;
        }
    };

    /** 当前技能发起的爆炸（线程局域；Detonate 在 level.explode 调用期间同步触发） */
    private static final ThreadLocal<Detonation> CURRENT = new ThreadLocal<>();
    /** 超量方块的延后拆除队列 */
    private static final List<Pending> PENDING = new ArrayList<>();

    /** 单 tick 拆除的方块上限 */
    private static final int EXTRA_CAP = 2048;

    private static final class Detonation {
        final ServerPlayer player;
        /**
         * Written by onDetonate and returned by detonate; stays 0 if no matching Detonate event
         * fires.
         */
        int broken;

        Detonation(ServerPlayer player) {
            this.player = player;
        }
    }

    /**
     * 在 at 处引爆技能爆炸，返回受影响的方块数。
     */
    public static int detonate(ServerPlayer player, Skill skill, ServerLevel level, Vec3 at, float radius) {
        // Without permission the explosion uses NONE interaction instead of TNT.
        boolean modify = BlockPermissions.mayModifyWorld(player, skill);
        Detonation det = new Detonation(player);
        CURRENT.set(det);
        try {
            level.explode(player, ModDamageTypes.source(player, ModDamageTypes.PLASMA_CANNON),
                    NO_DAMAGE, at.x, at.y, at.z, radius, false,
                    modify ? Level.ExplosionInteraction.TNT : Level.ExplosionInteraction.NONE,
                    ParticleTypes.EXPLOSION, ParticleTypes.EXPLOSION_EMITTER, silent());
        } finally {
            // Removing in finally keeps an exception in explode from leaving a stale Detonation
            // that would claim a later explosion on this thread.
            CURRENT.remove();
        }

        // The explosion itself is given a silent sound, so this call supplies the audible one at
        // volume 0.5 and pitch 0.7.
        level.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.BLOCKS, 0.5f, 0.7f);
        // Includes deferred blocks, because broken is recorded before the split.
        return det.broken;
    }

    private static Holder<SoundEvent> silent() {
        // Wrapping the empty sound event lets explode accept a Holder while playing nothing.
        return BuiltInRegistries.SOUND_EVENT.wrapAsHolder(SoundEvents.EMPTY);
    }

    @SubscribeEvent
    public static void onDetonate(ExplosionEvent.Detonate event) {
        Detonation det = CURRENT.get();
        // Identity comparison with the stored player ties the event to this detonate call.
        if (det == null || event.getExplosion().getDirectSourceEntity() != det.player) {
            return;
        }
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        ServerPlayer player = det.player;
        List<Entity> ents = event.getAffectedEntities();
        // Edits the event's own list, so removed entities are left out of the explosion's effects;
        // other players stay only when mayHarm allows.
        ents.removeIf(e -> e == player || e instanceof ItemEntity || e instanceof ExperienceOrb
                || (e instanceof Player other && !SkillTargets.mayHarm(player, other, true)));
        List<BlockPos> blocks = event.getAffectedBlocks();
        blocks.removeIf(p -> {
            BlockState s = level.getBlockState(p);
            return s.isAir() || !BlockPermissions.mayBreakAt(player, p, s);
        });
        // With 3000 permitted blocks, broken becomes 3000, 2048 are destroyed now and 952 are
        // deferred.
        det.broken = blocks.size();
        if (blocks.size() > EXTRA_CAP) {
            // 超出部分按距离序移入延后队列
            Vec3 center = event.getExplosion().center();
            // Nearest first, so the blast clears the core this tick and the deferred queue
            // continues outward in ascending distance.
            blocks.sort(Comparator.comparingDouble(p -> p.distToCenterSqr(center)));
            // subList is a view: it is copied into the deque first, then clearing it removes those
            // entries from the event's list.
            List<BlockPos> rest = blocks.subList(EXTRA_CAP, blocks.size());
            PENDING.add(new Pending(level, event.getExplosion(), new ArrayDeque<>(rest)));
            rest.clear();
        }
    }

    /** 延后拆除的方块及其所属爆炸。 */
    private record Pending(ServerLevel level, Explosion explosion, Deque<BlockPos> blocks) {}

    /** 每服务端 tick 拆除至多 {@link #EXTRA_CAP} 个延后方块；未加载的位置跳过。 */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (PENDING.isEmpty()) {
            return;
        }
        // One budget is shared by all entries. Entries of 1500 and 1000 blocks drain the first
        // fully and 548 of the second, leaving 452 for the next tick.
        int budget = EXTRA_CAP;
        Iterator<Pending> it = PENDING.iterator();
        while (it.hasNext() && budget > 0) {
            Pending p = it.next();
            ServerLevel level = p.level();
            while (budget > 0 && !p.blocks().isEmpty()) {
                BlockPos pos = p.blocks().poll();
                // The budget is spent even on skipped positions, and unloaded positions are
                // dropped, not retried.
                budget--;
                if (!level.isLoaded(pos)) {
                    continue;
                }
                BlockState state = level.getBlockState(pos);
                if (state.isAir()) {
                    continue;
                }
                // Lets the block react to the stored explosion, with any resulting stacks popped
                // into the world at the given position.
                state.onExplosionHit(level, pos, p.explosion(), (stack, at) -> Block.popResource(level, at, stack));
            }
            if (p.blocks().isEmpty()) {
                // An entry cut off by the budget stays queued and resumes next tick.
                it.remove();
            }
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // The queue holds ServerLevel references, so it is emptied before the server they belong
        // to stops.
        PENDING.clear();
    }

    private PlasmaCannonEvents() {}
}
