package com.bribevan.ability.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.bribevan.ability.generic.GenericRules;
import com.bribevan.ability.generic.GenericSkill;
import com.bribevan.interferer.AbilityInterference;
import com.bribevan.registry.ModAttachments;
import com.bribevan.restpod.RestPodBlockEntity;

import java.util.Set;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;

/**
 * 초능력 자원 데이터(첨부형) — CP(사용 자원) · 오버로드 · 사용 활성화.
 *
 * 여기서는 값만 바꾸고, 클라로 보낼 필요가 있는지를 dirty/urgent로 표시한다.
 */
public final class CPData {

    /** 레벨별 기본 최대 CP(인덱스 = 레벨). */
    private static final float[] INIT_CP = {1800f, 1800f, 2800f, 4000f, 5800f, 8000f};
    /** 레벨별 추가 최대 CP 상한. */
    private static final float[] ADD_CP_CAP = {0f, 900f, 1000f, 1500f, 1700f, 12000f};
    /** 레벨별 기본 최대 오버로드. */
    private static final float[] INIT_OVERLOAD = {100f, 100f, 150f, 240f, 350f, 500f};
    /** 레벨별 추가 최대 오버로드 상한. */
    private static final float[] ADD_OVERLOAD_CAP = {0f, 40f, 70f, 80f, 100f, 500f};

    /** 소모한 CP × 이 값만큼 추가 최대 CP가 오른다. */
    private static final float MAX_CP_INCR_RATE = 0.0025f;
    /** 소모한 오버로드 × 이 값만큼 추가 최대 오버로드가 오른다. */
    private static final float MAX_OVERLOAD_INCR_RATE = 0.0058f;
    /** 1회 사용당 추가 최대 오버로드 상승 상한. */
    private static final float MAX_OVERLOAD_INCR_PER_USE = 10f;
    /**
     * Ticks CP waits after a use before recovering. The wait restarts on every non-creative use.
     */
    private static final int CP_RECOVER_COOLDOWN = 15; // 틱(0.75초)
    /**
     * Ticks overload waits before draining: 32 ticks is 1.6 s at 20 ticks per second.
     */
    private static final int OVERLOAD_RECOVER_COOLDOWN = 32;

    private static final float CP_RECOVER_SPEED = 1.0f;
    private static final float OVERLOAD_RECOVER_SPEED = 1.0f;
    /**
     * canConsume and consume both scale CP by this speed, so the check and the charge stay equal.
     */
    private static final float CP_CONSUME_SPEED = 1.0f;
    private static final float OVERLOAD_CONSUME_SPEED = 1.0f;

    /**
     * Defaults are the level-0 values, so a missing field loads like a fresh player. The level
     * tables have six entries, matching levels 0..5.
     */
    public static final Codec<CPData> CODEC = RecordCodecBuilder.create(inst -> inst.group(
            Codec.BOOL.optionalFieldOf("activated", false).forGetter(d -> d.activated),
            Codec.FLOAT.optionalFieldOf("cur_cp", INIT_CP[0]).forGetter(d -> d.curCP),
            Codec.FLOAT.optionalFieldOf("max_cp", INIT_CP[0]).forGetter(d -> d.maxCP),
            Codec.FLOAT.optionalFieldOf("add_max_cp", 0f).forGetter(d -> d.addMaxCP),
            Codec.FLOAT.optionalFieldOf("cur_overload", 0f).forGetter(d -> d.curOverload),
            Codec.FLOAT.optionalFieldOf("max_overload", INIT_OVERLOAD[0]).forGetter(d -> d.maxOverload),
            Codec.FLOAT.optionalFieldOf("add_max_overload", 0f).forGetter(d -> d.addMaxOverload),
            Codec.BOOL.optionalFieldOf("overload_fine", true).forGetter(d -> d.overloadFine),
            Codec.INT.optionalFieldOf("until_recover", 0).forGetter(d -> d.untilRecover),
            Codec.INT.optionalFieldOf("until_overload_recover", 0).forGetter(d -> d.untilOverloadRecover)
    ).apply(inst, CPData::fromSaved));
    private boolean activated;
    private float curCP = INIT_CP[0];
    private float maxCP = INIT_CP[0];
    private float addMaxCP;
    private float curOverload;
    private float maxOverload = INIT_OVERLOAD[0];
    private float addMaxOverload;
    private boolean overloadFine = true;
    private int untilRecover;
    private int untilOverloadRecover;
    private boolean dirty;
    private boolean urgent;

    /**
     * NBT(Codec)에서 상태 복원. 숫자 필드는 안전하게 클램프하고, max가 0 이하면 초기값으로 보정.
     */
    private static CPData fromSaved(
            boolean activated, float curCP, float maxCP, float addMaxCP,
            float curOverload, float maxOverload, float addMaxOverload,
            boolean overloadFine, int untilRecover, int untilOverloadRecover) {
        var data = new CPData();
        data.activated = activated;
        // Base max and bonus must be set before current values are clamped, since getMaxCP sums
        // both.
        data.maxCP = positiveOr(maxCP, INIT_CP[0]);
        data.addMaxCP = sanitizeNonNegative(addMaxCP);
        data.curCP = Math.clamp(sanitizeNonNegative(curCP), 0f, data.getMaxCP());
        data.maxOverload = positiveOr(maxOverload, INIT_OVERLOAD[0]);
        data.addMaxOverload = sanitizeNonNegative(addMaxOverload);
        data.curOverload = Math.clamp(sanitizeNonNegative(curOverload), 0f, data.getMaxOverload());
        // An overheated save with zero overload loads as fine.
        data.overloadFine = overloadFine || data.curOverload == 0f;
        // Wait timers are clamped to their cooldown lengths.
        data.untilRecover = Math.clamp(untilRecover, 0, CP_RECOVER_COOLDOWN);
        data.untilOverloadRecover = Math.clamp(untilOverloadRecover, 0, OVERLOAD_RECOVER_COOLDOWN);
        return data;
    }

    /** 레벨별 기본 최대 CP. 범위 밖 레벨은 끝값으로 묶는다. */
    public static float initCp(int level) { return INIT_CP[Math.clamp(level, 0, INIT_CP.length - 1)]; }

    /** 서버에서는 읽을 때마다 AbilityData의 변경 신호를 먼저 반영한다. */
    public static CPData get(Player player) {
        var data = player.getData(ModAttachments.CP_DATA);
        // Only the server consumes AbilityData signals, so any server-side get may recalculate
        // maxima and fully recover before returning.
        if (!player.level().isClientSide()) data.applyAbilityChanges(player);
        return data;
    }

    public boolean isActivated() {
        return activated;
    }

    public float getCP() {
        return curCP;
    }

    public float getMaxCP() {
        return maxCP + addMaxCP;
    }

    public float getAddMaxCP() {
        return addMaxCP;
    }

    public float getOverload() {
        return curOverload;
    }

    public float getMaxOverload() {
        return maxOverload + addMaxOverload;
    }

    public float getAddMaxOverload() {
        return addMaxOverload;
    }

    public boolean isOverloaded() {
        return !overloadFine;
    }

    /** 능력이 쓰일 수 있는 상태인가(활성 켜짐 + 오버로드 정상). */
    public boolean canUseAbility() {
        return activated && overloadFine;
    }

    /* ---------- 사용 활성화 스위치 ---------- */

    /**
     * 활성화 스위치. 카테고리가 없으면 켜지지 않는다.
     *
     * @return 실제로 상태가 바뀌었나(같은 값이면 아무 일도 안 일어난다)
     */
    public boolean setActivated(Player player, boolean value) {
        // Turning off always succeeds. Turning on without a category has no effect, and returns
        // false if the switch is already off.
        boolean newValue = value && AbilityData.get(player).hasCategory();
        if (newValue == activated) return false;
        activated = newValue;
        markDirtyUrgent();
        return true;
    }

    /* ---------- 소모 / 틱 ---------- */

    /**
     * 능력 사용 비용 확인. 과열 중이면 불가, 크리에이티브는 CP 검사 없이 통과.
     * 오버로드 비용은 막지 않는다.
     */
    public boolean canConsume(Player player, float overload, float cp) {
        // The overload cost is never checked; only an existing overheat blocks use.
        if (!overloadFine) return false;
        return player.isCreative() || curCP >= sanitizeNonNegative(cp) * CP_CONSUME_SPEED;
    }

    /**
     * 비용을 확인하고 소모한다 — 사용량에 비례한 추가 최대치 상승 포함.
     * 크리에이티브는 CP·오버로드를 깎지 않지만 추가 최대치는 오른다.
     */
    public boolean consume(Player player, float overload, float cp) {
        if (!canConsume(player, overload, cp)) return false;
        float realCP = sanitizeNonNegative(cp) * CP_CONSUME_SPEED;
        float realOverload = sanitizeNonNegative(overload) * OVERLOAD_CONSUME_SPEED;
        if (!player.isCreative()) {
            curCP = Math.max(0f, curCP - realCP);
            untilRecover = CP_RECOVER_COOLDOWN;
            addOverload(realOverload);
        }
        // Bonus growth happens even in creative. The level indexes the 0..5 tables directly.
        addMaxBonus(AbilityData.get(player).getLevel(), realOverload, realCP);
        markDirty();
        return true;
    }

    /**
     * 오버로드를 floor까지 올린다(최대치 바로 아래까지, 이미 높으면 그대로).
     * 오버로드 회복 대기는 항상 다시 건다.
     */
    public void raiseOverloadTo(float floor) {
        // Example: with max 150 and floor 200 the target is 149.999, which stays below the
        // overheat threshold in addOverload.
        float target = Math.min(getMaxOverload() - 0.001f, floor); // 최대치에 닿아 과열되지 않게
        if (target > curOverload) {
            curOverload = target;
            markDirty();
        }
        // The wait restarts even when nothing changed, without marking dirty.
        untilOverloadRecover = OVERLOAD_RECOVER_COOLDOWN;
    }

    private void addOverload(float amount) {
        curOverload = Math.min(getMaxOverload(), curOverload + amount);
        untilOverloadRecover = OVERLOAD_RECOVER_COOLDOWN;
        // Only the transition into overheat is urgent. More overload while already overheated is
        // not.
        if (overloadFine && curOverload >= getMaxOverload()) {
            overloadFine = false; // 과열 진입 — 즉시 알린다.
            markDirtyUrgent();
        }
    }

    /** 조건 검사와 최대치 상승 없이 강제로 소모한다. 크리에이티브는 소모하지 않는다. */
    public void consumeWithForce(Player player, float overload, float cp) {
        // Creative skips everything, including restarting the recovery waits.
        if (player.isCreative()) return;
        curCP = Math.max(0f, curCP - sanitizeNonNegative(cp) * CP_CONSUME_SPEED);
        untilRecover = CP_RECOVER_COOLDOWN;   // 회복 대기 재시작
        addOverload(sanitizeNonNegative(overload) * OVERLOAD_CONSUME_SPEED); // 과열 진입 +urgent
        markDirty();
    }

    /** 사용량에 비례해 추가 최대 CP·오버로드를 레벨별 상한까지 올린다. */
    private void addMaxBonus(int level, float overload, float cp) {
        // Example: 400 CP spent at level 1 adds 1.0 to addMaxCP, capped at 900. 100 overload adds
        // 0.58; the per-use cap of 10 is reached at about 1724 overload. Level 0 caps are 0, so
        // nothing grows there.
        addMaxCP = Math.min(ADD_CP_CAP[level], addMaxCP + cp * MAX_CP_INCR_RATE);
        addMaxOverload = Math.min(ADD_OVERLOAD_CAP[level],
                addMaxOverload + Math.clamp(overload * MAX_OVERLOAD_INCR_RATE, 0f, MAX_OVERLOAD_INCR_PER_USE));
    }

    /**
     * 매 틱 호출. 대기 시간이 끝나면 CP와 오버로드를 회복하고,
     * 오버로드가 0이 되면 과열을 푼다. 카테고리가 없으면 아무것도 안 한다.
     */
    public void tick(Player player) {
        // Without a category both wait timers stay frozen too.
        if (!AbilityData.get(player).hasCategory()) return;
        boolean changed = false;
        float rest = RestPodBlockEntity.recoverFactor(player);
        if (untilRecover > 0) {
            untilRecover--;
        } else if (curCP < getMaxCP()) {
            // 간섭받는 중이면 범용 스킬의 회복 배율이 빠진다.
            float mod = AbilityInterference.isInterfered(player) ? 1f
                    : GenericRules.cpRecoverFactor(
                            GenericSkill.learned(AbilityData.get(player)));
            // CP가 찰수록 회복이 최대 2배까지 빨라진다(lerp(1,2,cur비율)).
            float gain = 0.0003f * maxCP * Mth.lerp(Math.min(curCP / maxCP, 1f), 1f, 2f) * mod * rest;
            // Example: maxCP 1800 and curCP 900 give ratio 0.5, lerp 1.5, and gain 0.0003 × 1800 ×
            // 1.5 = 0.81 per tick before mod and rest. The rate uses the base maxCP, not the
            // bonus.
            curCP = Math.min(getMaxCP(), curCP + gain);
            changed = true;
        }
        if (untilOverloadRecover > 0) {
            untilOverloadRecover--;
        } else if (curOverload > 0f) {
            float mod = rest; // 오버로드 회복엔 휴식 배율만 적용
            // Example: maxOverload 100 at full overload gives lerp(0.5, 1, 0.5) = 0.75 and loss
            // max(0.2, 0.525) = 0.525 per tick. Near zero overload the loss approaches 0.7, so
            // draining speeds up as the overload empties.
            float loss = OVERLOAD_RECOVER_SPEED * Math.max(0.002f * maxOverload, 0.007f * maxOverload * Mth.lerp(curOverload / maxOverload / 2f, 1f, 0.5f)) * mod;
            curOverload = Math.max(0f, curOverload - loss);
            changed = true;
        }
        // Math.max above makes exactly 0 reachable, and that is the only exit from overheat.
        if (!overloadFine && curOverload == 0f) {
            overloadFine = true;
            markDirtyUrgent();
        }
        if (changed) markDirty(); // 잦은 변경이라 urgent는 걸지 않는다
    }

    /**
     * CP·오버로드 전회복. 회복 대기도 없앤다.
     */
    public void recoverAll() {
        curCP = getMaxCP();
        curOverload = 0f;
        overloadFine = true;
        untilRecover = 0;
        untilOverloadRecover = 0;
        markDirtyUrgent();
    }

    /** 레벨과 배운 범용 스킬로 최대치를 다시 계산하고 전회복한다. */
    public void recalcMaxValues(Player player) {
        var ability = AbilityData.get(player);
        int level = ability.getLevel();
        Set<GenericRules.Kind> gen = GenericSkill.learned(ability);
        // The level must be 0..5, since the tables are indexed without clamping.
        maxCP = INIT_CP[level] + GenericRules.maxCpBonus(gen);
        maxOverload = INIT_OVERLOAD[level]
                + GenericRules.maxOverloadBonus(gen);
        // 레벨이 떨어지면(해제/재설정) 누적 보너스가 새 캡을 넘을 수 있어 정리한다.
        addMaxCP = Math.min(addMaxCP, ADD_CP_CAP[level]);
        // This keeps bonuses within the new level's caps. On a level change applyAbilityChanges
        // has already zeroed them.
        addMaxOverload = Math.min(addMaxOverload, ADD_OVERLOAD_CAP[level]);
        recoverAll();
    }

    /**
     * AbilityData의 변경 신호 3종(레벨·카테고리·범용 스킬 습득)을 읽고 곧바로 지운다(read-and-clear).
     * 하나라도 켜져 있으면 최대치를 다시 계산(전회복 포함)한다. 레벨이 바뀌었으면 추가 최대치를
     * 초기화하고, 카테고리가 없으면 활성화 스위치를 끈다.
     */
    private void applyAbilityChanges(Player player) {
        var ab = player.getData(ModAttachments.ABILITY_DATA);
        // All three are consumed as separate statements. Folding them into one || would
        // short-circuit and leave later signals set for the next read.
        boolean level = ab.consumeLevelChangedForCP();
        boolean category = ab.consumeCategoryChangedForCP();
        boolean generic = ab.consumeGenericLearnedForCP();

        if (!level && !category && !generic) return;
        if (level) {
            addMaxCP = 0f;
            addMaxOverload = 0f;
        }
        // No dirty mark here; recalcMaxValues ends in recoverAll, which marks urgent.
        if (!ab.hasCategory()) {
            // 카테고리 없음 = 비활성
            activated = false;
        }
        recalcMaxValues(player); // 내부에서 전회복
    }

    /** 사망 후 부활 — 스위치를 끄고 전회복. */
    public void onRespawnAfterDeath() {
        // recoverAll marks this urgent.
        activated = false;
        recoverAll();
    }

    /* ---------- dirty 관리 ---------- */

    private void markDirty() {
        this.dirty = true;
    }

    /** 경계 전환(과열 진입·해소, 활성화 변경, 전회복) 전용 — 즉시 전송. */
    private void markDirtyUrgent() {
        dirty = true;
        urgent = true;
    }

    public boolean isDirty() {
        return dirty;
    }

    public boolean isUrgent() { return urgent; }

    /** read-and-clear — 이 묶음이 클라로 보내야 하는지. */
    public boolean consumeDirty() {
        boolean was = dirty;
        dirty = false;
        urgent = false;
        return was;
    }

    private static float sanitizeNonNegative(float value) {
        return Float.isNaN(value) || Float.isInfinite(value) || value < 0 ? 0f : value;
    }

    private static float positiveOr(float value, float fallback) {
        // Zero is rejected as well, because tick divides by the base maxima.
        return Float.isNaN(value) || Float.isInfinite(value) || value <= 0 ? fallback : value;
    }
}
