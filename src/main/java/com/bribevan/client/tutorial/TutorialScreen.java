/*
 * Draws a tutorial browser with three columns: a scrollable page list, the selected page's
 * word-wrapped body, and a preview column showing one item with its crafting recipe. `init` loads
 * the pages once, and `select` resets scrolling and rebuilds the preview item list whenever the
 * page changes. Each frame, `renderContent` recomputes the column geometry and then draws the
 * list, the body and the preview. The body's layout is built lazily by `layout`/`layoutBlock` and
 * kept until the page or the width changes. The render methods record the hovered stack, the
 * inline icon boxes and the arrow positions, and the mouse handlers hit-test against what the last
 * frame drew.
 */
package com.bribevan.client.tutorial;

import com.mojang.blaze3d.platform.InputConstants;
import com.bribevan.client.screen.AcStyle;
import com.bribevan.client.screen.terminal.TerminalAppScreen;
import com.bribevan.terminal.TerminalApps;
import com.bribevan.tutorial.TutorialMarkup;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.ShapelessRecipe;

/**
 * The tutorial app: a list of pages on the left, the selected page's body laid out
 * in the middle, and a preview column on the right showing the page's items with
 * their icon, name, crafting recipe, and clickable page-through arrows.
 */
public class TutorialScreen extends TerminalAppScreen {
    /**
     * Column widths in GUI pixels; the body column takes what is left, e.g. content width 440
     * gives 440 - 108 - 96 - 2×5 = 226 for the text frame.
     */
    private static final int LIST_W = 108;
    private static final int PREVIEW_W = 96;
    private static final int GAP = 5;
    /**
     * Height of one page-list row; it is also one wheel notch of list scrolling, and clicks map to
     * rows by dividing by it.
     */
    private static final int ROW_H = 18;
    /** Line height of the body text. */
    private static final int LINE_H = 11;
    /** Inline item icons are drawn at 10px (0.625 of 16) to fit the line height. */
    private static final int INLINE_ICON = 10;
    /**
     * Base vertical gap between body blocks; a heading adds 4 more above it and a subheading 2
     * more.
     */
    private static final int BLOCK_GAP = 4;
    private static final int TEXT_PAD = 5;

    /**
     * Colours are ARGB with full alpha, as `drawString` and `drawCenteredString` expect.
     */
    private static final int COLOR_TEXT = 0xFFDDDDDD;
    private static final int COLOR_HEADING = 0xFFFFFFFF;
    private static final int COLOR_SUBHEADING = 0xFF9FE6FF;
    private static final int COLOR_KEY = 0xFFFFE08A;
    private static final int COLOR_DIM = 0xFF9A9A9A;

    /**
     * Matches runs of non-whitespace; the whitespace between words is inferred from gaps between
     * match positions, not matched itself.
     */
    private static final Pattern WORD = Pattern.compile("\\S+");

    /**
     * Empty until the first `init`, which fills it from the resource manager.
     */
    private List<TutorialPages.Loaded> pages = List.of();
    private int selected;

    private int listScroll;
    private int textScroll;
    private int textHeight;

    /**
     * May drift outside the list after arrow clicks; `renderPreview` wraps it back with `floorMod`
     * before use.
     */
    private int previewIndex;
    private List<ItemStack> previewItems = List.of();

    /**
     * Per-item recipe lookups, including misses stored as empty, so `findRecipe` runs at most once
     * per item while this screen lives.
     */
    private final Map<Item, Optional<RecipeView>> recipes = new HashMap<>();

    /**
     * Cached body layout, valid only while `linesFor` equals `selected` and `linesWidth` equals
     * the current inner width; setting `linesFor` to -1 forces a rebuild on the next render.
     */
    private List<Line> lines = List.of();
    private int linesFor = -1;
    private int linesWidth = -1;

    // Geometry, cached at render time for hit tests.
    private int listX, listY, listH;
    private int textX, textY, textW, textH;
    private int previewX, previewY, previewH;
    /**
     * Cleared at the start of each frame and set by whichever draw step last finds the pointer
     * over an item; `render` shows its tooltip afterwards.
     */
    private ItemStack hovered = ItemStack.EMPTY;
    /**
     * Rebuilt every frame in `renderText`, so clicks are tested against the icon positions of the
     * last drawn frame.
     */
    private final List<ItemHit> inlineHits = new ArrayList<>();
    /**
     * -1 means no arrows were drawn (fewer than two preview items), which disables the arrow hit
     * tests.
     */
    private int prevArrowX = -1, nextArrowX = -1, arrowY = -1;

    public TutorialScreen(Screen parent) {
        super(parent, TerminalApps.TUTORIAL);
    }

    @Override
    protected void init() {
        // The panel is capped at 460×270 and on smaller windows leaves 6 pixels on each side.
        this.panelW = Math.min(width - 12, 460);
        this.panelH = Math.min(height - 12, 270);
        super.init();
        // Pages load only on the first `init`, so a resize keeps them and the selection; the clamp
        // gives 0 when there are no pages.
        if (pages.isEmpty() && this.minecraft != null) {
            pages = TutorialPages.load(this.minecraft.getResourceManager(),
                    this.minecraft.getLanguageManager().getSelected());
            select(Mth.clamp(selected, 0, Math.max(0, pages.size() - 1)));
        }
        linesFor = -1; // widths may have changed on resize
    }

    /**
     * Switches pages: resets the body scroll and the preview position, forces a relayout, and
     * rebuilds the preview list with the page icon first, then each highlighted item. An
     * out-of-range index leaves the preview empty.
     */
    private void select(int index) {
        selected = index;
        textScroll = 0;
        previewIndex = 0;
        linesFor = -1;
        List<ItemStack> items = new ArrayList<>();
        if (index >= 0 && index < pages.size()) {
            TutorialPages.Loaded page = pages.get(index);
            items.add(page.icon());
            page.page().ifPresent(p -> { // highlighted items, deduped by item
                for (String id : p.items()) {
                    ItemStack stack = TutorialPages.itemStack(id);
                    // Deduplication compares item types only, so an id whose item matches the page
                    // icon or an earlier entry is dropped.
                    if (items.stream().noneMatch(s -> s.is(stack.getItem()))) {
                        items.add(stack);
                    }
                }
            });
        }
        previewItems = List.copyOf(items);
    }

    @Override
    protected void renderContent(GuiGraphics g, int x, int y, int w, int h, int mouseX, int mouseY, float partialTick) {
        // Reset before drawing so a hover or icon box from the previous frame cannot linger.
        hovered = ItemStack.EMPTY;
        inlineHits.clear();
        listX = x; listY = y; listH = h;
        // The body column sits between the list and the preview, with one `GAP` on each side.
        textX = x + LIST_W + GAP; textY = y; textW = w - LIST_W - PREVIEW_W - 2 * GAP; textH = h;
        previewX = x + w - PREVIEW_W; previewY = y; previewH = h;
        AcStyle.frame(g, listX, listY, LIST_W, listH);
        AcStyle.frame(g, textX, textY, textW, textH);
        AcStyle.frame(g, previewX, previewY, PREVIEW_W, previewH);

        renderList(g, mouseX, mouseY);
        renderText(g, mouseX, mouseY);
        renderPreview(g, mouseX, mouseY);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The tooltip is drawn after the whole panel so it sits on top of it.
        super.render(g, mouseX, mouseY, partialTick);
        if (!hovered.isEmpty()) {
            g.renderTooltip(this.font, hovered, mouseX, mouseY);
        }
    }

    private void renderList(GuiGraphics g, int mouseX, int mouseY) {
        // Visible list height, minus the 2-pixel inset at the top and bottom.
        int listInner = listH - 4;
        // The scroll limit is total row height minus visible height, e.g. 20 pages × 18 = 360
        // against 254 visible gives at most 106; below a full list it clamps to 0.
        listScroll = Mth.clamp(listScroll, 0, Math.max(0, pages.size() * ROW_H - listInner));
        g.enableScissor(listX + 1, listY + 2, listX + LIST_W - 1, listY + listH - 2);
        for (int i = 0; i < pages.size(); i++) {
            int rowY = listY + 2 + i * ROW_H - listScroll;
            // Skips rows entirely outside the frame; partly visible rows are trimmed by the
            // scissor.
            if (rowY + ROW_H < listY || rowY > listY + listH) {
                continue;
            }
            // The first test restricts hovering to the visible list area, so a row clipped under
            // the frame edge does not light up.
            boolean over = inside(mouseX, mouseY, listX, listY + 2, LIST_W, listInner)
                    && mouseY >= rowY && mouseY < rowY + ROW_H;
            if (i == selected) {
                g.fill(listX + 2, rowY, listX + LIST_W - 2, rowY + ROW_H, 0x40A0E8FF);
            } else if (over) {
                g.fill(listX + 2, rowY, listX + LIST_W - 2, rowY + ROW_H, 0x20FFFFFF);
            }
            TutorialPages.Loaded page = pages.get(i);
            g.renderItem(page.icon(), listX + 3, rowY + 1);
            // The title is cropped to leave room for the 16-pixel icon and margins.
            String title = this.font.plainSubstrByWidth(page.title(), LIST_W - 26);
            // Centres the text vertically in the row, one pixel lower.
            g.drawString(this.font, title, listX + 22, rowY + (ROW_H - this.font.lineHeight) / 2 + 1,
                    i == selected ? COLOR_HEADING : COLOR_TEXT, false);
        }
        g.disableScissor();
    }

    private void renderText(GuiGraphics g, int mouseX, int mouseY) {
        int innerW = textW - TEXT_PAD * 2 - 4; // 4 for the scroll bar
        // Relayout happens only when the page or the available width differs from what `lines` was
        // built for.
        if (linesFor != selected || linesWidth != innerW) {
            layout(innerW);
        }
        int viewH = textH - TEXT_PAD * 2;
        // Scrolling is clamped here, so the wheel and key handlers may overshoot freely; the limit
        // is content height minus visible height.
        textScroll = Mth.clamp(textScroll, 0, Math.max(0, textHeight - viewH));

        int originX = textX + TEXT_PAD;
        // Every line's y is relative to the top of the content, so scrolling only shifts this
        // origin.
        int originY = textY + TEXT_PAD - textScroll;
        g.enableScissor(textX + 1, textY + 2, textX + textW - 1, textY + textH - 2);
        for (Line line : lines) {
            int ly = originY + line.y();
            if (ly + LINE_H < textY || ly > textY + textH) {
                continue;
            }
            // A rule line is a 1-pixel underline along the bottom of the line box, drawn under
            // headings.
            if (line.rule()) {
                g.fill(originX, ly + LINE_H - 1, originX + innerW, ly + LINE_H, 0x50FFFFFF);
            }
            for (Piece piece : line.pieces()) {
                if (piece.item() != null) {
                    int ix = originX + piece.x();
                    int iy = ly;
                    g.pose().pushPose();
                    g.pose().translate(ix, iy, 0);
                    // Scaling by 10/16 about the translated origin makes the 16-pixel item fill
                    // `ix`..`ix`+10.
                    g.pose().scale(INLINE_ICON / 16f, INLINE_ICON / 16f, 1f);
                    g.renderItem(piece.item(), 0, 0);
                    g.pose().popPose();
                    // The box is recorded even for icons clipped by the scissor; `mouseClicked`
                    // also requires the click to fall inside the text frame.
                    inlineHits.add(new ItemHit(ix, iy, piece.item()));
                    // Checking the frame first keeps icons scrolled under the clip edge from
                    // showing a tooltip.
                    if (inside(mouseX, mouseY, textX, textY, textW, textH)
                            && inside(mouseX, mouseY, ix, iy, INLINE_ICON, INLINE_ICON)) {
                        hovered = piece.item();
                    }
                } else {
                    g.drawString(this.font, piece.text(), originX + piece.x(), ly + 1, piece.color(), false);
                }
            }
        }
        g.disableScissor();
        // Thumb height is proportional to the visible share with a 12-pixel minimum, e.g. 240
        // visible of 480 gives 120. Its offset maps scroll onto the free track: scroll 120 of 240
        // puts it (240-120)×120/240 = 60 down.
        if (textHeight > viewH && viewH > 0) {
            int barH = Math.max(12, viewH * viewH / textHeight);
            int barY = textY + TEXT_PAD + (viewH - barH) * textScroll / Math.max(1, textHeight - viewH);
            g.fill(textX + textW - 4, barY, textX + textW - 2, barY + barH, 0x80FFFFFF);
        }
    }

    /** Word-wraps the selected page's body blocks into positioned draw pieces. */
    private void layout(int maxWidth) {
        // Records which page and width this layout was built for, for the cache check in
        // `renderText`.
        linesFor = selected;
        linesWidth = maxWidth;
        List<Line> out = new ArrayList<>();
        int y = 0;
        // Without page data, the translated "missing" message is wrapped by the font instead.
        if (selected < 0 || selected >= pages.size() || pages.get(selected).page().isEmpty()) {
            for (FormattedCharSequence seq : font.split(Component.translatable("gui.bribevan.tutorial.missing"), maxWidth)) {
                out.add(new Line(y, List.of(new Piece(0, toComponent(seq), null, COLOR_TEXT)), false));
                y += LINE_H;
            }
            lines = out;
            textHeight = y;
            return;
        }
        boolean first = true;
        for (TutorialMarkup.Block block : pages.get(selected).page().get().blocks()) {
            if (!first) {
                // No gap goes above the first block; later headings and subheadings get more space
                // than plain blocks.
                y += block.type() == TutorialMarkup.BlockType.HEADING ? BLOCK_GAP + 4
                        : block.type() == TutorialMarkup.BlockType.SUBHEADING ? BLOCK_GAP + 2 : BLOCK_GAP;
            }
            first = false;
            y = layoutBlock(block, maxWidth, y, out);
        }
        lines = out;
        textHeight = y;
    }

    /**
     * Greedy word wrap of one block into `out`, starting at `y`; returns the y just below the
     * block's last line. Words, item icons and key names are unbreakable units, and a unit wider
     * than the whole line is placed anyway.
     */
    private int layoutBlock(TutorialMarkup.Block block, int maxWidth, int y, List<Line> out) {
        boolean bullet = block.type() == TutorialMarkup.BlockType.BULLET;
        boolean heading = block.type() == TutorialMarkup.BlockType.HEADING;
        boolean subheading = block.type() == TutorialMarkup.BlockType.SUBHEADING;
        int color = heading ? COLOR_HEADING : subheading ? COLOR_SUBHEADING : COLOR_TEXT;
        boolean forceBold = heading || subheading;
        // Wrapped lines restart at the indent too, so bullet text stays aligned past the dot.
        int indent = bullet ? 9 : 0;
        int space = font.width(" ");

        List<Piece> current = new ArrayList<>();
        if (bullet) { // the dot sits inside the indent
            current.add(new Piece(1, Component.literal("\u2022"), null, COLOR_SUBHEADING));
        }
        int x = indent;
        // Spans can split a sentence, as in text followed by a key; whitespace ending one span is
        // carried here so the next span's first unit gets its space.
        boolean pendingSpace = false; // the gap to splice before the next piece

        for (TutorialMarkup.Span span : block.spans()) {
            boolean bold = forceBold || span.bold();
            switch (span.kind()) {
                case TEXT:
                    Matcher m = WORD.matcher(span.value());
                    int last = 0;
                    boolean any = false;
                    while (m.find()) {
                        // A space is due if whitespace preceded this word within the span (the
                        // first word's leading whitespace counts because `last` starts at 0) or
                        // the previous span ended in whitespace.
                        boolean spaceBefore = m.start() > last || pendingSpace;
                        any = true;
                        MutableComponent word = Component.literal(m.group());
                        if (bold) {
                            word = word.withStyle(ChatFormatting.BOLD);
                        }
                        int w = font.width(word);
                        // No space is added at the start of a line.
                        int need = (x > indent && spaceBefore ? space : 0) + w;
                        // Wrapping needs something already on the line, so an over-wide word sits
                        // alone on its own line.
                        if (x > indent && x + need > maxWidth) {
                            out.add(new Line(y, current, false));
                            current = new ArrayList<>();
                            y += LINE_H;
                            x = indent;
                            need = w;
                        }
                        // The piece starts after any space, e.g. x=40, space 4, word 20 gives need
                        // 24, a piece at 44 and x advancing to 64.
                        current.add(new Piece(x + need - w, word, null, color));
                        x += need;
                        last = m.end();
                        pendingSpace = false;
                    }
                    // With words, trailing whitespace sets the flag. A whitespace-only span sets
                    // it, and an empty span keeps the previous value.
                    pendingSpace = any ? last < span.value().length() : pendingSpace || !span.value().isEmpty();
                    break;
                case ITEM:
                case KEY:
                    // Items and keys share the wrapping code; only their width and piece differ.
                    boolean item = span.kind() == TutorialMarkup.Span.Kind.ITEM;
                    Component key = null;
                    int w;
                    if (item) {
                        w = INLINE_ICON;
                    } else { // resolves the player's bound key, so rebinding shows up here
                        key = Component.keybind(span.value()).withStyle(ChatFormatting.BOLD);
                        w = font.width(key);
                    }
                    // These spans get a space only from `pendingSpace`, since they have no text of
                    // their own to scan.
                    int need = (x > indent && pendingSpace ? space : 0) + w;
                    if (x > indent && x + need > maxWidth) {
                        out.add(new Line(y, current, false));
                        current = new ArrayList<>();
                        y += LINE_H;
                        x = indent;
                        need = w;
                    }
                    if (item) {
                        // An item piece has null text and colour 0; `renderText` tells pieces
                        // apart by whether `item` is null.
                        current.add(new Piece(x + need - w, null, TutorialPages.itemStack(span.value()), 0));
                    } else {
                        current.add(new Piece(x + need - w, key, null, COLOR_KEY));
                    }
                    x += need;
                    pendingSpace = false;
                    break;
            }
        }
        // The final line is added even when empty, so a block with no spans still takes one line
        // height.
        out.add(new Line(y, current, heading));
        // Headings get 2 extra pixels below for their rule.
        return y + LINE_H + (heading ? 2 : 0);
    }

    /**
     * Turns a wrapped line from `font.split` back into a plain literal, because `Piece` holds a
     * `Component`; styling is not kept.
     */
    private static Component toComponent(FormattedCharSequence seq) {
        StringBuilder sb = new StringBuilder();
        seq.accept((index, style, codePoint) -> {
            sb.appendCodePoint(codePoint);
            return true;
        });
        return Component.literal(sb.toString());
    }

    private void renderPreview(GuiGraphics g, int mouseX, int mouseY) {
        // Arrow positions are reset first so an empty preview leaves no clickable arrows from an
        // earlier frame.
        arrowY = -1; nextArrowX = -1; prevArrowX = -1;
        if (previewItems.isEmpty()) {
            return;
        }
        // Wraps in both directions, e.g. with 3 items, -1 becomes 2 and 3 becomes 0.
        previewIndex = Math.floorMod(previewIndex, previewItems.size());
        ItemStack stack = previewItems.get(previewIndex);
        int cx = previewX + PREVIEW_W / 2;
        int y = previewY + 6;

        g.pose().pushPose();
        // At 2× scale the icon is 32 pixels, so translating to cx-16 centres it.
        g.pose().translate(cx - 16, y, 0);
        g.pose().scale(2f, 2f, 1f);
        g.renderItem(stack, 0, 0);
        g.pose().popPose();
        if (inside(mouseX, mouseY, cx - 16, y, 32, 32)) {
            hovered = stack;
        }
        // 32-pixel icon plus a 4-pixel gap.
        y += 36;

        // The name takes at most three lines.
        List<FormattedCharSequence> name = font.split(stack.getHoverName(), PREVIEW_W - 8);
        for (int i = 0; i < Math.min(3, name.size()); i++) {
            g.drawCenteredString(font, name.get(i), cx, y, COLOR_HEADING);
            y += font.lineHeight + 1;
        }
        y += 4;

        // The lookup is cached per item type.
        Optional<RecipeView> recipe = recipes.computeIfAbsent(stack.getItem(), this::findRecipe);
        if (recipe.isPresent()) {
            y = renderRecipe(g, recipe.get(), cx, y, mouseX, mouseY);
        } else {
            for (FormattedCharSequence line : font.split(
                    Component.translatable("gui.bribevan.tutorial.no_recipe"), PREVIEW_W - 8)) {
                g.drawCenteredString(font, line, cx, y, COLOR_DIM);
                y += font.lineHeight + 1;
            }
        }

        if (previewItems.size() > 1) {
            arrowY = previewY + previewH - font.lineHeight - 5;
            prevArrowX = previewX + 6;
            nextArrowX = previewX + PREVIEW_W - 6 - font.width(">");
            // The 12×14 box around each arrow glyph matches the one `mouseClicked` tests.
            boolean overPrev = inside(mouseX, mouseY, prevArrowX - 3, arrowY - 3, 12, 14);
            boolean overNext = inside(mouseX, mouseY, nextArrowX - 3, arrowY - 3, 12, 14);
            g.drawString(font, "<", prevArrowX, arrowY, overPrev ? COLOR_SUBHEADING : COLOR_TEXT, false);
            g.drawString(font, ">", nextArrowX, arrowY, overNext ? COLOR_SUBHEADING : COLOR_TEXT, false);
            // The counter is 1-based, e.g. "2/5".
            g.drawCenteredString(font, (previewIndex + 1) + "/" + previewItems.size(), cx, arrowY, COLOR_DIM);
        }
    }

    /** Draws a recipe's 3×3 ingredient grid, cycling each slot's visible item over time, then its result. */
    private int renderRecipe(GuiGraphics g, RecipeView recipe, int cx, int y, int mouseX, int mouseY) {
        g.drawCenteredString(font, Component.translatable("gui.bribevan.tutorial.recipe"), cx, y, COLOR_DIM);
        y += font.lineHeight + 3;
        // A 3×3 grid of 18-pixel slots is 54 wide, so cx-27 centres it, shifted one pixel.
        int gridX = cx - 27 + 1;
        AcStyle.slotGrid(g, gridX, y, 3, 3);
        // Narrow recipes are centred by whole slots, e.g. width 1 gives offset 1; width 2 gives 0
        // by integer division.
        int offsetX = (3 - recipe.width()) / 2;
        long cycle = Util.getMillis() / 1000L; // rotate alternatives every second
        for (int r = 0; r < recipe.height(); r++) {
            for (int c = 0; c < recipe.width(); c++) {
                // Ingredients are row-major, indexed by the recipe's own width.
                Ingredient ingredient = recipe.ingredients().get(r * recipe.width() + c);
                ItemStack[] options = ingredient.getItems();
                if (options.length == 0) {
                    continue;
                }
                // Each slot steps through its alternatives once per second, e.g. 3 options at
                // second 7 shows option 7 % 3 = 1.
                ItemStack shown = options[(int) (cycle % options.length)];
                int sx = gridX + (c + offsetX) * 18;
                int sy = y + r * 18;
                g.renderItem(shown, sx, sy);
                if (inside(mouseX, mouseY, sx, sy, 16, 16)) {
                    hovered = shown;
                }
            }
        }
        // Moves past the three grid rows plus a 3-pixel gap, whatever the recipe height.
        y += 3 * 18 + 3;
        g.drawCenteredString(font, "\u2193", cx, y, COLOR_DIM);
        y += font.lineHeight + 1;
        int rx = cx - 8;
        AcStyle.slotGrid(g, rx, y, 1, 1);
        g.renderItem(recipe.result(), rx, y);
        // Decorations add the result count over the icon.
        g.renderItemDecorations(font, recipe.result(), rx, y);
        if (inside(mouseX, mouseY, rx, y, 16, 16)) {
            hovered = recipe.result();
        }
        // Returns the y below the result slot.
        return y + 18 + 2;
    }

    /**
     * Returns empty when no level is loaded. Otherwise it picks one shaped or shapeless crafting
     * recipe whose result is this item, sorting with a deterministic comparator before taking the
     * first.
     */
    private Optional<RecipeView> findRecipe(Item item) {
        if (this.minecraft == null || this.minecraft.level == null) {
            return Optional.empty();
        }
        RegistryAccess access = this.minecraft.level.registryAccess();
        return this.minecraft.level.getRecipeManager()
                .getAllRecipesFor(RecipeType.CRAFTING).stream()
                .filter(h -> h.value().getResultItem(access).is(item))
                .filter(h -> h.value() instanceof ShapedRecipe || h.value() instanceof ShapelessRecipe)
                // Deterministic pick: this mod's own recipe first, then by id.
                .sorted(Comparator.<RecipeHolder<CraftingRecipe>, Boolean>comparing(h -> !h.id().getNamespace().equals("bribevan"))
                        .thenComparing(h -> h.id().toString()))
                .findFirst()
                .map(h -> toView(h.value(), h.value().getResultItem(access).copy()));
    }

    /**
     * A shaped recipe keeps its own grid. Shapeless ingredients are laid out row-major in up to
     * three columns, e.g. 5 ingredients give width 3, height 2, padded with one empty ingredient
     * to 6.
     */
    private static RecipeView toView(CraftingRecipe recipe, ItemStack result) {
        if (recipe instanceof ShapedRecipe shaped) {
            return new RecipeView(shaped.getWidth(), shaped.getHeight(),
                    List.copyOf(shaped.getIngredients()), result);
        }
        List<Ingredient> ingredients = recipe.getIngredients();
        // Shapeless ingredients beyond nine are not shown.
        int count = Math.min(9, ingredients.size());
        int w = Math.min(3, count);
        int h = (count + 2) / 3;
        List<Ingredient> padded = new ArrayList<>(ingredients.subList(0, count));
        while (padded.size() < w * h) {
            padded.add(Ingredient.EMPTY);
        }
        return new RecipeView(w, h, padded, result);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left button is handled here; everything else goes to the base class.
        if (button == 0) {
            int mx = (int) mouseX;
            int my = (int) mouseY;
            if (inside(mx, my, listX, listY + 2, LIST_W, listH - 4)) {
                // Converts to a row by content offset, e.g. 40 pixels below the inset with no
                // scroll gives row 2. A click anywhere in the list is consumed, even past the last
                // row.
                int row = (my - listY - 2 + listScroll) / ROW_H;
                if (row >= 0 && row < pages.size() && row != selected) {
                    select(row);
                }
                return true;
            }
            // `arrowY` is at least 0 only when the last frame drew the arrows.
            if (arrowY >= 0 && inside(mx, my, prevArrowX - 3, arrowY - 3, 12, 14)) {
                // Can go negative; the next `renderPreview` wraps it.
                previewIndex--;
                return true;
            }
            if (arrowY >= 0 && inside(mx, my, nextArrowX - 3, arrowY - 3, 12, 14)) {
                previewIndex++;
                return true;
            }
            // Clicking an inline item jumps the preview column to that item.
            if (inside(mx, my, textX, textY, textW, textH)) {
                for (ItemHit hit : inlineHits) {
                    if (inside(mx, my, hit.x(), hit.y(), INLINE_ICON, INLINE_ICON)) {
                        // Jumps to the last preview entry of the same item type; if none matches,
                        // the index stays and the click is still consumed.
                        for (int i = 0; i < previewItems.size(); i++) {
                            if (previewItems.get(i).is(hit.item().getItem())) {
                                previewIndex = i;
                            }
                        }
                        return true;
                    }
                }
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // One notch scrolls one list row or three body lines.
        int step = (int) Math.signum(-scrollY);
        // Over the list it scrolls the list; anywhere else it scrolls the body. Both are clamped
        // on the next render.
        if (inside((int) mouseX, (int) mouseY, listX, listY, LIST_W, listH)) {
            listScroll += step * ROW_H;
        } else {
            textScroll += step * LINE_H * 3;
        }
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Key handling applies only with pages loaded; other keys fall through to the base class.
        if (!pages.isEmpty()) {
            if (keyCode == InputConstants.KEY_UP && selected > 0) {
                select(selected - 1);
                return true;
            }
            if (keyCode == InputConstants.KEY_DOWN && selected < pages.size() - 1) {
                select(selected + 1);
                return true;
            }
            if (keyCode == InputConstants.KEY_PAGEDOWN) {
                // Pages by the visible body height less one line, so one line stays in view across
                // the jump.
                textScroll += textH - TEXT_PAD * 2 - LINE_H;
                return true;
            }
            if (keyCode == InputConstants.KEY_PAGEUP) {
                textScroll -= textH - TEXT_PAD * 2 - LINE_H;
                return true;
            }
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * Half-open rectangle test: the right and bottom edges are outside.
     */
    private static boolean inside(int px, int py, int x, int y, int w, int h) {
        return px >= x && px < x + w && py >= y && py < y + h;
    }

    /**
     * Either a text piece (item null) or an inline item piece (text null), with x relative to the
     * body's left edge.
     */
    private record Piece(int x, Component text, ItemStack item, int color) {}
    /**
     * y is relative to the top of the body content; `rule` draws an underline below the line.
     */
    private record Line(int y, List<Piece> pieces, boolean rule) {}
    /**
     * Screen coordinates of an inline icon's top-left corner from the last frame.
     */
    private record ItemHit(int x, int y, ItemStack item) {}
    /**
     * Ingredients are row-major with exactly width × height entries; empty ingredients mark blank
     * slots.
     */
    private record RecipeView(int width, int height, List<Ingredient> ingredients, ItemStack result) {}
}
