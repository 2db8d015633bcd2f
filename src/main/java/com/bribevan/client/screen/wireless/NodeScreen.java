/*
 * A Node configuration screen split into two panels: node art, energy and link count on the left,
 * and settings and network joining on the right. Three text fields feed the name, the password and
 * the join password. Save sends NODE_CONFIGURE, Leave sends NODE_LEAVE, and Join sends NODE_JOIN
 * with the network selected in the EntryList. updateButtons is re-run after init, on each tick and
 * after a list click, so permission and selection changes take effect at once. render adds an
 * energy tooltip after everything else is drawn.
 */
package com.bribevan.client.screen.wireless;

import com.bribevan.block.TechUiLayout;
import com.bribevan.client.screen.AcStyle;
import com.bribevan.energy.EnergyFormat;
import com.bribevan.energy.EnergyMath;
import com.bribevan.network.WirelessActionPayload;
import com.bribevan.wireless.NodeMenu;
import com.bribevan.wireless.WirelessActions;
import com.bribevan.wireless.WirelessUiLayout;
import com.bribevan.wireless.WirelessView;

import java.util.Optional;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

/** Node configuration GUI: name, password and network membership. */
public class NodeScreen extends WirelessScreen<NodeMenu> {
    private static final ResourceLocation ART = ResourceLocation.fromNamespaceAndPath(
            "bribevan", "textures/gui/wireless/ui_node.png");

    /**
     * Seeded from the view in the constructor; after that, only the name field changes it.
     */
    private String name;
    /**
     * The node's own password; it starts empty, and the hint key reads password_keep_hint.
     */
    private String password = "";
    /**
     * Kept separate from password, so that the password for joining a network is never sent as the
     * node's own.
     */
    private String joinPassword = "";
    private EditBox nameBox;
    /**
     * Held so that onEnter can tell the join field apart from the other fields.
     */
    private EditBox joinBox;
    private Button save;
    private Button leave;
    private Button join;
    /**
     * Offset 180 places the list in the right-hand panel.
     */
    private final EntryList networks =
            new EntryList(WirelessUiLayout.NODE_LIST, 180);

    public NodeScreen(NodeMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = 330;
        this.imageHeight = 187;
        this.name = menu.getView().name();
    }

    @Override
    protected void init() {
        super.init();
        nameBox = field(WirelessUiLayout.NODE_NAME_FIELD, 180, 0, name, 32, false,
                "name_hint", s -> name = s);
        field(WirelessUiLayout.NODE_PASSWORD_FIELD, 180, 0, password, 32, true,
                "password_keep_hint", s -> password = s);
        joinBox = field(WirelessUiLayout.NODE_JOIN_PASSWORD_FIELD, 180, 0,
                joinPassword, 32, true, "password_hint", s -> joinPassword = s);
        save = button(WirelessUiLayout.NODE_SAVE_BUTTON, 180, 0,
                Component.translatable("gui.bribevan.wireless.save"), b -> save());
        leave = button(WirelessUiLayout.NODE_LEAVE_BUTTON, 180, 0,
                Component.translatable("gui.bribevan.wireless.node.leave"),
                b -> send(new WirelessActionPayload(
                        WirelessActions.Action.NODE_LEAVE, menu.getPos())));
        join = button(WirelessUiLayout.NODE_JOIN_BUTTON, 180, 0,
                Component.translatable("gui.bribevan.wireless.node.join"), b -> join());
        updateButtons();
    }

    /**
     * Sends the name and password together, with no target position.
     */
    private void save() {
        send(new WirelessActionPayload(
                WirelessActions.Action.NODE_CONFIGURE, menu.getPos(),
                Optional.empty(), name, password));
    }

    /**
     * Joins only when a network row is selected, and passes its position with the join password.
     */
    private void join() {
        BlockPos network = networks.selected();
        if (network != null) {
            send(new WirelessActionPayload(
                    WirelessActions.Action.NODE_JOIN, menu.getPos(),
                    Optional.of(network), joinPassword, ""));
        }
    }

    @Override
    protected void onEnter(EditBox box) {
        // Enter in the join field triggers Join; Enter in any other field triggers Save, each only
        // when its button is active.
        if (box == joinBox) {
            if (join.active) join();
        } else if (save.active) save();
    }

    private void updateButtons() {
        boolean canEdit = menu.getView().canEdit();
        // A blank name such as "   " disables Save, as does lacking edit permission.
        save.active = canEdit && !name.isBlank();
        // Leave depends on the current network's name being non-empty, whereas Join compares
        // against currentPos.
        leave.active = canEdit && !menu.getView().current().isEmpty();
        BlockPos selected = networks.selected();
        // Joining the network the node is already on is disabled.
        join.active = canEdit && selected != null
                && !selected.equals(menu.getView().currentPos().orElse(null));
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        updateButtons();
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // A click handled by the list is consumed, and the buttons are refreshed immediately.
        if (networks.mouseClicked(mouseX, mouseY)) {
            updateButtons();
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // The list gets the scroll first; the screen only sees it if the list did not handle it.
        return networks.mouseScrolled(mouseX, mouseY, scrollY)
                || super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        int x = leftPos;
        int y = topPos;
        WirelessView view = menu.getView();
        AcStyle.begin();
        // The panels are 176 and 150 wide with a 4-pixel gap, filling the 330 imageWidth.
        AcStyle.panel(graphics, BACKGROUND, x, y, 176, imageHeight);
        AcStyle.panel(graphics, BACKGROUND, x + 180, y, 150, imageHeight);

        AcStyle.pushArtSpace(graphics, x, y);
        AcStyle.tint(graphics, 1.0F);
        AcStyle.layer(graphics, ART);
        AcStyle.untint(graphics);
        AcStyle.popSpace(graphics);
        AcStyle.slotGrid(graphics, x + 8, y + 105, 9, 3);
        AcStyle.slotGrid(graphics, x + 8, y + 163, 9, 1);

        TechUiLayout.Rect box = WirelessUiLayout.NODE_CENTER_BOX;
        // Fitted to the box width minus 8 and then centred: x = box.x + w/2 - textWidth/2.
        String shownName = fit(view.name(), box.w() - 8);
        text(graphics, Component.literal(shownName), box.x() + box.w() / 2 - font.width(shownName) / 2,
                box.y() + 5, 0xE6FFFFFF);
        TechUiLayout.Rect bar = WirelessUiLayout.NODE_ENERGY_BAR;
        // The layout rect is shifted by leftPos and topPos to screen coordinates before the bar is
        // drawn.
        AcStyle.energyBar(graphics, new TechUiLayout.Rect(x + bar.x(), y + bar.y(), bar.w(), bar.h()),
                EnergyMath.fill(menu.getEnergy(), menu.getCapacity()));
        // Centred under the box, 4 pixels below the energy bar's bottom edge.
        Component links = Component.translatable("gui.bribevan.wireless.node.links",
                view.load(), view.max());
        text(graphics, links, box.x() + box.w() / 2 - font.width(links) / 2,
                bar.y() + bar.h() + 4, 0x99FFFFFF);

        int sx = 188;
        text(graphics, Component.translatable("gui.bribevan.wireless.name"),
                sx, WirelessUiLayout.NODE_NAME_FIELD.y() + 2, 0xE6FFFFFF);
        text(graphics, Component.translatable("gui.bribevan.wireless.password_short"),
                sx, WirelessUiLayout.NODE_PASSWORD_FIELD.y() + 2, 0xE6FFFFFF);
        fieldFrame(graphics, 180, 0, WirelessUiLayout.NODE_NAME_FIELD);
        fieldFrame(graphics, 180, 0, WirelessUiLayout.NODE_PASSWORD_FIELD);
        TechUiLayout.Rect saveRect = WirelessUiLayout.NODE_SAVE_BUTTON;
        String owner = view.owner().isEmpty() ? "-" : view.owner();
        // Drawn 6 pixels right of the Save button, which sits at offset 180, and fitted to 70 so
        // it stays short.
        text(graphics, Component.literal(fit(Component.translatable(
                        "gui.bribevan.wireless.owner", owner).getString(), 70)),
                180 + saveRect.x() + saveRect.w() + 6, saveRect.y() + 3, 0x99FFFFFF);
        TechUiLayout.Rect leaveRect = WirelessUiLayout.NODE_LEAVE_BUTTON;
        Component network = view.current().isEmpty()
                ? Component.translatable("gui.bribevan.wireless.node.no_network")
                : Component.translatable("gui.bribevan.wireless.node.network", view.current());
        // The width leaveRect.x - 12 ends the text 4 pixels before the Leave button: 188 + (lx -
        // 12) = 180 + lx - 4.
        text(graphics, Component.literal(fit(network.getString(), leaveRect.x() - 12)),
                sx, leaveRect.y() + 3, view.current().isEmpty() ? 0x99FFFFFF : 0xFF9CFFA8);

        text(graphics, Component.translatable("gui.bribevan.wireless.node.in_range"),
                sx, WirelessUiLayout.NODE_LIST.y() - 11, 0xE6FFFFFF);
        // Rows show only the network name on the left, unlike the tiered Node list.
        networks.render(graphics, mouseX, mouseY,
                Component.translatable("gui.bribevan.wireless.node.none_in_range"), new RowText() {
                    @Override
                    public String left(WirelessView.Entry e) {
                        return e.name();
                    }

                    @Override
                    public String right(WirelessView.Entry e) {
                        return e.load() + "/" + e.max() + "  " + e.distance() + "m";
                    }
                });
        text(graphics, Component.translatable("gui.bribevan.wireless.password_short"),
                sx, WirelessUiLayout.NODE_JOIN_PASSWORD_FIELD.y() + 2, 0xE6FFFFFF);
        fieldFrame(graphics, 180, 0, WirelessUiLayout.NODE_JOIN_PASSWORD_FIELD);
        renderResult(graphics, WirelessUiLayout.NODE_MESSAGE);
        AcStyle.end();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The tooltip is drawn after super.render, so it appears above the widgets and slots.
        super.render(graphics, mouseX, mouseY, partialTick);
        TechUiLayout.Rect bar = WirelessUiLayout.NODE_ENERGY_BAR;
        int rx = mouseX - leftPos;
        int ry = mouseY - topPos;
        // The hit test uses panel-relative mouse coordinates, and the bar's hit area is one pixel
        // taller above and below; a bar at y 40 with height 10 reacts for ry 39 through 50.
        if (rx >= bar.x() && rx < bar.x() + bar.w() && ry >= bar.y() - 1 && ry < bar.y() + bar.h() + 1) {
            graphics.renderTooltip(font,
                    Component.literal(EnergyFormat.fraction(menu.getEnergy(), menu.getCapacity())),
                    mouseX, mouseY);
        }
    }
}
