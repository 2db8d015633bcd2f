package com.bribevan.client.screen;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.bribevan.ability.AbilityRegistries;
import com.bribevan.ability.Category;
import com.bribevan.ability.Skill;
import com.bribevan.ability.data.AbilityData;
import com.bribevan.ability.data.PresetData;
import com.bribevan.client.hud.HudGlow;
import com.bribevan.network.EditPresetSlotPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Matrix4f;

/**
 * The preset editing screen with its skill picker, all inside one modal: the active page sits centred and full size,
 * the neighbours are smaller and faded, paging swipes the strip, clicking a row opens the skill picker anchored at
 * the cursor.
 *
 * <p>Pages and rows lay out in units scaled from the {@code back.png} art (465x566), so the art and the animation
 * geometry share one coordinate system.
 */
public class PresetEditScreen extends Screen {

    // --- page geometry (the background art is 465x566) -------------------------------------------------------
    private static final float PAGE_W = 116.25f;
    private static final float PAGE_H = PAGE_W * 566f / 465f;               // the art's aspect, kept under scaling
    private static final float PAGE_SPACING = 125f;

    /** Neighbour pages ride a little smaller and more transparent than the one you are reading. */
    private static final float INACTIVE_SCALE = 0.80f;
    private static final float INACTIVE_ALPHA = 0.30f;
    private static final long TRANSITION_MS = 350;

    /** The highlight plate over the row you are hovering. */
    private static final float ROW_X = 3.625f;
    private static final float ROW_W = 110f;
    private static final float ROW_H = 34.75f;
    private static final float[] ROW_Y = {1.5f, 36.25f, 71f, 105.75f};

    // --- the row's content, inside the highlight: skill icon at left, name to its right ----------------------
    private static final float ICON_X = 2.25f;
    private static final float ICON_Y = 3.75f;
    private static final float ICON_SIZE = 26.5f;
    private static final int SKILL_ICON_TEX = 32;                           // skill icon textures are 32x32
    private static final float NAME_X = 36.25f;                             // just right of the icon
    private static final float NAME_Y = 10f;
    private static final float NAME_W = 62.5f;
    private static final float NAME_H = 15f;

    // --- the skill picker's grid -----------------------------------------------------------------------------
    private static final int SEL_COLUMNS = 4;
    private static final int SEL_ITEM = 15;
    private static final int SEL_STEP = 18;
    /** Inner margin of the picker around its icons. */
    private static final float SEL_MARGIN = 2.5f;

    // --- colours ---------------------------------------------------------------------------------------------
    private static final int SEL_BG = 0xC8313131;
    private static final int SEL_GLOW = 0x99FFFFFF;
    private static final int LABEL_GLOW = 0x33FFFFFF;
    /** Tint over the hovered picker option. */
    private static final int HOVER_TINT = 0x33FFFFFF;
    private static final int LABEL_COLOR = 0xBBBBBB;

    private static final ResourceLocation BACK = tex("back");
    private static final ResourceLocation SELECTED = tex("selected");
    private static final ResourceLocation CANCEL = tex("cancel");

    /** The active skill page, 0-3. */
    private int activePage;
    /** Where the current animation started from — only differs from {@link #activePage} mid-swipe. */
    private int transitionFrom;
    /** {@link net.minecraft.Util#getMillis} when the swipe began, or -1 for no swipe in progress. */
    private long transitionStart = -1;

    /** The open skill picker, if any. */
    @Nullable private Selector selector;

    public PresetEditScreen(int initialPage) {
        super(Component.translatable("bribevan.gui.preset_edit.name"));
        this.activePage = Math.clamp(initialPage, 0, 3);
        this.transitionFrom = this.activePage;
    }

    private static ResourceLocation tex(String name) {
        return ResourceLocation.fromNamespaceAndPath("bribevan", "textures/gui/preset_settings/" + name + ".png");
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /** Closes once the player is gone or has no ability category. */
    @Override
    public void tick() {
        LocalPlayer player = this.minecraft == null ? null : this.minecraft.player;
        if (player == null || !AbilityData.get(player).hasCategory()) {
            onClose();
        }
    }

    /** The inventory key closes this too. */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (this.minecraft != null && this.minecraft.options.keyInventory.matches(keyCode, scanCode)) {
            onClose();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, this.width, this.height, 0xB3000000);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        LocalPlayer player = this.minecraft == null ? null : this.minecraft.player;
        if (player == null) {
            return;
        }
        PresetData presets = PresetData.get(player);

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        drawText(graphics, this.title, 5f, 9.2f, 1.2f, 0xFFFFFFFF);

        float t = transitionProgress();
        boolean animating = t < 1f;
        for (int page = 0; page < 4; page++) {
            PageLayout layout = layout(page, t);
            // Only the settled active page shows the hover plate, and not while the picker is open.
            boolean selectable = page == this.activePage && !animating && this.selector == null;
            drawPage(graphics, presets, page, layout, selectable ? hoveredRow(layout, mouseX, mouseY) : -1);
        }

        if (this.selector != null) {
            this.selector.render(graphics, mouseX, mouseY);
        }
        // Don't leak the last page's alpha into whatever is drawn after us.
        graphics.setColor(1f, 1f, 1f, 1f);
    }

    private void drawPage(GuiGraphics graphics, PresetData presets, int page, PageLayout layout, int hoveredRow) {
        PoseStack pose = graphics.pose();
        pose.pushPose();
        pose.translate(layout.centerX, layout.centerY, 0f);
        pose.scale(layout.scale, layout.scale, 1f);
        pose.translate(-PAGE_W / 2f, -PAGE_H / 2f, 0f);

        graphics.setColor(1f, 1f, 1f, layout.alpha);
        blitStretched(graphics, BACK, 0, 0, PAGE_W, PAGE_H, 465, 566);
        graphics.setColor(1f, 1f, 1f, 1f);

        int textAlpha = alphaBits(layout.alpha);
        // The page-number tag above the page, centred.
        Component tag = Component.translatable("bribevan.gui.preset_edit.tag", page + 1);
        float tagWidth = this.font.width(tag);
        drawText(graphics, tag, (PAGE_W - tagWidth) / 2f, -11.5f, 1f, 0x00FFFFFF | textAlpha);

        for (int slot = 0; slot < 4; slot++) {
            float y = ROW_Y[slot];
            // The plate under the hovered row, drawn first so the row's icon and name draw over it.
            if (slot == hoveredRow) {
                graphics.setColor(1f, 1f, 1f, layout.alpha);
                blitStretched(graphics, SELECTED, ROW_X, y, ROW_W, ROW_H, 440, 149);
            }

            ResourceLocation id = presets.getSlot(page, slot);
            if (id == null) {
                continue;
            }
            Optional<Skill> skill = AbilityRegistries.skill(id);
            if (skill.isPresent()) {
                graphics.setColor(1f, 1f, 1f, layout.alpha);
                blitStretched(graphics, skill.get().getIcon(), ROW_X + ICON_X, y + ICON_Y, ICON_SIZE, ICON_SIZE,
                        SKILL_ICON_TEX, SKILL_ICON_TEX);
            }
            graphics.setColor(1f, 1f, 1f, 1f);

            Component name = skill.map(Skill::getDisplayName).orElse(Component.literal(id.toString()));
            float scale = Math.min(1f, NAME_W / Math.max(1, this.font.width(name)));
            drawText(graphics, name,
                    ROW_X + NAME_X,
                    y + NAME_Y + (NAME_H - 8f * scale) / 2f,
                    scale, textAlpha | 0x00FFFFFF);
        }

        graphics.setColor(1f, 1f, 1f, 1f);
        pose.popPose();
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button != 0 || this.transitionProgress() < 1f || this.minecraft == null || this.minecraft.player == null) {
            return true;
        }
        if (this.selector != null) {
            if (this.selector.contains(mouseX, mouseY)) {
                int index = this.selector.itemAt(mouseX, mouseY);
                if (index >= 0) {
                    this.selector.apply(index);
                    this.selector = null;
                }
            } else {
                this.selector = null;
            }
            return true;
        }
        // Rows on the page you are looking at open the picker; clicking a neighbour swipes to it instead.
        for (int page = 0; page < 4; page++) {
            int slot = hoveredRow(layout(page, 1f), mouseX, mouseY);
            if (slot < 0) {
                continue;
            }
            if (page == this.activePage) {
                this.selector = new Selector(page, slot, (float) mouseX, (float) mouseY);
            } else {
                this.transitionFrom = this.activePage;
                this.activePage = page;
                this.transitionStart = Util.getMillis();
            }
            break;
        }
        return true;
    }

    // --- the page strip --------------------------------------------------------------------------------------

    private record PageLayout(float centerX, float centerY, float scale, float alpha) {
    }

    private float transitionProgress() {
        if (this.transitionStart < 0) {
            return 1f;
        }
        return Math.min(1f, (Util.getMillis() - this.transitionStart) / (float) TRANSITION_MS);
    }

    /**
     * Where one page sits while the active page is (possibly mid-swipe to) somewhere else. Offsets are measured from
     * the screen centre, so the whole strip moves at once; the incoming and outgoing pages also blend their scale and
     * alpha between the active and inactive look.
     */
    private PageLayout layout(int page, float t) {
        float fromOffset = PAGE_SPACING * (page - this.transitionFrom);
        float toOffset = PAGE_SPACING * (page - this.activePage);
        float centerX = fromOffset + (toOffset - fromOffset) * t;

        float scale;
        float alpha;
        if (page == this.activePage && page == this.transitionFrom) {
            scale = 1f;
            alpha = 1f;
        } else if (page == this.activePage) {
            scale = INACTIVE_SCALE + (1f - INACTIVE_SCALE) * t;
            alpha = INACTIVE_ALPHA + (1f - INACTIVE_ALPHA) * t;
        } else if (page == this.transitionFrom) {
            scale = 1f - (1f - INACTIVE_SCALE) * t;
            alpha = 1f - (1f - INACTIVE_ALPHA) * t;
        } else {
            scale = INACTIVE_SCALE;
            alpha = INACTIVE_ALPHA;
        }
        return new PageLayout(this.width / 2f + centerX, this.height / 2f, scale, alpha);
    }

    /** The row under a screen point on this page, -1 when the point is off the page or between rows. */
    private static int hoveredRow(PageLayout layout, double mouseX, double mouseY) {
        double localX = (mouseX - layout.centerX) / layout.scale + PAGE_W / 2f;
        double localY = (mouseY - layout.centerY) / layout.scale + PAGE_H / 2f;
        if (localX < ROW_X || localX >= ROW_X + ROW_W) {
            return -1;
        }
        for (int slot = 0; slot < ROW_Y.length; slot++) {
            if (localY >= ROW_Y[slot] && localY < ROW_Y[slot] + ROW_H) {
                return slot;
            }
        }
        return -1;
    }

    // --- the skill picker ------------------------------------------------------------------------------------

    /**
     * The floating skill list: a leading remove-item that clears the slot, then every learned, controllable skill of
     * the player's category that this page does not already hold. Picking one sends the change to the server.
     */
    private final class Selector {
        private final int page;
        private final int slot;
        private final float x;
        private final float y;
        private final List<Skill> skills;
        private final int width;
        private final int height;

        Selector(int page, int slot, float mouseX, float mouseY) {
            this.page = page;
            this.slot = slot;
            this.skills = availableSkills(page);

            int items = this.skills.size() + 1;
            int columns = Math.min(SEL_COLUMNS, items);
            int rows = (items + SEL_COLUMNS - 1) / SEL_COLUMNS;
            // Tight frames around the icons: a cell per item plus the margin on every edge.
            this.width = (int) (2 * SEL_MARGIN + (columns - 1) * SEL_STEP + SEL_ITEM);
            this.height = (int) (2 * SEL_MARGIN + (rows - 1) * SEL_STEP + SEL_ITEM);
            this.x = Math.max(1f, Math.min(mouseX, PresetEditScreen.this.width - this.width - 1f));
            this.y = Math.max(15f, Math.min(mouseY, PresetEditScreen.this.height - this.height - 1f));
        }

        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
        }

        /** The item under the point, -1 on the frame between cells. */
        int itemAt(double mouseX, double mouseY) {
            int items = this.skills.size() + 1;
            for (int i = 0; i < items; i++) {
                float ix = x + SEL_MARGIN + SEL_STEP * (i % SEL_COLUMNS);
                float iy = y + SEL_MARGIN + SEL_STEP * (i / SEL_COLUMNS);
                if (mouseX >= ix && mouseX < ix + SEL_ITEM && mouseY >= iy && mouseY < iy + SEL_ITEM) {
                    return i;
                }
            }
            return -1;
        }

        void apply(int index) {
            Optional<ResourceLocation> skill = index == 0 ? Optional.empty() : Optional.of(this.skills.get(index - 1).getId());
            PacketDistributor.sendToServer(new EditPresetSlotPayload(this.page, this.slot, skill));
        }

        void render(GuiGraphics graphics, int mouseX, int mouseY) {
            PoseStack pose = graphics.pose();
            pose.pushPose();
            pose.translate(this.x, this.y, 200f);

            fillF(graphics, 0, 0, this.width, this.height, SEL_BG);
            HudGlow.glow(graphics, 0, 0, this.width, this.height, 1, SEL_GLOW);
            graphics.flush();

            int hovered = itemAt(mouseX, mouseY);
            for (int i = 0; i < this.skills.size() + 1; i++) {
                float ix = SEL_MARGIN + SEL_STEP * (i % SEL_COLUMNS);
                float iy = SEL_MARGIN + SEL_STEP * (i / SEL_COLUMNS);
                if (i == 0) {
                    // Index 0 is the remove-item, not a skill.
                    blitStretched(graphics, CANCEL, ix, iy, SEL_ITEM, SEL_ITEM, 23, 23);
                } else {
                    blitStretched(graphics, this.skills.get(i - 1).getIcon(), ix, iy, SEL_ITEM, SEL_ITEM,
                            SKILL_ICON_TEX, SKILL_ICON_TEX);
                }
                if (i == hovered) {
                    // Tint over the hovered option.
                    fillF(graphics, ix, iy, ix + SEL_ITEM, iy + SEL_ITEM, HOVER_TINT);
                }
            }

            // The hovered option's name sits above the picker: a filled rect with a glow frame.
            Component label;
            if (hovered == 0) {
                label = Component.translatable("bribevan.gui.preset_edit.skill_remove");
            } else if (hovered > 0) {
                label = this.skills.get(hovered - 1).getDisplayName();
            } else {
                label = Component.translatable("bribevan.gui.preset_edit.skill_select");
            }
            float scale = 0.9f;
            int labelWidth = Math.round(PresetEditScreen.this.font.width(label) * scale + 6f);
            pose.translate(0, -13.5f, 0f);
            fillF(graphics, 0, 0, labelWidth, 11.5f, SEL_BG);
            HudGlow.glow(graphics, 0, 0, labelWidth, 12, 1, LABEL_GLOW);
            graphics.flush();
            drawText(graphics, label, 3f, 2.15f, scale, 0xFF000000 | LABEL_COLOR);
            pose.popPose();
        }
    }

    /** Learned, controllable skills of the player's category that are not already bound on this page, in category order. */
    private List<Skill> availableSkills(int page) {
        List<Skill> out = new ArrayList<>();
        LocalPlayer player = this.minecraft == null ? null : this.minecraft.player;
        if (player == null) {
            return out;
        }
        AbilityData ability = AbilityData.get(player);
        Optional<Category> category = AbilityRegistries.category(ability.getCategory().orElse(null));
        if (category.isEmpty()) {
            return out;
        }
        PresetData presets = PresetData.get(player);
        for (Skill skill : category.get().getSkills()) {
            ResourceLocation id = skill.getId();
            if (skill.canControl() && ability.isLearned(id) && !inPreset(presets, page, id)) {
                out.add(skill);
            }
        }
        return out;
    }

    /** Whether the skill is already bound to one of the page's slots. */
    private static boolean inPreset(PresetData presets, int page, ResourceLocation skill) {
        for (int slot = 0; slot < 4; slot++) {
            if (skill.equals(presets.getSlot(page, slot))) {
                return true;
            }
        }
        return false;
    }

    /** The page alpha as the top byte of an ARGB colour, never below 4. */
    private static int alphaBits(float alpha) {
        return Math.max(4, Math.round(alpha * 255f)) << 24;
    }

    private void drawText(GuiGraphics graphics, Component text, float x, float y, float scale, int argb) {
        PoseStack pose = graphics.pose();
        pose.pushPose();
        pose.translate(x, y, 0f);
        pose.scale(scale, scale, 1f);
        graphics.drawString(this.font, text, 0, 0, argb, false);
        pose.popPose();
    }

    private static void blitStretched(GuiGraphics graphics, ResourceLocation texture, float x, float y,
                                      float w, float h, int texW, int texH) {
        PoseStack pose = graphics.pose();
        pose.pushPose();
        pose.translate(x, y, 0f);
        pose.scale(w / texW, h / texH, 1f);
        graphics.blit(texture, 0, 0, 0f, 0f, texW, texH, texW, texH);
        pose.popPose();
    }

    private static void fillF(GuiGraphics graphics, float x1, float y1, float x2, float y2, int argb) {
        Matrix4f matrix = graphics.pose().last().pose();
        VertexConsumer buf = graphics.bufferSource().getBuffer(RenderType.gui());
        buf.addVertex(matrix, x1, y1, 0f).setColor(argb);
        buf.addVertex(matrix, x1, y2, 0f).setColor(argb);
        buf.addVertex(matrix, x2, y2, 0f).setColor(argb);
        buf.addVertex(matrix, x2, y1, 0f).setColor(argb);
        graphics.flush();
    }
}
