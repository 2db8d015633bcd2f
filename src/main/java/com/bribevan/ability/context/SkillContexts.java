/*
 * Keeps each player's live contexts in an attachment-backed map keyed by a client-chosen context
 * id, and is where contexts are created, ticked and ended. A start request passes validateStart,
 * creates the context through the skill, registers it and calls onKeyDown. Client actions and
 * messages are looked up by id in the sender's own map and dropped when absent or terminated. Each
 * tick first applies a pending category change, then either ends everything for a server-side
 * condition or runs per-context timeout, key-tick, tick and keep-alive steps. Endings go through
 * terminate, which flags, unregisters, runs the callback and optionally notifies the client.
 */
package com.bribevan.ability.context;

import com.bribevan.BribeVan;
import com.bribevan.ability.Skill;
import com.bribevan.ability.data.AbilityData;
import com.bribevan.ability.data.CPData;
import com.bribevan.ability.data.CooldownData;
import com.bribevan.interferer.AbilityInterference;
import com.bribevan.network.SkillContextActionPayload;
import com.bribevan.network.SkillContextStatePayload;
import com.bribevan.network.SyncCooldownPayload;
import com.bribevan.registry.ModAttachments;
import com.bribevan.registry.ModSounds;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * 上下文的开启 / 终止 / 定时 / 信号分发（server 权威）。纯 static + 附件，
 * tick 由 {@link SkillContextEvents} 的 {@code PlayerTickEvent.Post} 驱动。
 *
 * <p>信任边界：客户端只发动作（{@link SkillContextActionPayload}）与消息，控制均在服务端校验：
 * <ul>
 *   <li>开启前的全量 gating 来自 {@link #validateStart}。</li>
 *   <li>{@link #handleAction} 只在本玩家自己的注册表里按 contextId 查找，找不到或已终止直接丢弃，
 *       "只能操作自己的上下文"由此兑现。</li>
 *   <li>开启后条件不再满足时由服务端强制终止。</li>
 * </ul>
 */
public final class SkillContexts {

    /** 每隔多少 tick 向客户端发一次 KEEP_ALIVE。 */
    public static final int KEEP_ALIVE_INTERVAL = 10;
    /** 客户端沉默超过此 tick 数即超时终止。 */
    public static final int KEEP_ALIVE_TIMEOUT = 30;
    /**
     * validateStart rejects with TOO_MANY once this many are registered, so a ninth start fails
     * while eight are open.
     */
    public static final int MAX_CONTEXTS_PER_PLAYER = 8;

    private SkillContexts() {
    }

    /** 每玩家的活动上下文注册表，按 contextId 索引。 */
    public static final class Active {
        /**
         * Insertion order is kept, so snapshots and terminateAll visit contexts in the order they
         * were started.
         */
        private final Map<Integer, SkillContext> contexts = new LinkedHashMap<>();

        public boolean isEmpty() {
            return contexts.isEmpty();
        }

        public List<SkillContext> snapshot() {
            return List.copyOf(contexts.values());
        }
    }

    public static Active active(Player player) {
        return player.getData(ModAttachments.SKILL_CONTEXTS);
    }

    /** 该玩家该技能的存活上下文（若有）。 */
    public static Optional<SkillContext> find(Player player, Skill skill) {
        for (SkillContext ctx : active(player).contexts.values()) {
            if (ctx.getSkill() == skill && !ctx.isTerminated()) {
                return Optional.of(ctx);
            }
        }
        return Optional.empty();
    }

    /** 开启前的全量 gating，不改状态。 */
    public static StartResult validateStart(Player player, Skill skill) {
        // The check order decides which result is reported when several apply: a skill that is
        // both cooling down and already active reports COOLDOWN.
        if (!skill.canControl()) {
            return StartResult.NOT_CONTROLLABLE;
        }
        AbilityData ability = AbilityData.get(player);
        // With no category set, the Optional is empty and maps to false, giving WRONG_CATEGORY.
        if (!ability.getCategory().map(skill.getCategoryId()::equals).orElse(false)) {
            return StartResult.WRONG_CATEGORY;
        }
        if (!ability.isLearned(skill.getId())) {
            return StartResult.NOT_LEARNED;
        }
        CPData cp = CPData.get(player);
        if (!cp.isActivated()) {
            return StartResult.MODE_OFF;
        }
        if (!cp.canUseAbility()) {
            return StartResult.OVERLOADED;
        }
        if (AbilityInterference.isInterfered(player)) {
            return StartResult.INTERFERED;
        }
        if (CooldownData.get(player).isInCooldown(skill.getId())) {
            return StartResult.COOLDOWN;
        }
        Active active = active(player);
        // Matches by skill instance, so different skills may run side by side but the same skill
        // cannot be registered twice.
        if (active.contexts.values().stream().anyMatch(ctx -> ctx.getSkill() == skill)) {
            return StartResult.ALREADY_ACTIVE;
        }
        if (active.contexts.size() >= MAX_CONTEXTS_PER_PLAYER) {
            return StartResult.TOO_MANY;
        }
        return StartResult.OK;
    }

    /**
     * 服务端执行一次开启请求。成功则 {@link Skill#createContext} 创建、绑定 contextId、登记、
     * 回发 ALIVE 通知，并调用 {@code onKeyDown}；任一失败都回发拒绝通知。
     * 同 id 再开先静默终止旧的（{@link TerminationReason#REPLACED}，客户端不收通知）。
     */
    public static StartResult start(ServerPlayer player, int contextId, Skill skill) {
        // Applied first so that a pending category change ends old contexts and clears cooldowns
        // before validation reads them.
        applyPendingCategoryChange(player);

        // The old context with this id is ended before validation, so it is gone even when the new
        // request is then rejected, and it no longer counts toward ALREADY_ACTIVE or TOO_MANY.
        SkillContext previous = active(player).contexts.get(contextId);
        if (previous != null) {
            terminate(previous, TerminationReason.REPLACED);
        }

        StartResult result = validateStart(player, skill);
        SkillContext ctx = null;
        if (result.isSuccess()) {
            ctx = skill.createContext(player);
            // A null context after passing every check becomes NOT_EXECUTABLE and takes the
            // rejection path below.
            if (ctx == null) {
                result = StartResult.NOT_EXECUTABLE;
            }
        }
        if (ctx == null) {
            BribeVan.LOGGER.debug("Rejected {} for {}: {}",
                    skill.getId(), player.getScoreboardName(), result);
            PacketDistributor.sendToPlayer(player,
                    new SkillContextStatePayload(contextId, SkillContextStatePayload.State.REJECTED));
            // 所有拒绝都播放拒绝音效；被干扰时额外通知。
            player.playNotifySound(ModSounds.DENY.get(), SoundSource.PLAYERS, 1.0f, 1.0f);
            if (result == StartResult.INTERFERED) {
                AbilityInterference.notifyBlocked(player);
            }
            return result;
        }

        // The id is bound before registering so a terminate called from onKeyDown removes the
        // right entry, and ALIVE is sent before onKeyDown so a context that ends itself at once
        // reaches the client as ALIVE then TERMINATED.
        ctx.bind(contextId);
        ctx.keyHeld = true;
        active(player).contexts.put(contextId, ctx);
        PacketDistributor.sendToPlayer(player,
                new SkillContextStatePayload(contextId, SkillContextStatePayload.State.ALIVE));
        ctx.onKeyDown();
        return result;
    }

    /** 客户端动作包入口。未知 / 已终止 id 直接丢弃。 */
    public static void handleAction(ServerPlayer player, int contextId,
                                    SkillContextActionPayload.Action action) {
        SkillContext ctx = active(player).contexts.get(contextId);
        if (ctx == null || ctx.isTerminated()) {
            return;
        }
        ctx.ticksSinceClientPing = 0;
        switch (action) {
            case KEY_UP -> {
                // The keyHeld guard makes repeated KEY_UP or KEY_ABORT packets no-ops: only the
                // first of either fires its callback.
                if (ctx.keyHeld) {
                    ctx.keyHeld = false;
                    ctx.onKeyUp();
                }
            }
            case KEY_ABORT -> {
                if (ctx.keyHeld) {
                    ctx.keyHeld = false;
                    ctx.onKeyAbort();
                }
            }
            // Unlike the key actions, TERMINATE is honoured whether or not the key is still held.
            case TERMINATE -> terminate(ctx, TerminationReason.CLIENT);
        }
    }

    /** 客户端 → 服务端消息入口。 */
    public static void handleClientMessage(ServerPlayer player, int contextId,
                                           String channel, CompoundTag data) {
        SkillContext ctx = active(player).contexts.get(contextId);
        if (ctx == null || ctx.isTerminated()) {
            return;
        }
        ctx.ticksSinceClientPing = 0;
        ctx.onClientMessage(channel, data);
    }

    /** 由 {@link SkillContextEvents} 在每 {@code PlayerTickEvent.Post} 调用。 */
    public static void tick(ServerPlayer player) {
        // Runs before the empty check, so a category change still clears and syncs cooldowns when
        // no context is open.
        applyPendingCategoryChange(player);

        Active active = active(player);
        if (active.isEmpty()) {
            return;
        }

        // A forced reason ends every context and skips the per-context steps for this tick.
        TerminationReason forced = forcedTermination(player);
        if (forced != null) {
            terminateAll(player, forced);
            if (forced == TerminationReason.INTERFERED) {
                AbilityInterference.notifyBlockedWithSound(player);
            }
            return;
        }

        // Iterating a snapshot keeps the loop valid while callbacks end other contexts; contexts
        // started during the loop are not ticked until the next tick.
        for (SkillContext ctx : active.snapshot()) {
            if (ctx.isTerminated()) {
                continue;   // 被前一个上下文的回调连带终止
            }
            // The counter is pre-incremented and reset to 0 by client packets: with a timeout of
            // 30, the 31st tick in a row without a packet ends the context with TIMEOUT.
            if (++ctx.ticksSinceClientPing > KEEP_ALIVE_TIMEOUT) {
                terminate(ctx, TerminationReason.TIMEOUT);
                continue;
            }
            if (ctx.keyHeld) {
                ctx.onKeyTick();
            }
            // onKeyTick may have ended the context, so tick runs only if it is still live.
            if (!ctx.isTerminated()) {
                ctx.tick();
            }
            // ticksAlive advances only for contexts still live after their callbacks, because the
            // short-circuit skips it for ended ones; with an interval of 10, KEEP_ALIVE goes out
            // when it reaches 10, 20, 30 and so on.
            if (ctx.isTerminated() || ++ctx.ticksAlive % KEEP_ALIVE_INTERVAL != 0) {
                continue;
            }
            PacketDistributor.sendToPlayer(player,
                    new SkillContextStatePayload(ctx.getId(), SkillContextStatePayload.State.KEEP_ALIVE));
        }
    }

    /** 服务端可独立判定、须立即终止全部上下文的条件；无则返回 null。 */
    @Nullable
    private static TerminationReason forcedTermination(ServerPlayer player) {
        // Checks run in priority order, so a dead player reports DEATH even if also overloaded,
        // and OVERLOAD wins over MODE_OFF and INTERFERED.
        if (!player.isAlive()) {
            return TerminationReason.DEATH;
        }
        CPData cp = CPData.get(player);
        if (cp.isOverloaded()) {
            return TerminationReason.OVERLOAD;
        }
        if (!cp.canUseAbility()) {
            return TerminationReason.MODE_OFF;
        }
        if (AbilityInterference.isInterfered(player)) {
            return TerminationReason.INTERFERED;
        }
        return null;
    }

    /** 幂等终止唯一入口（见 {@link SkillContext#onTerminated}）。 */
    public static void terminate(SkillContext ctx, TerminationReason reason) {
        // markTerminated returns false on any later call, so a second terminate with any reason
        // returns here and the callback and notification run at most once.
        if (!ctx.markTerminated()) {
            return;
        }
        ServerPlayer player = ctx.getPlayer();
        // 按 id 与实例一起移除，不会误删同 id 的其他实例。
        active(player).contexts.remove(ctx.getId(), ctx);
        BribeVan.LOGGER.debug("Terminated {}: {}", ctx, reason);
        // The finally block sends the TERMINATED state even if onTerminated throws; the exception
        // still propagates, and the entry is already unregistered.
        try {
            ctx.onTerminated(reason);
        } finally {
            if (reason.notifiesClient()) {
                PacketDistributor.sendToPlayer(player,
                        new SkillContextStatePayload(ctx.getId(), SkillContextStatePayload.State.TERMINATED));
            }
        }
    }

    public static void terminateAll(ServerPlayer player, TerminationReason reason) {
        for (SkillContext ctx : active(player).snapshot()) {
            terminate(ctx, reason);
        }
    }

    /**
     * 若 {@link AbilityData} 记录了未处理的体系切换，则终止全部上下文、清空冷却并推送。
     */
    public static void applyPendingCategoryChange(ServerPlayer player) {
        // Acts only when the call reports a pending change; ending contexts before the clear wipes
        // any cooldown set in their onTerminated.
        if (AbilityData.get(player).consumeCategoryChangedForSkills()) {
            terminateAll(player, TerminationReason.CATEGORY_CHANGE);
            CooldownData.get(player).clear();
            syncCooldowns(player);
        }
    }

    /** 冷却有变化（dirty）时下发给该玩家，无变化则不发包。 */
    public static void syncCooldowns(ServerPlayer player) {
        CooldownData cooldowns = CooldownData.get(player);
        // Sends only when consumeDirty reports a change, so calling this every tick costs no
        // packets while nothing changes.
        if (cooldowns.consumeDirty()) {
            PacketDistributor.sendToPlayer(player, SyncCooldownPayload.of(cooldowns));
        }
    }

    /** 无条件下发一次冷却全量并清 dirty。 */
    public static void forceSyncCooldowns(ServerPlayer player) {
        CooldownData cooldowns = CooldownData.get(player);
        // The result is ignored; the call is made to clear the dirty state so the next
        // syncCooldowns does not resend what this packet already carries.
        cooldowns.consumeDirty();
        PacketDistributor.sendToPlayer(player, SyncCooldownPayload.of(cooldowns));
    }
}
