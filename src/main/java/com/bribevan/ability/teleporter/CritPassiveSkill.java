package com.bribevan.ability.teleporter;

import com.bribevan.ability.Skill;
import com.bribevan.ability.data.AbilityData;
import com.bribevan.interferer.AbilityInterference;

import net.minecraft.world.entity.player.Player;

/**
 * Passive skill that yields crit EXP while learned, and that is disabled by
 * {@link AbilityInterference} without being forgotten.
 */
public class CritPassiveSkill extends Skill {

    public CritPassiveSkill(Properties props) { super(props); }

    /** Whether the player has learned this skill. */
    public boolean isLearnedBy(Player player) {
        return AbilityData.get(player).isLearned(getId());
    }

    /**
     * The skill's EXP for crit purposes, or {@code -1} when crit is not applicable (not
     * learned / interfered).
     */
    public float critExp(Player player) {
        // Returns -1 rather than 0 when crit does not apply, so a learned skill at zero EXP (0)
        // stays distinguishable from an unlearned or interfered one.
        return isLearnedBy(player) && !AbilityInterference.isInterfered(player) ? getExp(player) : -1f;
    }
}
