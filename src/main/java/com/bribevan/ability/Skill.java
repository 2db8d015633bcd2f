package com.bribevan.ability;

import com.bribevan.ability.context.SkillContext;
import com.bribevan.ability.data.AbilityData;
import com.bribevan.ability.develop.DevCondition;
import com.bribevan.ability.develop.DevelopResult;
import com.bribevan.ability.develop.DevelopRules;
import com.bribevan.ability.develop.DeveloperType;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * A single ability skill — the definition half. Per-player state (learned / exp) lives
 * in {@link AbilityData}. Instances are {@linkplain AbilityRegistries#SKILL_REGISTRY registered}
 * and identified by that registry's id.
 *
 * <p>Properties are set through {@link Properties} at construction.
 */
public abstract class Skill {
    /** A prerequisite: another skill that must be learned at a given exp. */
    public record Dependency(ResourceLocation skill, float minExp) {
        /** True if {@code data} satisfies this (an unregistered skill counts as met). */
        public boolean isMet(AbilityData data) {
            // A dependency on an id missing from the registry never blocks learning.
            if (AbilityRegistries.skill(skill).isEmpty()) {
                return true;
            }
            // The skill must be learned even when minExp is 0.
            return data.isLearned(skill) && data.getSkillExp(skill) >= minExp;
        }
    }

    /** Mutable builder of the stats a {@link Skill} is constructed with. */
    public static final class Properties {
        private final ResourceLocation categoryId;
        private final int level;
        /**
         * Only one branch parent is kept; calling parent() again replaces it.
         */
        @Nullable
        private Dependency parent;
        private final List<Dependency> extraDependencies = new ArrayList<>();
        private boolean controllable = true;
        private float damageScale = 1.0f;
        private float cpConsumeSpeed = 1.0f;
        private float overloadConsumeSpeed = 1.0f;
        private float expIncrSpeed = 1.0f;
        private boolean destroyBlocks = true;
        private int guiX;
        private int guiY;
        /**
         * 0 means no requirement. It is only set through requiresAnySkillOfLevel, which rejects
         * values outside 1–5.
         */
        private int requiredAnySkillLevel;

        public Properties(ResourceLocation categoryId, int level) {
            // Rejected at construction so no skill can exist with a level outside 1–5.
            if (level < 1 || level > 5) {
                throw new IllegalArgumentException("Skill level out of range: " + level);
            }
            this.categoryId = categoryId;
            this.level = level;
        }

        /** Sets the branch parent: learning this skill requires {@code skill} at {@code minExp}. */
        public Properties parent(ResourceLocation skill, float minExp) {
            this.parent = new Dependency(skill, minExp);
            return this;
        }

        /** Adds an extra dependency beyond the branch parent. */
        public Properties dependency(ResourceLocation skill, float minExp) {
            // Entries are appended with no de-duplication; a repeated dependency is simply checked
            // twice.
            this.extraDependencies.add(new Dependency(skill, minExp));
            return this;
        }

        /** Sets this skill's position in the skill tree GUI. */
        public Properties guiPos(int x, int y) {
            this.guiX = x;
            this.guiY = y;
            return this;
        }

        /** Requires any other learned skill in this skill's own category at {@code skillLevel}. */
        public Properties requiresAnySkillOfLevel(int skillLevel) {
            if (skillLevel < 1 || skillLevel > 5) {
                throw new IllegalArgumentException("Skill level out of range: " + skillLevel);
            }
            this.requiredAnySkillLevel = skillLevel;
            return this;
        }

        /** Marks this skill passive (not player-controllable). Defaults to controllable. */
        public Properties passive() {
            this.controllable = false;
            return this;
        }

        public Properties damageScale(float value) {
            this.damageScale = value;
            return this;
        }

        public Properties cpConsumeSpeed(float value) {
            this.cpConsumeSpeed = value;
            return this;
        }

        public Properties overloadConsumeSpeed(float value) {
            this.overloadConsumeSpeed = value;
            return this;
        }

        public Properties expIncrSpeed(float value) {
            this.expIncrSpeed = value;
            return this;
        }

        public Properties destroyBlocks(boolean value) {
            this.destroyBlocks = value;
            return this;
        }
    }

    private final ResourceLocation categoryId;
    private final int level;
    @Nullable
    private final Dependency parent;
    private final List<Dependency> extraDependencies;
    private final boolean controllable;
    private final float damageScale;
    private final float cpConsumeSpeed;
    private final float overloadConsumeSpeed;
    private final float expIncrSpeed;
    private final boolean destroyBlocks;
    private final int guiX;
    private final int guiY;
    private final int requiredAnySkillLevel;

    protected Skill(Properties props) {
        this.categoryId = props.categoryId;
        this.level = props.level;
        this.parent = props.parent;
        // Copied into an unmodifiable list, so later changes to the builder do not reach this
        // skill and getExtraDependencies cannot be used to modify it.
        this.extraDependencies = List.copyOf(props.extraDependencies);
        this.controllable = props.controllable;
        this.damageScale = props.damageScale;
        this.cpConsumeSpeed = props.cpConsumeSpeed;
        this.overloadConsumeSpeed = props.overloadConsumeSpeed;
        this.expIncrSpeed = props.expIncrSpeed;
        this.destroyBlocks = props.destroyBlocks;
        this.guiX = props.guiX;
        this.guiY = props.guiY;
        this.requiredAnySkillLevel = props.requiredAnySkillLevel;
    }

    /** The registry id of this skill. */
    public ResourceLocation getId() {
        // Throws while unregistered; getIcon, the lang keys and getExp all depend on it.
        ResourceLocation id = AbilityRegistries.SKILL_REGISTRY.getKey(this);
        if (id == null) {
            throw new IllegalStateException("Skill not registered: " + getClass().getName());
        }
        return id;
    }

    public ResourceLocation getCategoryId() {
        return categoryId;
    }

    /** The owning category, resolved from the registry; throws if it is unregistered. */
    public Category getCategory() {
        return AbilityRegistries.category(categoryId)
                .orElseThrow(() -> new IllegalStateException("Unknown category " + categoryId + " for " + getId()));
    }

    public int getLevel() {
        return level;
    }

    public Optional<Dependency> getParent() {
        return Optional.ofNullable(parent);
    }

    public List<Dependency> getExtraDependencies() {
        return extraDependencies;
    }

    public boolean canControl() {
        return controllable;
    }

    /** Whether this is a toggle skill; false unless overridden. */
    public boolean isToggle() {
        return false;
    }

    /** Base damage/strength multiplier for effects this skill produces. */
    public float getDamageScale() {
        return damageScale;
    }

    public float getCpConsumeSpeed() {
        return cpConsumeSpeed;
    }

    public float getOverloadConsumeSpeed() {
        return overloadConsumeSpeed;
    }

    /** Multiplier on how fast this skill's own exp grows. */
    public float getExpIncrSpeed() {
        return expIncrSpeed;
    }

    public boolean canDestroyBlocks() {
        return destroyBlocks;
    }

    /** GUI tree position of this skill. */
    public int getGuiX() {
        return guiX;
    }

    public int getGuiY() {
        return guiY;
    }

    /** Learning stims required to learn this skill, by level, from {@link DevelopRules}. */
    public int getLearningStims() {
        return DevelopRules.stimsForSkill(level);
    }

    /** The minimum developer type needed to learn this skill, by level. */
    public DeveloperType getMinimumDeveloperType() {
        return DeveloperType.minimumFor(this.level);
    }

    /**
     * Level of which some other learned skill of this skill's own category is required, or 0 if
     * there is no such requirement.
     */
    public int getRequiredAnySkillLevel() {
        return requiredAnySkillLevel;
    }

    /**
     * Why learning this skill fails for {@code data} developed with {@code locus}, or
     * {@link DevelopResult#OK}. Thin wrapper over {@link DevelopRules#checkLearn} with
     * this skill's level/category/branch marshaled into facts.
     */
    public DevelopResult checkLearn(AbilityData data, DeveloperType locus) {
        // Reads the key directly instead of calling getId, so an unregistered skill counts as not
        // learned instead of throwing.
        ResourceLocation id = AbilityRegistries.SKILL_REGISTRY.getKey(this);
        return DevelopRules.checkLearn(
                new DevelopRules.LearnFacts(
                        data.hasCategory(),
                        data.getCategory().map(categoryId::equals).orElse(false),
                        id != null && data.isLearned(id),
                        data.getLevel(),
                        this.level,
                        parent == null || parent.isMet(data),
                        extraDependencies.stream().allMatch(dep -> dep.isMet(data)),
                        anySkillOfLevelMet(data)),
                locus);
    }

    /**
     * The concrete preconditions this skill needs and whether {@code data}/{@code locus} meet
     * each. Order: developer-type first, then parent, then extra dependencies, then the
     * any-skill-of-level requirement.
     */
    public List<DevCondition> getDevConditions(AbilityData data, DeveloperType locus) {
        List<DevCondition> list = new ArrayList<>();
        DeveloperType minimum = getMinimumDeveloperType();
        list.add(new DevCondition(
                DevCondition.Kind.DEVELOPER_TYPE, null, minimum, 0, 0.0f,
                locus.ordinal() >= minimum.ordinal()));
        if (parent != null) {
            list.add(new DevCondition(
                    DevCondition.Kind.PARENT, parent.skill(), null, 0, parent.minExp(),
                    parent.isMet(data)));
        }
        for (Dependency dep : extraDependencies) {
            list.add(new DevCondition(
                    DevCondition.Kind.DEPENDENCY, dep.skill(), null, 0, dep.minExp(),
                    dep.isMet(data)));
        }
        // This condition is only listed when a requirement is set, so callers cannot rely on a
        // fixed list length.
        if (requiredAnySkillLevel > 0) {
            list.add(new DevCondition(
                    DevCondition.Kind.ANY_SKILL_OF_LEVEL, null, null, requiredAnySkillLevel, 0.0f,
                    anySkillOfLevelMet(data)));
        }
        return list;
    }

    /**
     * The any-skill-of-level requirement: any learned skill other than this one, in this skill's
     * own category, at the required level.
     */
    private boolean anySkillOfLevelMet(AbilityData data) {
        if (requiredAnySkillLevel <= 0) {
            return true;
        }
        // Learned ids that are not in the registry are dropped. The identity check excludes this
        // skill, even if it is already learned.
        return data.getLearnedSkills().stream()
                .map(AbilityRegistries::skill)
                .flatMap(Optional::stream)
                .anyMatch(s -> s != this
                        && s.getCategoryId().equals(categoryId)
                        && s.getLevel() == requiredAnySkillLevel);
    }

    /**
     * Texture of the skill's icon, e.g.
     * {@code bribevan:textures/skill/&lt;path&gt;.png}.
     */
    public ResourceLocation getIcon() {
        return getId().withPath(p -> "textures/skill/" + p + ".png");
    }

    /** Lang key for the skill name, e.g. {@code bribevan.ability.&lt;path&gt;.name}. */
    public String getNameKey() {
        return langPrefix() + ".name";
    }

    /** Lang key for the skill description. */
    public String getDescriptionKey() {
        return langPrefix() + ".desc";
    }

    public Component getDisplayName() {
        return Component.translatable(getNameKey());
    }

    /**
     * Lang key prefix derived from the skill id: namespace, then {@code .ability.}, then the path
     * with {@code /} replaced by {@code .}.
     */
    private String langPrefix() {
        ResourceLocation id = getId();
        // For example, the id bribevan:a/b gives the prefix bribevan.ability.a.b.
        return id.getNamespace() + ".ability." + id.getPath().replace('/', '.');
    }

    /**
     * True if {@code data} has this skill's category, reached its level, and satisfies
     * the branch parent + extra dependencies.
     */
    public boolean meetsPrerequisites(AbilityData data) {
        // The player's level must be at least this skill's level. Unlike checkLearn, this ignores
        // the developer type and the any-skill-of-level requirement.
        if (!data.getCategory().map(categoryId::equals).orElse(false) || data.getLevel() < level) {
            return false;
        }
        if (parent != null && !parent.isMet(data)) {
            return false;
        }
        return extraDependencies.stream().allMatch(dep -> dep.isMet(data));
    }

    /**
     * If this skill's exp is derived from another source rather than recorded, returns the
     * current value. Empty by default.
     */
    public Optional<Float> getDerivedExp(Player player) {
        return Optional.empty();
    }

    /** The skill's exp: the derived value if any, else the recorded skill exp. */
    public float getExp(Player player) {
        // A derived value replaces the recorded exp entirely. The fallback calls getId, so it
        // throws for an unregistered skill.
        return getDerivedExp(player).orElseGet(() -> AbilityData.get(player).getSkillExp(getId()));
    }

    /**
     * Creates the live {@link SkillContext} for one use, or {@code null} if this skill needs
     * none (the default).
     */
    @Nullable
    public SkillContext createContext(ServerPlayer player) {
        // Callers must handle null, which skills without per-use state return.
        return null;
    }

    @Override
    public String toString() {
        ResourceLocation id = AbilityRegistries.SKILL_REGISTRY.getKey(this);
        return "Skill[" + (id == null ? "unregistered" : id) + "]";
    }
}
