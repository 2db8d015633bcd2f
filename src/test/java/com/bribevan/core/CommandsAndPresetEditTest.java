/*
 * Drives the /bribevan commands and the preset edit screen through the host as a player would. The
 * first test checks each command's reply, its errors and the ability data it changes. These
 * include the CP and overload raised by generic skills and the commands refused at permission
 * level 0. The second test presses the preset key and clicks slots and picker entries at
 * worked-out screen positions. After each click it compares server and client preset data,
 * including an offer that has gone stale on the server.
 */
package com.bribevan.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bribevan.Host;
import com.bribevan.ability.data.AbilityData;
import com.bribevan.ability.data.CPData;
import com.bribevan.ability.data.PresetData;
import com.bribevan.client.ModKeys;
import com.bribevan.client.screen.PresetEditScreen;
import com.bribevan.terminal.TerminalApps;
import com.bribevan.terminal.TerminalData;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** C14 the /bribevan commands; C12 generic skills raise CP limits; C6 PresetEditScreen edits. */
class CommandsAndPresetEditTest {

    static ResourceLocation em(String path) {
        return ResourceLocation.fromNamespaceAndPath("bribevan", "electromaster/" + path);
    }

    /**
     * Errors are checked through the last line said.
     */
    static String last(List<String> chat) {
        return chat.get(chat.size() - 1);
    }

    @Test
    void bribevanCommandsChangeAbilityDataAndReportErrors() {
        ServerPlayer p = Host.freshPlayer();
        AbilityData ability = AbilityData.get(p);
        // Level and activation both need a category, so a fresh player gets the same refusal for
        // each.
        assertEquals("The player has no category.", last(Host.command("/bribevan level 3")));
        assertEquals("The player has no category.", last(Host.command("/bribevan activate true")));
        assertEquals("Unknown category: bribevan:pyrokinesis", last(Host.command("/bribevan category pyrokinesis")));
        Host.command("/bribevan category electromaster");
        assertEquals(List.of("Level of Player set to 3."), Host.command("/bribevan level 3"));
        // Level 3 sets max CP to 4000.
        assertEquals(4000f, CPData.get(p).getMaxCP());
        assertEquals("Unknown skill: bribevan:electromaster/nothing",
                last(Host.command("/bribevan learn electromaster/nothing")));
        assertEquals("Skill bribevan:meltdowner/meltdowner is not of category bribevan:electromaster.",
                last(Host.command("/bribevan learn meltdowner/meltdowner")));
        assertEquals("Skill not learned: bribevan:electromaster/railgun",
                last(Host.command("/bribevan preset 1 1 electromaster/railgun")));
        assertEquals(List.of("Player learned bribevan:electromaster/railgun."),
                Host.command("/bribevan learn electromaster/railgun"));
        assertEquals(List.of("Player already knows bribevan:electromaster/railgun."),
                Host.command("/bribevan learn electromaster/railgun"));
        Host.command("/bribevan preset 1 1 electromaster/railgun");
        // A skill bound in one slot of a page cannot be bound again in another.
        assertEquals("Skill listed twice: bribevan:electromaster/railgun",
                last(Host.command("/bribevan preset 1 2 electromaster/railgun")));
        // Pages and rows are zero-based here, so preset 1 1 is slot (0, 0).
        assertEquals(em("railgun"), PresetData.get(p).getSlot(0, 0));
        Host.command("/bribevan exp electromaster/railgun 0.25");
        assertEquals(0.25f, ability.getSkillExp(em("railgun")));
        // generic skills raise the CP and overload limits
        Host.command("/bribevan learn electromaster/all");
        assertTrue(ability.isLearned(em("brain_course_advanced")));
        // The generic skills add 1000 and 1500 to max CP and 100 to overload, giving the 6500 that
        // info shows.
        assertEquals(4000f + 1000f + 1500f, CPData.get(p).getMaxCP());
        assertEquals(240f + 100f, CPData.get(p).getMaxOverload());
        // CP is spent first so that cp full is seen refilling to the raised maximum.
        CPData.get(p).consumeWithForce(p, 10f, 500f);
        Host.command("/bribevan cp full");
        assertEquals(CPData.get(p).getMaxCP(), CPData.get(p).getCP());
        Host.command("/bribevan activate true");
        List<String> info = Host.command("/bribevan info");
        assertTrue(info.contains("Category: bribevan:electromaster"), info.toString());
        assertTrue(info.contains("CP: 6500.00 / 6500.00"), info.toString());
        assertTrue(info.contains("Activated: yes, overloaded: no"), info.toString());
        Host.command("/bribevan terminal install");
        assertEquals(List.of("Installed Music for Player."), Host.command("/bribevan terminal app install music"));
        assertTrue(TerminalData.get(p).hasApp(TerminalApps.MUSIC));
        // A second install of the same app is reported as nothing changed.
        assertEquals("Nothing changed: Music for Player.", last(Host.command("/bribevan terminal app install music")));
        assertEquals(List.of("Needle-only mode set to on."), Host.command("/bribevan needleonly on"));
        assertTrue(ability.isNeedleOnly());
        // reset clears the category and deactivates the player.
        Host.command("/bribevan reset");
        assertTrue(ability.getCategory().isEmpty());
        assertFalse(CPData.get(p).isActivated());
        // needleonly needs no operator rights; the rest does
        p.setPermissionLevel(0);
        // At level 0 needleonly still answers, while category leaves the category empty.
        assertEquals(List.of("Needle-only mode is on."), Host.command("/bribevan needleonly"));
        Host.command("/bribevan category meltdowner");
        assertTrue(ability.getCategory().isEmpty());
    }

    /** Clicks the screen at (x, y) and returns it. */
    static Screen click(double x, double y) {
        Screen screen = Minecraft.getInstance().screen;
        // Button 0 is the left button; the tick lets the click reach the server and the result
        // come back before the caller checks either side.
        screen.mouseClicked(x, y, 0);
        Host.tick(1);
        return screen;
    }

    @Test
    void presetEditScreenBindsAndClearsSlotsAndRejectedEditsAreUndone() {
        ServerPlayer p = Host.freshPlayer();
        Minecraft mc = Host.get().mc;
        // Without a category the key opens nothing.
        Host.press(ModKeys.EDIT_PRESET); // no category: does not open
        Host.release(ModKeys.EDIT_PRESET);
        assertNull(mc.screen);
        Host.command("/bribevan category electromaster");
        Host.command("/bribevan learn electromaster/arc_gen");
        Host.command("/bribevan learn electromaster/thunder_bolt");
        // One tick lets the learned skills reach the client before the screen reads them.
        Host.tick(1);
        Host.press(ModKeys.EDIT_PRESET);
        Host.release(ModKeys.EDIT_PRESET);
        Screen screen = assertInstanceOf(PresetEditScreen.class, mc.screen);
        // cx is 8 px left of the screen centre, and row 2 lies 34.75 px below row 1.
        double cx = screen.width / 2.0 - 8, cy = screen.height / 2.0;
        double row1 = cy - 70.75 + 1.5 + 17, row2 = row1 + 34.75;
        // row 2 of page 1 opens the picker at the mouse: [remove, arc_gen, thunder_bolt]
        click(cx, row2);
        // Picker entries are 18 px apart, starting 2.5 px inside its left edge, and 7 is added to
        // hit an entry's middle. Index 0 removes, so thunder_bolt at index 2 is clicked at cx +
        // 45.5. The picker's top is held at 15 or more.
        click(cx + 2.5 + 18 * 2 + 7, Math.max(15, row2) + 2.5 + 7);
        assertEquals(em("thunder_bolt"), PresetData.get(p).getSlot(0, 1));
        assertEquals(em("thunder_bolt"), PresetData.get(mc.player).getSlot(0, 1));
        List<String> drawn = mc.render(0f, (int) cx, (int) row2).drawnText();
        assertTrue(drawn.contains("Thunder Bolt"), drawn.toString());
        // row 1 gets arc_gen (now the first offer)
        click(cx, row1);
        // With thunder_bolt bound, index 1 now holds arc_gen.
        click(cx + 2.5 + 18 + 7, Math.max(15, row1) + 2.5 + 7);
        assertEquals(em("arc_gen"), PresetData.get(p).getSlot(0, 0));
        // the remove item clears row 2
        click(cx, row2);
        click(cx + 2.5 + 7, Math.max(15, row2) + 2.5 + 7);
        assertNull(PresetData.get(p).getSlot(0, 1));
        // a stale offer (skill forgotten on the server) is rejected and the client view restored
        click(cx, row2);
        // Switching category away and back leaves only arc_gen relearned, so the server no longer
        // knows thunder_bolt.
        Host.command("/bribevan category meltdowner");
        Host.command("/bribevan category electromaster");
        Host.command("/bribevan learn electromaster/arc_gen");
        Host.tick(1);
        // The picker opened before that still offers thunder_bolt at index 1, since arc_gen is
        // bound in row 1.
        click(cx + 2.5 + 18 + 7, Math.max(15, row2) + 2.5 + 7); // thunder_bolt, not learned now
        assertNull(PresetData.get(p).getSlot(0, 1));
        assertNull(PresetData.get(mc.player).getSlot(0, 1));
        // Both copies of the slot stay empty, and the player is told the edit was rejected.
        assertTrue(Host.get().newChat().contains("That preset edit was rejected."));
    }
}
