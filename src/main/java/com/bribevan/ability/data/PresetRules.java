package com.bribevan.ability.data;

import com.bribevan.ability.AbilityRegistries;
import com.bribevan.ability.Skill;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

/**
 * The rule set for binding a preset slot to a skill or leaving it empty.
 * Decides whether a slot change is allowed and stores it if so.
 *
 * <p>A bind is allowed:
 * <ul>
 *   <li>only with a category;</li>
 *   <li>only for skills from the player's own category;</li>
 *   <li>only for skills that can be controlled ({@link Skill#canControl()});</li>
 *   <li>only for skills already learned;</li>
 *   <li>only if the skill is not already bound to another slot of the same
 *       preset;</li>
 *   <li>un-equipping (a {@code null} skill) frees the slot.</li>
 * </ul>
 *
 * <p>{@link #validateEdit} only checks; {@link #applyEdit} checks and stores.
 */
public final class PresetRules {

    /** The result of a bind command; only {@link #OK} means it was applied. */
    public enum Result {
        /** Slot emptied or stored. */
        OK,
        /** No category; there is nothing to bind to. */
        NO_CATEGORY,
        /** Preset/slot indices out of range. */
        BAD_INDEX,
        /** Unknown or not loaded skill id. */
        UNKNOWN_SKILL,
        /** Not from the player's own category. */
        WRONG_CATEGORY,
        /** Not learned. */
        NOT_LEARNED,
        /** Exists but cannot be bound to a slot. */
        NOT_CONTROLLABLE,
        /** Already bound to another slot of the same preset. */
        DUPLICATE
    }

    private PresetRules() {
    }

    /**
     * Checks, without applying, whether {@code skillId} may occupy the slot
     * (category, control, learned, duplicated within the preset); {@code null}
     * means un-equipping.
     */
    public static Result validateEdit(Player player, PresetData presets, int preset, int slot,
                                      @Nullable ResourceLocation skillId) {
        // The checks run in a fixed order, and the first failure is the one reported. For example,
        // a player without a category gets NO_CATEGORY even with bad indices.
        var ability = AbilityData.get(player);
        if (!ability.hasCategory()) {
            return Result.NO_CATEGORY;
        }
        // Checked here so bad input yields BAD_INDEX instead of the exception getSlot would throw.
        // Un-equipping also needs a category and valid indices.
        if (preset < 0 || preset >= PresetData.MAX_PRESETS
                || slot < 0 || slot >= PresetData.MAX_SLOTS) {
            return Result.BAD_INDEX;
        }
        // Un-equipping: always allowed, even over an unknown id.
        if (skillId == null) {
            return Result.OK;
        }
        var skill = AbilityRegistries.skill(skillId).orElse(null);
        if (skill == null) {
            return Result.UNKNOWN_SKILL;
        }
        // Only skills of the player's own category.
        if (!ability.getCategory().map(skill.getCategoryId()::equals).orElse(false)) {
            return Result.WRONG_CATEGORY;
        }
        // Skills that cannot be controlled are never bound.
        if (!skill.canControl()) {
            return Result.NOT_CONTROLLABLE;
        }
        if (!ability.isLearned(skillId)) {
            return Result.NOT_LEARNED;
        }
        // A skill may sit in only one slot of a preset.
        for (int s = 0; s < PresetData.MAX_SLOTS; s++) {
            // The target slot itself is skipped, so binding a skill again to the slot it already
            // occupies is OK. The scan uses the presets passed in, which may not be the player's
            // attachment.
            if (s != slot && skillId.equals(presets.getSlot(preset, s))) {
                return Result.DUPLICATE;
            }
        }
        return Result.OK;
    }

    /**
     * Binds {@code skillId} to {@code slot} of {@code preset} (or un-equips if {@code null}).
     * Validates via {@link #validateEdit} and, if it passes, stores the change.
     */
    public static Result applyEdit(Player player, int preset, int slot, @Nullable ResourceLocation skillId) {
        // This may first apply a pending presets clear, so validation and the write both see the
        // cleared data.
        var presets = PresetData.get(player);
        var result = validateEdit(player, presets, preset, slot, skillId);
        if (result == Result.OK) {
            presets.setSlot(preset, slot, skillId);
        }
        return result;
    }
}
