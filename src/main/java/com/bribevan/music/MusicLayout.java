package com.bribevan.music;

import com.bribevan.block.TechUiLayout;

/**
 * The MUSIC player's layout: a title header, the transport section (song, progress,
 * buttons), the disc grid, then the player inventory.
 */
public final class MusicLayout {
    private MusicLayout() {
    }

    public static final int WIDTH = 176;

    /** The slot grid pitch. */
    public static final int PITCH = 18;

    public static final int GRID_X = 8;
    public static final int HEIGHT = 230;

    /** Title header height. */
    public static final int HEADER_H = 22;

    /** Transport section: song display, progress strip, buttons. */
    public static final int SONG_Y = HEADER_H + 5;       // 27
    public static final TechUiLayout.Rect BAR = new TechUiLayout.Rect(GRID_X, 39, 160, 5);
    /**
     * 39 + 5 + 3 = 47, just below the progress strip.
     */
    public static final int TIME_Y = BAR.y() + BAR.h() + 3;
    public static final int BUTTONS_Y = 60;
    public static final int BUTTON_H = 16;
    public static final int BUTTON_GAP = 2;
    /** Widths of the fixed-width transport buttons; the loop button takes the rest of the row. */
    public static final int[] BUTTON_W = {18, 32, 32, 18};

    public static int rowWidth() {
        // 176 - 16 = 160, the same width as BAR.
        return WIDTH - 2 * GRID_X;  // the transport's far columns inset like its left
    }

    /** Width left for the loop button after the fixed widths and gaps of the rest. */
    public static int loopWidth() {
        // Each fixed button counts its own gap, so (18+2) + (32+2) + (32+2) + (18+2) = 108 and the
        // loop button gets 160 - 108 = 52.
        int used = 0;
        for (int w : BUTTON_W) {
            used += w + BUTTON_GAP;
        }
        return rowWidth() - used;
    }

    public static final int LABEL_Y = 84;
    public static final int DISC_Y = 96;
    public static final int INV_Y = 146;
    /**
     * The inventory ends at 146 + 3 * 18 = 200, and the hotbar sits 4 pixels lower.
     */
    public static final int HOTBAR_Y = 204;

    /** Button rectangles in row order; the last one is the loop button. */
    public static TechUiLayout.Rect[] buttons() {
        // One extra entry for the loop button. It starts at 8 + 108 = 116 and ends at 168, the
        // same inset as the left side.
        TechUiLayout.Rect[] r = new TechUiLayout.Rect[BUTTON_W.length + 1];
        int x = GRID_X;
        for (int i = 0; i < BUTTON_W.length; i++) {
            r[i] = new TechUiLayout.Rect(x, BUTTONS_Y, BUTTON_W[i], BUTTON_H);
            x += BUTTON_W[i] + BUTTON_GAP;
        }
        r[BUTTON_W.length] = new TechUiLayout.Rect(x, BUTTONS_Y, loopWidth(), BUTTON_H);
        return r;
    }
}
