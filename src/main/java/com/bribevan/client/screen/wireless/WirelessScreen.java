/*
 * Provides a base container screen for the wireless menus. It builds borderless text fields and
 * buttons at layout rects measured from the screen's top-left corner, and draws framed device
 * lists and timed result messages. Keyboard input goes to whichever tracked field has focus.
 * renderResult compares the menu's result serial with the last one it saw, and starts a fixed
 * display window each time that serial changes. EntryList reads the menu's view on every render
 * and click, so its selection and scroll follow the current entries. Actions reach the server only
 * through send.
 */
package com.bribevan.client.screen.wireless;

import com.bribevan.block.TechUiLayout;
import com.bribevan.client.screen.AcStyle;
import com.bribevan.network.WirelessActionPayload;
import com.bribevan.wireless.WirelessMenu;
import com.bribevan.wireless.WirelessResult;
import com.bribevan.wireless.WirelessUiLayout;
import com.bribevan.wireless.WirelessView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Base screen for the wireless menus: text fields, buttons, a device list and result messages,
 * all placed by layout rects. Subclasses place their widgets and send a
 * {@code WirelessActionPayload} for their actions.
 */
public abstract class WirelessScreen<M extends WirelessMenu> extends AbstractContainerScreen<M> {
    protected static final ResourceLocation BACKGROUND = ResourceLocation.fromNamespaceAndPath(
            "bribevan", "textures/gui/imag_fusor/background.png");
    /**
     * Prefix for translation keys; the hint key passed to field is appended to it.
     */
    protected static final String LANG = "gui.bribevan.wireless.";
    protected static final int OK_COLOR = -6488152;
    protected static final int ERROR_COLOR = -30080;
    protected static final int DIM = -1711276033;
    /**
     * How long a result message stays visible after its serial changes, in milliseconds.
     */
    private static final long MESSAGE_MS = 6000L;

    /**
     * Every EditBox made by field, in creation order; keyPressed cycles focus in this order.
     */
    private final List<EditBox> fields = new ArrayList<>();
    /**
     * Starting at the menu's current serial in the constructor means a result that existed before
     * the screen opened is not shown.
     */
    private int seenSerial;
    /**
     * Util.getMillis deadline after which renderResult hides the message.
     */
    private long messageUntil;

    protected WirelessScreen(M menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.seenSerial = menu.getResultSerial();
    }

    @Override
    protected void init() {
        // Clears the tracked boxes so that boxes from an earlier init, such as after a resize, are
        // not kept alongside new ones.
        this.fields.clear();
        super.init();
    }

    /**
     * Insets the box 3 px from the left and 2 px from the top of rect r, shifted by (ox, oy). A
     * rect at (10,20) sized 80x14 with zero offsets gives a 74x11 box at leftPos+13, topPos+22.
     * The box is added as a widget and tracked for focus handling.
     */
    protected EditBox field(TechUiLayout.Rect r, int ox, int oy, String value, int maxLength,
                            boolean password, String hintKey, Consumer<String> responder) {
        EditBox box = new EditBox(this.font, this.leftPos + ox + r.x() + 3,
                this.topPos + oy + r.y() + 2, r.w() - 6, r.h() - 3,
                Component.translatable(LANG + hintKey));
        box.setBordered(false);
        // The maximum length is set before the value, so an initial value longer than maxLength is
        // cut to fit.
        box.setMaxLength(maxLength);
        box.setValue(value);
        box.setTextColor(0xFFFFFF);
        box.setHint(Component.translatable(LANG + hintKey)
                .withStyle(s -> s.withColor(0x808890)));
        // The formatter only changes what is drawn, one asterisk per character; getValue still
        // returns the real text.
        if (password) {
            box.setFormatter((text, offset) -> FormattedCharSequence
                    .forward("*".repeat(text.length()), Style.EMPTY));
        }
        box.setResponder(responder);
        fields.add(addRenderableWidget(box));
        return box;
    }

    /**
     * Places a vanilla button exactly on rect r, shifted by (ox, oy); unlike field, it has no
     * inset and is not tracked for focus cycling.
     */
    protected Button button(TechUiLayout.Rect r, int ox, int oy, Component label, Button.OnPress onPress) {
        return addRenderableWidget(Button.builder(label, onPress)
                .bounds(this.leftPos + ox + r.x(), this.topPos + oy + r.y(), r.w(), r.h())
                .build());
    }

    protected static void send(com.bribevan.network.WirelessActionPayload payload) {
        PacketDistributor.sendToServer(payload);
    }

    /** Dark fill with a frame around a widget rect. */
    protected void fieldFrame(GuiGraphics graphics, int ox, int oy, TechUiLayout.Rect r) {
        int x = this.leftPos + ox + r.x();
        int y = this.topPos + oy + r.y();
        // The translucent fill is drawn before the frame so the frame lines stay on top.
        graphics.fill(x, y, x + r.w(), y + r.h(), 0x50000000);
        AcStyle.frame(graphics, x, y, r.w(), r.h());
    }

    /**
     * Draws unshadowed text at coordinates relative to the screen's top-left corner.
     */
    protected void text(GuiGraphics graphics, Component text, int x, int y, int color) {
        graphics.drawString(this.font, text, this.leftPos + x, this.topPos + y, color, false);
    }

    /** Truncates {@code text} with an ellipsis so it fits {@code width} pixels. */
    protected String fit(String text, int width) {
        if (this.font.width(text) <= width) {
            return text;
        }
        // Keeps the widest prefix that fits the width minus the ellipsis width, e.g. 41 px of text
        // for width 50 with a 9 px ellipsis. The clamp at 0 makes a very narrow width yield just
        // the ellipsis.
        return this.font.plainSubstrByWidth(text, Math.max(0, width - this.font.width("...")))
                + "...";
    }

    /** Shows the last result (wrapped, colored) for a few seconds after it changes. */
    protected void renderResult(GuiGraphics graphics, TechUiLayout.Rect r) {
        // A changed serial means a new result arrived, even one with the same message, so the
        // display window restarts from now.
        if (menu.getResultSerial() != seenSerial) {
            seenSerial = menu.getResultSerial();
            messageUntil = Util.getMillis() + MESSAGE_MS;
        }
        WirelessResult result = menu.getLastResult();
        if (result == null || Util.getMillis() > messageUntil) {
            return;
        }
        // Lines are wrapped to r.w(), and each further line moves down by lineHeight + 1.
        int y = this.topPos + r.y();
        for (FormattedCharSequence line : this.font.split(result.message(), r.w())) {
            // Stops before any line whose bottom would pass the rect's bottom by more than one
            // pixel, so long messages are clipped.
            if (y + this.font.lineHeight > this.topPos + r.y() + r.h() + 1) {
                break;
            }
            graphics.drawString(this.font, line, this.leftPos + r.x(), y,
                    result.ok() ? OK_COLOR : ERROR_COLOR, false);
            y += this.font.lineHeight + 1;
        }
    }

    /** A scrollable, selectable list of devices in a frame, painted from the menu's view. */
    protected final class EntryList {
        private final TechUiLayout.Rect rect;
        /**
         * Horizontal offset added to rect.x(); the list has no vertical offset.
         */
        private final int ox;
        /**
         * Index of the first visible row; render clamps it on every frame, so scrolling past
         * either end is undone.
         */
        private int scroll;
        /**
         * Position of the last clicked entry, kept even after that entry leaves the view.
         */
        private BlockPos selected;

        EntryList(TechUiLayout.Rect rect, int ox) {
            this.rect = rect;
            this.ox = ox;
        }

        /**
         * Returns the stored position only while the view still contains an entry at it, otherwise
         * null. The stored value is untouched, so the selection returns if the entry reappears.
         */
        BlockPos selected() {
            List<WirelessView.Entry> entries = menu.getView().entries();
            for (WirelessView.Entry e : entries) {
                if (e.pos().equals(selected)) {
                    return selected;
                }
            }
            return null;
        }

        void render(GuiGraphics graphics, int mouseX, int mouseY, Component empty, RowText rowText) {
            int x = WirelessScreen.this.leftPos + ox + rect.x();
            int y = WirelessScreen.this.topPos + rect.y();
            graphics.fill(x, y, x + rect.w(), y + rect.h(), 0x50000000);
            AcStyle.frame(graphics, x - 1, y - 1, rect.w() + 2, rect.h() + 2);
            List<WirelessView.Entry> entries = menu.getView().entries();
            int rows = WirelessUiLayout.rows(rect);
            // Clamps scroll to the range 0 to size - rows; the outer max covers lists shorter than
            // the view, e.g. 3 entries in 5 rows give 0.
            scroll = Math.max(0, Math.min(scroll, entries.size() - rows));
            if (entries.isEmpty()) {
                graphics.drawString(WirelessScreen.this.font, empty, x + 3, y + 2, DIM, false);
                return;
            }
            // The view's current position, if any, gets a "> " prefix and OK_COLOR.
            BlockPos current = menu.getView().currentPos().orElse(null);
            for (int i = 0; i < rows && scroll + i < entries.size(); i++) {
                WirelessView.Entry e = entries.get(scroll + i);
                int ry = y + i * 12;
                boolean hover = mouseX >= x && mouseX < x + rect.w()
                        && mouseY >= ry && mouseY < ry + 12;
                // On the selected row, the selection highlight replaces the hover highlight.
                if (e.pos().equals(selected)) {
                    graphics.fill(x, ry, x + rect.w(), ry + 12, 0x5596D2FF);
                } else if (hover) {
                    graphics.fill(x, ry, x + rect.w(), ry + 12, 0x30FFFFFF);
                }
                String right = rowText.right(e);
                int rightW = WirelessScreen.this.font.width(right);
                // The right text keeps its full width; the left text is trimmed to the remaining
                // width minus 10 px of padding.
                String left = fit((e.pos().equals(current) ? "> " : "") + rowText.left(e), rect.w() - rightW - 10);
                graphics.drawString(WirelessScreen.this.font, left, x + 3, ry + 2,
                        e.pos().equals(current) ? OK_COLOR : 0xFFFFFFFF, false);
                graphics.drawString(WirelessScreen.this.font, right, x + rect.w() - rightW - 3, ry + 2,
                        DIM, false);
            }
            if (entries.size() > rows) {
                // The thumb height is proportional to rows over entries, at least 4 px. With
                // rect.h() 60, 5 rows and 20 entries, barH is 15, and scroll 15 puts the thumb at
                // y + 45.
                int barH = Math.max(4, rect.h() * rows / entries.size());
                int barY = y + (rect.h() - barH) * scroll / Math.max(1, entries.size() - rows);
                graphics.fill(x + rect.w() - 2, barY, x + rect.w(), barY + barH, 0xAAD6F2FF);
            }
        }

        /**
         * Returns true for any click inside the rect, even below the last entry; only a row
         * holding an entry changes the selection.
         */
        boolean mouseClicked(double mouseX, double mouseY) {
            int x = WirelessScreen.this.leftPos + ox + rect.x();
            int y = WirelessScreen.this.topPos + rect.y();
            if (mouseX < x || mouseX >= x + rect.w() || mouseY < y || mouseY >= y + rect.h()) {
                return false;
            }
            // The cast applies before the division, so the index is whole 12 px rows plus scroll;
            // a click at y+30 with scroll 2 picks entry 4.
            int index = scroll + (int) (mouseY - y) / 12;
            List<WirelessView.Entry> entries = menu.getView().entries();
            if (index >= 0 && index < entries.size()) {
                selected = entries.get(index).pos();
            }
            return true;
        }

        boolean mouseScrolled(double mouseX, double mouseY, double delta) {
            int x = WirelessScreen.this.leftPos + ox + rect.x();
            int y = WirelessScreen.this.topPos + rect.y();
            if (mouseX < x || mouseX >= x + rect.w() || mouseY < y || mouseY >= y + rect.h()) {
                return false;
            }
            // Moves one row per event whatever delta's size; positive delta lowers scroll, and
            // render clamps the result.
            scroll -= (int) Math.signum(delta);
            return true;
        }
    }

    /** Left/right cell texts of an {@link EntryList} row. */
    protected interface RowText {
        String left(WirelessView.Entry entry);

        String right(WirelessView.Entry entry);
    }

    /**
     * Returns the first tracked field that is focused and accepts input, or null.
     */
    private EditBox focusedField() {
        for (EditBox box : fields) {
            if (box.isFocused() && box.canConsumeInput()) {
                return box;
            }
        }
        return null;
    }

    /**
     * Called from keyPressed for key codes 257 and 335 while box is focused.
     */
    protected abstract void onEnter(EditBox box);

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        EditBox box = focusedField();
        // Key 256, or any key with no field focused, gets the container screen's default handling.
        // Every other key stays with the field, so keys bound to screen actions do nothing while
        // typing.
        if (box == null || keyCode == 256) {
            return super.keyPressed(keyCode, scanCode, modifiers);
        }
        if (keyCode == 257 || keyCode == 335) {
            onEnter(box);
            return true;
        }
        if (keyCode == 258) {
            // Wraps from the last tracked field back to the first; e.g. from the third of three
            // fields to the first.
            int next = (fields.indexOf(box) + 1) % fields.size();
            box.setFocused(false);
            setFocused(fields.get(next));
            return true;
        }
        box.keyPressed(keyCode, scanCode, modifiers);
        return true;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Unfocuses every field the click is not over, before the normal handling runs, so
        // clicking elsewhere ends typing.
        for (EditBox box : fields) {
            if (!box.isMouseOver(mouseX, mouseY)) {
                box.setFocused(false);
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        // Tooltips are drawn after the rest of the screen so they sit on top.
        renderTooltip(graphics, mouseX, mouseY);
    }
}
