package com.bribevan.client.screen;

import com.bribevan.block.WindGenRules;

import net.minecraft.resources.ResourceLocation;

/** Shared bits for the three Wind Generator screens. */
final class WindGenScreens {

    /**
     * Static helpers only; never instantiated.
     */
    private WindGenScreens() {
    }

    /** GUI texture by name ({@code textures/gui/wind_gen/<name>.png}). */
    static ResourceLocation tex(String name) {
        // For example, "ui_windbase" becomes bribevan:textures/gui/wind_gen/ui_windbase.png.
        return ResourceLocation.fromNamespaceAndPath("bribevan", "textures/gui/wind_gen/" + name + ".png");
    }

    /** Status colour shared by the panel and the main-chip screen. */
    static int statusColor(WindGenRules.Status status) {
        // NO_FAN and BLOCKED share one colour. Every other status, including any new one, falls to
        // the default.
        return switch (status) {
            case WORKING -> -6488144;
            case NO_FAN, BLOCKED -> -11649;
            default -> -25974;
        };
    }
}
