package com.bribevan.compat.jei;

import com.bribevan.energy.EnergyFormat;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import mezz.jei.api.gui.drawable.IDrawableAnimated;
import mezz.jei.api.helpers.IGuiHelper;

import net.minecraft.network.chat.Component;

/** Helpers shared by the JEI categories: cached progress arrows and info readouts. */
final class ArrowCache {
    private final IGuiHelper gui;
    /** Animated arrows, cached per processing time. */
    private final Map<Integer, IDrawableAnimated> arrows = new HashMap<>();

    ArrowCache(IGuiHelper gui) {
        this.gui = gui;
    }

    /** The recipe arrow for a processing time (minimum 1 tick). */
    IDrawableAnimated get(int ticks) {
        // Clamps zero or negative times to 1, so those times and a time of 1 share one arrow.
        return arrows.computeIfAbsent(Math.max(1, ticks), gui::createAnimatedRecipeArrow);
    }

    /** The total-energy readout. */
    static Component energy(long total) {
        return Component.translatable("jei.bribevan.energy", EnergyFormat.format(total));
    }

    /** The processing time in seconds. */
    static Component seconds(int ticks) {
        // Minecraft runs 20 ticks per second, so 30 ticks shows as "1.5". Locale.ROOT keeps '.' as
        // the separator.
        return Component.translatable("jei.bribevan.time",
                String.format(Locale.ROOT, "%.1f", ticks / 20f));
    }
}
