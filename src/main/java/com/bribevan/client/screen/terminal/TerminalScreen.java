package com.bribevan.client.screen.terminal;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;
import com.bribevan.client.ModKeys;
import com.bribevan.client.screen.developer.DeveloperTextures;
import com.bribevan.client.screen.developer.TreeDraw;
import com.bribevan.terminal.TerminalAccess;
import com.bribevan.terminal.TerminalApp;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.lwjgl.glfw.GLFW;

/**
 * The terminal home screen. Renders the panel artwork as a perspective plane set slightly down and
 * off-centre, swaying with the mouse.
 *
 * <p>Controls: scroll through the app library, press the toggle key to close. It's an overlay, not a
 * pause screen. The system pointer is hidden and drawn as a cursor sprite on the panel instead.
 *
 * <p>This is the library-grid home screen. Apps with a {@link TerminalAppViews} view open their own
 * screen on click; apps without one do nothing on click.
 *
 * <p>All coordinates are the artwork's pixel grid.
 */
public class TerminalScreen extends Screen {
    private static final float PANEL_W = 640;
    private static final float PANEL_H = 785;
    private static final float AREA_W = 605;
    private static final float AREA_H = 740;
    /** Window height in panel units; the panel scales with the window height. */
    private static final float SCREEN_H_UNITS = 8 * (float) Math.tan(Math.toRadians(25)) * 310;
    private static final float TAN_HALF_FOV = (float) Math.tan(Math.toRadians(25));
    /** The panel's top-left, as fractions of the window — honoured when it fits, clamped in from the right edge. */
    private static final float LEFT_FRAC = 0.594f;
    private static final float TOP_FRAC = 0.178f;
    /** Pivot the panel tilts around. */
    private static final float PIVOT_X = 310;
    private static final float PIVOT_Y = 558;
    /** Depth of the panel plane in the perspective projection (see {@link #withPerspective}). */
    private static final float PANEL_Z = 200;
    /** Depth step between stacked layers of the panel. */
    private static final float LAYER_Z = 2;
    private static final float CURSOR_SPEED = 3000; // buffered cursor catch-up speed

    // App library grid (artwork px) — three columns, three rows, scrolled by row.
    private static final int COLUMNS = 3;
    private static final int ROWS = 3;
    private static final float APP_X = 65, APP_Y = 155;
    private static final float APP_STEP = 180;
    private static final float APP_SIZE = 151;
    private static final float ICON_SIZE = 110;
    private static final float HEADER_RIGHT_W = 300;

    private static final ResourceLocation BACK = tex("back");
    private static final ResourceLocation LOGO = tex("logo");
    private static final ResourceLocation APP_BACK = tex("app_back");
    private static final ResourceLocation APP_BACK_HIGHLIGHT = tex("app_back_highlight");
    private static final ResourceLocation CURSOR = tex("cursor");
    private static final ResourceLocation ARROW_UP = tex("arrow_up");
    private static final ResourceLocation ARROW_DOWN = tex("arrow_down");
    private static final float ARROW_W = 80, ARROW_H = 20; // artwork px, centred on the panel
    private static final float ARROW_UP_Y = 133, ARROW_DOWN_Y = 725;

    private final long openTime = Util.getMillis();
    private long lastFrame;

    private float cursorX = 605f / 2, cursorY = 740f / 2; // raw (grid selection)
    private float buffX = cursorX, buffY = cursorY; // buffered (drawn cursor, panel sway)
    /**
     * This stays -1 only until the first frame. After that updateCursor always sets it within
     * 0..8.
     */
    private int selection = -1; // 0..ROWS*COLUMNS-1

    private List<TerminalApp> apps = List.of();
    private int scrollRow;

    public TerminalScreen() {
        super(Component.translatable("bribevan.terminal.title"));
    }

    @Override
    protected void init() {
        setSystemCursorHidden(true); // drawn as a sprite on the panel instead
    }

    @Override
    public void removed() {
        // This restores the system pointer that init hid, however the screen is left.
        setSystemCursorHidden(false);
    }

    @Override
    public boolean isPauseScreen() {
        return false; // overlay
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        long now = Util.getMillis();
        // The first frame gets dt 0, so the buffered cursor starts at rest. A stall is capped at
        // 0.1 s, which caps one catch-up step at 300 units.
        float dt = lastFrame == 0 ? 0 : Math.min(0.1f, (now - lastFrame) / 1000f);
        lastFrame = now;
        updateCursor(mouseX, mouseY, dt);
        float t = (now - openTime) / 1000f;

        // This runs every frame. The clamp pulls scrollRow back when the installed list shrinks.
        refreshApps();

        // Uniform scale from the window height; the left edge is clamped so the panel stays on screen.
        float scale = height / SCREEN_H_UNITS;
        // At 1920x1080 the fraction gives 1140.5 and the clamp gives 1920 - 640 * 0.934 * 1.05 ≈
        // 1292, so the fraction wins. The 1.05 leaves a small margin at the right edge.
        float left = Math.min(width * LEFT_FRAC, width - PANEL_W * scale * 1.05f);
        float top = height * TOP_FRAC;

        // Panel sway: yaw follows the cursor horizontally and bobs slowly over time, pitch follows it vertically.
        float yRot = -18 - 4 * (buffX / AREA_W - 0.5f) + Mth.sin(now / 1000f);
        float xRot = 7 + 4 * (buffY / AREA_H - 0.5f);

        withPerspective(g, () -> {
            PoseStack pose = g.pose();
            pose.pushPose();
            // The translate to PIVOT, rotate, then translate back makes the tilt turn about
            // (PIVOT_X, PIVOT_Y) in artwork units. Reordering these moves the pivot.
            pose.translate(left, top, PANEL_Z);
            pose.scale(scale, scale, scale);
            pose.translate(PIVOT_X, PIVOT_Y, 0);
            pose.mulPose(Axis.ZP.rotationDegrees(1.6f));
            pose.mulPose(Axis.YP.rotationDegrees(yRot));
            pose.mulPose(Axis.XP.rotationDegrees(-xRot));
            pose.translate(-PIVOT_X, -PIVOT_Y, 0);
            drawPanel(g, t, now);
            pose.popPose();
        });

    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // No vanilla backdrop — the terminal floats over the game behind it.
    }

    private void drawPanel(GuiGraphics g, float t, long now) {
        PoseStack pose = g.pose();
        // Content sits one LAYER_Z in front of the panel back; the cursor goes further front than everything.
        TreeDraw.texture(g, DeveloperTextures.linear(BACK), 0, 0, PANEL_W, PANEL_H, 1);
        pose.translate(0, 0, LAYER_Z);

        TreeDraw.texture(g, DeveloperTextures.linear(LOGO), 40, 50, 50, 50, 1);
        TreeDraw.text(g, font, Component.literal("DATA"), 98, 39, 4.0f, 0xAAFFFFFF, TreeDraw.Align.LEFT);
        TreeDraw.text(g, font, Component.literal("TERMINAL"), 98, 71, 4.0f, 0xAAFFFFFF, TreeDraw.Align.LEFT);

        // Right column: shrink each line to fit HEADER_RIGHT_W rather than let it clip.
        if (minecraft != null && minecraft.player != null) {
            Component name = minecraft.player.getName();
            TreeDraw.text(g, font, name, 600, 41.67f, fitScale(name, 4.0f, HEADER_RIGHT_W), 0xCCFFFFFF, TreeDraw.Align.RIGHT);
        }
        Component count = appCountLine();
        TreeDraw.text(g, font, count, 600, 85.5f, fitScale(count, 3.0f, HEADER_RIGHT_W), 0x99FFFFFF, TreeDraw.Align.RIGHT);

        // App library: the visible window of the library, arranged as COLUMNS x up-to-ROWS. Each app uses
        // its registered view icon when there is one, otherwise its own icon texture.
        for (int i = 0; i < ROWS * COLUMNS; i++) {
            int app = scrollRow * COLUMNS + i;
            if (app >= apps.size()) break;
            drawApp(g, i, apps.get(app), t);
        }

        // Scroll hints above and below the visible rows.
        final float ARROW_X = 280;
        if (scrollRow > 0) {
            TreeDraw.texture(g, DeveloperTextures.linear(ARROW_UP), ARROW_X, ARROW_UP_Y, ARROW_W, ARROW_H, 1);
        }
        if (scrollRow < maxScrollRow()) {
            TreeDraw.texture(g, DeveloperTextures.linear(ARROW_DOWN), ARROW_X, ARROW_DOWN_Y, ARROW_W, ARROW_H, 1);
        }

        // Cursor sprite, in front of everything, pulsing and grown while over an app.
        pose.translate(0, 0, 7);
        // The base size pulses between 18 and 22 about every 1.9 s, then grows by 1.3 when an app
        // is under the cursor.
        float cursorSize = (selectedApp() != null ? 1.3f : 1.0f) * (20.0f + 2.0f * Mth.sin(now / 300f));
        drawAdditive(g, DeveloperTextures.linear(CURSOR), buffX - cursorSize / 2, buffY + 120 - cursorSize / 2, cursorSize, 0.4f);
    }

    private void drawApp(GuiGraphics g, int slot, TerminalApp app, float t) {
        float ax = APP_X + APP_STEP * (slot % COLUMNS);
        float ay = APP_Y + APP_STEP * (slot / COLUMNS);
        // This staggers the fade-in by slot. Slot 0 fades from 0.1 s to 0.5 s after opening, and
        // slot 8 from 0.9 s to 1.3 s.
        float a = Mth.clamp((t - (slot + 1) * 0.1f) / 0.4f, 0f, 1f);
        if (a <= 0) return;

        boolean highlighted = slot == selection;
        TreeDraw.texture(g, DeveloperTextures.linear(highlighted ? APP_BACK_HIGHLIGHT : APP_BACK), ax, ay, APP_SIZE, APP_SIZE, a);

        float labelY = ay + 158.5f; // px from the top of the app square, just below it
        Optional<TerminalAppViews.View> view = TerminalAppViews.get(app);
        ResourceLocation icon = view.map(v -> v.icon().get()).orElseGet(() -> DeveloperTextures.linear(app.icon()));
        g.pose().pushPose();
        g.pose().translate(0, 0, LAYER_Z);
        TreeDraw.texture(g, icon, ax + 20.5f, ay + 20.5f, ICON_SIZE, ICON_SIZE, a * (highlighted ? 0.8f : 0.6f));
        g.pose().translate(0, 0, LAYER_Z);

        // Scale shrinks to fit APP_SIZE rather than clipping; only ever shrinks from the requested scale.
        // The registered label wins over the app's own title.
        Component label = view.map(v -> v.label().get()).orElseGet(app::title);
        float scale = fitScale(label, 3.2f, APP_SIZE);
        // Lifting by 4.5 * scale, half of a 9 px line, keeps the label centred on labelY as the
        // scale shrinks.
        TreeDraw.text(g, font, label, ax + APP_SIZE / 2, labelY - 4.5f * scale, scale, TreeDraw.withAlpha(0xFFFFFF, a), TreeDraw.Align.CENTER);
        g.pose().popPose();
    }

    /** {@code text} at {@code base}, scaled down if needed so a line of it fits inside {@code width} px. */
    private float fitScale(Component text, float base, float width) {
        // Max(1, ...) keeps empty text from dividing by zero. A 100 px wide line at base 4 would
        // be 400 px, so with a width of 300 it drops to 3.
        return Math.min(base, width / Math.max(1, font.width(text)));
    }

    /** The installed app count followed by the {@link TerminalClock} time. */
    private Component appCountLine() {
        return Component.translatable("bribevan.terminal.app_count", apps.size()).append(", " + TerminalClock.hhmm());
    }

    private void refreshApps() {
        apps = minecraft != null && minecraft.player != null ? TerminalAccess.installedApps(minecraft.player) : List.of();
        scrollRow = Mth.clamp(scrollRow, 0, maxScrollRow());
    }

    private int maxScrollRow() {
        // This is ceiling division. For example, 10 apps make 4 rows, so the maximum scroll is 1.
        int rows = (apps.size() + COLUMNS - 1) / COLUMNS;
        return Math.max(0, rows - ROWS); // 0 while everything fits on one page
    }

    private void scroll(int rows) {
        scrollRow = Mth.clamp(scrollRow + rows, 0, maxScrollRow());
    }

    /**
     * Runs {@code draw} under a perspective projection centred on the screen, combined with the current
     * GUI projection and model-view, so the tilted panel is foreshortened around depth {@link #PANEL_Z}.
     */
    private void withPerspective(GuiGraphics g, Runnable draw) {
        // Anything still batched has to go out now, or it would be drawn later under the
        // perspective projection set below.
        g.flush(); // force all vanilla 2D out

        float cx = width / 2f, cy = height / 2f;
        float d = (height / 2f) / TAN_HALF_FOV;
        float far = PANEL_Z;
        // The matrix is given column by column. At z = PANEL_Z it reduces to the identity, so the
        // panel plane keeps its flat 2D size. Points at a larger z get a smaller w and grow about
        // the screen centre (cx, cy).
        Matrix4f proj = new Matrix4f(
                1, 0, 0, 0,
                0, 1, 0, 0,
                -cx / d, -cy / d, 1, -1 / d,
                cx * far / d, cy * far / d, 0, 1 + far / d);
        Matrix4f mv = new Matrix4f(RenderSystem.getModelViewMatrix());
        // Wrapping proj between mv and its inverse makes the perspective act on pose-space
        // positions before the model-view matrix that the shader still applies.
        Matrix4f scissorProj = new Matrix4f(RenderSystem.getProjectionMatrix()).mul(mv).mul(proj).mul(new Matrix4f(mv).invert());
        RenderSystem.backupProjectionMatrix();
        RenderSystem.setProjectionMatrix(scissorProj, RenderSystem.getVertexSorting());
        // With depth writes off, the layers cover each other only by draw order, not through the
        // depth buffer.
        RenderSystem.depthMask(false); // no depth writes while the panel is drawn
        // The finally block restores the depth mask and the projection even if drawing throws.
        try {
            draw.run();
            // Flushed while the perspective matrix is still set, so the panel's batched draws use
            // it.
            g.flush();
        } finally {
            RenderSystem.depthMask(true);
            RenderSystem.restoreProjectionMatrix();
        }
    }

    /** Additive (SRC_ALPHA, ONE) sprite — black pixels add nothing, only lighter pixels show. */
    private static void drawAdditive(GuiGraphics g, ResourceLocation tex, float x, float y, float size, float alpha) {
        // The flush keeps earlier batched sprites from being drawn with the additive blend set
        // below. The default blend is restored afterwards.
        g.flush();
        RenderSystem.enableBlend();
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
        RenderSystem.setShaderTexture(0, tex);
        Matrix4f m = g.pose().last().pose();
        BufferBuilder buf = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        buf.addVertex(m, x, y, 0).setUv(0, 0).setColor(1, 1, 1, alpha);
        buf.addVertex(m, x, y + size, 0).setUv(0, 1).setColor(1, 1, 1, alpha);
        buf.addVertex(m, x + size, y + size, 0).setUv(1, 1).setColor(1, 1, 1, alpha);
        buf.addVertex(m, x + size, y, 0).setUv(1, 0).setColor(1, 1, 1, alpha);
        BufferUploader.drawWithShader(buf.buildOrThrow());
        RenderSystem.defaultBlendFunc();
    }

    private void updateCursor(int sx, int sy, float dt) {
        // The whole window maps onto the AREA grid, not the drawn panel. The width and height
        // guards avoid dividing by zero before the screen is sized.
        cursorX = Mth.clamp(width > 0 ? (float) sx / width * AREA_W : 0, 0, AREA_W);
        cursorY = Mth.clamp(height > 0 ? (float) sy / height * AREA_H : 0, 0, AREA_H);
        buffX = approach(buffX, cursorX, CURSOR_SPEED * dt);
        buffY = approach(buffY, cursorY, CURSOR_SPEED * dt);
        // The min catches the cursor sitting exactly on AREA_H or AREA_W, which would otherwise
        // index one row or column past the end. The gaps between squares still select the nearest
        // cell.
        int row = Math.min(ROWS - 1, (int) (cursorY / AREA_H * ROWS));
        int col = Math.min(COLUMNS - 1, (int) (cursorX / AREA_W * COLUMNS));
        selection = row * COLUMNS + col;
    }

    /**
     * Steps toward target by at most maxStep and never overshoots. A zero difference stays put.
     */
    private static float approach(float cur, float target, float maxStep) {
        float d = target - cur;
        return cur + Math.copySign(Math.min(maxStep, Math.abs(d)), d);
    }

    /** The app under the cursor, or null past the end of the library — landing in the empty tail of the
     *  last row must do nothing. */
    @Nullable
    private TerminalApp selectedApp() {
        int index = scrollRow * COLUMNS + selection;
        // Selection is a slot in the visible page, so the scroll offset is added to get the
        // library index.
        return selection >= 0 && index < apps.size() ? apps.get(index) : null;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Claiming the press keeps it from reaching the superclass. The app opens on release.
        return true; // apps open on release; just swallow the press
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Opens the selected app's view on release.
        TerminalApp app = selectedApp();
        // Only the left button opens an app. Apps with no registered view ignore the click.
        if (button == 0 && app != null && minecraft != null) {
            TerminalAppViews.get(app).ifPresent(view -> minecraft.setScreen(view.opener().apply(this)));
        }
        return true;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Each scroll event moves exactly one row, whatever its magnitude.
        if (scrollY != 0) scroll(scrollY > 0 ? -1 : 1); // scrolling up reveals earlier rows
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // The toggle key is checked before super so that the same key that opened the terminal
        // also closes it.
        if (ModKeys.OPEN_TERMINAL.matches(keyCode, scanCode)) {
            onClose();
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_UP || keyCode == GLFW.GLFW_KEY_DOWN) {
            scroll(keyCode == GLFW.GLFW_KEY_UP ? -1 : 1);
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * Hides or shows the system pointer while keeping mouse events delivered, so the panel can draw its
     * own cursor sprite instead.
     */
    private void setSystemCursorHidden(boolean hidden) {
        if (minecraft != null) {
            GLFW.glfwSetInputMode(
                    minecraft.getWindow().getWindow(),
                    GLFW.GLFW_CURSOR,
                    hidden ? GLFW.GLFW_CURSOR_HIDDEN : GLFW.GLFW_CURSOR_NORMAL);
        }
    }

    private static ResourceLocation tex(String name) {
        return ResourceLocation.fromNamespaceAndPath("bribevan", "textures/gui/terminal/" + name + ".png");
    }
}
