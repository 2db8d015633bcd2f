package com.bribevan.ability.develop;

import com.bribevan.ability.AbilityRegistries;
import com.bribevan.ability.Skill;
import com.bribevan.ability.data.AbilityData;
import com.bribevan.ability.data.CPData;
import com.bribevan.item.InductionFactorItem;

import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;

/**
 * Una acción del Developer ({@link DevelopRules}): subir el nivel propio
 * (o elegir categoría si no hay) o aprender un skill. Se valida con
 * {@link #check} y se aplica con {@link #apply}.
 */
public record DevelopAction(Kind kind, @Nullable Skill skill, @Nullable ResourceLocation category) {

    public enum Kind {
        /** Subir el nivel del jugador (o asignar categoría). */
        LEVEL,
        /** Aprender este skill. */
        SKILL
    }

    /**
     * Invariant: SKILL always has a skill, LEVEL never does, and only LEVEL may carry a category.
     * check, stims and apply dereference skill without a null test on the strength of this.
     */
    public DevelopAction {
        if ((kind == Kind.SKILL) != (skill != null)) {
            throw new IllegalArgumentException("SKILL needs a skill and LEVEL must not have one");
        }
        if (category != null && kind != Kind.LEVEL) {
            throw new IllegalArgumentException("only LEVEL can carry a factor category");
        }
    }

    /** Acción de subir el nivel. */
    public static DevelopAction level() {
        return new DevelopAction(Kind.LEVEL, null, null);
    }

    /**
     * Level action that assigns {@code category} by consuming a matching
     * {@link InductionFactorItem}.
     */
    public static DevelopAction levelWithFactor(ResourceLocation category) {
        // Null is rejected because a LEVEL action with a null category means the random category
        // of level().
        return new DevelopAction(Kind.LEVEL, null, Objects.requireNonNull(category));
    }

    /** Acción de aprender un skill. */
    public static DevelopAction learn(Skill skill) {
        return new DevelopAction(Kind.SKILL, Objects.requireNonNull(skill), null);
    }

    /**
     * Server check. With a factor category the player must have no category yet,
     * the category must exist and the player must carry a matching
     * {@link InductionFactorItem}; then the data check applies.
     */
    public DevelopResult check(ServerPlayer player, DeveloperType type) {
        var data = AbilityData.get(player);
        // The factor checks run before the data check, so a player who already has a category gets
        // WRONG_CATEGORY here, not a level result.
        if (category != null) {
            if (data.hasCategory()) {
                return DevelopResult.WRONG_CATEGORY;
            }
            if (AbilityRegistries.category(category).isEmpty()) {
                return DevelopResult.NO_CATEGORY_AVAILABLE;
            }
            if (!InductionFactorItem.has(player, category)) {
                return DevelopResult.NO_FACTOR;
            }
        }
        return check(data, type);
    }

    /**
     * Si esta acción puede empezar contra {@code type} con los datos del
     * jugador (categoría, nivel, progreso, lo aprendido), y si no, por qué.
     */
    public DevelopResult check(AbilityData data, DeveloperType type) {
        if (kind == Kind.SKILL) {
            return skill.checkLearn(data, type);
        }
        // Without a category, apply calls randomCategory, which needs at least one registered
        // category.
        if (!data.hasCategory() && AbilityRegistries.CATEGORY_REGISTRY.size() == 0) {
            return DevelopResult.NO_CATEGORY_AVAILABLE;
        }
        // With no category, or one missing from the registry, the fraction is 0. checkLevelAction
        // ignores the fraction when there is no category.
        float fraction = AbilityRegistries.category(data.getCategory().orElse(null))
                .map(c -> c.levelProgressFraction(data.getLevel(), data.getLevelProgress()))
                .orElse(0f);
        return DevelopRules.checkLevelAction(data.hasCategory(), data.getLevel(), fraction);
    }

    /** Los stims que requiere desde {@code data} (ver {@link DevelopRules}). */
    public int stims(AbilityData data) {
        // For example, a LEVEL action at level 2 needs 5 * 3 = 15 stims.
        return kind == Kind.SKILL ? skill.getLearningStims() : DevelopRules.stimsForLevelAction(data.getLevel());
    }

    /**
     * Aplica la acción: enseña el skill, asigna categoría si no hay, o sube el
     * nivel. Asume {@link #check} ya en OK.
     */
    public void apply(ServerPlayer player) {
        var data = AbilityData.get(player);
        if (kind == Kind.SKILL) {
            data.learnSkill(skill.getId());
        } else if (!data.hasCategory()) {
            if (category == null) {
                data.setCategory(randomCategory(player.getRandom()));
            } else if (InductionFactorItem.consumeOne(player, category)) {
                data.setCategory(category);
            }
            // Without a factor to consume, the category stays unset.
        } else {
            // Raised by exactly one. The MAX_LEVEL bound is enforced in check, not here.
            data.setLevel(data.getLevel() + 1);
        }
        // Obtiene el CPData del jugador tras el cambio.
        CPData.get(player);
    }

    /** Elige una categoría al azar entre las registradas. */
    static ResourceLocation randomCategory(RandomSource random) {
        // all.size() must be positive for nextInt. check returns NO_CATEGORY_AVAILABLE before an
        // empty registry reaches here.
        var all = AbilityRegistries.CATEGORY_REGISTRY.stream().toList();
        return all.get(random.nextInt(all.size())).getId();
    }
}
