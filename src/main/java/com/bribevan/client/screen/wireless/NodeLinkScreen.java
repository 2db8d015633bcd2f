/*
 * A list of in-range Nodes from which the player links this block to one, or unlinks it. The
 * menu's WirelessView supplies the current link and the list entries, and the EntryList tracks
 * which row is selected. Link sends USER_LINK with the selected Node's position and the typed
 * password. Unlink sends USER_UNLINK with only the menu position. Button states are recomputed
 * after init, on each tick and right after a list click.
 */
package com.bribevan.client.screen.wireless;

import com.bribevan.client.screen.AcStyle;
import com.bribevan.network.WirelessActionPayload;
import com.bribevan.wireless.NodeLinkMenu;
import com.bribevan.wireless.WirelessActions;
import com.bribevan.wireless.WirelessUiLayout;
import com.bribevan.wireless.WirelessView;

import java.util.Optional;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/** Lists in-range Nodes and links to or unlinks from one. */
public class NodeLinkScreen extends WirelessScreen<NodeLinkMenu> {
    // Roman numerals indexed by node tier.
    private static final String[] TIERS = {"", "I", "II", "III"};

    /**
     * Starts empty each time the screen opens and is updated by the password field's callback.
     */
    private String password = "";
    private Button unlink;
    private Button link;
    /**
     * Uses a horizontal offset of 0 because this screen has a single panel, unlike the split Node
     * and Matrix layouts.
     */
    private final EntryList nodes = new EntryList(WirelessUiLayout.LINK_LIST, 0);

    public NodeLinkScreen(NodeLinkMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = 200;
        this.imageHeight = 200;
    }

    @Override
    protected void init() {
        super.init();
        field(WirelessUiLayout.LINK_PASSWORD_FIELD, 0, 0, password, 32, true, "password_hint",
                s -> password = s);
        unlink = button(WirelessUiLayout.LINK_UNLINK_BUTTON, 0, 0,
                Component.translatable("gui.bribevan.wireless.link.unlink"),
                b -> send(new WirelessActionPayload(
                        WirelessActions.Action.USER_UNLINK, menu.getPos())));
        link = button(WirelessUiLayout.LINK_BUTTON, 0, 0,
                Component.translatable("gui.bribevan.wireless.link.link"),
                b -> link());
        updateButtons();
    }

    /**
     * Does nothing when no row is selected, so Enter with an empty selection is harmless.
     */
    private void link() {
        BlockPos node = nodes.selected();
        if (node != null) {
            send(new WirelessActionPayload(
                    WirelessActions.Action.USER_LINK, menu.getPos(),
                    Optional.of(node), password, ""));
        }
    }

    @Override
    protected void onEnter(EditBox box) {
        if (link.active) link();
    }

    private void updateButtons() {
        // Unlink is available only while the view reports a current link position.
        unlink.active = menu.getView().currentPos().isPresent();
        BlockPos selected = nodes.selected();
        // Requires a selection that differs from the current link; re-selecting the Node already
        // linked leaves Link disabled.
        link.active = selected != null && !selected.equals(menu.getView().currentPos().orElse(null));
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        updateButtons();
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // A click handled by the list is consumed, and the buttons are refreshed immediately
        // instead of waiting for the next tick.
        if (nodes.mouseClicked(mouseX, mouseY)) {
            updateButtons();
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // The list gets the scroll first; the screen only sees it if the list did not handle it.
        return nodes.mouseScrolled(mouseX, mouseY, scrollY)
                || super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        WirelessView view = menu.getView();
        AcStyle.begin();
        AcStyle.panel(graphics, BACKGROUND, leftPos, topPos, imageWidth, imageHeight);
        // Fitted to imageWidth - 16 = 184, which leaves an 8-pixel margin on each side.
        text(graphics, Component.literal(fit(title.getString(), imageWidth - 16)), 8, 8, 0xE6FFFFFF);
        Component status;
        if (view.currentPos().isEmpty()) {
            status = Component.translatable("gui.bribevan.wireless.link.not_linked");
        } else {
            BlockPos p = view.currentPos().get();
            // A linked position with no name is shown as "?".
            String name = view.current().isEmpty() ? "?" : view.current();
            status = Component.translatable("gui.bribevan.wireless.link.linked", name,
                    p.getX() + ", " + p.getY() + ", " + p.getZ());
        }
        text(graphics, Component.literal(fit(status.getString(), imageWidth - 16)), 8, 22,
                view.currentPos().isEmpty() ? 0x99FFFFFF : 0xFF9CFFA8);
        text(graphics, Component.translatable("gui.bribevan.wireless.link.in_range",
                20), 8, WirelessUiLayout.LINK_LIST.y() - 11, 0xE6FFFFFF);
        nodes.render(graphics, mouseX, mouseY,
                Component.translatable("gui.bribevan.wireless.link.none_in_range"), new RowText() {
                    @Override
                    public String left(WirelessView.Entry e) {
                        // Tiers are clamped to 0..3 so that the index stays inside TIERS: tier 5
                        // shows "III", and a negative tier shows nothing after the name.
                        return e.name() + " " + TIERS[Math.max(0, Math.min(3, e.tier()))];
                    }

                    @Override
                    public String right(WirelessView.Entry e) {
                        // Reads as load/max, then the distance; for example "2/8  14m".
                        return e.load() + "/" + e.max() + "  " + e.distance() + "m";
                    }
                });
        text(graphics, Component.translatable("gui.bribevan.wireless.password_short"),
                8, WirelessUiLayout.LINK_PASSWORD_FIELD.y() + 2, 0xE6FFFFFF);
        // The frame is drawn with the same 0,0 offset used to place the field in init.
        fieldFrame(graphics, 0, 0, WirelessUiLayout.LINK_PASSWORD_FIELD);
        renderResult(graphics, WirelessUiLayout.LINK_MESSAGE);
        AcStyle.end();
    }
}
