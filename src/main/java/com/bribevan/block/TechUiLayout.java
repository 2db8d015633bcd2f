package com.bribevan.block;

/**
 * Shared layout for the machine GUIs: slot pixel positions, texture regions, UI rects and palette.
 * The GUI is 176x187 in screen space, drawn from a 352x374 texture. Player slots use vanilla's
 * 18 px pitch starting at (8, 105) with the hotbar at y=163.
 */
public final class TechUiLayout {

    /** GUI width (screen space). */
    public static final int WIDTH = 176;

    /** GUI height (screen space). */
    public static final int HEIGHT = 187;

    /**
     * The texture is exactly twice the GUI size: 2 × 176 = 352 and 2 × 187 = 374.
     */
    public static final int TEX_W = 352;

    /** Texture source height. */
    public static final int TEX_H = 374;

    /** Vertical nudge applied to the art frame. */
    public static final float ART_SHIFT_Y = -0.5f;

    // ===================================== SLOTS =================================
    public static final int SLOT_SIZE = 16;

    /** vanilla MC slot pitch. */
    public static final int SLOT_PITCH = 18;

    // Top-left of the player inventory grid:
    public static final int INV_X = 8;
    public static final int INV_Y = 105;

    /** y of the hotbar row. */
    public static final int HOTBAR_Y = 163;

    // -------- IMAG FUSOR layout -----------
    public static final int INPUT_X = 15;
    public static final int INPUT_Y = 49;
    public static final int OUTPUT_X = 145;
    public static final int OUTPUT_Y = 49;

    /** phase in / out + battery slots */
    public static final int UNIT_IN_X = 15;

    public static final int UNIT_IN_Y = 10;
    public static final int UNIT_OUT_X = 145;
    public static final int UNIT_OUT_Y = 10;
    public static final int BATTERY_X = 44;
    public static final int BATTERY_Y = 80;

    public record Rect(int x, int y, int w, int h) {
        public boolean overlaps(Rect o) {
            // Edges are half-open. Rects that only touch, such as (0,0,16,16) and (16,0,16,16), do
            // not overlap.
            return x < o.x + o.w && o.x < x + w && y < o.y + o.h && o.y < y + h;
        }

        public boolean contains(Rect o) {
            // Inclusive on every edge, so a rect contains itself.
            return o.x >= x && o.y >= y && o.x + o.w <= x + w && o.y + o.h <= y + h;
        }
    }

    public static int playerSlotX(int col) {
        // Column 0 sits at x=8 and column 8 at 8 + 8 × 18 = 152.
        return INV_X + col * SLOT_PITCH;
    }

    /** Rows 0..2 are the main inventory, any other row is the hotbar. */
    public static int playerSlotY(int row) {
        // Row 2 sits at 105 + 2 × 18 = 141. The hotbar at 163 leaves a 4 px gap after that row's
        // 18 px pitch (141 + 18 = 159).
        return row < 3 ? INV_Y + row * SLOT_PITCH : HOTBAR_Y;
    }

    /** 16x16 item well with its top-left at ({@code x}, {@code y}). */
    public static Rect item(int x, int y) {
        return new Rect(x, y, SLOT_SIZE, SLOT_SIZE);
    }

    /** 17x17 deco well at the item position. */
    public static Rect decorations(int x, int y) {
        return new Rect(x, y, 17, 17);
    }

    /** The well frame drawn UNDER a slot: the item top-left sits on ({@code x}, {@code y}). */
    public static Rect slotFrame(int x, int y) {
        // Starts one pixel up and left of the item and spans 19 px, covering x-1 to x+17.
        return new Rect(x - 1, y - 1, 19, 19);
    }

    /** Imag Fusor slot positions: input, output, unit in, battery, unit out. */
    public static int[][] imagFusorSlots() {
        // Each row is {x, y}. Callers index the rows in the order listed above.
        return new int[][]{
            {INPUT_X, INPUT_Y},
            {OUTPUT_X, OUTPUT_Y},
            {UNIT_IN_X, UNIT_IN_Y},
            {BATTERY_X, BATTERY_Y},
            {UNIT_OUT_X, UNIT_OUT_Y}
        };
    }

    /** Metal former slot positions: input, output, battery. */
    public static int[][] metalFormerSlots() {
        return new int[][]{
            {INPUT_X, INPUT_Y},
            {OUTPUT_X, OUTPUT_Y},
            {BATTERY_X, BATTERY_Y}
        };
    }

    // =================================== TEXTURE REGIONS =====================================
    /** title logo */
    public static final int LOGO_U = 210;

    public static final int LOGO_V = 164;
    public static final int LOGO_W = 132;
    public static final int LOGO_H = 40;

    /** tank region in the texture (u/v and size) */
    public static final int TANK_U = 114;

    public static final int TANK_V = 22;
    public static final int TANK_UW = 123;
    public static final int TANK_VH = 30;

    /** tank position and size on screen */
    public static final int TANK_X = 57;

    public static final int TANK_Y = 10;
    public static final int TANK_W = 62;
    public static final int TANK_H = 16;

    /** tank mB label centre x and baseline y */
    public static final int TANK_TEXT_CX = 90;

    public static final int TANK_TEXT_Y = 14;

    public static final int FUSOR_PROGRESS_U = 113;
    public static final int FUSOR_PROGRESS_V = 93;
    public static final int FUSOR_PROGRESS_W = 126;
    public static final int FUSOR_PROGRESS_H = 30;

    public static final int FORMER_PROGRESS_U = 119;
    public static final int FORMER_PROGRESS_V = 93;
    public static final int FORMER_PROGRESS_W = 114;
    public static final int FORMER_PROGRESS_H = 30;

    /** machine icon */
    public static final int ICON_U = 152;

    public static final int ICON_V = 9;
    public static final int ICON_TEX = 48;
    /**
     * A 48 px texture square is drawn into 24 px, the same 2:1 scale as the whole GUI.
     */
    public static final Rect ICON_AREA = new Rect(76, 4, 24, 24);

    /** arrow frames */
    public static final int ARROW_LEFT_U = 120;

    public static final int ARROW_RIGHT_U = 200;
    public static final int ARROW_V = 17;
    public static final int ARROW_TEX = 32;
    /**
     * Arrows follow the same 2:1 scale: 32 px texture frames drawn into 16 px areas.
     */
    public static final Rect LEFT_ARROW_AREA = new Rect(60, 8, 16, 16);
    public static final Rect RIGHT_ARROW_AREA = new Rect(100, 8, 16, 16);

    /** IF buffer bar */
    public static final Rect ENERGY_BAR = new Rect(96, 84, 64, 8);

    // ====================================== OVERLAY PANELS =======================================
    /** Metal former: tank bar (18,22)-(157,33); progress bar (44,54)-(83,61) */
    public static final Rect SQUEEZER_TANK_BAR = new Rect(18, 22, 140, 12);

    public static final Rect SQUEEZER_PROGRESS_BAR = new Rect(44, 54, 40, 8);

    /** Metal former: energy bar (44,84)-(157,91) */
    public static final Rect SQUEEZER_ENERGY_BAR = new Rect(44, 84, 114, 8);

    // =================================== ART TINT AND LINES ====================
    public static final int ART_TINT = 0xEBD6F2FF;
    public static final int LINE_RGB = 0xD6F2FF;
    public static final int LINE_ALPHA = 230;

    // ====================================== COLOURS ================================
    /** glow alpha steps */
    public static final int[] GLOW_ALPHA = {0x77, 0x47, 0x18};

    public static final int BACKDROP = 0x58050A12; // translucent backdrop
    public static final int SLOT_FILL = 0x50000000; // fallback slot well
    public static final int TANK_FILL = 0xA03C8CD2; // tank fluid fill

    public static final int NEEDED_MARK = 0xFFFFD27F; // mark for the level the fluid must reach
    public static final int TEXT = 0xE6FFFFFF; // near-white text

    /** energy bar fill */
    public static final int ENERGY_FILL = 0xB0FFC84A;

    private TechUiLayout() {}
}
