package com.bribevan.ability.vecmanip;

import com.bribevan.ability.Skill;
import com.bribevan.ability.common.SkillTargets;
import com.bribevan.registry.ModDamageTypes;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;

/**
 * Applies a vec-manipulation attack to a target. The user never hits themselves,
 * and targets must pass {@link SkillTargets#mayHarm}.
 */
public final class VecDamage {
    private VecDamage() {}

    /**
     * Player-targeting toggle; players are valid targets.
     */
    public static final boolean ATTACK_PLAYER = true;

    /**
     * Hurt {@code target} as a vec attack into {@code type}, scaled by the skill's
     * {@linkplain Skill#getDamageScale() damage scale}. Returns whether it landed.
     */
    public static boolean attack(ServerPlayer player, Skill skill,
                                 ResourceKey<DamageType> type, Entity target, float baseDamage) {
        // This is a reference check, so the user is rejected before mayHarm is asked.
        if (target == player) return false;
        if (!SkillTargets.mayHarm(player, target, true)) return false;
        // Example: base 6 with a damage scale of 1.5 hurts for 9. Returns false when hurt does not
        // apply the hit.
        return target.hurt(ModDamageTypes.source(player, type), baseDamage * skill.getDamageScale());
    }
}
