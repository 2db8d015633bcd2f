package com.bribevan.ability.context;

import com.bribevan.ability.Skill;
import com.bribevan.ability.data.AbilityData;
import com.bribevan.ability.data.CPData;
import com.bribevan.ability.data.CooldownData;
import com.bribevan.network.SkillContextMessagePayload;
import com.bribevan.network.SkillEffectPayload;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * 能力的运行期实例（server 权威状态）。
 *
 * <p>作用：承载一次"开启中的能力"的服务端状态与逻辑——开销扣除、冷却设置、经验积累、
 * 客户端↔服务端通信。能力模板（{@link Skill}）只负责创建它。
 *
 * <p>生命周期（全部由 {@link SkillContexts} 驱动，子类不直接调用）：
 * <ol>
 *   <li>开启成功 → {@link #onKeyDown()}</li>
 *   <li>每服务端 tick → 键仍保持时先 {@link #onKeyTick()}，随后 {@link #tick()}</li>
 *   <li>KEY_UP → {@link #onKeyUp()}；KEY_ABORT → {@link #onKeyAbort()}</li>
 *   <li>任何结束路径（终止请求、超时、死亡、过载、断开……）→ {@link #onTerminated(TerminationReason)}</li>
 * </ol>
 * {@code Key*} 回调只描述"玩家对键做了什么"；收尾写在 {@code onTerminated}，因为它覆盖所有终止原因。
 * 子类按需重写，默认 no-op。基类的 {@code onKeyUp}/{@code onKeyAbort} 默认对非 toggle 技能终止自身；
 * 对已终止的实例再调 {@link #terminate()} 不会重复收尾。
 *
 * <p>通信：
 * <ul>
 *   <li>服务端 → 自己的客户端：{@link #sendToLocal}；客户端 → 服务端：{@link #onClientMessage}。</li>
 *   <li>服务端 → 附近所有客户端：{@link #sendEffect}（不要求上下文存活）。</li>
 * </ul>
 */
public abstract class SkillContext {

    /** {@link #sendEffect} 的默认投送半径（格）。射程更远的上下文重写 {@link #getEffectRange()}。 */
    public static final double DEFAULT_EFFECT_RANGE = 25.0;

    private final ServerPlayer player;
    private final Skill skill;

    /** 上下文 id，由 {@link SkillContexts#start} 在创建成功后绑定；绑定前为 -1。 */
    private int id = -1;

    /** 是否已终止。终态不可逆，保证收尾只执行一次。 */
    private boolean terminated;

    /** 当前是否按着键。由 {@link SkillContexts} 维护。 */
    boolean keyHeld;

    /** 上下文开启至今的服务端 tick 数。由 {@link SkillContexts} 维护。 */
    int ticksAlive;

    /** 距最近一次来自客户端的动作包或消息的 tick 数。由 {@link SkillContexts} 维护。 */
    int ticksSinceClientPing;

    protected SkillContext(ServerPlayer player, Skill skill) {
        this.player = player;
        this.skill = skill;
    }

    // --- 框架接缝（只供 SkillContexts 调用） --- //

    final void bind(int contextId) {
        // Until this runs, getId() returns -1, including inside the subclass constructor.
        this.id = contextId;
    }

    /**
     * Returns true only on the first call. The flag is set before removal and onTerminated, so a
     * terminate() made from inside onTerminated returns at once.
     */
    final boolean markTerminated() {
        if (terminated) {
            return false;
        }
        terminated = true;
        return true;
    }

    // --- 生命周期回调：子类按需重写 --- //

    /** 开启瞬间调用一次。 */
    protected void onKeyDown() {
    }

    /** 键仍保持的每服务端 tick 调用一次。 */
    protected void onKeyTick() {
    }

    /**
     * 客户端发来 KEY_UP。默认对 toggle 技能是 no-op；对非 toggle 技能终止自身——
     * 与 {@link #onKeyAbort} 同款默认。想复用默认终止行为就调 {@code super.onKeyUp()}。
     */
    protected void onKeyUp() {
        // A toggle skill stays alive after the key is released; it ends only through terminate()
        // or a forced path.
        if (!skill.isToggle()) {
            terminate();
        }
    }

    /** 客户端发来 KEY_ABORT。默认对非 toggle 技能终止自身。 */
    protected void onKeyAbort() {
        if (!skill.isToggle()) {
            terminate();
        }
    }

    /** 每服务端 tick 调用一次（键仍保持时在 {@link #onKeyTick} 之后）；默认 no-op。 */
    protected void tick() {
    }

    /** 收到同 id 的客户端消息。 */
    protected void onClientMessage(String channel, CompoundTag data) {
    }

    /**
     * 唯一的收尾入口：一切终止路径都穿过这里。子类在此释放自身资源；
     * 从注册表移除与终止通知由 {@link SkillContexts#terminate} 负责。
     *
     * <p>{@code reason.notifiesClient()} 为真时服务端会向客户端发送终止通知；
     * CLIENT / REPLACED / LOGOUT 不发。
     */
    protected void onTerminated(TerminationReason reason) {
    }

    // --- 子类可用 --- //

    public final ServerPlayer getPlayer() {
        return player;
    }

    public final Skill getSkill() {
        return skill;
    }

    public final int getId() {
        return id;
    }

    public final boolean isTerminated() {
        return terminated;
    }

    public final boolean isKeyHeld() {
        return keyHeld;
    }

    public final int getTicksAlive() {
        return ticksAlive;
    }

    /** 幂等终止：要求收尾就直接调它，由 {@link #onTerminated} 执行具体释放。 */
    public final void terminate() {
        // SELF notifies the client. A second call does nothing.
        SkillContexts.terminate(this, TerminationReason.SELF);
    }

    /** 当前技能经验，委托 {@link AbilityData}。 */
    protected final float getSkillExp() {
        return AbilityData.get(player).getSkillExp(skill.getId());
    }

    /** 增加技能经验，按技能的经验增长速度换算后委托 {@link AbilityData}。 */
    protected final void addSkillExp(float amount) {
        // The amount is scaled before it is stored, e.g. 2 at an exp speed of 1.5 adds 3.
        AbilityData.get(player).addSkillExp(skill.getId(), amount * skill.getExpIncrSpeed());
    }

    /** 能否支付消耗（按技能的消耗速度换算），委托 {@link CPData}。 */
    protected final boolean canConsume(float overload, float cp) {
        // This only checks and deducts nothing. Both values are scaled as in consume, e.g. cp 10
        // at a cp speed of 0.5 checks 5.
        return CPData.get(player).canConsume(player,
                overload * skill.getOverloadConsumeSpeed(), cp * skill.getCpConsumeSpeed());
    }

    /** 扣除消耗（按技能的消耗速度换算），委托 {@link CPData}。 */
    protected final boolean consume(float overload, float cp) {
        return CPData.get(player).consume(player,
                overload * skill.getOverloadConsumeSpeed(), cp * skill.getCpConsumeSpeed());
    }

    // --- 冷却（服务端权威，写入后推客户端） --- //
    // 开启前的冷却查询在 SkillContexts#validateStart 中完成。

    /** 设本技能主冷却 {@code ticks}，有变化时推给客户端。 */
    protected final void setCooldown(int ticks) {
        // Sub index 0 is the main cooldown.
        setCooldown(0, ticks);
    }

    /** 同上，{@code sub} 为子冷却索引。 */
    protected final void setCooldown(int sub, int ticks) {
        CooldownData.get(player).set(skill.getId(), sub, ticks);
        // Syncs at once so the client sees the cooldown without waiting for the tick; nothing is
        // sent unless the value changed.
        SkillContexts.syncCooldowns(player);
    }

    // --- 客户端↔服务端通信 --- //

    /** 发给本上下文自己的客户端。上下文已终止则静默丢弃。效果用 {@link #sendEffect}。 */
    protected final void sendToLocal(String channel, CompoundTag data) {
        // After termination the context has left the registry, so nothing is sent under its id.
        if (terminated) {
            return;
        }
        // The payload gets a copy of the tag, not the caller's tag.
        PacketDistributor.sendToPlayer(player,
                new SkillContextMessagePayload(id, channel, data.copy()));
    }

    /**
     * 向所在维度、以 {@link #getEffectRange()} 为半径内的客户端广播一条效果包。
     * 不检查上下文是否已终止。{@code channel} 为该技能自选通道名。
     */
    protected final void sendEffect(String channel, CompoundTag data) {
        // The excluded player is null, so the owner also receives the effect. This still works
        // after termination, since the id stays bound.
        PacketDistributor.sendToPlayersNear(player.serverLevel(), null,
                player.getX(), player.getY(), player.getZ(), getEffectRange(),
                new SkillEffectPayload(player.getId(), skill, id, channel, data.copy()));
    }

    /** {@link #sendEffect} 的投送半径（格）。默认 {@link #DEFAULT_EFFECT_RANGE}。 */
    protected double getEffectRange() {
        return DEFAULT_EFFECT_RANGE;
    }

    @Override
    public String toString() {
        // This text appears in the termination debug log.
        return getClass().getSimpleName() + "[" + skill.getId() + " #" + id
                + " " + player.getScoreboardName() + (terminated ? " terminated" : "") + "]";
    }
}
