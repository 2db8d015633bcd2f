/*
 * Draws and drives an in-game overlay menu that lists the player's saved locations, each with
 * teleport and remove icons, followed by one extra row for naming and adding the current spot.
 * Every frame, render reads the location list from the local player and clips up to six rows,
 * starting at the scroll index, into a panel that grows open over time. It also draws a hover
 * panel with dimension, coordinates, distance, CP cost and any blocking reason. Clicks, scrolling
 * and keys are hit-tested against the same row and icon geometry used for drawing and become
 * teleport, remove or add requests on the shared context; the screen itself never edits the list.
 * The name box is not registered as a child widget, so its position, drawing, focus and key input
 * are all handled by hand, and leaving the screen ends the context's session.
 */
package com.bribevan.client.screen;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.bribevan.ability.Skill;
import com.bribevan.ability.data.AbilityData;
import com.bribevan.ability.data.CPData;
import com.bribevan.ability.teleporter.LocationData;
import com.bribevan.ability.teleporter.LocationTeleportRules;
import com.bribevan.ability.teleporter.LocationTeleportSkill;
import com.bribevan.client.teleporter.LocationTeleportClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * テレポーターの瞬間移動画面。保存した場所の一覧を描画・操作する。
 *
 * <p>行は「場所1..N」と一覧末尾の入力兼追加行の1つ。クリックで指定の瞬間移動
 * ({@link LocationTeleportClient.ScreenContext#requestTeleport}) / 削除
 * ({@link LocationTeleportClient.ScreenContext#requestRemove})、名前入力は名前欄に
 * 直接打ち込んでチェックを押すか Enter で
 * {@link LocationTeleportClient.ScreenContext#requestAdd}。無効理由の判定には
 * {@link LocationTeleportRules} / {@link LocationTeleportSkill} を使う。
 */
public class LocationTeleportScreen extends Screen {

    // ── 論理座標（1px） ─────────────────────────────────────────────
    private static final float MENU_DX = 4.8F, MENU_DY = -43F; // 画面中央からのずれ
    private static final float MENU_W = 106.1F;                // メニュー幅
    private static final float MENU_H = 127.2F;               // メニュー高さ
    /**
     * ROW_STEP works out to 19.2 × 1.025 = 19.68, leaving a 0.48 px gap between rows where
     * hoveredRow finds no row.
     */
    private static final float ROWS_TOP = 4.3F,                // 最初の行までの余白
            ROW_H = 19.2F,
            ROW_STEP = ROW_H * 1.025f;                        // 行間 2.5%
    /**
     * Six rows take 4.3 + 6 × 19.68 = 122.38 px, which fits inside the 127.2 px menu once it has
     * fully grown.
     */
    private static final int VISIBLE_ROWS = 6;                // 同時に見える行数
    private static final float NAME_X = 10.9F, NAME_Y = 3.9F,
            NAME_H = 13.3F, NAME_MAX_W = 67F;
    private static final float ICON = 8F, ICON_Y = 7.2F;
    private static final float ICON_HIT_PAD = 2F;
    /**
     * Offsets are measured from the menu's left edge; with the 2 px hit pad the teleport box spans
     * 78.4–90.4 and the remove box 88.0–100.0, so the two overlap by 2.4 px.
     */
    private static final float TELEPORT_X = 80.4F,            // 左: 行き先
            REMOVE_X = 90.0F,                                 // 右: 削除
            CHECK_X = 90.2F;                                  // 入力行: 削除位置から右へ0.2px
    /**
     * Icon textures are treated as 48 px square, and blitStretched scales them by 8/48 down to
     * ICON.
     */
    private static final int ICON_TEX = 48;
    /**
     * The info panel's right edge sits 5.6 px left of screen centre while the menu starts 4.8 px
     * right of it, so the panel always ends 10.4 px before the menu.
     */
    private static final float PANEL_RIGHT_DX = -5.6F, PANEL_MARGIN = 4.8F,
            PANEL_LINE = 10.08F;
    // 色
    private static final int MENU_BG = 0x80353535;
    private static final int MENU_LINE = 0x9e7a929c;
    private static final int TEXT = 0xc1cfd5;
    private static final int TEXT_DISABLED = 0xa2a2a2;
    private static final int HINT = 0xa4d4e9;                 // 入力欄プレースホルダ
    /**
     * These alphas are multiplied by the current fade, so a row background reaches 10% (or 40%
     * hovered) only after its fade completes.
     */
    private static final float ROW_ALPHA = 0.10F,
            ROW_ALPHA_HOVER = 0.40F,
            ICON_ALPHA = 0.7F;
    // 開閉演出
    private static final float MENU_GROW = 0.4F,              // 高さが伸びる時間
            ROW_DELAY = 0.06F,                                // 行の出現ズレ
            ROW_FADE = 0.2F;                                  // 各行のフェード

    private static final ResourceLocation ICON_TELEPORT = tex("location_on"),
            ICON_REMOVE = tex("clear"), ICON_CHECK = tex("check");

    /** 翻訳キーで表示するバニラのディメンション。 */
    private static final Set<String> VANILLA_DIMENSIONS =
            Set.of("overworld", "the_nether", "the_end");

    /**
     * Prefix for this screen's translation keys, e.g. LANG + "cost" for the cost line in the info
     * panel.
     */
    private static final String LANG = "bribevan.gui.location_teleport.";

    /**
     * Its identity is what isFor compares; the screen only sends requests through it and
     * terminates it when removed.
     */
    private final LocationTeleportClient.ScreenContext context;
    /**
     * openedAt drives the menu's grow-in; rowsAt drives the row fade-in and is restarted whenever
     * the location data object changes.
     */
    private final long openedAt = Util.getMillis();
    private long rowsAt = openedAt;

    /**
     * Last data object rendered, compared by reference to detect that the list was replaced.
     */
    @Nullable
    private LocationData shown;
    /**
     * Created in init, so it is null before the first init; every use is guarded by a null check
     * or by render's early return.
     */
    @Nullable
    private EditBox nameBox;
    /**
     * editing is true while the add row's name box has focus and receives keys; scroll is the
     * index of the first visible row, clamped to 0..maxScroll where it is set.
     */
    private boolean editing;
    private int scroll;
    /**
     * Set once the screen has been removed and never reset.
     */
    private boolean closing;

    /**
     * Only stores the context; the name box and all layout are built later in init and render.
     */
    public LocationTeleportScreen(LocationTeleportClient.ScreenContext context) {
        super(Component.translatable(
                "bribevan.ability.teleporter.location_teleport.name"));
        this.context = context;
    }

    private static ResourceLocation tex(String name) {
        return ResourceLocation.fromNamespaceAndPath("bribevan",
                "textures/gui/location/" + name + ".png");
    }

    /**
     * Tells whether this screen belongs to the given context by reference equality, not equals.
     */
    public boolean isFor(LocationTeleportClient.ScreenContext ctx) {
        return context == ctx;
    }

    /** 画面が閉じられた後かどうか。 */
    public boolean isClosing() {
        return closing;
    }

    /**
     * init runs on first open and again on every resize, so the box is rebuilt each time, carrying
     * over the earlier text and editing focus.
     */
    @Override
    protected void init() {
        // リサイズ再構成時に入力途中の文字列を保つ
        String previous = nameBox == null ? "" : nameBox.getValue();
        // Placed at 0,0 here; drawAddRow moves it onto the add row each frame while editing. Names
        // are capped at 16 characters.
        nameBox = new EditBox(font, 0, 0, (int) NAME_MAX_W, 9,
                Component.translatable(LANG + "add"));
        nameBox.setBordered(false);
        nameBox.setMaxLength(16);
        nameBox.setTextColor(TEXT);
        nameBox.setValue(previous);
        nameBox.setFocused(editing);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void tick() {
        // プレイヤー喪失（ワールド脱出）やセッション終了で閉じる
        if (minecraft == null || minecraft.player == null || context.isTerminated()) {
            // onClose leads to removed, which marks the screen closing and terminates the context
            // if it is still live.
            onClose();
        }
    }

    @Override
    public void removed() {
        // 画面の終了=UIセッションの終了。
        // （既に終了済みなら自分からは送らない。）
        closing = true;
        if (!context.isTerminated()) {
            context.terminate();
        }
    }

    // ── 状態の導出 ───────────────────────────────────────────────

    private Skill skill() {
        return context.getSkill();
    }

    /**
     * Reads the list fresh from the local player on each call; minecraft.player must already be
     * known to be non-null.
     */
    private LocationData data() {
        return LocationData.get(minecraft.player);
    }

    /** 行は「場所1..N」の後ろに入力兼追加行が1つ。 */
    private int rowCount(LocationData data) {
        return data.size() + 1;
    }

    /**
     * For example, 8 locations give 9 rows and a maximum scroll of 3; 5 or fewer locations need no
     * scrolling.
     */
    private int maxScroll(LocationData data) {
        return Math.max(0, rowCount(data) - VISIBLE_ROWS);
    }

    /**
     * Gathers the inputs the rules need: whether the client knows the target dimension (assumed
     * true with no connection), whether the trip crosses dimensions, the skill experience, and
     * whether CP can cover the cost. The overload and CP cost are scaled by the skill's consume
     * speeds first, as displayedCost also does.
     */
    private LocationTeleportRules.Problem problem(LocalPlayer player,
                                                  LocationData.SavedLocation location) {
        ClientPacketListener connection = minecraft.getConnection();
        boolean exists = connection == null
                || connection.levels().contains(location.dimension());
        float exp = AbilityData.get(player).getSkillExp(skill().getId());
        boolean cross = LocationTeleportSkill.crossesDimension(player, location);
        float cost = LocationTeleportSkill.cpCost(exp, player, location);
        boolean enough = CPData.get(player).canConsume(player,
                LocationTeleportRules.overload() * skill().getOverloadConsumeSpeed(),
                cost * skill().getCpConsumeSpeed());
        return LocationTeleportRules.check(exists, cross, exp, enough);
    }

    /** 表示用のCPコスト（cpConsumeSpeed乗算済み）。 */
    private int displayedCost(LocalPlayer player,
                              LocationData.SavedLocation location) {
        // Same cost as problem uses, rounded for display: a raw cost of 12.4 with a consume speed
        // of 1.5 gives 18.6, shown as 19.
        float exp = AbilityData.get(player).getSkillExp(skill().getId());
        return Math.round(LocationTeleportSkill.cpCost(exp, player, location)
                * skill().getCpConsumeSpeed());
    }

    /**
     * An empty name falls back to a numbered default using the 1-based position, so row 0 shows
     * number 1.
     */
    private static Component locationName(LocationData.SavedLocation location, int index) {
        return location.name().isEmpty()
                ? Component.translatable(LANG + "default_name", index + 1)
                : Component.literal(location.name());
    }

    /**
     * Only minecraft:overworld, minecraft:the_nether and minecraft:the_end get a translated name;
     * any other dimension, including a vanilla-looking path in another namespace, shows its full
     * id.
     */
    private static Component dimensionName(ResourceKey<Level> dimension) {
        ResourceLocation id = dimension.location();
        if ("minecraft".equals(id.getNamespace())
                && VANILLA_DIMENSIONS.contains(id.getPath())) {
            return Component.translatable("bribevan.dimension." + id.getPath());
        }
        return Component.literal(id.toString());
    }

    /**
     * Coordinates are floored, so x = -0.5 shows as -1 and 12.9 as 12.
     */
    private static Component coords(Vec3 pos) {
        return Component.literal("(" + Mth.floor(pos.x) + ", "
                + Mth.floor(pos.y) + ", " + Mth.floor(pos.z) + ")");
    }

    // ── 描画 ─────────────────────────────────────────────────────

    private float menuX() {
        return width / 2F + MENU_DX;
    }

    private float menuY() {
        return height / 2F + MENU_DY;
    }

    /**
     * Grows linearly from 0 to 127.2 px over the first 0.4 s; at 0.2 s it is 63.6 px tall.
     */
    private float menuHeightNow() {
        return MENU_H * blend(seconds(openedAt), 0, MENU_GROW);
    }

    /**
     * Rows are laid out relative to the scroll index, so the first visible row always starts
     * ROWS_TOP below the menu top.
     */
    private float rowTop(int row) {
        return menuY() + ROWS_TOP + (row - scroll) * ROW_STEP;
    }

    /** 行が現在のスクロール範囲内にあるか。 */
    private boolean isRowVisible(int row, LocationData data) {
        return row >= scroll && row < Math.min(rowCount(data), scroll + VISIBLE_ROWS);
    }

    /**
     * Returns -1 outside the menu's width, below its current animated height, or in the gaps
     * between rows; only rows in the visible window are tested, so a scrolled-away row is never
     * returned.
     */
    private int hoveredRow(double mouseX, double mouseY, LocationData data) {
        float x = menuX();
        if (mouseX < x || mouseX >= x + MENU_W
                || mouseY >= menuY() + menuHeightNow()) {
            return -1;
        }
        for (int row = scroll;
                row < Math.min(rowCount(data), scroll + VISIBLE_ROWS); row++) {
            float top = rowTop(row);
            if (mouseY >= top && mouseY < top + ROW_H) {
                return row;
            }
        }
        return -1;
    }

    /** 8pxアイコンの周囲2pxも当たりに含める判定。 */
    private boolean overIcon(int row, float iconX, double mouseX, double mouseY) {
        double localX = mouseX - menuX() - iconX;
        double localY = mouseY - rowTop(row) - ICON_Y;
        return localX >= -ICON_HIT_PAD && localX < ICON + ICON_HIT_PAD
                && localY >= -ICON_HIT_PAD && localY < ICON + ICON_HIT_PAD;
    }

    private static float seconds(long since) {
        return (Util.getMillis() - since) / 1000F;
    }

    /**
     * Maps t to 0–1 over [start, start + length]: with start 0.12 and length 0.2, t = 0.22 gives
     * 0.5 and anything past 0.32 gives 1.
     */
    private static float blend(float t, float start, float length) {
        return Mth.clamp((t - start) / length, 0F, 1F);
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // ワールドをボケさせない
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Base rendering runs first so the menu, rows and panel drawn below end up on top of it.
        super.render(g, mouseX, mouseY, partialTick);
        LocalPlayer player = minecraft == null ? null : minecraft.player;
        // Nothing is drawn until init has built the name box and a player exists.
        if (player == null || nameBox == null) {
            return;
        }
        LocationData data = data();
        // A different data object restarts the row fade-in and reclamps scroll; going from 8
        // locations at scroll 3 to 5 locations resets scroll to 0.
        if (data != shown) {
            shown = data;
            rowsAt = Util.getMillis();
            scroll = Mth.clamp(scroll, 0, maxScroll(data));
        }
        // Blending is needed because the menu, rows and icons are translucent.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();

        float x = menuX();
        float y = menuY();
        float menuH = menuHeightNow();
        fillF(g, x, y, x + MENU_W, y + menuH, MENU_BG);
        outline(g, x, y, MENU_W, menuH, MENU_LINE);

        // Hover is computed once per frame and shared by the row backgrounds, the info panel and
        // the tooltip.
        int hovered = hoveredRow(mouseX, mouseY, data);
        // はみ出す行・名前・アイコンは枠内で切る
        g.enableScissor(Mth.floor(x), Mth.floor(y),
                Mth.ceil(x + MENU_W), Mth.ceil(y + menuH));
        // All rows share one timer and each row's delay staggers it, so the row two below the top
        // starts fading 0.12 s after rowsAt.
        float rowsT = seconds(rowsAt);
        for (int row = scroll;
                row < Math.min(rowCount(data), scroll + VISIBLE_ROWS); row++) {
            float delay = (row - scroll) * ROW_DELAY;
            // Indices below data.size() are saved locations; the single index equal to it is the
            // add row.
            if (row < data.size()) {
                drawLocationRow(g, player, data.list().get(row), row,
                        row == hovered, rowsT, delay, mouseX, mouseY);
            } else {
                drawAddRow(g, data, row, row == hovered, rowsT, delay,
                        mouseX, mouseY, partialTick);
            }
        }
        g.disableScissor();
        // Drawn after clipping ends because the bar sits outside the menu's right edge.
        drawScrollBar(g, data, x, y, menuH);

        // The info panel and tooltip are drawn unclipped so they can extend past the menu.
        if (hovered >= 0) {
            drawInfoPanel(g, player, data, hovered);
            Component tip = iconTooltip(player, data, hovered, mouseX, mouseY);
            if (tip != null) {
                g.renderTooltip(font, tip, mouseX, mouseY);
            }
        }
        // Leaves the shader colour at plain white for whatever renders after this screen.
        g.setColor(1F, 1F, 1F, 1F);
    }

    /** 行の下地（白の不透明度10%→ホバー40%）。 */
    private void drawRowBackground(GuiGraphics g, int row, boolean hovered, float fade) {
        float x = menuX();
        float top = rowTop(row);
        // At full fade this gives alpha 26 normally and 102 when hovered, from argb rounding 0.10
        // × 255 and 0.40 × 255.
        float alpha = (hovered ? ROW_ALPHA_HOVER : ROW_ALPHA) * fade;
        fillF(g, x, top, x + MENU_W, top + ROW_H, argb(alpha, 0xffffff));
    }

    private void drawLocationRow(GuiGraphics g, LocalPlayer player,
                                 LocationData.SavedLocation location, int row,
                                 boolean hovered, float t, float delay,
                                 int mouseX, int mouseY) {
        // Each part fades in over its own 0.1 s window after the row delay: teleport icon at
        // +0.03, remove icon at +0.05, name at +0.1, while the background uses the longer
        // ROW_FADE.
        float fade = blend(t, delay, ROW_FADE);
        drawRowBackground(g, row, hovered, fade);
        // The teleport icon is only drawn when the rules report no problem; the same check gates
        // its tooltip and its click, while the remove icon is always offered.
        boolean usable = problem(player, location) == LocationTeleportRules.Problem.NONE;
        int color = usable ? TEXT : TEXT_DISABLED;

        drawName(g, locationName(location, row), row, color, blend(t, delay + 0.1f, 0.1f));
        if (usable) {
            drawIcon(g, ICON_TELEPORT, row, TELEPORT_X, color,
                    blend(t, delay + 0.03f, 0.1f), overIcon(row, TELEPORT_X, mouseX, mouseY));
        }
        drawIcon(g, ICON_REMOVE, row, REMOVE_X, color,
                blend(t, delay + 0.05f, 0.1f), overIcon(row, REMOVE_X, mouseX, mouseY));
    }

    private void drawAddRow(GuiGraphics g, LocationData data, int row, boolean hovered,
                            float t, float delay, int mouseX, int mouseY, float partialTick) {
        float fade = blend(t, delay, ROW_FADE);
        drawRowBackground(g, row, hovered, fade);
        // When the list is full the row shows only the full message, with no name box and no check
        // icon.
        if (data.isFull()) {
            drawName(g, Component.translatable(LANG + "err_full"), row,
                    TEXT_DISABLED, blend(t, delay + 0.1f, 0.1f));
            return;
        }
        float textFade = blend(t, delay + 0.1f, 0.1f);
        // The hint stays behind an empty name box at 0.8 of the fade and is drawn dimmer, at 0.4,
        // when not editing.
        if (editing) {
            // 名前欄を項目名と同じ位置（スケール1のとき）に合わせる
            nameBox.setX(Math.round(menuX() + NAME_X));
            // The box is treated as 8 px text centred in NAME_H: 3.9 + (13.3 − 8) / 2 = 6.55 px
            // below the row top, rounded to whole pixels.
            nameBox.setY(Math.round(rowTop(row) + NAME_Y + (NAME_H - 8f) / 2F));
            if (nameBox.getValue().isEmpty()) {
                drawName(g, Component.translatable(LANG + "add"), row,
                        HINT, 0.8f * textFade);
            }
            nameBox.render(g, mouseX, mouseY, partialTick);
        } else {
            drawName(g, Component.translatable(LANG + "add"), row,
                    HINT, 0.4f * textFade);
        }
        // The check icon is drawn in both states, but a click on it only submits once editing has
        // started.
        drawIcon(g, ICON_CHECK, row, CHECK_X, TEXT,
                blend(t, delay, 0.1f), overIcon(row, CHECK_X, mouseX, mouseY));
    }

    /** 67px幅に収まるよう自動縮小し、縦は名前欄の高さに中央合わせで描く。 */
    private void drawName(GuiGraphics g, Component name, int row,
                          int rgb, float alpha) {
        // A 134 px wide name scales to 67 / 134 = 0.5 and sits 3.9 + (13.3 − 4) / 2 = 8.55 px
        // below the row top; names up to 67 px stay at scale 1, and Math.max keeps an empty name
        // from dividing by zero.
        float scale = Math.min(1F, NAME_MAX_W / Math.max(1, font.width(name)));
        float top = rowTop(row) + NAME_Y + (NAME_H - 8F * scale) / 2F;
        drawText(g, name, menuX() + NAME_X, top, scale, argbText(alpha, rgb));
    }

    /** アイコンを着色して縮小描画（不透明度70%→ホバー100%）。 */
    private void drawIcon(GuiGraphics g, ResourceLocation texture, int row,
                          float iconX, int rgb, float fade, boolean hover) {
        float alpha = (hover ? 1F : ICON_ALPHA) * fade;
        // The colour is applied as a shader tint, e.g. TEXT 0xc1cfd5 gives red 193/255 ≈ 0.76, and
        // is reset right after so later draws are not tinted.
        g.setColor((rgb >> 16 & 255) / 255f, (rgb >> 8 & 255) / 255f,
                (rgb & 255) / 255f, alpha);
        blitStretched(g, texture, menuX() + iconX, rowTop(row) + ICON_Y,
                ICON, ICON, ICON_TEX, ICON_TEX);
        g.setColor(1F, 1F, 1F, 1F);
    }

    /**
     * 行数が表示行数を超えるときだけメニュー右に出るスクロールバー。
     * つまみの長さは表示窓/全行。
     */
    private void drawScrollBar(GuiGraphics g, LocationData data, float x, float y, float menuH) {
        int total = rowCount(data);
        // Returning here also guarantees maxScroll is at least 1 below, so the thumb position
        // never divides by zero.
        if (total <= VISIBLE_ROWS) {
            return;
        }
        float trackTop = y + ROWS_TOP;
        // The track is six row steps (118.08 px) once the menu has grown, but shorter while the
        // menu is still opening.
        float trackH = Math.min(ROW_STEP * VISIBLE_ROWS, menuH - ROWS_TOP);
        if (trackH <= 0F) {
            return;
        }
        // With 9 rows the thumb is 118.08 × 6 / 9 = 78.72 px; at scroll 3 of 3 its top is 118.08 −
        // 78.72 = 39.36 px down the track.
        float thumbH = trackH * VISIBLE_ROWS / total;
        float thumbTop = trackTop
                + (trackH - thumbH) * scroll / maxScroll(data);
        float barX = x + MENU_W + 1.5F;
        fillF(g, barX, trackTop, barX + 1F, trackTop + trackH, MENU_BG);
        fillF(g, barX, thumbTop, barX + 1F, thumbTop + thumbH, MENU_LINE);
    }

    /** ホバー行の左側に出る説明パネル。 */
    private void drawInfoPanel(GuiGraphics g, LocalPlayer player,
                               LocationData data, int row) {
        List<Component> lines = new ArrayList<>();
        // A location row lists its dimension with its 1-based number, coordinates, distance only
        // when in the same dimension, the CP cost, and the problem text when problemKey gives a
        // key.
        if (row < data.size()) {
            LocationData.SavedLocation location = data.list().get(row);
            lines.add(dimensionName(location.dimension())
                    .copy().append(" (#" + (row + 1) + ")"));
            lines.add(coords(location.pos()));
            if (!LocationTeleportSkill.crossesDimension(player, location)) {
                lines.add(Component.translatable(LANG + "distance",
                        Mth.floor(LocationTeleportSkill.distance(player, location))));
            }
            lines.add(Component.translatable(LANG + "cost",
                    displayedCost(player, location)));
            String reason = LocationTeleportSkill.problemKey(problem(player, location));
            if (reason != null) {
                lines.add(Component.translatable(reason));
            }
        } else {
            // The add row previews what would be saved: the player's current dimension and
            // position under the next number.
            lines.add(dimensionName(player.level().dimension())
                    .copy().append(" (#" + (data.size() + 1) + ")"));
            lines.add(coords(player.position()));
            lines.add(Component.translatable(data.isFull()
                    ? LANG + "err_full" : LANG + "tip_add"));
        }

        int widest = 0;
        for (Component line : lines) {
            widest = Math.max(widest, font.width(line));
        }
        // Width fits the widest line plus a 4.8 px margin each side; height is 10.08 px per line
        // plus both margins.
        float panelW = widest + PANEL_MARGIN * 2F;
        float panelH = PANEL_LINE * lines.size() + PANEL_MARGIN * 2F;
        float right = width / 2F + PANEL_RIGHT_DX;
        float left = right - panelW;
        // Starts level with the hovered row but stays 2 px inside the screen top and bottom; the
        // inner Math.max pins a panel taller than the screen to y = 2.
        float top = Mth.clamp(rowTop(row), 2F, Math.max(2F, height - panelH - 2F));

        // パネルは他の描画より手前に出す
        PoseStack pose = g.pose();
        pose.pushPose();
        pose.translate(0F, 0F, 100F);
        fillF(g, left, top, right, top + panelH, MENU_BG);
        outline(g, left, top, panelW, panelH, MENU_LINE);
        for (int i = 0; i < lines.size(); i++) {
            Component line = lines.get(i);
            // Each line is right-aligned to the panel's inner edge and centred in its 10.08 px
            // slot, 1.04 px below the slot top for 8 px text.
            float lineY = top + PANEL_MARGIN + PANEL_LINE * i + (PANEL_LINE - 8f) / 2F;
            drawText(g, line, right - PANEL_MARGIN - font.width(line), lineY, 1F, 0xffc1cfd5);
        }
        pose.popPose();
    }

    /** ホバー中のアイコンが何をするか（短い説明）。 */
    @Nullable
    private Component iconTooltip(LocalPlayer player, LocationData data, int row,
                                  int mouseX, int mouseY) {
        // Uses the same hit tests, in the same order, as mouseClicked, so where the teleport and
        // remove boxes overlap, teleport wins when the location is usable.
        if (row < data.size()) {
            if (overIcon(row, TELEPORT_X, mouseX, mouseY)
                    && problem(player, data.list().get(row))
                    == LocationTeleportRules.Problem.NONE) {
                return Component.translatable(LANG + "tip_teleport");
            }
            if (overIcon(row, REMOVE_X, mouseX, mouseY)) {
                return Component.translatable(LANG + "tip_remove");
            }
        } else if (!data.isFull()
                && overIcon(row, CHECK_X, mouseX, mouseY)) {
            return Component.translatable(LANG + "tip_add");
        }
        return null;
    }

    // ── 入力 ─────────────────────────────────────────────────────

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        LocalPlayer player = minecraft == null ? null : minecraft.player;
        // Every path returns true, so no click reaches anything behind this screen.
        if (button != 0 || player == null) {
            return true; // 左クリック以外は吸収する
        }
        LocationData data = data();
        int row = hoveredRow(mouseX, mouseY, data);
        // Clicking outside any row only ends editing; the screen stays open.
        if (row < 0) {
            stopEditing(); // 枠外（背景を含む）は入力終了、画面は閉じない
            return true;
        }
        if (row < data.size()) {
            // Clicking a location row ends editing first, whether or not an icon was hit.
            stopEditing();
            if (overIcon(row, TELEPORT_X, mouseX, mouseY)
                    && problem(player, data.list().get(row))
                    == LocationTeleportRules.Problem.NONE) {
                context.requestTeleport(row);
            } else if (overIcon(row, REMOVE_X, mouseX, mouseY)) {
                context.requestRemove(row);
            }
            return true;
        }
        // A full list ignores clicks on the add row.
        if (data.isFull()) {
            return true;
        }
        // 入力兼追加行: クリックで名前欄が編集可能になる。確定はチェックアイコンか Enter。
        if (editing && overIcon(row, CHECK_X, mouseX, mouseY)) {
            submit();
        } else if (!editing) {
            startEditing(data);
        }
        return true;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Each wheel event moves one row regardless of size: scrollY 2.0 and 0.5 both step one
        // row, and a positive value moves towards the top.
        if (minecraft == null || minecraft.player == null || scrollY == 0) {
            return true;
        }
        scroll = Mth.clamp(scroll - (int) Math.signum(scrollY), 0, maxScroll(data()));
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // While editing, every key is consumed here, so the inventory key and Escape cannot close
        // the screen; Escape cancels the edit instead.
        if (editing && nameBox != null) {
            if (keyCode == InputConstants.KEY_RETURN
                    || keyCode == InputConstants.KEY_NUMPADENTER) {
                submit();
                return true;
            }
            if (keyCode == InputConstants.KEY_ESCAPE) {
                stopEditing(); // 編集のキャンセル（画面は閉じない）
                return true;
            }
            nameBox.keyPressed(keyCode, scanCode, modifiers); // ヒット無しは吸収
            return true;
        }
        // インベントリキーで閉じる
        if (minecraft != null && minecraft.options.keyInventory.matches(keyCode, scanCode)) {
            onClose();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers); // Escは抜ける
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // Characters reach the name box only while editing, and only through this forwarding since
        // the box is not a registered child.
        if (editing && nameBox != null) {
            return nameBox.charTyped(codePoint, modifiers);
        }
        return super.charTyped(codePoint, modifiers);
    }

    /** 入力兼追加行を編集状態にする。 */
    private void startEditing(LocationData data) {
        // Clears any old text and jumps to the last scroll position, where the add row is the
        // bottom visible row; with 8 locations scroll becomes 3 and rows 3–8 show.
        if (nameBox == null || data.isFull()) {
            return;
        }
        editing = true;
        nameBox.setValue("");
        nameBox.setFocused(true);
        scroll = maxScroll(data); // 入力行を確実に見せる
    }

    /**
     * Clears the text as well as the focus, so a cancelled or submitted name does not reappear on
     * the next edit.
     */
    private void stopEditing() {
        editing = false;
        if (nameBox != null) {
            nameBox.setFocused(false);
            nameBox.setValue("");
        }
    }

    /**
     * Sends the current text as is, even when empty, then clears the box and leaves editing.
     */
    private void submit() {
        if (nameBox != null) {
            context.requestAdd(nameBox.getValue());
        }
        stopEditing();
    }

    // ── 小物 ─────────────────────────────────────────────────────

    private static int argb(float alpha, int rgb) {
        return Math.round(Mth.clamp(alpha, 0F, 1F) * 255F) << 24 | (rgb & 0xffffff);
    }

    /**
     * テキスト用: アルファを4未満にしない（Fontは4未満のアルファを
     * 不透明として扱うため）。
     */
    private static int argbText(float alpha, int rgb) {
        // A fading text at alpha 0.01 rounds to 3 and is raised to 4.
        return Math.max(4, Math.round(Mth.clamp(alpha, 0F, 1F) * 255F)) << 24
                | (rgb & 0xffffff);
    }

    private void drawText(GuiGraphics g, Component text, float x, float y,
                          float scale, int argb) {
        PoseStack pose = g.pose();
        pose.pushPose();
        // Scaling happens around the text's top-left corner, so a shrunk name keeps its left edge
        // at x.
        pose.translate(x, y, 0F);
        pose.scale(scale, scale, 1F);
        g.drawString(font, text, 0, 0, argb, false);
        pose.popPose();
    }

    /** 1px枠（上下左右）。 */
    private static void outline(GuiGraphics g, float x, float y, float w, float h, int argb) {
        // The side strips are inset 1 px at top and bottom so corners are not painted twice, which
        // would look darker with a translucent colour.
        fillF(g, x, y, x + w, y + 1F, argb);
        fillF(g, x, y + h - 1F, x + w, y + h, argb);
        fillF(g, x, y + 1F, x + 1F, y + h - 1F, argb);
        fillF(g, x + w - 1F, y + 1F, x + w, y + h - 1F, argb);
    }

    /** テクスチャ全体をw×hにスケールして描く。 */
    private static void blitStretched(GuiGraphics g, ResourceLocation texture,
                                      float x, float y, float w, float h,
                                      int texW, int texH) {
        PoseStack pose = g.pose();
        pose.pushPose();
        pose.translate(x, y, 0F);
        // For the 48 px icons drawn at 8 px this scales by 1/6 on both axes.
        pose.scale(w / texW, h / texH, 1F);
        g.blit(texture, 0, 0, 0F, 0F, texW, texH, texW, texH);
        pose.popPose();
    }

    /**
     * float座標で矩形を塗る（{@link GuiGraphics#fill}は整数座標のみ）。
     * 空の矩形や完全に透明な色では何もしない。
     */
    private static void fillF(GuiGraphics g, float x1, float y1, float x2, float y2,
                              int argb) {
        if (x2 <= x1 || y2 <= y1 || argb >>> 24 == 0) {
            return;
        }
        // Uses the current pose matrix, so the rectangle follows any translate or scale on the
        // pose stack, such as the info panel's z lift.
        Matrix4f m = g.pose().last().pose();
        VertexConsumer buf = g.bufferSource().getBuffer(RenderType.gui());
        buf.addVertex(m, x1, y1, 0F).setColor(argb);
        buf.addVertex(m, x1, y2, 0F).setColor(argb);
        buf.addVertex(m, x2, y2, 0F).setColor(argb);
        buf.addVertex(m, x2, y1, 0F).setColor(argb);
        // Flushing after each rectangle submits it before the next text or icon draw, keeping
        // layering in call order.
        g.flush();
    }
}
