package com.bribevan.client.screen.terminal;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

/** Minecraft wall-clock for the terminal status bar: the 24000-tick day cycle on 24 h. */
final class TerminalClock {
    private TerminalClock() {
    }

    private static long dayTime() {
        ClientLevel level = Minecraft.getInstance().level;
        // With no level loaded, the clock shows 06:00.
        return level != null ? level.getDayTime() : 0;
    }

    /** Current in-game wall-clock as {@code HH:MM}. */
    static String hhmm() {
        // Day time keeps growing past 24000, so the modulo wraps it to one day. Tick 0 is sunrise,
        // so the clock is offset by 6000 ticks: tick 13500 reads 19:30, and tick 0 reads 06:00.
        long t = (dayTime() + 6000L) % 24000L;
        int hours = (int) (t / 1000L);
        int minutes = (int) ((t % 1000L) * 60L / 1000L);
        return String.format(Locale.ROOT, "%02d:%02d", hours, minutes);
    }
}
