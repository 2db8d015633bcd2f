package com.bribevan.ability.develop;

/**
 * Reglas puras del developer: los stims que requiere una acción, cuánto dura
 * un run según el tipo de developer, y cuándo se permite una acción —mejorar
 * el nivel propio o aprender un skill—. {@link DevelopSession} acumula el
 * progreso.
 */
public final class DevelopRules {

    /** El nivel máximo del jugador. */
    public static final int MAX_LEVEL = 5;

    private DevelopRules() {
    }

    /** Los stims para subir al nivel {@code currentLevel + 1}. */
    public static int stimsForLevelAction(int currentLevel) {
        // For example, level 0 needs 5 stims and level 4 needs 25.
        return 5 * (currentLevel + 1);
    }

    /** Los stims para aprender un skill de este {@code learningLevel}: {@code 3 + learningLevel² / 2}, truncado. */
    public static int stimsForSkill(int learningLevel) {
        // For example, level 1 gives 3.5, truncated to 3. Level 3 gives 3 + 4.5 = 7.5, truncated
        // to 7.
        return (int) (3.0F + learningLevel * learningLevel * 0.5F);
    }

    /** Ticks totales de un run de {@code stims} dictados por {@code type}. */
    public static int totalTicks(int stims, DeveloperType type) {
        return stims * type.ticksPerStim();
    }

    /** Los hechos sobre el jugador que valida {@link #checkLearn}. */
    public record LearnFacts(boolean hasCategory, boolean sameCategory, boolean alreadyLearned,
                             int playerLevel, int skillLevel,
                             boolean parentMet, boolean dependenciesMet, boolean anySkillOfLevelMet) {
    }

    /**
     * Valida un intento de subir el nivel. Sin categoría siempre es OK. Con
     * categoría falla en el nivel máximo o si el progreso del nivel no llegó
     * al 100%.
     */
    public static DevelopResult checkLevelAction(boolean hasCategory, int level, float levelProgressFraction) {
        // Without a category, the level action is how a category is assigned, so level and
        // progress are not checked.
        if (!hasCategory) {
            return DevelopResult.OK;
        }
        if (level >= MAX_LEVEL) {
            return DevelopResult.MAX_LEVEL;
        }
        // A fraction of exactly 1 passes. Anything below it fails.
        if (levelProgressFraction < 1f) {
            return DevelopResult.LEVEL_PROGRESS_INCOMPLETE;
        }
        return DevelopResult.OK;
    }

    /**
     * Valida un intento de aprender un skill: necesita categoría, la misma del
     * skill, que todavía no lo tenga, nivel suficiente, un developer que pueda
     * enseñarlo, el parent, las dependencias y el skill de nivel requerido.
     */
    public static DevelopResult checkLearn(LearnFacts facts, DeveloperType type) {
        // The first failing check is the one reported. For example, LEVEL_TOO_LOW wins over
        // DEVELOPER_TOO_WEAK.
        if (!facts.hasCategory()) {
            return DevelopResult.NO_CATEGORY;
        }
        if (!facts.sameCategory()) {
            return DevelopResult.WRONG_CATEGORY;
        }
        if (facts.alreadyLearned()) {
            return DevelopResult.ALREADY_LEARNED;
        }
        if (facts.playerLevel() < facts.skillLevel()) {
            return DevelopResult.LEVEL_TOO_LOW;
        }
        if (!type.canTeach(facts.skillLevel())) {
            return DevelopResult.DEVELOPER_TOO_WEAK;
        }
        if (!facts.parentMet()) {
            return DevelopResult.PARENT_NOT_MET;
        }
        if (!facts.dependenciesMet()) {
            return DevelopResult.DEPENDENCY_NOT_MET;
        }
        if (!facts.anySkillOfLevelMet()) {
            return DevelopResult.ANY_SKILL_NOT_MET;
        }
        return DevelopResult.OK;
    }
}
