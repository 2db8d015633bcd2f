/*
 * Pure, stateless rules that turn the set of generic skill kinds a player has learned into three
 * numbers: extra max CP, extra max overload and a CP recovery multiplier. Each method tests
 * membership of specific kinds on its own, so the bonuses stack. An empty set yields the neutral
 * values 0, 0 and 1.0.
 */
package com.bribevan.ability.generic;

import java.util.Set;

/**
 * 基本超能力开发技能纯规则：
 * 无状态 / 无 MC 类型，把"各系接入的 CP 上限/恢复规则"集中到一处。
 */
public final class GenericRules {

    /**
     * Each kind carries the id suffix that GenericSkill appends to a category id, and the level
     * that gates learning it.
     */
    public enum Kind {
        BRAIN_COURSE("brain_course", 3),
        BRAIN_COURSE_ADVANCED("brain_course_advanced", 4),
        MIND_COURSE("mind_course", 5);

        private final String path;
        private final int level;

        Kind(String path, int level) {
            this.path = path;
            this.level = level;
        }

        public String path() {
            return path;
        }

        public int level() {
            return level;
        }
    }

    public static final float BRAIN_COURSE_CP = 1000;
    public static final float BRAIN_COURSE_ADVANCED_CP = 1500;
    public static final float BRAIN_COURSE_ADVANCED_OVERLOAD = 100;
    public static final float MIND_COURSE_RECOVER_FACTOR = 1.2f;

    private GenericRules() {}

    public static float maxCpBonus(Set<Kind> learned) {
      // Only the two brain courses add CP. For example {BRAIN_COURSE, BRAIN_COURSE_ADVANCED} gives
      // 1000 + 1500 = 2500, and MIND_COURSE adds nothing here.
      float cp = 0;
        if(learned.contains(Kind.BRAIN_COURSE))
          cp += BRAIN_COURSE_CP;
        if(learned.contains(Kind.BRAIN_COURSE_ADVANCED))
            cp += BRAIN_COURSE_ADVANCED_CP;
      return cp;
    }

    public static float maxOverloadBonus(Set<Kind> learned) {
      if(learned.contains(Kind.BRAIN_COURSE_ADVANCED))
        return BRAIN_COURSE_ADVANCED_OVERLOAD;
      return 0;
    }

    public static float cpRecoverFactor(Set<Kind> learned) {
        return learned.contains(Kind.MIND_COURSE) ? MIND_COURSE_RECOVER_FACTOR : 1.0f;
    }
}
