/*
 * Renders the dialog that offers to raise the player's ability level by one. The constructor
 * records the current level, and each frame draws the next level's icon and title, its stim cost
 * from DevelopRules and a confirm question. The question shows an energy figure only when the link
 * asks for energy and a developer type is known. blockedReason re-checks the player's live data
 * every frame and passes the result to drawStatus, and request hands the action to the link.
 */
package com.bribevan.client.screen.developer;

import com.bribevan.ability.AbilityRegistries;
import com.bribevan.ability.Category;
import com.bribevan.ability.data.AbilityData;
import com.bribevan.ability.develop.DevelopResult;
import com.bribevan.ability.develop.DevelopRules;
import com.bribevan.energy.EnergyFormat;

import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/** Level-up dialog. */
final class LevelUpOverlay extends ActionOverlay {
    /**
     * Captured once in the constructor, so the target level and cost shown stay fixed while the
     * dialog is open, even if the level changes.
     */
    private final int fromLevel;

    LevelUpOverlay(SkillTreeView view) {
        super(view);
        fromLevel = AbilityData.get(view.player()).getLevel();
    }

    @Override protected void request(DevelopLink link) { link.startLevel(); }

    @Override
    protected void renderContent(GuiGraphics g, Font font, float lx, float ly, float a) {
        int target = fromLevel + 1;
        // The clamp keeps the icon index within 1..5: level 0 gives target 1 and condition_any1,
        // and level 5 gives target 6 but still condition_any5.
        drawActionIcon(g, DeveloperTextures.gui("condition_any" + Mth.clamp(target, 1, 5)), -1f, a);
        float y = 25f;
        Component title = Component.translatable("bribevan.developer.uplevel",
                Component.translatable("bribevan.level." + Mth.clamp(target, 0, 5)))
                .withStyle(ChatFormatting.BOLD);
        TreeDraw.text(g, font, title, 0, y, 1.2f, TreeDraw.withAlpha(0xFFFFFF, a), TreeDraw.Align.CENTER);
        y += 14f;
        Component cost = Component.translatable("bribevan.developer.level_cost",
                DevelopRules.stimsForLevelAction(fromLevel));
        TreeDraw.text(g, font, cost, 0, y, 0.9f, TreeDraw.withAlpha(0xAAFFFFFF, a), TreeDraw.Align.CENTER);
        y += 13f;
        DevelopLink link = view.link();
        Component question;
        // The link is null-checked before energyRequired is called, and the developer type must be
        // non-null because energyForStims is called on it. Otherwise the plain question without a
        // number is used.
        if (link != null && link.energyRequired() && view.developerType() != null) {
            question = Component.translatable("bribevan.developer.level_question_energy",
                    EnergyFormat.number(view.developerType()
                            .energyForStims(DevelopRules.stimsForLevelAction(fromLevel))));
        } else {
            question = Component.translatable("bribevan.developer.level_question");
        }
        drawStatus(g, font, y, question, blockedReason(),
                Component.translatable("bribevan.developer.upgrade"), lx, ly, a);
    }

    /** {@code null} if the upgrade can proceed; otherwise why it can't. */
    private @Nullable Component blockedReason() {
        AbilityData data = AbilityData.get(view.player());
        Optional<Category> category =
                AbilityRegistries.category((ResourceLocation) data.getCategory().orElse(null));
        // With no resolved category the progress counts as 0f, and checkLevelAction receives that
        // value.
        float progress = category
                .map(c -> c.levelProgressFraction(data.getLevel(), data.getLevelProgress()))
                .orElse(0f);
        // This uses the current level rather than fromLevel, so the reason shown follows the
        // player's live state each frame.
        DevelopResult result = DevelopRules.checkLevelAction(data.hasCategory(),
                data.getLevel(), progress);
        return result.isOk() ? null : resultText(result);
    }
}
