/*
 * Base for a full-screen overlay drawn over the developer screen. render fades a dark veil in over
 * 200 ms, moves the origin to the screen centre and scales it, then lets the subclass draw through
 * renderContent, usually with drawActionIcon and drawStatus. drawStatus picks a message and a
 * button from the DevelopTracker phase. drawButton records that button's rectangle for the frame,
 * so mouseClicked can hit-test it in the same centred coordinates. close starts a 200 ms fade-out,
 * and isGone reports when that fade has finished.
 */
package com.bribevan.client.screen.developer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.bribevan.ability.develop.DevelopResult;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * 開発ボタンの押下から起動する全画面オーバーレイの土台。
 *
 * <p>画面全体を暗い色でベールし、その上に中央アイコンとステータス表示を描く。
 * サブクラスは中身の描画手順 ({@link #renderContent}) とボタン押下時の要求
 * ({@link #request}) を与える。開発の追跡は {@link DevelopTracker} に委ねる。</p>
 */
abstract class ActionOverlay {

    private static final long FADE_MS = 200L;
    private static final float VEIL_ALPHA = 0.7F;
    protected static final float ICON_BOX = 50.0F;
    protected static final float ICON_SIZE = 27.0F;
    protected static final float TEXT_TOP = 25.0F;
    private static final float BUTTON_W = 32.0F;
    private static final float BUTTON_H = 16.0F;

    protected static final int DIM_COLOR = 0xAAFFFFFF;
    protected static final int ERROR_COLOR = 0xFFFF5555;
    private static final int SUCCESS_COLOR = 0xFFA1E1FF;

    protected final SkillTreeView view;
    /** 開発接続がない場合は null となる。 */
    protected final @Nullable DevelopTracker tracker;

    private final long openTime;
    /**
     * -1 means the overlay is still open. Otherwise it holds the time close was first called,
     * which starts the fade-out.
     */
    private long closeTime = -1L;
    /**
     * Button bounds {left, top, right, bottom}, in centred and unscaled coordinates, from the last
     * frame that drew a button. It is null when no button was drawn.
     */
    private @Nullable float[] buttonRect;
    private boolean buttonEnabled;

    ActionOverlay(SkillTreeView view) {
        this.openTime = Util.getMillis();
        this.view = view;
        DevelopLink link = view.link();
        // Each overlay builds its own tracker, so its sent requests are not shared with the
        // console or other overlays.
        this.tracker = link == null ? null : new DevelopTracker(link);
    }

    boolean isGone() {
        // True only once the full 200 ms fade-out has passed after close.
        return closeTime >= 0L && Util.getMillis() - closeTime >= FADE_MS;
    }

    void close() {
        // Only the first call counts, so calling close again does not restart the fade-out.
        if (closeTime < 0L) {
            closeTime = Util.getMillis();
        }
    }

    boolean isBusy() {
        return tracker != null && tracker.isBusy();
    }

    private float fade() {
        long now = Util.getMillis();
        // Fade-in runs from 0 to 1 over FADE_MS; 100 ms after opening it is 0.5.
        float in = Mth.clamp((now - openTime) / (float) FADE_MS, 0F, 1F);
        if (closeTime < 0L) {
            return in;
        }
        // The minimum keeps the fade continuous when closing during the fade-in. Closed 50 ms
        // after opening, at 100 ms the fade-in gives 0.5 and the fade-out gives 1 - 50/200 = 0.75,
        // so 0.5 is used.
        return Math.min(in, 1F - Mth.clamp((now - closeTime) / (float) FADE_MS, 0F, 1F));
    }

    final void render(GuiGraphics g, int screenWidth, int screenHeight, float scale, int mouseX, int mouseY) {
        float a = fade();
        PoseStack pose = g.pose();
        pose.pushPose();
        // Moves 300 toward the viewer so the veil and content draw over the screen behind.
        pose.translate(0F, 0F, 300F);
        TreeDraw.fill(g, 0F, 0F, screenWidth, screenHeight,
                (int) (VEIL_ALPHA * a * 255F) << 24);
        // Below 2% opacity the content is not drawn at all.
        if (a >= 0.02F) {
            pose.translate(screenWidth / 2F, screenHeight / 2F, 0F);
            pose.scale(scale, scale, 1F);
            // Maps the mouse into the centred, scaled space the content is drawn in. On a 400-wide
            // screen at scale 2, mouseX 300 gives lx (300 - 200) / 2 = 50.
            float lx = (mouseX - screenWidth / 2F) / scale;
            float ly = (mouseY - screenHeight / 2F) / scale;
            // Cleared before drawing, so a button that this frame does not draw cannot be clicked.
            buttonRect = null;
            renderContent(g, view.font(), lx, ly, a);
        }
        pose.popPose();
    }

    /** 中央座標系へ変換済みの状態で、箱・ゲージ・ステータスの描画手順を組む。 */
    protected abstract void renderContent(GuiGraphics g, Font font, float lx, float ly, float a);

    /** ボタン押下時の開発要求。 */
    protected abstract void request(DevelopLink link);

    /** 背景箱と中央アイコンの重ね描き（background-foreground 構造）。 */
    protected void drawActionIcon(GuiGraphics g, ResourceLocation icon, float ring, float a) {
        TreeDraw.centered(g, DeveloperTextures.gui("skill_back"), 0F, 0F, ICON_BOX, 1F, 1F, 1F, a);
        TreeDraw.centered(g, icon, 0F, 0F, ICON_SIZE, 1F, 1F, 1F, a);
        ResourceLocation outline = DeveloperTextures.gui("skill_view_outline");
        TreeDraw.centered(g, outline, 0F, 0F, ICON_BOX, 0.2F, 0.2F, 0.2F, 0.6F * a);
        // ring < 0: caller has no opinion — derive mask progress and the done glow
        // from tracker state here rather than at each call site.
        boolean glow = false;
        if (ring < 0F) {
            ring = tracker == null ? 0F : tracker.progress();
            glow = tracker != null && tracker.phase() == DevelopTracker.Phase.DONE;
        }
        // The outline is drawn radially up to ring, which runs from 0 to 1. When the tracker
        // reports DONE, the glow texture replaces the outline.
        TreeDraw.radial(g, glow ? DeveloperTextures.gui("skill_view_outline_glow") : outline,
                0F, 0F, ICON_BOX, ring, 1F, 1F, 1F, a);
    }

    /**
     * ステータス欄を描く。要求を阻む理由は {@code blocked} で与え、
     * ボタンは進行中なら中断・それ以外なら要求（{@code buttonLabel}）として決める。
     */
    protected void drawStatus(GuiGraphics g, Font font, float y, Component question,
                              @Nullable Component blocked, Component buttonLabel,
                              float lx, float ly, float a) {
        // Without a development link, the status area stays empty and no button is drawn.
        if (tracker == null) {
            return;
        }
        DevelopTracker.Phase phase = tracker.phase();
        Component message;
        int color = DIM_COLOR;
        boolean showButton = true;
        Component label = buttonLabel;
        // By default the button is enabled only when nothing blocks the request.
        boolean enabled = blocked == null;
        switch (phase) {
            case WAITING -> {
                message = Component.translatable("bribevan.developer.developing");
                showButton = false;
            }
            case DEVELOPING -> {
                message = Component.translatable("bribevan.developer.progress",
                        Math.round(tracker.progress() * 100F));
                label = Component.translatable("bribevan.developer.abort");
                // While developing, the button becomes an abort that is always enabled, whatever
                // blocked says.
                enabled = true;
            }
            case DONE -> {
                message = Component.translatable("bribevan.developer.successful");
                color = SUCCESS_COLOR;
                showButton = false;
            }
            case FAILED -> {
                message = resultText(tracker.result());
                color = ERROR_COLOR;
            }
            // Reached for NONE, either before any request or after a timed-out one. It shows the
            // blocking reason in red if there is one, otherwise the question.
            default -> {
                message = blocked != null ? blocked : question;
                color = blocked != null ? ERROR_COLOR : DIM_COLOR;
            }
        }
        TreeDraw.text(g, font, message, 0F, y, 1F, TreeDraw.withAlpha(color, a), TreeDraw.Align.CENTER);
        if (showButton) {
            drawButton(g, font, y + 13F, label, enabled, lx, ly, a);
        }
    }

    /** 結果コードを表示文へ変換する。サブクラスで上書きできる。 */
    protected Component resultText(DevelopResult result) {
        return Component.translatable(result.translationKey());
    }

    private void drawButton(GuiGraphics g, Font font, float y, Component label,
                            boolean enabled, float lx, float ly, float a) {
        float x = -BUTTON_W / 2F;
        boolean hovered = enabled && lx >= x && lx < x + BUTTON_W && ly >= y && ly < y + BUTTON_H;
        float tint = !enabled ? 0.35F : hovered ? 1F : 0.6F;
        TreeDraw.texture(g, DeveloperTextures.gui("button"), x, y, BUTTON_W, BUTTON_H,
                tint, tint, tint, enabled ? a : 0.6F * a);
        // Shrinks long labels to fit the 16-unit width, capped at 0.55; a label 40 pixels wide
        // gets 16/40 = 0.4. Math.max keeps an empty label from dividing by zero.
        float labelScale = Math.min(0.55F, BUTTON_H / Math.max(1, font.width(label)));
        TreeDraw.text(g, font, label, x + BUTTON_W / 2F, y + (BUTTON_H - 8F * labelScale) / 2F,
                labelScale, TreeDraw.withAlpha(0x2A2A2A, a), TreeDraw.Align.CENTER);
        // mouseClicked uses this rectangle and the enabled flag from the latest frame.
        buttonRect = new float[]{x, y, x + BUTTON_W, y + BUTTON_H};
        buttonEnabled = enabled;
    }

    // ── 入力 ─────────────────────────────────────────────────────────────

    void mouseClicked(double mouseX, double mouseY, int screenWidth, int screenHeight, float scale) {
        // Clicks are ignored once closing has started.
        if (closeTime >= 0L) {
            return;
        }
        float lx = (float) ((mouseX - screenWidth / 2F) / scale);
        float ly = (float) ((mouseY - screenHeight / 2F) / scale);
        float[] r = buttonRect;
        // Uses the same mapping as render. A tracker is required because only drawStatus draws the
        // button, and it returns early without one.
        if (tracker != null && r != null && lx >= r[0] && lx < r[2] && ly >= r[1] && ly < r[3]) {
            // A click on a disabled button does nothing and does not close the overlay.
            if (buttonEnabled) {
                if (tracker.phase() == DevelopTracker.Phase.DEVELOPING) {
                    tracker.abort();
                } else if (!tracker.isBusy()) {
                    // send records the link's attempt counter before request runs, so the tracker
                    // can tell a new reply from an earlier result.
                    tracker.send(() -> request(view.link()));
                }
            }
        } else if (!isBusy()) {
            // Backdrop clicked — close the panel, unless it is a development in flight.
            close();
        }
    }
}
