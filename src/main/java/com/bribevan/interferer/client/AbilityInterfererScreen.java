/*
 * Draws the Ability Interferer's container window and turns clicks and keys into
 * InterfererActionPayload packets sent to the server. The menu supplies synced state (enabled
 * flag, range, energy, status, last action result), and the whitelist is read directly from the
 * client-side block entity at the menu's position. Every edit is a request: buttons only send
 * actions, and the screen changes only when the menu or block entity reports new state. Button
 * enablement is recomputed each container tick from canEdit(), so permission changes show up
 * without reopening the screen.
 */
package com.bribevan.interferer.client;

import com.bribevan.block.TechUiLayout;
import com.bribevan.client.screen.AcStyle;
import com.bribevan.energy.EnergyFormat;
import com.bribevan.energy.EnergyMath;
import com.bribevan.interferer.AbilityInterfererBlockEntity;
import com.bribevan.interferer.AbilityInterfererMenu;
import com.bribevan.interferer.InterfererActions;
import com.bribevan.interferer.InterfererRules;
import com.bribevan.network.InterfererActionPayload;

import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

/** The Ability Interferer's window, drawn in the shared tech-panel style. */
public class AbilityInterfererScreen extends AbstractContainerScreen<AbilityInterfererMenu> {

    private static final ResourceLocation BACKGROUND =
            ResourceLocation.fromNamespaceAndPath("bribevan", "textures/gui/imag_fusor/background.png");
    private static final ResourceLocation ART =
            ResourceLocation.fromNamespaceAndPath("bribevan", "textures/gui/interferer/ui_interfere.png");

    private static final String LANG = "gui.bribevan.ability_interferer.";
    private static final int TEXT_X = 30;

    // UI layout geometry. Hit-tested and rendered from the same constants so the visual
    // and clickable region never drift.
    private static final int STATUS_Y = 8;
    private static final TechUiLayout.Rect TOGGLE = new TechUiLayout.Rect(124, 4, 46, 14);
    private static final int RANGE_Y = 22;
    private static final TechUiLayout.Rect MINUS = new TechUiLayout.Rect(78, 20, 14, 12);
    private static final TechUiLayout.Rect PLUS = new TechUiLayout.Rect(112, 20, 14, 12);
    private static final TechUiLayout.Rect ENERGY_BAR = new TechUiLayout.Rect(30, 36, 100, 5);
    private static final int COST_Y = 45;
    private static final TechUiLayout.Rect NAME_FIELD = new TechUiLayout.Rect(30, 64, 96, 12);
    private static final TechUiLayout.Rect ADD = new TechUiLayout.Rect(130, 63, 38, 14);
    private static final TechUiLayout.Rect LIST = new TechUiLayout.Rect(8, 82, 160, 66);
    private static final int ROW_H = 11;
    private static final int MESSAGE_Y = 151;
    private static final int REMOVE_W = 10;

    private static final int OK_COLOR = 0xFF9CFFA8;
    private static final int ERROR_COLOR = 0xFFFF8A80;
    private static final int DIM = 0x99FFFFFF;
    private static final long MESSAGE_MS = 5000;

    /**
     * Widgets are rebuilt on every init() call, so these references are reassigned each time and
     * stay valid only after the first init().
     */
    private EditBox nameBox;
    private Button toggle;
    private Button minus;
    private Button plus;
    private Button add;
    /**
     * Holds the typed name outside the EditBox so the text survives init() rebuilding the widgets;
     * the responder below keeps it in sync.
     */
    private String pendingName = "";
    /**
     * Index of the first visible whitelist row. Scrolling may push it out of range; renderList
     * clamps it back to 0..entries-rows each frame.
     */
    private int scroll;
    /**
     * Starts at the menu's current serial so a result produced before the screen opened is never
     * shown as new.
     */
    private int seenSerial;
    private long messageUntil;

    public AbilityInterfererScreen(AbilityInterfererMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = 176;
        this.imageHeight = 187;
        this.seenSerial = menu.getResultSerial();
    }

    /**
     * Looked up again on every call, so this yields null while the chunk is not loaded or if the
     * block at the position is no longer an interferer.
     */
    private AbilityInterfererBlockEntity blockEntity() {
        return minecraft != null && minecraft.level != null
                && minecraft.level.getBlockEntity(menu.getPos()) instanceof AbilityInterfererBlockEntity be
                ? be
                : null;
    }

    private boolean canEdit() {
        AbilityInterfererBlockEntity be = blockEntity();
        // Editing requires both a loaded block entity and a local player; whether that player may
        // edit is left to the block entity's rule.
        return be != null && minecraft.player != null && be.canEdit(minecraft.player);
    }

    @Override
    protected void init() {
        super.init();

        toggle = button(TOGGLE, Component.empty(),
                b -> send(InterfererActions.Action.SET_ENABLED, menu.isEnabled() ? 0 : 1, ""));
        minus = button(MINUS, Component.literal("-"), b -> changeRange(-1));
        plus = button(PLUS, Component.literal("+"), b -> changeRange(1));

        nameBox = new EditBox(font, leftPos + NAME_FIELD.x() + 3, topPos + NAME_FIELD.y() + 2,
                NAME_FIELD.w() - 6, NAME_FIELD.h() - 3, Component.translatable(LANG + "name_hint"));
        nameBox.setBordered(false);
        nameBox.setMaxLength(16);
        nameBox.setValue(pendingName);
        nameBox.setTextColor(0xFFFFFF);
        nameBox.setHint(Component.translatable(LANG + "name_hint")
                .withStyle(style -> style.withColor(0x808890)));
        nameBox.setResponder(value -> pendingName = value);
        addRenderableWidget(nameBox);

        add = button(ADD, Component.translatable(LANG + "add"), b -> addName());

        updateButtons();
    }

    private Button button(TechUiLayout.Rect r, Component label, Button.OnPress onPress) {
        return addRenderableWidget(Button.builder(label, onPress)
                .bounds(leftPos + r.x(), topPos + r.y(), r.w(), r.h()).build());
    }

    private void send(InterfererActions.Action action, int value, String name) {
        PacketDistributor.sendToServer(new InterfererActionPayload(menu.getPos(), action, value, name));
    }

    /**
     * Shift makes the step 10, so pressing minus at 50 asks for 40. The target is passed through
     * InterfererRules.clampRange, and no packet is sent when the result equals the current range.
     */
    private void changeRange(int sign) {
        int step = Screen.hasShiftDown() ? 10 : 1;
        int target = InterfererRules.clampRange(menu.getRange() + sign * step);
        if (target != menu.getRange()) {
            send(InterfererActions.Action.SET_RANGE, target, "");
        }
    }

    private void addName() {
        // The name is trimmed before validation, and the box is cleared only when a request was
        // actually sent.
        String name = pendingName.trim();
        if (InterfererRules.validName(name)) {
            send(InterfererActions.Action.ADD, 0, name);
            nameBox.setValue("");
        }
    }

    private void updateButtons() {
        boolean edit = canEdit();
        toggle.active = edit;
        toggle.setMessage(Component.translatable(LANG + (menu.isEnabled() ? "on" : "off")));
        // Minus disables at 10 or below and plus at 100 or above, so the buttons grey out at the
        // ends of the range.
        minus.active = edit && menu.getRange() > 10;
        plus.active = edit && menu.getRange() < 100;
        nameBox.setEditable(edit);
        // Add is enabled only when the trimmed pending name passes the same check that addName
        // applies.
        add.active = edit && InterfererRules.validName(pendingName.trim());
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        updateButtons();
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // While the name box has focus, it receives every key except the ones handled here, so the
        // container screen's own key handling never sees typing.
        if (nameBox.isFocused() && nameBox.canConsumeInput()) {
            if (keyCode == 256) {
                return super.keyPressed(keyCode, scanCode, modifiers); // Escape closes
            }
            // Either of these keys submits the name when Add is enabled, and the key press is
            // consumed even when nothing is sent.
            if (keyCode == 257 || keyCode == 335) {
                if (add.active) {
                    addName();
                }
                return true;
            }
            nameBox.keyPressed(keyCode, scanCode, modifiers);
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Any click outside the name box drops its focus, which returns key handling to the
        // screen.
        if (!nameBox.isMouseOver(mouseX, mouseY)) {
            nameBox.setFocused(false);
        }
        int removed = removeIndexAt(mouseX, mouseY);
        // The removal request carries the entry's name rather than its row index, read from a
        // fresh copy of the whitelist.
        if (removed >= 0 && canEdit()) {
            List<AbilityInterfererBlockEntity.WhitelistEntry> entries = entries();
            send(InterfererActions.Action.REMOVE, 0, entries.get(removed).name());
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        int x = leftPos + LIST.x();
        int y = topPos + LIST.y();
        if (mouseX >= x && mouseX < x + LIST.w() && mouseY >= y && mouseY < y + LIST.h()) {
            // Scrolling up (positive scrollY) lowers the first visible row by one, whatever the
            // wheel's magnitude.
            scroll -= (int) Math.signum(scrollY);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    private List<AbilityInterfererBlockEntity.WhitelistEntry> entries() {
        AbilityInterfererBlockEntity be = blockEntity();
        return be == null ? List.of() : be.getWhitelist();
    }

    private int rows() {
        // With a 66 px list and 11 px rows this gives 6 visible rows.
        return LIST.h() / ROW_H;
    }

    /**
     * Hit-tests the narrow remove column at the list's right edge (10 px wide, 4 px in from the
     * border). For example, with scroll 3, a click 25 px below the list top gives 3 + 25/11 = 5.
     * Returns -1 outside the column, below the last visible row, or past the end of the list.
     */
    private int removeIndexAt(double mouseX, double mouseY) {
        int x = leftPos + LIST.x() + LIST.w() - REMOVE_W - 4;
        int y = topPos + LIST.y();
        if (mouseX < x || mouseX >= x + REMOVE_W || mouseY < y || mouseY >= y + rows() * ROW_H) {
            return -1;
        }
        int index = scroll + (int) (mouseY - y) / ROW_H;
        return index >= 0 && index < entries().size() ? index : -1;
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        int x = leftPos;
        int y = topPos;

        // Background and art are drawn between push/pop of the art space, and all text is drawn
        // before AcStyle.end(), so everything shares the style state opened here.
        AcStyle.begin();
        AcStyle.panel(graphics, BACKGROUND, x, y, imageWidth, imageHeight);
        AcStyle.pushArtSpace(graphics, x, y);
        AcStyle.tint(graphics, 1F);
        AcStyle.layer(graphics, ART);
        AcStyle.untint(graphics);
        AcStyle.popSpace(graphics);

        // ── text + widget content, over the art ────────────────────────────────────
        AbilityInterfererBlockEntity.Status status = menu.getStatus();
        int statusColor = switch (status) {
            case ACTIVE -> OK_COLOR;
            case NO_ENERGY -> ERROR_COLOR;
            case OFF -> DIM;
        };
        text(graphics, Component.translatable(LANG + "status." + status.key()), TEXT_X, STATUS_Y, statusColor);

        text(graphics, Component.translatable(LANG + "range"), TEXT_X, RANGE_Y, 0xE6FFFFFF);
        String range = String.valueOf(menu.getRange());
        // (78 + 14 + 112) / 2 = 102, the midpoint between minus's right edge and plus's left edge,
        // where the range number is centred.
        int mid = (MINUS.x() + MINUS.w() + PLUS.x()) / 2;
        text(graphics, Component.literal(range), mid - font.width(range) / 2, RANGE_Y, 0xE6FFFFFF);

        AcStyle.energyBar(graphics,
                new TechUiLayout.Rect(x + ENERGY_BAR.x(), y + ENERGY_BAR.y(), ENERGY_BAR.w(), ENERGY_BAR.h()),
                EnergyMath.fill(menu.getEnergy(), 10000));
        text(graphics, Component.translatable(LANG + "cost",
                EnergyFormat.number(InterfererRules.costPerSecond(menu.getRange()))), TEXT_X, COST_Y, DIM);

        // Backdrop and frame behind the borderless name field.
        int fx = x + NAME_FIELD.x();
        int fy = y + NAME_FIELD.y();
        graphics.fill(fx, fy, fx + NAME_FIELD.w(), fy + NAME_FIELD.h(), 0x50000000);
        AcStyle.frame(graphics, fx, fy, NAME_FIELD.w(), NAME_FIELD.h());

        renderList(graphics, mouseX, mouseY);
        renderResult(graphics);
        AcStyle.end();
    }

    private void renderList(GuiGraphics graphics, int mouseX, int mouseY) {
        int x = leftPos + LIST.x();
        int y = topPos + LIST.y();
        graphics.fill(x, y, x + LIST.w(), y + LIST.h(), 0x50000000);
        AcStyle.frame(graphics, x - 1, y - 1, LIST.w() + 2, LIST.h() + 2);

        List<AbilityInterfererBlockEntity.WhitelistEntry> entries = entries();
        int rows = rows();
        // Clamped here because scrolling is unbounded. With 4 entries and 6 rows, size - rows is
        // -2, so scroll becomes 0.
        scroll = Math.max(0, Math.min(scroll, entries.size() - rows));
        if (entries.isEmpty()) {
            graphics.drawString(font, Component.translatable(LANG + "empty"), x + 3, y + 2, DIM, false);
            return;
        }

        AbilityInterfererBlockEntity be = blockEntity();
        boolean edit = canEdit();
        // The hovered index is computed only when editing is allowed, so the remove marks never
        // highlight for someone who cannot edit.
        int hovered = edit ? removeIndexAt(mouseX, mouseY) : -1;
        for (int i = 0; i < rows && scroll + i < entries.size(); i++) {
            AbilityInterfererBlockEntity.WhitelistEntry e = entries.get(scroll + i);
            int ry = y + i * ROW_H;
            String name = e.name();
            // Appends the owner tag only when the entry's UUID matches the block's owner. Entries
            // without a UUID are drawn dimmed.
            if (be != null && e.uuid() != null && e.uuid().equals(be.getOwner())) {
                name += " " + Component.translatable(LANG + "owner_tag").getString();
            }
            graphics.drawString(font, name, x + 3, ry + 2, e.uuid() == null ? DIM : 0xFFFFFFFF, false);
            if (edit) {
                int rx = x + LIST.w() - REMOVE_W - 4;
                graphics.drawString(font, "x", rx + 2, ry + 2,
                        scroll + i == hovered ? ERROR_COLOR : DIM, false);
            }
        }
        if (entries.size() > rows) {
            // The thumb's height is proportional to the visible share, with a minimum of 4 px.
            // With 12 entries, 66*6/12 = 33 px; at the maximum scroll of 6 it sits at y +
            // (66-33)*6/6 = y + 33, flush with the bottom.
            int barH = Math.max(4, LIST.h() * rows / entries.size());
            int barY = y + (LIST.h() - barH) * scroll / Math.max(1, entries.size() - rows);
            graphics.fill(x + LIST.w() - 2, barY, x + LIST.w(), barY + barH, 0xAAD6F2FF);
        }
    }

    private void renderResult(GuiGraphics graphics) {
        // A change in the result serial restarts the five-second display window, so repeated
        // identical failures still reappear.
        if (menu.getResultSerial() != seenSerial) {
            seenSerial = menu.getResultSerial();
            messageUntil = Util.getMillis() + MESSAGE_MS;
        }
        InterfererActions.Result result = menu.getLastResult();
        // Only failed results are shown; successful actions produce no message here.
        if (result != null && !result.ok() && Util.getMillis() <= messageUntil) {
            text(graphics, result.message(), LIST.x(), MESSAGE_Y, ERROR_COLOR);
        }
    }

    private void text(GuiGraphics graphics, Component text, int x, int y, int color) {
        // Coordinates are relative to the panel origin; leftPos and topPos are added here.
        graphics.drawString(font, text, leftPos + x, topPos + y, color, false);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        renderTooltip(graphics, mouseX, mouseY);

        int rx = mouseX - leftPos;
        int ry = mouseY - topPos;
        // Hover detection for the energy bar includes 1 px of slack above and below the 5 px bar.
        if (rx >= ENERGY_BAR.x() && rx < ENERGY_BAR.x() + ENERGY_BAR.w()
                && ry >= ENERGY_BAR.y() - 1 && ry < ENERGY_BAR.y() + ENERGY_BAR.h() + 1) {
            graphics.renderTooltip(font, Component.literal(EnergyFormat.fraction(
                    menu.getEnergy(), 10000L)), mouseX, mouseY);
        } else if (rx >= 141 && rx < 157
                && ry >= 25 && ry < 41
                && menu.getCarried().isEmpty() && !menu.slots.get(0).hasItem()) {
            // Hint over the empty battery slot
            graphics.renderTooltip(font, Component.translatable(LANG + "battery"), mouseX, mouseY);
        } else if ((minus.isHovered() || plus.isHovered()) && (minus.active || plus.active)) {
            graphics.renderTooltip(font, Component.translatable(LANG + "range_hint"), mouseX, mouseY);
        }
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {}
}
