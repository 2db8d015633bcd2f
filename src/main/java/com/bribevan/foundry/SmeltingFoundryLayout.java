package com.bribevan.foundry;

import com.bribevan.block.TechUiLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Pure pixel map for the Smelting Foundry GUI (176x218). Shared by {@link SmeltingFoundryMenu}
 * and the screen.
 */
public final class SmeltingFoundryLayout {
    private SmeltingFoundryLayout() {}

    // --- canvas size ---
    public static final int WIDTH = 176;
    /**
     * Holds the 3x9 outputs plus the inventory: the hotbar at y 196 ends at 214.
     */
    public static final int HEIGHT = 218;

    /** Standard slot pitch. */
    public static final int PITCH = 18;
    /** Standard grid start column. */
    public static final int GRID_X = 8;

    /** Machine panel in the top-left corner. */
    public static final TechUiLayout.Rect MACHINE = new TechUiLayout.Rect(8, 6, 32, 32);

    /** Furnace face panel: the 22x16 face texture drawn at 2x to 44x32. */
    public static final TechUiLayout.Rect FACE = new TechUiLayout.Rect(46, 6, 44, 32);
    /** Native face-texture dimensions. */
    public static final int FACE_TEX_W = 22;
    /**
     * Drawn at 2x, so 22x16 becomes the 44x32 FACE panel.
     */
    public static final int FACE_TEX_H = 16;

    /** Battery slot, top right. */
    public static final int BATTERY_X = 152;
    /**
     * Equals slotX(8), so the battery sits directly above the last input column.
     */
    public static final int BATTERY_Y = 8;

    /** Energy bar, to the right of the furnace face. */
    public static final TechUiLayout.Rect ENERGY_BAR = new TechUiLayout.Rect(98, 13, 46, 6);
    /** Status line, drawn under the energy bar and to the right of the face. */
    public static final int STATUS_X = 98;
    public static final int STATUS_Y = 28;

    /** Inputs row (1 row of 9). */
    public static final int INPUT_Y = 44;
    /** Center-aligned progress arrow, between inputs and outputs. */
    public static final TechUiLayout.Rect ARROW = new TechUiLayout.Rect(80, 64, 16, 10);
    /** Outputs grid (3 rows of 9). */
    public static final int OUTPUT_Y = 78;

    /** Player inventory rows. */
    public static final int INV_Y = 138;
    public static final int HOTBAR_Y = 196;

    /** Slot origin (top-left corner of the 16px slot inside its 18px enclosure). */
    public static int slotX(int col) {
        // For example, column 8 gives 8 + 8 * 18 = 152.
        return GRID_X + col * PITCH;
    }

    public static int inputY() {
        return INPUT_Y;
    }

    public static int outputY(int row) {
        // Rows land at 78, 96 and 114; the last ends at 132, above INV_Y.
        return OUTPUT_Y + row * PITCH;
    }

    public static int playerY(int row) {
        // Rows 0-2 sit at 138, 156 and 174. Row 3 is the hotbar at 196, leaving a 4px gap after
        // the last main row.
        return row < 3 ? INV_Y + row * PITCH : HOTBAR_Y;
    }

    /** All machine slot origins, in order: inputs, outputs, battery. Used by {@link SmeltingFoundryMenu}. */
    public static List<int[]> machineSlots() {
        // Order must match slot indices 0-36, because the menu reads entry i for slot i.
        List<int[]> out = new ArrayList<>();
        for (int c = 0; c < SmeltingFoundryBlockEntity.INPUTS; c++) out.add(new int[]{slotX(c), inputY()});
        for (int r = 0; r < 3; r++) for (int c = 0; c < 9; c++) out.add(new int[]{slotX(c), outputY(r)});
        out.add(new int[]{BATTERY_X, BATTERY_Y});
        return out;
    }

    public static List<int[]> playerSlots() {
        List<int[]> out = new ArrayList<>();
        // 36 entries in row-major order; row 3 is the hotbar.
        for (int r = 0; r < 4; r++) for (int c = 0; c < 9; c++) {
            out.add(new int[]{slotX(c), playerY(r)});
        }
        return out;
    }
}
