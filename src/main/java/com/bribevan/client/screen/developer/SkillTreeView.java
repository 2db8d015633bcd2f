/*
 * Draws a player's ability category, its skill tree and level progress, plus a developer machine's
 * power and sync rate when a machine type is given, and routes mouse and key input for that page.
 * resize picks one uniform scale and a centred origin, which every draw and hit test uses to map
 * window pixels into the fixed 400x187 layout. Each render reads the player's AbilityData and
 * opens or drops the CategoryConsole depending on whether a category is set. It rebuilds the Node
 * list when the Signature of category, level and learned skills changes, then draws the right
 * frame and tree, the left panels, and last any open overlay at window scale. While an overlay is
 * open, rebuilds, hover and console key routing pause, and clicks go only to the overlay.
 */
package com.bribevan.client.screen.developer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.bribevan.ability.AbilityRegistries;
import com.bribevan.ability.Category;
import com.bribevan.ability.Skill;
import com.bribevan.ability.data.AbilityData;
import com.bribevan.ability.develop.DeveloperType;
import com.bribevan.energy.EnergyFormat;
import com.bribevan.energy.EnergyMath;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;

/**
 * The whole developer-GUI page (skill tree, left panel, category / level / upgrade widgets, developer
 * machine info, and the two nested overlays). Drawn at the fixed 400x187 design size, scaled to fit the
 * window.
 *
 * <p>Geometry: the right skill area occupies the 257x139 window at (128,18) inside the 278x187
 * skill-tree frame at (118,0); the left machine column is the 108.5x187 frame at (4,0).
 */
public class SkillTreeView {

    /**
     * Design size in unscaled units; every layout constant below is in these units, and resize
     * fits this rectangle into the window.
     */
    static final float MAIN_W = 400f;
    static final float MAIN_H = 187f;

    /**
     * Gap kept on each side of the window when fitting, and also the left column's x position.
     */
    private static final float MARGIN = 4f;

    private static final float LEFT_X = MARGIN;
    private static final float LEFT_W = 108.5f;
    private static final float RIGHT_W = 278f;
    private static final float RIGHT_X = 118f;

    /** The moving skill-tree window inside the right frame. */
    private static final float AREA_X = RIGHT_X + 10f;
    private static final float AREA_Y = 18f;
    private static final float AREA_W = RIGHT_W - 21f;
    private static final float AREA_H = 139f;

    /**
     * Side of the square click box around each node, and the offset from a skill's GUI position to
     * its centre; the drawn disk and ring are larger.
     */
    private static final float NODE_SIZE = 16f;
    private static final float DISK_SIZE = 23f;
    private static final float RING_SIZE = 31f;
    private static final float ICON_SIZE = 14f;
    /**
     * A hovered node grows to 1.2x over about 0.1 s and shrinks back at the same rate.
     */
    private static final float HOVER_SCALE = 1.2f;
    private static final float HOVER_SECONDS = 0.1f;
    /**
     * Opacity multipliers for learned, learnable and locked skills; they scale the disk, icon,
     * ring and line of each node.
     */
    private static final float ALPHA_LEARNED = 1.0f;
    private static final float ALPHA_AVAILABLE = 0.7f;
    private static final float ALPHA_LOCKED = 0.25f;
    /**
     * The background is cropped by about 1% through BG_ZOOM, leaving a border near 0.005 of the
     * texture on each side; a mouse at a window edge (offset ±0.5) shifts the UVs by 0.005.
     */
    private static final float BG_PARALLAX = 0.01f;
    private static final float BG_ZOOM = 1.01f;
    /**
     * Nodes move against the mouse by up to 0.5 * 10 = 5 units on each axis.
     */
    private static final float NODE_PARALLAX = 10f;
    private static final float LINE_WIDTH = 5.5f;
    /** Distance trimmed off each end of a connecting line so it stops at the disk edge. */
    private static final float LINE_TRIM = 12.2f;

    /** Top-left (MAIN coords) of the ability icon + name block at the left. */
    private static final float ABILITY_X = 2f;
    private static final float ABILITY_Y = 67.5f;
    private static final float BAR_X = ABILITY_X + 29f;
    private static final float BAR_Y = 13.25f;
    private static final float BAR_W = 70f;
    private static final float BAR_H = 1.5f;

    /** The in-page "learn levelup" prompt button near the category name. */
    private static final float UPGRADE_X = ABILITY_X + 58f;
    private static final float UPGRADE_Y = 14.5f;
    private static final float UPGRADE_W = 48f;
    private static final float UPGRADE_H = 15.36f;

    private static final int LEVEL_COLOR = 0xFF1177D6;
    /**
     * Machine text starts at MACHINE_X + 4 = 9.75; the gauges are LEFT_W - 11.5 = 97 units wide.
     */
    private static final float MACHINE_X = LEFT_X + 1.75f;
    private static final float MACHINE_BAR_W = LEFT_W - 11.5f;
    private static final float MACHINE_BAR_H = 8f;

    /** Power bar fill colour. */
    private static final int POWER_COLOR = 0xFFFCC532;
    /** Skill-sync-rate bar fill colour. */
    private static final int SYNC_COLOR = 0xFF32A4FC;

    // ─── textures ───

    private static final ResourceLocation PANEL_LEFT_BG = DeveloperTextures.path("panel_left_bg");
    private static final ResourceLocation PANEL_RIGHT_BG = DeveloperTextures.path("panel_right_bg");
    private static final ResourceLocation PANEL_MACHINE_BG = DeveloperTextures.path("panel_machine_bg");
    private static final ResourceLocation FRAME_LEFT = DeveloperTextures.path("frame_left");
    private static final ResourceLocation FRAME_LEFT_SKILLTREE = DeveloperTextures.path("frame_left_skilltree");
    private static final ResourceLocation FRAME_RIGHT = DeveloperTextures.path("frame_right");
    private static final ResourceLocation AREA_BG = DeveloperTextures.path("area_background");
    private static final ResourceLocation ICON_NO_CATEGORY = DeveloperTextures.path("icon_nocategory");

    private final Player player;
    /**
     * Null when no machine backs the screen; the machine plate, machine panel and level-up button
     * then stay hidden, and availability falls back to parent checks.
     */
    private final @Nullable DeveloperType developerType;
    /**
     * Source of the machine's energy readings; when null, the power row shows "∞" and a full bar.
     */
    private final @Nullable DevelopLink link;
    private final Font font;

    /**
     * Window size from the last resize, used to normalise the mouse for parallax and handed to
     * overlays; it stays zero before the first resize, and parallax is then off.
     */
    private int screenWidth;
    private int screenHeight;
    /** Uniform fit scale-to-fit factor for the whole panel. */
    private float scale = 1f;
    /**
     * Window-pixel top-left of the scaled panel; subtract it and divide by scale to turn mouse
     * positions into design coordinates.
     */
    private float originX;
    private float originY;

    /**
     * Immutable list replaced by rebuild; each node's position in it sets its reveal delay.
     */
    private List<Node> nodes = List.of();
    /**
     * Millis of the last rebuild; drawTree times its reveal animation from it, so every rebuild
     * replays the reveal.
     */
    private long buildTime;
    /**
     * Snapshot taken at the last rebuild and compared with fresh data each frame.
     */
    private @Nullable Signature signature;
    /**
     * Millis of the previous render; zero until the first frame, which therefore gets dt = 0.
     */
    private long lastFrame;

    /**
     * The open popup; while it is non-null the tree takes no hover or clicks, and render clears it
     * once the popup reports it is gone.
     */
    private @Nullable ActionOverlay detail;
    /**
     * Exists while the player has no category, and takes over the skill area.
     */
    private @Nullable CategoryConsole console;

    public SkillTreeView(Player player, @Nullable DeveloperType developerType, @Nullable DevelopLink link) {
        this.player = player;
        this.developerType = developerType;
        this.link = link;
        this.font = Minecraft.getInstance().font;
    }

    /** Fits the whole 400x187 panel into the window. */
    public void resize(int width, int height) {
        this.screenWidth = width;
        this.screenHeight = height;
        // Example: an 854x480 window gives sx = 846/400 = 2.115 and sy = 472/187 ≈ 2.52, so scale
        // is capped to 1 and the origin is (227, 146.5); a 300x200 window gives sx = 0.73, so
        // scale is 0.73 and originX = (300 - 292) / 2 = 4.
        float sx = (width - MARGIN * 2f) / MAIN_W;
        float sy = (height - MARGIN * 2f) / MAIN_H;
        // Cap at 1:1; never scale the panel up.
        scale = Math.min(1f, Math.min(sx, sy));
        // Guard against degenerate tiny windows (never zero/negative scale).
        scale = Math.max(0.1f, scale);
        // Centres the scaled panel in the window.
        originX = (width - MAIN_W * scale) / 2f;
        originY = (height - MAIN_H * scale) / 2f;
    }

    /** Rebuilds the skill nodes from the active category's skills. */
    public void rebuild() {
        AbilityData data = AbilityData.get(player);
        // The signature is taken first, so the next render's comparison matches the data the nodes
        // were built from.
        signature = Signature.of(data);
        buildTime = Util.getMillis();
        List<Node> built = new ArrayList<>();
        Optional<Category> category = category(data);
        if (category.isPresent()) {
            // Parents are linked in a second pass through this id map, once every node exists; a
            // parent with no node here becomes null, and that node then gets no connecting line.
            Map<ResourceLocation, Node> byId = new HashMap<>();
            for (Skill skill : category.get().getSkills()) {
                if (!isVisible(data, skill)) continue;
                Node node = new Node(skill, built.size());
                built.add(node);
                byId.put(skill.getId(), node);
            }
            for (Node node : built) {
                node.parent = node.skill.getParent().map(p -> byId.get(p.skill())).orElse(null);
            }
        }
        // Frozen copy, so renders and hit tests iterate a list that only rebuild replaces.
        this.nodes = List.copyOf(built);
    }

    @Nullable DeveloperType developerType() { return developerType; }
    @Nullable DevelopLink link() { return link; }
    Player player() { return player; }
    Font font() { return font; }

    public boolean isDetailOpen() { return detail != null; }

    // ─── render ───────────────────────────────────────────────────────────────

    public void render(GuiGraphics g, int mx, int my, float partialTick) {
        long now = Util.getMillis();
        // Seconds since the last frame; it drives the hover easing only.
        float dt = lastFrame == 0L ? 0f : (now - lastFrame) / 1000f;
        lastFrame = now;

        AbilityData data = AbilityData.get(player);

        // Open or close the category console depending on whether a category is chosen.
        boolean consoleActive = updateConsole(data);

        // Rebuild only when the category/level/learned set actually changed.
        if (detail == null && (signature == null || !signature.equals(Signature.of(data)))) {
            rebuild();
        }

        // Mouse position normalised to -0.5..0.5 of the window; both background and node parallax
        // use it.
        float pdx = screenWidth > 0 ? Mth.clamp((float) mx / screenWidth, 0f, 1f) - 0.5f : 0f;
        float pdy = screenHeight > 0 ? Mth.clamp((float) my / screenHeight, 0f, 1f) - 0.5f : 0f;
        // Inverts the translate and scale pushed below, giving the mouse in design coordinates.
        float lx = (mx - originX) / scale;
        float ly = (my - originY) / scale;

        boolean interactive = detail == null;

        PoseStack pose = g.pose();
        // Everything up to popPose is drawn in design units through this translate and scale.
        pose.pushPose();
        pose.translate(originX, originY, 0f);
        pose.scale(scale, scale, 1f);

        // Right frame: backdrop plate, parallax area background, frame, then the tree or console inside the area.
        TreeDraw.texture(g, DeveloperTextures.linear(PANEL_RIGHT_BG), RIGHT_X, 0, RIGHT_W, MAIN_H, 1f);
        // Shows 1/1.01 ≈ 0.990 of the texture, centred, then shifted by the mouse parallax.
        float visible = 1f / BG_ZOOM;
        float bgU = (1f - visible) / 2f + pdx * BG_PARALLAX;
        float bgV = (1f - visible) / 2f + pdy * BG_PARALLAX;
        TreeDraw.quad(g, DeveloperTextures.linear(AREA_BG), AREA_X, AREA_Y, AREA_W, AREA_H, bgU, bgV, bgU + visible, bgV + visible, 1f, 1f, 1f, 1f);
        TreeDraw.texture(g, DeveloperTextures.linear(FRAME_RIGHT), RIGHT_X, 0, RIGHT_W, MAIN_H, 1f);

        if (consoleActive && console != null) {
            console.render(g, AREA_X, AREA_Y);
        } else if (category(data).isPresent()) {
            // No hover highlight while an overlay is open.
            Node hovered = interactive ? nodeAt(lx, ly, pdx, pdy) : null;
            drawTree(g, data, now, dt, pdx, pdy, hovered);
        }

        // Left frame: backdrop plate, optional machine-info plate, then the frame.
        TreeDraw.texture(g, DeveloperTextures.linear(PANEL_LEFT_BG), LEFT_X, 0, LEFT_W, MAIN_H, 1f);
        if (developerType != null) {
            TreeDraw.texture(g, DeveloperTextures.linear(PANEL_MACHINE_BG), LEFT_X, 0, LEFT_W, MAIN_H, 1f);
        }
        TreeDraw.texture(g, DeveloperTextures.linear(developerType != null ? FRAME_LEFT : FRAME_LEFT_SKILLTREE), LEFT_X, 0, LEFT_W, MAIN_H, 1f);

        // The upgrade button lights up only when it is hovered and no overlay is open.
        drawCategoryPanel(g, data, interactive && isOverUpgrade(lx, ly, data));
        if (developerType != null) {
            drawMachinePanel(g, developerType);
        }

        // The pose is popped first; the overlay draws in window pixels and gets scale passed
        // explicitly.
        pose.popPose();

        if (detail != null) {
            detail.render(g, screenWidth, screenHeight, scale, mx, my);
            if (detail.isGone()) detail = null;
        }
    }

    /** The skill web: animated disks, icons, experience rings and connecting lines. */
    private void drawTree(GuiGraphics g, AbilityData data, long now, float dt, float pdx, float pdy, @Nullable Node hovered) {
        // Seconds since the last rebuild; each node's reveal times are measured against it.
        float elapsed = (now - buildTime) / 1000f;
        ResourceLocation backTex = DeveloperTextures.gui("skill_back");
        ResourceLocation outlineTex = DeveloperTextures.gui("skill_outline");

        // Disks (with animated ring).
        for (Node node : nodes) {
            // Moves toward 1 while hovered and toward 0 otherwise, at dt / 0.1 per frame; a 16 ms
            // frame moves it by 0.16.
            node.hover = Mth.clamp(node.hover + (node == hovered ? dt : -dt) / HOVER_SECONDS, 0f, 1f);
            // Time since this node's own reveal began; node 0 starts at 0.1 s and node 3 at 0.34
            // s.
            float t = elapsed - node.startDelay();
            // The disk fades in over 0.1 s, the icon starts 0.08 s later and takes 0.1 s, and the
            // ring starts at 0.12 s and sweeps over 0.5 s with easing.
            float disk = clamp01(t / 0.10f);
            float icon = clamp01((t - 0.08f) / 0.10f);
            float ring = clamp01((t - 0.12f) / 0.50f);
            boolean learned = data.isLearned(node.skill.getId());
            float state = stateAlpha(data, node.skill);

            PoseStack pose = g.pose();
            pose.pushPose();
            pose.translate(nodeCenterX(node, pdx), nodeCenterY(node, pdy), 0f);
            // Scale runs from 1 at no hover to 1.2 at full hover.
            float s = 1f + (HOVER_SCALE - 1f) * node.hover;
            pose.scale(s, s, 1f);

            // Dark back disk + grey outline.
            TreeDraw.centered(g, backTex, 0, 0, DISK_SIZE, 1, 1, 1, state * disk);
            TreeDraw.centered(g, outlineTex, 0, 0, RING_SIZE, 0.20f, 0.20f, 0.20f, 0.6f * state * disk);
            // The skill's own icon: full colour once learned, grayscale until then.
            ResourceLocation iconTex = learned ? DeveloperTextures.linear(node.skill.getIcon())
                    : DeveloperTextures.grayscale(node.skill.getIcon());
            TreeDraw.centered(g, iconTex, 0, 0, ICON_SIZE, 1, 1, 1, state * icon);
            if (learned) {
                // Only learned skills get a ring, swept to the skill's exp value times the eased
                // reveal.
                float exp = node.skill.getExp(player);
                TreeDraw.radial(g, outlineTex, 0, 0, RING_SIZE, exp * easeOut(ring), 1, 1, 1, state * disk);
            }
            pose.popPose();
        }

        // Connecting lines (between disk edges, drawn over the disks at a higher Z so they show).
        ResourceLocation lineTex = DeveloperTextures.gui("line");
        for (Node node : nodes) {
            // Root skills, and skills whose parent has no node, draw no line.
            if (node.parent == null) continue;
            float px = nodeCenterX(node.parent, pdx), py = nodeCenterY(node.parent, pdy);
            float cx = nodeCenterX(node, pdx), cy = nodeCenterY(node, pdy);
            float dx = cx - px, dy = cy - py;
            float centerDist = Mth.sqrt(dx * dx + dy * dy);
            float fullLen = centerDist - 2f * LINE_TRIM;
            if (fullLen <= 0f) continue;
            // The line grows from the parent toward the child over 0.2 s.
            float anim = clamp01((elapsed - node.startDelay()) / 0.20f);
            float ux = dx / centerDist, uy = dy / centerDist;
            float sx = px + ux * LINE_TRIM, sy = py + uy * LINE_TRIM;
            // The line uses the child's state alpha, dimmed to 40% until the child is learned.
            float a = stateAlpha(data, node.skill) * (data.isLearned(node.skill.getId()) ? 1f : 0.4f);
            g.pose().pushPose();
            // Lifted to Z 11 so the lines draw over the disks.
            g.pose().translate(0, 0, 11f);
            TreeDraw.line(g, lineTex, sx, sy, sx + ux * fullLen * anim, sy + uy * fullLen * anim, LINE_WIDTH, a);
            g.pose().popPose();
        }
    }

    /**
     * Creates the console when no category is set. Drops it once a category exists and the console
     * is no longer holding, then rebuilds so the tree reveals fresh. The return value says whether
     * a console is active.
     */
    private boolean updateConsole(AbilityData data) {
        boolean hasCategory = category(data).isPresent();
        if (console == null && !hasCategory) {
            console = new CategoryConsole(this, AREA_W);
        } else if (console != null && hasCategory && !console.isHolding()) {
            console = null;
            rebuild();
        }
        return console != null;
    }

    private void drawCategoryPanel(GuiGraphics g, AbilityData data, boolean upgradeHovered) {
        // The block is drawn 4 units right of ABILITY_X; the hit test in isOverUpgrade uses the
        // same offset.
        float bx = ABILITY_X + 4f, by = ABILITY_Y;

        // Category icon: the developer icon for the current category, or a fallback when there is none.
        Optional<Category> category = category(data);
        ResourceLocation icon = category.map(SkillTreeView::developerIcon).orElse(ICON_NO_CATEGORY);
        TreeDraw.texture(g, DeveloperTextures.linear(icon), bx, by, 32, 32, 1f);

        // Category name
        Component name = category.map(Category::getDisplayName).orElse(Component.translatable("bribevan.developer.no_category"));
        // Fits the name into 70 units, capped at 1.3: a width of 100 gives 0.7 and a width of 40
        // gives 1.3. Math.max keeps an empty name from dividing by zero.
        float nameScale = Math.min(1.3f, 70f / Math.max(1, font.width(name)));
        TreeDraw.text(g, font, name, bx + 31f, by + 0.5f, nameScale, 0xFFFFFFFF, TreeDraw.Align.LEFT);

        // Level exp bar and its percentage.
        float progress = category.map(c -> c.levelProgressFraction(data.getLevel(), data.getLevelProgress())).orElse(0f);
        TreeDraw.fill(g, bx + 31f, by + BAR_Y, BAR_W, BAR_H, 0x4C666666);
        if (category.isPresent()) {
            // At least 2% of the bar is filled, so a bar at zero still shows a sliver once a
            // category exists.
            TreeDraw.fill(g, bx + 31f, by + BAR_Y, BAR_W * Math.max(0.02f, progress), BAR_H, 0xFFFFFFFF);
        }
        // Whole percent: a progress of 0.456 shows 46.
        TreeDraw.text(g, font, Component.translatable("bribevan.developer.level_exp", Math.round(progress * 100)),
                bx + 30f, by + 17f, 0.8f, 0xFFFFFFFF, TreeDraw.Align.LEFT);

        // Level / "+levelup" button.
        if (showUpgradeButton(data)) {
            // This lands at ABILITY_X + 64, ABILITY_Y + UPGRADE_Y, the same rectangle
            // isOverUpgrade tests.
            TreeDraw.texture(g, DeveloperTextures.gui("button_learn"), bx + 60f, by + UPGRADE_Y, UPGRADE_W, UPGRADE_H, upgradeHovered ? 1f : ALPHA_AVAILABLE);
        } else {
            TreeDraw.text(g, font, Component.translatable("bribevan.level." + data.getLevel()),
                    bx + 31f + BAR_W, by + 16f, 0.9f, LEVEL_COLOR, TreeDraw.Align.RIGHT);
        }
    }

    private void drawMachinePanel(GuiGraphics g, DeveloperType type) {
        float x = MACHINE_X + 4f;
        // Machine icon + type name, machine power (powerbar / "∞"), skill sync rate.
        float y = 100.5f + 4f;
        float right = x + MACHINE_BAR_W;

        TreeDraw.text(g, font, Component.translatable("bribevan.developer.machine.developer"), x, y, 1f, 0xFFFFFFFF, TreeDraw.Align.LEFT);
        TreeDraw.texture(g, DeveloperTextures.linear(typeIcon(type)), x, y + 12f, 12f, 12f, 1f);
        Component typeName = typeName(type);
        // Fits the type name beside the 12-unit icon, capped at 0.9; the y offset of 4 * typeScale
        // keeps the text centred on the icon row.
        float typeScale = Math.min(0.9f, (MACHINE_BAR_W - 16f) / Math.max(1, font.width(typeName)));
        TreeDraw.text(g, font, typeName, x + 16f, y + 18f - 4f * typeScale, typeScale, 0xFFFFFFFF, TreeDraw.Align.LEFT);

        // Machine power: stored/capacity and gauge, or "∞" and a full bar when no energy is required.
        y += 28f;
        TreeDraw.text(g, font, Component.translatable("bribevan.developer.machine.power"), x, y, 1f, 0xFFFFFFFF, TreeDraw.Align.LEFT);
        if (link != null && link.energyRequired()) {
            int energy = link.energy();
            int max = type.energyCapacity();
            Component value = Component.literal(EnergyFormat.fraction(energy, max));
            // Fits the value into 57 units, capped at 0.8; smaller text is moved down by 4 * (1 -
            // vs) to stay level with the label.
            float vs = Math.min(0.8f, 57f / Math.max(1, font.width(value)));
            TreeDraw.text(g, font, value, right, y + 4f * (1f - vs), vs, 0xFFFFFFFF, TreeDraw.Align.RIGHT);
            y += 12.5f;
            TreeDraw.fill(g, x, y, MACHINE_BAR_W, MACHINE_BAR_H, 0x4C666666);
            TreeDraw.fill(g, x, y, MACHINE_BAR_W * EnergyMath.fill(energy, max), MACHINE_BAR_H, POWER_COLOR);
        } else {
            TreeDraw.text(g, font, Component.literal("∞"), right, y, 1f, 0xFFFFFFFF, TreeDraw.Align.RIGHT);
            y += 12.5f;
            TreeDraw.fill(g, x, y, MACHINE_BAR_W, MACHINE_BAR_H, POWER_COLOR);
        }

        // Skill sync rate: percentage and bar.
        y = 155f;
        TreeDraw.text(g, font, Component.translatable("bribevan.developer.machine.sync_rate"), x, y, 1f, 0xFFFFFFFF, TreeDraw.Align.LEFT);
        TreeDraw.text(g, font, Component.literal(Math.round(type.syncRate() * 100F) + "%"), right, y, 1f, 0xFFFFFFFF, TreeDraw.Align.RIGHT);
        y += 12f;
        // The bar width follows syncRate; a rate of 0.75 gives 72.75 of 97 units.
        TreeDraw.fill(g, x, y, MACHINE_BAR_W * type.syncRate(), MACHINE_BAR_H, SYNC_COLOR);
    }

    // ─── input ────────────────────────────────────────────────────────────────

    public boolean mouseClicked(double scaledX, double scaledY, int button) {
        // An open overlay takes every click, whatever the button.
        if (detail != null) {
            detail.mouseClicked(scaledX, scaledY, screenWidth, screenHeight, scale);
            return true; // swallow clicks outside the popup box too
        }
        // Only the primary button opens anything.
        if (button != 0) return false;
        float lx = (float) ((scaledX - originX) / scale);
        float ly = (float) ((scaledY - originY) / scale);
        AbilityData data = AbilityData.get(player);

        // The upgrade button is tested before the nodes.
        if (isOverUpgrade(lx, ly, data)) {
            detail = new LevelUpOverlay(this);
            return true;
        }
        if (console == null && category(data).isPresent()) {
            // Nodes are hit-tested with the same parallax offsets they were drawn with, so the
            // click lands on the drawn disk.
            float pdx = screenWidth > 0 ? (float) scaledX / screenWidth - 0.5f : 0f;
            float pdy = screenHeight > 0 ? (float) scaledY / screenHeight - 0.5f : 0f;
            Node node = nodeAt(lx, ly, pdx, pdy);
            if (node != null) {
                detail = new SkillDetailOverlay(this, node.skill);
                return true;
            }
        }
        return false;
    }

    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Keys reach the console only while no overlay is open and the console asks for input.
        if (detail == null && console != null && console.capturesKeys()) {
            return console.keyPressed(keyCode);
        }
        return false;
    }

    public boolean charTyped(char codepoint, int modifiers) {
        if (detail == null && console != null && console.capturesKeys()) {
            return console.charTyped(codepoint);
        }
        return false;
    }

    // ─── layout helpers ───────────────────────────────────────────────────────

    /** All skills are currently shown. */
    private static boolean isVisible(AbilityData data, Skill skill) {
        return true;
    }

    /** True when the skill has no parent, its parent isn't registered, or the parent is learned. */
    private static boolean parentLearned(AbilityData data, Skill skill) {
        return skill.getParent().map(p -> AbilityRegistries.skill(p.skill()).isEmpty() || data.isLearned(p.skill()))
                .orElse(true);
    }

    private float stateAlpha(AbilityData data, Skill skill) {
        // Learned skills are fully opaque; otherwise opacity depends on whether the skill can be
        // learned now.
        if (data.isLearned(skill.getId())) return ALPHA_LEARNED;
        // With a developer, availability follows the learn check; otherwise the parent must be learned.
        boolean available = developerType != null ? skill.checkLearn(data, developerType).isOk() : parentLearned(data, skill);
        return available ? ALPHA_AVAILABLE : ALPHA_LOCKED;
    }

    /** Hit-tests the disks (fixed hitbox, ignoring hover scale). */
    private @Nullable Node nodeAt(float lx, float ly, float pdx, float pdy) {
        for (Node node : nodes) {
            float cx = nodeCenterX(node, pdx), cy = nodeCenterY(node, pdy);
            // Square 16x16 box around the unscaled centre: a centre at (150, 60) is hit for lx
            // 142..158 and ly 52..68; the first matching node in list order wins.
            if (Math.abs(lx - cx) <= NODE_SIZE / 2f && Math.abs(ly - cy) <= NODE_SIZE / 2f) return node;
        }
        return null;
    }

    private static float nodeCenterX(Node node, float pdx) {
        // Example: guiX 20 with pdx 0.5 gives 128 + 20 - 5 + 8 = 151.
        return AREA_X + node.skill.getGuiX() - pdx * NODE_PARALLAX + NODE_SIZE / 2f;
    }

    private static float nodeCenterY(Node node, float pdy) {
        return AREA_Y + node.skill.getGuiY() - pdy * NODE_PARALLAX + NODE_SIZE / 2f;
    }

    private boolean showUpgradeButton(AbilityData data) {
        // Needs a machine, a category that resolves, and that category's canLevelUp check.
        return developerType != null && category(data).map(c -> c.canLevelUp(data)).orElse(false);
    }

    private boolean isOverUpgrade(float lx, float ly, AbilityData data) {
        if (!showUpgradeButton(data)) return false;
        // Matches the button's draw position, bx + 60 with bx = ABILITY_X + 4.
        float ux = ABILITY_X + 64f;
        float uy = ABILITY_Y + UPGRADE_Y;
        return lx >= ux && lx < ux + UPGRADE_W && ly >= uy && ly < uy + UPGRADE_H;
    }

    private static Optional<Category> category(AbilityData data) {
        // Looks up the player's category id in the registry, passing null when none is set.
        return AbilityRegistries.category(data.getCategory().orElse(null));
    }

    /** The developer icon texture for a category. */
    private static ResourceLocation developerIcon(Category category) {
        // Keeps the namespace: a category path "fire" becomes
        // "textures/category/fire_developer_icon.png".
        return category.getId().withPath(path -> "textures/category/" + path + "_developer_icon.png");
    }

    static ResourceLocation typeIcon(DeveloperType type) {
        // Built from the enum constant's name in lower case: a constant named X gives
        // "textures/item/developer_x.png".
        return ResourceLocation.fromNamespaceAndPath("bribevan",
                "textures/item/developer_" + type.name().toLowerCase(Locale.ROOT) + ".png");
    }

    static Component typeName(DeveloperType type) {
        // Same lower-cased constant name, used as a translation key suffix.
        return Component.translatable("bribevan.developer.type." + type.name().toLowerCase(Locale.ROOT));
    }

    private static float clamp01(float v) {
        return Mth.clamp(v, 0f, 1f);
    }

    /**
     * Quadratic ease-out 1 - (1 - t)^2: t = 0.5 gives 0.75, so the ring slows as it fills.
     */
    private static float easeOut(float t) {
        float inv = 1f - t;
        return 1f - inv * inv;
    }

    /** Lightweight per-node state for the animation. */
    private static final class Node {
        final Skill skill;
        /**
         * Position in the node list, used only to stagger the reveal.
         */
        final int index;
        /**
         * Null for roots and for parents with no node; set once by rebuild.
         */
        @Nullable Node parent;
        /** 0..1 hover interpolation factor (ease toward the target). */
        float hover;

        Node(Skill skill, int index) {
            this.skill = skill;
            this.index = index;
        }

        float startDelay() {
            // Node 0 appears at 0.1 s, and each later node 0.08 s after the one before it.
            return index * 0.08f + 0.1f;
        }
    }

    /** What must change for the tree to need a rebuild (category / level / learned set). */
    private record Signature(Optional<ResourceLocation> category, int level, Set<ResourceLocation> learned) {
        static Signature of(AbilityData data) {
            // The learned set is copied, so later changes to the player's data make equals fail;
            // set comparison ignores order.
            return new Signature(data.getCategory(), data.getLevel(), Set.copyOf(data.getLearnedSkills()));
        }
    }
}
