/*
 * Renders the detail and learn dialog for one skill. It shows the skill's icon, its title with the
 * skill level, and then either the experience percentage or a not-learned notice, chosen by
 * learnedAtOpen, followed by the wrapped description. For a skill that was unlearned at open time,
 * with a known developer type, it also draws a row of requirement icons with hover text and then
 * the learn question and status. drawConditions returns the advanced y so the sections stack
 * vertically, and conditionIcon and conditionText map each condition kind to its picture and
 * label.
 */
package com.bribevan.client.screen.developer;

import com.bribevan.ability.AbilityRegistries;
import com.bribevan.ability.Skill;
import com.bribevan.ability.data.AbilityData;
import com.bribevan.ability.develop.DevCondition;
import com.bribevan.ability.develop.DevelopResult;
import com.bribevan.ability.develop.DeveloperType;
import com.bribevan.energy.EnergyFormat;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

/** Detail and learn dialog for a specific skill. */
final class SkillDetailOverlay extends ActionOverlay {
    /**
     * Description wrap width; font.split receives 200 + 22 = 222.
     */
    private static final float DESC_WIDTH = 200f;
    private static final float REQ_ICON = 14f;
    /**
     * With 14-pixel icons, a 16-pixel step leaves a 2-pixel gap, so at most one icon can match a
     * hover point.
     */
    private static final float REQ_STEP = 16f;
    private static final int EXP_COLOR = 0xFFA1E1FF;
    private static final int MET_COLOR = 0xEEFFFFFF;
    private static final int UNMET_COLOR = 0xFFEE5858;

    private final Skill skill;
    /** Fixed at open time; re-open to refresh. */
    private final boolean learnedAtOpen;

    SkillDetailOverlay(SkillTreeView view, Skill skill) {
        super(view);
        this.skill = skill;
        this.learnedAtOpen = AbilityData.get(view.player()).isLearned(skill.getId());
    }

    @Override protected void request(DevelopLink link) { link.startSkill(skill.getId()); }

    @Override
    protected void renderContent(GuiGraphics g, Font font, float lx, float ly, float a) {
        AbilityData data = AbilityData.get(view.player());
        DeveloperType type = view.developerType();
        // Taken from the open-time flag, not live data, so learning the skill while the dialog is
        // open does not switch the layout.
        boolean breakthrough = learnedAtOpen;

        ResourceLocation icon = breakthrough
                ? DeveloperTextures.linear(skill.getIcon())
                : DeveloperTextures.grayscale(skill.getIcon());
        // An unlearned skill passes -1f instead of an experience value, the same value
        // LevelUpOverlay passes.
        drawActionIcon(g, icon, breakthrough ? skill.getExp(view.player()) : -1f, a);

        float y = 25f;
        Component title = Component.translatable("bribevan.developer.skill_title",
                skill.getDisplayName(), skill.getLevel()).withStyle(ChatFormatting.BOLD);
        TreeDraw.text(g, font, title, 0, y, 1.2f, TreeDraw.withAlpha(0xFFFFFF, a), TreeDraw.Align.CENTER);
        y += 13f;

        if (breakthrough) {
            Component exp = Component.translatable("bribevan.developer.skill_exp",
                    Math.round(skill.getExp(view.player()) * 100f));
            TreeDraw.text(g, font, exp, 0, y, 0.8f, TreeDraw.withAlpha(EXP_COLOR, a),
                    TreeDraw.Align.CENTER);
            y += 9f;
        } else {
            TreeDraw.text(g, font, Component.translatable("bribevan.developer.skill_not_learned"),
                    0, y, 1f, TreeDraw.withAlpha(0xFFFF5555, a), TreeDraw.Align.CENTER);
            y += 11f;
        }

        for (FormattedCharSequence line : font.split(
                Component.translatable(skill.getDescriptionKey()), (int) DESC_WIDTH + 22)) {
            TreeDraw.text(g, font, line, 0, y, 0.9f, TreeDraw.withAlpha(0xFFFFFF, a),
                    TreeDraw.Align.CENTER);
            y += 9f;
        }

        // For a learned skill, or when no developer type is known, the requirement row, the
        // question and drawStatus are all skipped.
        if (!breakthrough && type != null) {
            y += 3f;
            y = drawConditions(g, font, data, type, y, lx, ly, a);
            // The learn check runs every frame against the current ability data, so the status
            // reflects changes while the dialog is open.
            DevelopResult result = skill.checkLearn(data, type);
            DevelopLink link = view.link();
            Component question;
            if (link != null && link.energyRequired()) {
                question = Component.translatable("bribevan.developer.learn_question_energy",
                        EnergyFormat.number(type.energyForStims(skill.getLearningStims())));
            } else {
                question = Component.translatable("bribevan.developer.learn_question",
                        skill.getLearningStims());
            }
            drawStatus(g, font, y, question,
                    result.isOk() ? null : resultText(result),
                    Component.translatable("bribevan.developer.learn"), lx, ly, a);
        }
    }

    @Override
    protected Component resultText(DevelopResult result) {
        // Only LEVEL_TOO_LOW is reworded, to include the skill's own level. Every other result
        // uses the inherited text.
        if (result == DevelopResult.LEVEL_TOO_LOW) {
            return Component.translatable("bribevan.developer.level_fail", skill.getLevel());
        }
        return super.resultText(result);
    }

    /** Draws the requirement row and returns the y after it. */
    private float drawConditions(GuiGraphics g, Font font, AbilityData data, DeveloperType type,
                                 float y, float lx, float ly, float a) {
        List<DevCondition> conditions = skill.getDevConditions(data, type);
        // With no conditions nothing is drawn, and y comes back unchanged.
        if (conditions.isEmpty()) {
            return y;
        }
        // The row is centred on x = 0. For 3 conditions, width = 16·2 + 14 = 46, x0 = -23, and the
        // icons sit at -23, -7 and 9.
        float width = REQ_STEP * (conditions.size() - 1) + REQ_ICON;
        float x0 = -width / 2f;
        // The label is right-aligned 3 pixels left of the first icon.
        TreeDraw.text(g, font, Component.translatable("bribevan.developer.req"),
                x0 - 3f, y + 3.4f, 0.9f, TreeDraw.withAlpha(0xAAFFFFFF, a), TreeDraw.Align.RIGHT);

        DevCondition hovered = null;
        for (int i = 0; i < conditions.size(); i++) {
            DevCondition condition = conditions.get(i);
            float x = x0 + REQ_STEP * i;
            ResourceLocation icon = conditionIcon(condition);
            // Unmet conditions are drawn in grayscale at 60% of the dialog alpha. Met ones are
            // drawn in colour at full alpha.
            ResourceLocation drawn = condition.met() ? DeveloperTextures.linear(icon)
                    : DeveloperTextures.grayscale(icon);
            TreeDraw.texture(g, drawn, x, y, REQ_ICON, REQ_ICON,
                    condition.met() ? a : 0.6f * a);
            // A half-open hit test in local coordinates. Because of the gap between icons, a point
            // can fall on at most one icon.
            if (lx >= x && lx < x + REQ_ICON && ly >= y && ly < y + REQ_ICON) {
                hovered = condition;
            }
        }
        if (hovered != null) {
            Component text = Component.literal("(").append(conditionText(hovered)).append(")");
            // The hovered condition's text sits 4 pixels right of the row and is coloured by
            // whether the condition is met.
            TreeDraw.text(g, font, text, x0 + width + 4f, y + 3.8f, 0.8f,
                    TreeDraw.withAlpha(hovered.met() ? MET_COLOR : UNMET_COLOR, a),
                    TreeDraw.Align.LEFT);
        }
        // Leaves a 4-pixel gap below the icon row for the status that follows.
        return y + REQ_ICON + 4f;
    }

    private static ResourceLocation conditionIcon(DevCondition condition) {
        return switch (condition.kind()) {
            // A condition with no developer falls back to PORTABLE here and in conditionText, so
            // icon and label agree.
            case DEVELOPER_TYPE -> SkillTreeView.typeIcon(condition.developer() != null
                    ? condition.developer() : DeveloperType.PORTABLE);
            // A skill id that the registry cannot resolve shows the icon_nocategory texture
            // instead of failing.
            case PARENT, DEPENDENCY -> AbilityRegistries.skill(condition.skill())
                    .map(Skill::getIcon)
                    .orElse(DeveloperTextures.path("icon_nocategory"));
            case ANY_SKILL_OF_LEVEL -> DeveloperTextures.path(
                    "condition_any" + Mth.clamp(condition.level(), 1, 5));
        };
    }

    private static Component conditionText(DevCondition condition) {
        return switch (condition.kind()) {
            case DEVELOPER_TYPE -> SkillTreeView.typeName(condition.developer() != null
                    ? condition.developer() : DeveloperType.PORTABLE);
            // The minimum experience is shown as a percent, so 0.5 becomes 50. An unresolved skill
            // shows its raw id as the name.
            case PARENT, DEPENDENCY -> Component.translatable(
                    "bribevan.developer.condition.skill",
                    AbilityRegistries.skill(condition.skill())
                            .map(Skill::getDisplayName)
                            .orElse(Component.literal(String.valueOf(condition.skill()))),
                    Math.round(condition.minExp() * 100f));
            case ANY_SKILL_OF_LEVEL -> Component.translatable(
                    "bribevan.developer.anyskill", condition.level());
        };
    }
}
