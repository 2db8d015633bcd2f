package com.bribevan.ability.meltdowner;

import com.bribevan.ability.Skill;
import com.bribevan.ability.common.SkillTargets;
import com.bribevan.registry.ModDamageTypes;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Meltdowner skill damage: scales by the skill's damage scale and, on a
 * successful hit, may let Radiation Intensify mark the target.
 */
public final class MdDamage {

    /** Meltdowner damage may affect players. */
    public static final boolean ATTACK_PLAYER = true;

    private MdDamage() {
    }

    /** Attacks with marking on and no invulnerability bypass. */
    public static boolean attack(ServerPlayer player, Skill skill,
            ResourceKey<DamageType> type, Entity entity, float rawDamage) {
        // Marking is on and hurt immunity is respected.
        return attack(player, skill, type, entity, rawDamage, true, false);
    }

    public static boolean attack(ServerPlayer player, Skill skill,
            ResourceKey<DamageType> type, Entity entity, float rawDamage,
            boolean mark, boolean invulnerabilityBypass) {
        // The player and any entity refused by mayHarm are never damaged or marked.
        if (entity == player
                || !SkillTargets.mayHarm(player, entity, ATTACK_PLAYER)) {
            return false;
        }
        if (invulnerabilityBypass) {
            // Clear hurt immunity so this hit lands.
            entity.invulnerableTime = 0;
        }
        // The damage scale is applied here, so callers pass raw values; for example, 7 with a
        // scale of 1.5 becomes 10.5.
        float scaled = rawDamage * skill.getDamageScale();
        boolean damaged = entity.hurt(ModDamageTypes.source(player, type), scaled);
        // Marking happens only when hurt reports success and the target is living.
        if (damaged && mark && entity instanceof LivingEntity living) {
            Meltdowner.RAD_INTENSIFY.get().tryMark(player, living);
        }
        // Callers use this result to record hits and to decide whether to pay action costs.
        return damaged;
    }
}
