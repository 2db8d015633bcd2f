/*
 * A panel for creating or reconfiguring a matrix network, with live tier statistics. The SSID and
 * password fields write into the ssid and password strings. The apply button and Enter both send a
 * MATRIX_CONFIGURE payload carrying those strings. updateButton runs after init and again on every
 * container tick, re-reading the menu's view so that the button's label and enabled state follow
 * server-side changes. renderBg draws two panels: the art and slot grids on the left, and the
 * stats, fields and result message on the right.
 */
package com.bribevan.client.screen.wireless;

import com.bribevan.client.screen.AcStyle;
import com.bribevan.energy.EnergyFormat;
import com.bribevan.network.WirelessActionPayload;
import com.bribevan.wireless.MatrixBlockEntity;
import com.bribevan.wireless.MatrixMenu;
import com.bribevan.wireless.WirelessActions;
import com.bribevan.wireless.WirelessNetwork;
import com.bribevan.wireless.WirelessUiLayout;

import java.util.Locale;
import java.util.Optional;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

/** Matrix network create/configure panel with tier stats. */
public class MatrixScreen extends WirelessScreen<MatrixMenu> {
    private static final ResourceLocation ART = ResourceLocation.fromNamespaceAndPath(
            "bribevan", "textures/gui/wireless/ui_matrix.png");

    /**
     * Seeded from the view's current name in the constructor, then kept in sync by the SSID
     * field's callback.
     */
    private String ssid;
    /**
     * Always starts empty, so an existing password is never shown back to the user.
     */
    private String password = "";
    private Button apply;

    public MatrixScreen(MatrixMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = 330;
        this.imageHeight = 187;
        // Reads the view once at construction; later changes to the name on the server do not
        // overwrite what the user has typed.
        this.ssid = menu.getView().name();
    }

    @Override
    protected void init() {
        super.init();
        field(WirelessUiLayout.MATRIX_SSID_FIELD, 180, 0, ssid, 32, false,
                "ssid_hint", s -> ssid = s);
        field(WirelessUiLayout.MATRIX_PASSWORD_FIELD, 180, 0, password, 32, true,
                "password_hint", s -> password = s);
        // Created with an empty label because updateButton sets the create or update text right
        // after.
        apply = button(WirelessUiLayout.MATRIX_BUTTON, 180, 0, Component.empty(),
                b -> submit());
        // Must run after apply is assigned, since it dereferences the button.
        updateButton();
    }

    /**
     * Sends no target position; the menu's own position identifies the matrix, and the server
     * decides whether to create or update.
     */
    private void submit() {
        send(new WirelessActionPayload(
                WirelessActions.Action.MATRIX_CONFIGURE, menu.getPos(),
                Optional.empty(), ssid, password));
    }

    @Override
    protected void onEnter(EditBox box) {
        // Enter obeys the same enable rule as the button, so an invalid SSID or missing permission
        // cannot be submitted from the keyboard.
        if (apply.active) submit();
    }

    private void updateButton() {
        apply.setMessage(Component.translatable(
                "gui.bribevan.wireless.matrix." + (menu.hasNetwork() ? "update" : "create")));
        // Enabled only when the view allows editing and the typed SSID passes
        // WirelessNetwork.validSsid.
        apply.active = menu.getView().canEdit() && WirelessNetwork.validSsid(ssid);
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // Re-evaluated every tick because the network state and edit permission arrive through the
        // menu and can change while the screen is open.
        updateButton();
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        int x = leftPos;
        int y = topPos;
        AcStyle.begin();
        // The panels are 176 and 150 wide with a 4-pixel gap at x + 180: 176 + 4 + 150 = 330, the
        // imageWidth.
        AcStyle.panel(graphics, BACKGROUND, x, y, 176, imageHeight);
        AcStyle.panel(graphics, BACKGROUND, x + 180, y, 150, imageHeight);
        AcStyle.pushArtSpace(graphics, x, y);
        AcStyle.tint(graphics, 1.0F);
        AcStyle.layer(graphics, ART);
        AcStyle.untint(graphics);
        AcStyle.popSpace(graphics);
        AcStyle.slotGrid(graphics, x + 8, y + 105, 9, 3);
        AcStyle.slotGrid(graphics, x + 8, y + 163, 9, 1);

        // 188 is 8 pixels inside the right panel, which starts at 180.
        int sx = 188;
        int tier = menu.getWorkingTier();
        text(graphics, title, sx, 7, 0xE6FFFFFF);
        int ly = 22;
        // Tier 0 means the matrix is not working; the message shows the current plate count out of
        // 3 instead of a tier.
        if (tier == 0) {
            text(graphics, Component.translatable("gui.bribevan.wireless.matrix.not_working",
                    menu.getPlateCount(), 3), sx, ly, 0xFFFF8A80);
        } else {
            text(graphics, Component.translatable("gui.bribevan.wireless.matrix.tier", tier),
                    sx, ly, 0xE6FFFFFF);
        }
        ly += 12;
        // At tier 0 every figure is shown as zero without asking MatrixBlockEntity for tier
        // values.
        int capacity = tier == 0 ? 0 : MatrixBlockEntity.capacityFor(tier);
        text(graphics, Component.translatable("gui.bribevan.wireless.matrix.nodes",
                menu.getView().load(), capacity), sx, ly, 0xE6FFFFFF);
        ly += 12;
        text(graphics, Component.translatable("gui.bribevan.wireless.matrix.bandwidth",
                EnergyFormat.format(tier == 0 ? 0L : MatrixBlockEntity.bandwidthFor(tier))), sx, ly, 0xE6FFFFFF);
        ly += 12;
        // Locale.ROOT fixes the decimal point, so a range of 12.5 never renders as 12,5.
        text(graphics, Component.translatable("gui.bribevan.wireless.matrix.range",
                String.format(Locale.ROOT, "%.1f", tier == 0 ? 0.0D : MatrixBlockEntity.rangeFor(tier))),
                sx, ly, 0xE6FFFFFF);
        ly += 12;
        // An empty owner is shown as "-" so the line never ends blank.
        String owner = menu.getView().owner().isEmpty() ? "-" : menu.getView().owner();
        // Fitted to 134 so that the owner line stays inside the 150-wide right panel, starting at
        // offset 8.
        text(graphics, Component.literal(fit(Component.translatable(
                "gui.bribevan.wireless.owner", owner).getString(), 134)),
                sx, ly, 0xE6FFFFFF);

        // Each field label sits 10 pixels above its field.
        text(graphics, Component.translatable("gui.bribevan.wireless.ssid"), sx,
                WirelessUiLayout.MATRIX_SSID_FIELD.y() - 10, 0xE6FFFFFF);
        // Once a network exists, the label switches to the password_keep key.
        text(graphics, Component.translatable(
                "gui.bribevan.wireless." + (menu.hasNetwork() ? "password_keep" : "password")),
                sx, WirelessUiLayout.MATRIX_PASSWORD_FIELD.y() - 10, 0xE6FFFFFF);
        fieldFrame(graphics, 180, 0, WirelessUiLayout.MATRIX_SSID_FIELD);
        fieldFrame(graphics, 180, 0, WirelessUiLayout.MATRIX_PASSWORD_FIELD);
        // Explains why apply stays disabled for users who cannot edit; the note is drawn 22 pixels
        // below the button.
        if (!menu.getView().canEdit()) {
            text(graphics, Component.translatable("gui.bribevan.wireless.owner_only"),
                    sx, WirelessUiLayout.MATRIX_BUTTON.y() + 22, 0x99FFFFFF);
        }
        renderResult(graphics, WirelessUiLayout.MAIN_MESSAGE);
        AcStyle.end();
    }
}
