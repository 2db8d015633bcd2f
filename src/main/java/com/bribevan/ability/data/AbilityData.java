package com.bribevan.ability.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.bribevan.ability.AbilityRegistries;
import com.bribevan.ability.Category;
import com.bribevan.ability.generic.GenericSkill;
import com.bribevan.registry.ModAttachments;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

/**
 * 능력 카테고리·레벨(0~5) + 보유 스킬 + 스킬별 숙련도.
 *
 * 여기서는 값만 저장하고 "바뀌었다고 표시(markDirty)"만 한다.
 * 실제 클라 전송과 CP/오버로드 max 재계산은 다른 데서 처리한다.
 *
 * 레벨 규칙: 카테고리가 없으면 레벨 0. 카테고리가 생기면 레벨 1~5.
 */
public final class AbilityData {

    public static final int MIN_LEVEL = 0;
    public static final int MAX_LEVEL = 5;
    /**
     * Every field is optional with a default, so partial saves still load; fromSaved then repairs
     * the values. The learned set is written as a list in insertion order.
     */
    public static final Codec<AbilityData> CODEC = RecordCodecBuilder.create(inst -> inst.group(
            ResourceLocation.CODEC.optionalFieldOf("category")
                    .forGetter(d -> Optional.ofNullable(d.category)),
            Codec.INT.optionalFieldOf("level", 0).forGetter(d -> d.level),
            Codec.FLOAT.optionalFieldOf("level_progress", 0f).forGetter(d -> d.levelProgress),
            ResourceLocation.CODEC.listOf().optionalFieldOf("learned", List.of())
                    .forGetter(d -> List.copyOf(d.learnedSkills)),
            Codec.unboundedMap(ResourceLocation.CODEC, Codec.FLOAT).optionalFieldOf("skill_exp", Map.of())
                    .forGetter(d -> Map.copyOf(d.skillExps)),
            Codec.BOOL.optionalFieldOf("needle_only", false).forGetter(d -> d.needleOnly)
    ).apply(inst, AbilityData::fromSaved));
    /** null = 능력 없음(일반인). */
    @Nullable
    private ResourceLocation category;
    private int level;
    /** 레벨 발전도. 0 이상. 능력을 쓰면 이 값이 차오른다. */
    private float levelProgress;
    private final Set<ResourceLocation> learnedSkills = new LinkedHashSet<>();
    private final Map<ResourceLocation, Float> skillExps = new HashMap<>();
    private boolean needleOnly;
    private boolean dirty;
    /** dirty 중 "지금 당장 보내야 하는" 변경이 있었나. */
    private boolean urgent;
    /** 변경 신호들 — consume* 메서드가 읽고 즉시 지운다. */
    private boolean levelChangedForCP;
    private boolean categoryChangedForCP;
    private boolean genericLearnedForCP;
    private boolean presetsClearPending;
    private boolean categoryChangedForSkills;

    /**
     * NBT(Codec)에서 상태 복원. 숙련도 맵에 있던 스킬은 "배운 스킬" 집합에도 보장 포함한다.
     */
    private static AbilityData fromSaved(
            Optional<ResourceLocation> category, int level, float progress,
            List<ResourceLocation> learned, Map<ResourceLocation, Float> skillExps, boolean needleOnly) {
        var data = new AbilityData();
        data.category = category.orElse(null);
        data.needleOnly = needleOnly;
        // Level obeys the category rule even against the save. No category gives 0; otherwise the
        // level is clamped into 1..5, so a saved 0 becomes 1 and a saved 7 becomes 5.
        data.level = data.category == null ? MIN_LEVEL : Math.clamp(level, 1, MAX_LEVEL);
        // NaN, infinite or negative progress loads as 0.
        data.levelProgress = sanitizeNonNegative(progress);
        data.learnedSkills.addAll(learned);
        // A skill with saved exp counts as learned even if the list lacks it. Exp is clamped to
        // 0..1, with NaN read as 0. Loading raises no change signals and leaves dirty false.
        skillExps.forEach((id, exp) -> {
            data.learnedSkills.add(id);
            data.skillExps.put(id, clampExp(exp));
        });
        return data;
    }

    public static AbilityData get(Player player) {
        return player.getData(ModAttachments.ABILITY_DATA);
    }

    /* ---------- 카테고리 / 레벨 ---------- */

    public Optional<ResourceLocation> getCategory() {
        return Optional.ofNullable(category);
    }

    public boolean hasCategory() {
        return category != null;
    }

    /**
     * null = 능력 해제(레벨 0). 카테고리가 생겼는데 레벨이 0이면 1로 올린다.
     * 카테고리가 바뀌면 배운 스킬과 숙련도를 모두 비운다.
     */
    public void setCategory(@Nullable ResourceLocation newCategory) {
        // Every call raises all three signals and wipes skills and exp, even when the category is
        // the same.
        this.category = newCategory;
        this.categoryChangedForCP = true;
        this.presetsClearPending = true;
        this.categoryChangedForSkills = true;
        this.learnedSkills.clear();
        skillExps.clear();
        // A kept level (category swapped while already 1..5) keeps its progress and does not
        // signal a level change.
        if (newCategory == null) {
            setLevelInternal(MIN_LEVEL);
        } else if (this.level == MIN_LEVEL) {
            setLevelInternal(1);
        }
        markDirty();
    }

    public int getLevel() {
        return level;
    }

    /** 1~5, 없으면 0. 범위 밖은 예외. */
    public void setLevel(int newLevel) {
        // Without a category only 0 is valid; with one, only 1..5.
        if (category == null ? newLevel != MIN_LEVEL : newLevel < 1 || newLevel > MAX_LEVEL) {
            throw new IllegalArgumentException("Invalid level " + newLevel + " (category: " + category + ")");
        }
        setLevelInternal(newLevel);
        markDirty();
    }

    /**
     * Callers must mark dirty themselves. Setting the same level still resets progress and raises
     * the CP signal, which makes CPData zero the bonus maxima.
     */
    private void setLevelInternal(int newLevel) {
        this.level = newLevel;
        this.levelProgress = 0f; // 레벨이 바뀌면 발전도는 새 레벨의 처음부터다
        this.levelChangedForCP = true;
    }

    /* ---------- 발전도(레벨 성장) ---------- */

    /** 레벨의 발전도. 0 이상. */
    public float getLevelProgress() {
        return levelProgress;
    }

    /** 발전도를 직접 세팅. 0 이상의 유한값만. */
    public void setLevelProgress(float progress) {
        this.levelProgress = requireNonNegative(progress, "level progress");
        markDirty();
    }

    /* ---------- 스킬 해금 ---------- */

    public boolean isLearned(ResourceLocation skill) {
        return learnedSkills.contains(skill);
    }

    public boolean learnSkill(ResourceLocation skill) {
        // A duplicate returns false and marks nothing dirty.
        boolean added = learnedSkills.add(skill);
        if (added) {
            noteLearned(skill);
            markDirty();
        }
        return added;
    }

    /** 범용 스킬을 새로 배우면 CP 쪽에 알릴 신호를 켠다. */
    private void noteLearned(ResourceLocation skill) {
        // A skill id the registry doesn't know counts as not generic.
        if (AbilityRegistries.skill(skill)
                .map(s -> s instanceof GenericSkill)
                .orElse(false)) {
            this.genericLearnedForCP = true;
        }
    }

    public Set<ResourceLocation> getLearnedSkills() {
        // Read-only live view that reflects later changes.
        return Collections.unmodifiableSet(learnedSkills);
    }

    /* ---------- 스킬 숙련도 ---------- */

    public float getSkillExp(ResourceLocation skill) {
        return skillExps.getOrDefault(skill, 0f);
    }

    /** 0.0 ~ 1.0으로 클램프. NaN은 예외. */
    public void setSkillExp(ResourceLocation skill, float exp) {
        // Infinity is accepted and clamps to 1; only NaN is rejected.
        if (Float.isNaN(exp)) {
            throw new IllegalArgumentException("Skill exp is NaN");
        }
        // Setting exp also counts as learning the skill.
        if (learnedSkills.add(skill)) {
            noteLearned(skill); // 숙련 경로로도 처음 배우는 범용이 있을 수 있다
        }
        skillExps.put(skill, clampExp(exp));
        markDirty();
    }

    /**
     * 숙련도를 더하고, 카테고리의 총 발전도 증가율(카테고리가 없으면 1)을 곱한 값을
     * 레벨 발전도에도 더한다. 발전도는 상한 없이 계속 쌓인다.
     * 잦은 호출이라 urgent는 걸지 않는다.
     */
    public void addSkillExp(ResourceLocation skill, float amount) {
        // Negative, NaN or infinite amounts are rejected. Zero is allowed and still marks the
        // skill learned.
        requireNonNegative(amount, "skill exp amount");
        if (learnedSkills.add(skill)) {
            noteLearned(skill); // 숙련 경로로도 처음 배우는 범용이 있을 수 있다
        }
        // Exp stops at 1, but level progress still gets the full amount: exp 0.9 plus 0.3 gives
        // exp 1.0 and progress += 0.3 × rate.
        skillExps.put(skill, clampExp(getSkillExp(skill) + amount));
        levelProgress += amount * AbilityRegistries.category(category)
                .map(Category::getTotalProgIncrRate).orElse(1f);
        // Dirty without urgent, unlike markDirty.
        dirty = true;
    }

    /* ---------- needle only ---------- */

    public boolean isNeedleOnly() {
        return needleOnly;
    }

    public void setNeedleOnly(boolean value) {
        this.needleOnly = value;
        markDirty();
    }

    /* ---------- dirty 관리 ---------- */

    private void markDirty() {
        // Every public setter except addSkillExp ends here.
        this.dirty = true;
        this.urgent = true; // markDirty를 거치는 쓰기는 즉시 전송 대상
    }

    public boolean isDirty() {
        return dirty;
    }
    public boolean isUrgent() { return urgent; }

    /**
     * 표시 살폈다고 표시 지우기 — read-and-clear.
     *
     * @return 지우기 전 값. true였다면 → 클라로 보내야 한다.
     */
    public boolean consumeDirty() {
        boolean was = dirty;
        // Urgent is cleared too, so one send covers both.
        dirty = false;
        urgent = false;
        return was;
    }

    /**
     * 레벨 변경을 한 번만 알리는 스위치.
     *
     * CPData가 이걸 읽어 추가 최대치를 초기화하고 최대치를 다시 계산한다.
     *
     * @return 마지막으로 읽은 뒤 레벨이 바뀌었나. 호출하면 지움.
     */
    boolean consumeLevelChangedForCP() {
        // Each consume* method returns true at most once per change, so only one reader may take
        // each signal; a second reader sees false.
        boolean was = levelChangedForCP;
        levelChangedForCP = false;
        return was;
    }

    boolean consumeGenericLearnedForCP() {
        boolean was = this.genericLearnedForCP;
        this.genericLearnedForCP = false;
        return was;
    }

    boolean consumePresetsClearPending() {
        boolean was = this.presetsClearPending;
        this.presetsClearPending = false;
        return was;
    }

    public boolean consumeCategoryChangedForSkills() {
        boolean was = this.categoryChangedForSkills;
        this.categoryChangedForSkills = false;
        return was;
    }

    boolean consumeCategoryChangedForCP() {
        boolean was = this.categoryChangedForCP;
        categoryChangedForCP = false;
        return was;
    }

    private static float clampExp(float exp) {
        // NaN maps to 0 so it never reaches saves or progress.
        return Float.isNaN(exp) ? 0f : Math.clamp(exp, 0f, 1f);
    }

    private static float sanitizeNonNegative(float value) {
        return Float.isNaN(value) || Float.isInfinite(value) || value < 0 ? 0f : value;
    }

    private static float requireNonNegative(float value, String what) {
        if (Float.isNaN(value) || Float.isInfinite(value) || value < 0) {
            throw new IllegalArgumentException("Invalid " + what + ": " + value);
        }
        return value;
    }
}
