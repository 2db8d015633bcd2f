package com.bribevan.wireless;

import com.bribevan.block.TechUiLayout.Rect;

/**
 * Geometry of the three wireless screens. Matrix and node rects for fields, buttons and lists are
 * relative to the right-hand panel (which starts 180 px in); centre box, bar and messages are
 * relative to the GUI's top-left.
 */
public final class WirelessUiLayout {

    private WirelessUiLayout() {}

    /** Height of one list row. */
    public static final int ROW = 12;

    // Matrix: right panel.
    public static final Rect MATRIX_SSID_FIELD     = new Rect(8, 88, 134, 14);
    public static final Rect MATRIX_PASSWORD_FIELD = new Rect(8, 112, 134, 14);
    public static final Rect MATRIX_BUTTON         = new Rect(8, 132, 134, 16);
    public static final Rect MAIN_MESSAGE          = new Rect(188, 164, 134, 20);

    // Node: centre box and energy bar on the left panel, the rest on the right panel.
    public static final Rect NODE_CENTER_BOX          = new Rect(38, 14, 100, 64);
    public static final Rect NODE_ENERGY_BAR          = new Rect(48, 40, 80, 8);
    public static final Rect NODE_NAME_FIELD          = new Rect(48, 6, 94, 14);
    public static final Rect NODE_PASSWORD_FIELD      = new Rect(48, 24, 94, 14);
    public static final Rect NODE_SAVE_BUTTON         = new Rect(8, 42, 56, 16);
    public static final Rect NODE_LEAVE_BUTTON        = new Rect(94, 62, 48, 16);
    public static final Rect NODE_LIST                = new Rect(8, 94, 134, 48);
    public static final Rect NODE_JOIN_PASSWORD_FIELD = new Rect(48, 146, 50, 14);
    public static final Rect NODE_JOIN_BUTTON         = new Rect(102, 146, 40, 14);
    public static final Rect NODE_MESSAGE             = new Rect(188, 164, 134, 20);

    // Node link: one 200x200 panel.
    public static final Rect LINK_LIST           = new Rect(8, 46, 184, 96);
    public static final Rect LINK_PASSWORD_FIELD = new Rect(60, 148, 132, 14);
    public static final Rect LINK_UNLINK_BUTTON  = new Rect(8, 166, 90, 16);
    public static final Rect LINK_BUTTON         = new Rect(102, 166, 90, 16);
    public static final Rect LINK_MESSAGE        = new Rect(8, 186, 184, 12);

    /** Whole list rows that fit in a rect. */
    public static int rows(Rect rect) {
        return rect.h() / ROW;
    }
}
