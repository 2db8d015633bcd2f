package com.bribevan.ability;

import com.bribevan.ability.data.AbilityData;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * An ability category — the definition half. Per-player state (which category is owned, its
 * level, its progress) lives in {@link AbilityData}. Instances are the values of the
 * {@link AbilityRegistries#CATEGORY_REGISTRY}; the
 * {@linkplain #getProgIncrRate() progress increase rate} scales exp gain in the category.
 */
public class Category {
    /** Global multiplier on {@link #progIncrRate}. */
    public static final float GLOBAL_PROG_INCR_RATE = 1.0f;

    /** Level-up exp cost per level-1/2/3 skill. */
    private static final float LOW_LEVEL_K = 0.666f;
    /** Level-up exp cost per level-4 skill. */
    private static final float LEVEL_4_K = 1.333f;

    private final int color;
    private final float progIncrRate;

    public Category(int color, float progIncrRate) {
        this.color = color;
        this.progIncrRate = progIncrRate;
    }

    /** The registry id, e.g. {@code bribevan:electromaster}. */
    public ResourceLocation getId() {
        // getKey is null until the registry holds this instance, so every id-derived key or path
        // below throws rather than being built from a missing id.
        ResourceLocation id = AbilityRegistries.CATEGORY_REGISTRY.getKey(this);
        if (id == null) {
            throw new IllegalStateException("Category not registered: " + this);
        }
        return id;
    }

    public int getColor() {
        return color;
    }

    /** This category's own progress rate, before the {@link #GLOBAL_PROG_INCR_RATE} scale. */
    public float getProgIncrRate() {
        return progIncrRate;
    }

    /**
     * Texture of the category's icon, e.g.
     * {@code bribevan:textures/category/&lt;path&gt;_icon.png}.
     */
    public ResourceLocation getIcon() {
        return getId().withPath(p -> "textures/category/" + p + "_icon.png");
    }

    /** Overlay drawn on top of {@link #getIcon} ({@code _icon_overlay.png}). */
    public ResourceLocation getIconOverlay() {
        return getId().withPath(p -> "textures/category/" + p + "_icon_overlay.png");
    }

    /** Lang key for the category name, e.g. {@code bribevan.ability.&lt;path&gt;.name}. */
    public String getNameKey() {
        ResourceLocation id = getId();
        return id.getNamespace() + ".ability." + id.getPath() + ".name";
    }

    public Component getDisplayName() {
        return Component.translatable(getNameKey());
    }

    /** All skills registered to this category, in registry order. */
    public List<Skill> getSkills() {
        ResourceLocation id = getId();
        // Scans the whole skill registry on every call, and levelUpThreshold calls it each time.
        return AbilityRegistries.SKILL_REGISTRY.stream()
                .filter(skill -> skill.getCategoryId().equals(id))
                .toList();
    }

    /** The effective multiplier applied to skill exp gain: category rate times the global rate. */
    public float getTotalProgIncrRate() {
        return progIncrRate * GLOBAL_PROG_INCR_RATE;
    }

    /**
     * Exp needed to level up from {@code level} (1–4): the number of controllable skills at that
     * level times a per-skill cost. Levels outside 1–4 cannot be leveled out of
     * ({@link Float#POSITIVE_INFINITY}).
     */
    public float levelUpThreshold(int level) {
        // 5 is the top level, so leveling up from it or from any invalid level never succeeds.
        if (level < 1 || level >= 5) {
            return Float.POSITIVE_INFINITY;
        }
        long n = getSkills().stream()
                .filter(s -> s.canControl() && s.getLevel() == level)
                .count();
        // Three controllable level-2 skills give 3 × 0.666 = 1.998; two level-4 skills give 2 ×
        // 1.333 = 2.666. No controllable skills at the level gives 0, which counts as a free
        // level-up.
        return n * (level == 4 ? LEVEL_4_K : LOW_LEVEL_K);
    }

    /**
     * Fraction (0.0–1.0) of the exp needed to level up past {@code level}, given the recorded
     * {@code rawProgress} ({@link AbilityData#getLevelProgress()}). Returns 0 for an impossible
     * level-up and 1 for a free one; otherwise clamped to at most 1.
     */
    public float levelProgressFraction(int level, float rawProgress) {
        float threshold = levelUpThreshold(level);
        if (Float.isInfinite(threshold)) {
            return 0.0f;
        }
        // Also avoids dividing by a zero threshold.
        if (threshold <= 0.0f) {
            return 1.0f;
        }
        // A raw progress of 1.0 against a 1.998 threshold gives about 0.5.
        return Math.min(1.0f, rawProgress / threshold);
    }

    /** Whether a player with this data has enough exp to level up past their current level. */
    public boolean canLevelUp(AbilityData data) {
        // The bounds match levelUpThreshold, so a player at level 5 never reports ready.
        return data.getLevel() >= 1 && data.getLevel() < 5
                && levelProgressFraction(data.getLevel(), data.getLevelProgress()) >= 1.0f;
    }

    @Override
    public String toString() {
        // Uses getKey rather than getId so it never throws. getId's error message calls this
        // method, so calling getId here would recurse.
        ResourceLocation id = AbilityRegistries.CATEGORY_REGISTRY.getKey(this);
        return "Category[" + (id == null ? "unregistered" : id) + "]";
    }
}
