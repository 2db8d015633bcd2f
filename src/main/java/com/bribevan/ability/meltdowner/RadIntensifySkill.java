package com.bribevan.ability.meltdowner;

import com.bribevan.ability.Skill;
import com.bribevan.ability.data.AbilityData;
import com.bribevan.ability.data.CPData;
import com.bribevan.interferer.AbilityInterference;
import com.bribevan.registry.ModAttachments;

import java.util.Optional;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Radiation intensify (passive). Its exp is derived from the player's max CP relative to the
 * level 5 initial CP; see {@link RadIntensifyRules#exp}.
 */
public class RadIntensifySkill extends Skill {

    public RadIntensifySkill(Properties props) {
        super(props);
    }

    /** Exp derived from the max CP (not the current CP). */
    @Override
    public java.util.Optional<Float> getDerivedExp(Player player) {
        // exp follows max CP, so it rises as max CP grows rather than from use. Example: max CP
        // equal to CPData.initCp(5) gives 1.
        return java.util.Optional.of(RadIntensifyRules.exp(CPData.get(player).getMaxCP(), CPData.initCp(5)));
    }

    /** Passive: no cost or cooldown, only a learned check. */
    public boolean isLearnedBy(Player player) {
        return AbilityData.get(player).isLearned(getId());
    }

    /**
     * Mark {@code target} with the attacker's rate.
     *
     * @param attacker attacker whose exp sets the rate
     * @return whether the target was marked
     */
    public boolean tryMark(Player attacker, LivingEntity target) {
        // The learned check runs first, then the target must be alive. Dead targets are never
        // marked.
        if (!isLearnedBy(attacker) || !target.isAlive()) {
            return false;
        }
        // An interfered attacker does not mark.
        if (AbilityInterference.isInterfered(attacker)) {
            return false;
        }
        // The rate is taken from the attacker's exp at the moment of marking, not later.
        float exp = getExp(attacker);
        float rate = RadIntensifyRules.rate(exp);
        // setData replaces any existing mark. Marking again restarts the full MARK_TICKS with the
        // new rate.
        target.setData(ModAttachments.MD_MARK,
                new MdMark(RadIntensifyRules.MARK_TICKS, rate));
        return true;
    }

    /**
     * The target's active mark, or null if it has none or it has expired.
     */
    public static MdMark activeMark(LivingEntity target) {
        // This read does not create the attachment when the target has none. A present but
        // inactive mark also yields null.
        MdMark m = target.getExistingDataOrNull(ModAttachments.MD_MARK);
        return (m != null && m.isActive()) ? m : null;
    }
}
