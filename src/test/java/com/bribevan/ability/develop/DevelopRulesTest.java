/*
 * Checks the ability development rules: the order in which a learn request fails, when a level
 * action may run, and how many stims and ticks each step takes. It also covers which developer a
 * level needs and how a session moves through its states.
 */
package com.bribevan.ability.develop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class DevelopRulesTest {

    /**
     * Arguments in order: has a category, same category, already learned, player level, skill
     * level, parent learned, dependencies met, and the last flag passed through unchanged.
     */
    private static DevelopRules.LearnFacts facts(boolean hasCategory, boolean same, boolean learned, int playerLevel,
                                                 int skillLevel, boolean parent, boolean deps, boolean any) {
        return new DevelopRules.LearnFacts(hasCategory, same, learned, playerLevel, skillLevel, parent, deps, any);
    }

    @Test
    void learnReportsTheFirstFailingCheck() {
        // Facts that fail several checks report only the first, here the missing category.
        assertEquals(DevelopResult.NO_CATEGORY,
                DevelopRules.checkLearn(facts(false, false, true, 0, 5, false, false, false), DeveloperType.PORTABLE));
        assertEquals(DevelopResult.WRONG_CATEGORY,
                DevelopRules.checkLearn(facts(true, false, true, 0, 5, false, false, false), DeveloperType.PORTABLE));
        assertEquals(DevelopResult.LEVEL_TOO_LOW,
                DevelopRules.checkLearn(facts(true, true, false, 2, 5, true, true, true), DeveloperType.PORTABLE));
        // A level 5 player with a level 3 skill passes the level check, but PORTABLE is refused;
        // with NORMAL the same facts get as far as the dependency check.
        assertEquals(DevelopResult.DEVELOPER_TOO_WEAK,
                DevelopRules.checkLearn(facts(true, true, false, 5, 3, true, true, true), DeveloperType.PORTABLE));
        assertEquals(DevelopResult.DEPENDENCY_NOT_MET,
                DevelopRules.checkLearn(facts(true, true, false, 5, 3, true, false, true), DeveloperType.NORMAL));
        assertEquals(DevelopResult.OK,
                DevelopRules.checkLearn(facts(true, true, false, 5, 5, true, true, true), DeveloperType.ADVANCED));
    }

    @Test
    void levelActionNeedsFullProgressBelowTheMaximum() {
        // With the first flag false, neither level nor progress is checked.
        assertEquals(DevelopResult.OK, DevelopRules.checkLevelAction(false, 5, 0f));
        assertEquals(DevelopResult.MAX_LEVEL, DevelopRules.checkLevelAction(true, DevelopRules.MAX_LEVEL, 1f));
        assertEquals(DevelopResult.LEVEL_PROGRESS_INCOMPLETE, DevelopRules.checkLevelAction(true, 2, 0.99f));
        assertEquals(DevelopResult.OK, DevelopRules.checkLevelAction(true, 2, 1f));
    }

    @Test
    void stimCountsAndDeveloperChoice() {
        assertEquals(5, DevelopRules.stimsForLevelAction(0));
        assertEquals(7, DevelopRules.stimsForSkill(3));
        // Three stims at 26 ticks each on the portable developer give 78 ticks.
        assertEquals(3 * 26, DevelopRules.totalTicks(3, DeveloperType.PORTABLE));
        assertEquals(DeveloperType.NORMAL, DeveloperType.minimumFor(3));
        // Level 6 throws instead of returning a developer.
        assertThrows(IllegalArgumentException.class, () -> DeveloperType.minimumFor(6));
    }

    @Test
    void sessionRunsItsStimsThenFinishes() {
        DevelopSession session = new DevelopSession();
        assertThrows(IllegalArgumentException.class, () -> session.begin(0, 1));
        // tick returns false five times and true on the sixth call, matching 2 × 3, after which
        // progress is 1.
        session.begin(2, 3);
        int ticks = 0;
        while (!session.tick()) {
            ticks++;
        }
        assertEquals(5, ticks);
        assertEquals(1f, session.progress());
        session.finish(DevelopResult.OK);
        assertEquals(DevelopSession.State.DONE, session.state());
        assertFalse(session.tick());

        session.begin(4, 2);
        session.tick();
        session.tick();
        session.tick();
        // Three of the 4 × 2 = 8 ticks give 0.375, which also shows that a finished session can
        // begin again.
        assertEquals(0.375f, session.progress());
        // A rejection sets FAILED, zeroes progress and keeps the reason as the result.
        session.reject(DevelopResult.BUSY);
        assertEquals(DevelopSession.State.FAILED, session.state());
        assertEquals(0f, session.progress());
        assertEquals(DevelopResult.BUSY, session.result());
    }
}
