/*
 * Covers the activate key, the HUD layers, CP and overload recovery, reset on death, preset
 * cycling, and the copying of player data to the client. Each test compares the server player's
 * data with the client player's copy, which it reaches through client(). Key input goes through
 * Host.press and Host.release, and tap() adds the tick the server needs to see the toggle. frame()
 * renders one client frame and returns the text drawn, which the HUD assertions search.
 */
package com.bribevan.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bribevan.Host;
import com.bribevan.ability.data.AbilityData;
import com.bribevan.ability.data.CPData;
import com.bribevan.ability.data.PresetData;
import com.bribevan.ability.teleporter.LocationData;
import com.bribevan.client.ModKeys;
import com.bribevan.terminal.TerminalData;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** C2 mode toggle, C3 HUD layers, C4 CP recovery and death reset, C5 preset switch, C16 sync. */
class ModeAndSyncTest {

    /**
     * Skill ids checked in the sync test.
     */
    static final ResourceLocation ARC_GEN = ResourceLocation.fromNamespaceAndPath("bribevan", "electromaster/arc_gen");
    static final ResourceLocation CHARGING = ResourceLocation.fromNamespaceAndPath("bribevan", "electromaster/charging");

    /**
     * An immediate release counts as a short press; the tick lets the toggle reach the server and
     * return to the client.
     */
    static void tap() {
        Host.press(ModKeys.ACTIVATE);
        Host.release(ModKeys.ACTIVATE);
        Host.tick(1);
    }

    static LocalPlayer client() {
        return Host.get().mc.player;
    }

    /**
     * Wraps the checked InterruptedException, so tests can pause for real time without declaring
     * it.
     */
    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    static List<String> frame() {
        return Host.get().mc.render(0f, 0, 0).drawnText();
    }

    @Test
    void activateKeyTapTogglesModeAndSyncsToClient() {
        ServerPlayer p = Host.freshPlayer();
        // With no category, activation is refused.
        tap(); // no category: denied
        assertFalse(CPData.get(p).isActivated());
        Host.command("/bribevan category electromaster");
        tap();
        assertTrue(CPData.get(p).isActivated());
        // The client copy follows the server after the tick in tap().
        assertTrue(CPData.get(client()).isActivated());
        tap();
        assertFalse(CPData.get(p).isActivated());
        assertFalse(CPData.get(client()).isActivated());
        // a hold (7+ ticks) shows numbers but does not toggle
        ModKeys.ACTIVATE.setDown(true);
        Host.tick(8);
        Host.release(ModKeys.ACTIVATE);
        Host.tick(1);
        assertFalse(CPData.get(p).isActivated());
    }

    @Test
    void hudLayersDrawCpNumbersPresetBlinkAndKeyHints() {
        Host.freshPlayer();
        Host.command("/bribevan category electromaster");
        Host.command("/bribevan learn electromaster/arc_gen");
        // Binds Arc Gen to preset 1 slot 3, whose key is SLOTS[2].
        Host.command("/bribevan preset 1 3 electromaster/arc_gen");
        Host.tick(30);
        // The key's display name, which the HUD draws as the hint for slot 3.
        String keyR = ModKeys.SLOTS[2].getTranslatedKeyMessage().getString();
        assertFalse(frame().contains(keyR)); // mode off: no key hints, no numbers
        // The exact drawn text: current and maximum CP, two spaces, then current and maximum
        // overload.
        assertFalse(frame().contains("1800/1800  0/100"));
        ModKeys.ACTIVATE.setDown(true);
        // Two ticks into holding ACTIVATE, the numbers are already showing.
        Host.tick(2);
        assertTrue(frame().contains("1800/1800  0/100"), frame().toString());
        Host.release(ModKeys.ACTIVATE); // short press: toggles on
        Host.tick(1);
        assertTrue(CPData.get(client()).isActivated());
        List<String> on = frame();
        // Once mode is on, the numbers are hidden again and the key hints appear.
        assertFalse(on.contains("1800/1800  0/100"));
        assertTrue(on.contains(keyR), on.toString()); // key hint for slot 3
        Host.press(ModKeys.SWITCH_PRESET);
        Host.release(ModKeys.SWITCH_PRESET);
        Host.tick(1);
        // Real time, not ticks: the blink fades in over 400 ms, and 100 ms is enough to bring the
        // digits into the frame.
        sleep(100); // the blink fades in over 400 ms
        List<String> blink = frame();
        // The blink draws the numbers of all four presets.
        assertTrue(blink.containsAll(List.of("1", "2", "3", "4")), blink.toString());
        assertFalse(blink.contains(keyR)); // preset 2 has no bound slot
    }

    @Test
    void cpAndOverloadRecoverEachTickAndResetAfterDeath() {
        ServerPlayer p = Host.freshPlayer();
        CPData cp = CPData.get(p);
        // Spends 900 CP and adds 50 overload. With no category nothing recovers, so 20 ticks leave
        // CP at 900.
        cp.consume(p, 50f, 900f);
        Host.tick(20); // no category: nothing recovers
        assertEquals(900f, cp.getCP());
        Host.command("/bribevan category electromaster");
        Host.command("/bribevan activate true");
        assertEquals(1800f, cp.getCP()); // a new category refills
        // consume returns true when the CP was paid.
        assertTrue(cp.consume(p, 50f, 900f));
        assertEquals(900f, cp.getCP(), 0.01f);
        assertEquals(50f, cp.getOverload(), 0.01f);
        Host.tick(15); // recovery waits 15 ticks
        assertEquals(900f, cp.getCP(), 0.01f);
        Host.tick(1); // 0.0003 * 1800 * lerp(0.5, 1, 2) = 0.81
        assertEquals(900.81f, cp.getCP(), 0.01f);
        // The 15 + 1 + 17 = 33 ticks since spending pass the 32-tick wait for overload, so one
        // tick of drain applies.
        Host.tick(17); // overload waits 32 ticks, then max(0.2, 0.7 * lerp(0.25, 1, 0.5)) = 0.6125
        assertEquals(50f - 0.6125f, cp.getOverload(), 0.01f);
        // overload to the max: overheated, skills unusable until it drains to 0
        cp.consumeWithForce(p, 200f, 0f);
        assertTrue(cp.isOverloaded());
        assertFalse(cp.canUseAbility());
        p.kill();
        assertFalse(p.isAlive());
        // With false, this respawn is a death, not a return from the End, so activation, overload
        // and CP reset while the category survives.
        ServerPlayer respawned = p.server.getPlayerList().respawn(p, false);
        // Points Host at the new entity, so later helper calls target the respawned player.
        Host.get().player = respawned;
        CPData after = CPData.get(respawned);
        assertFalse(after.isActivated());
        assertFalse(after.isOverloaded());
        assertEquals(after.getMaxCP(), after.getCP());
        assertEquals("bribevan:electromaster", AbilityData.get(respawned).getCategory().orElseThrow().toString());
        // One tick carries the reset to the client copy.
        Host.tick(1);
        assertFalse(CPData.get(client()).isActivated());
        assertEquals(after.getCP(), CPData.get(client()).getCP(), 0.01f);
    }

    @Test
    void switchPresetCyclesOnlyInAbilityMode() {
        ServerPlayer p = Host.freshPlayer();
        Host.command("/bribevan category electromaster");
        Host.tick(1);
        // With mode off the press is ignored, and the active preset stays at index 0.
        Host.press(ModKeys.SWITCH_PRESET); // mode off: ignored
        Host.release(ModKeys.SWITCH_PRESET);
        assertEquals(0, PresetData.get(p).getActive());
        tap();
        // With mode on, each press advances through four presets and then wraps back to 0.
        for (int expected : new int[]{1, 2, 3, 0}) {
            Host.press(ModKeys.SWITCH_PRESET);
            Host.release(ModKeys.SWITCH_PRESET);
            Host.tick(1);
            assertEquals(expected, PresetData.get(p).getActive());
            assertEquals(expected, PresetData.get(client()).getActive());
        }
    }

    @Test
    void dataSyncsOnTickLoginRespawnAndDimensionChange() {
        ServerPlayer p = Host.freshPlayer();
        Host.command("/bribevan category electromaster");
        Host.command("/bribevan exp electromaster/arc_gen 0.5");
        Host.tick(1); // command changes are urgent
        assertEquals(0.5f, AbilityData.get(client()).getSkillExp(ARC_GEN));
        Host.command("/bribevan learn electromaster/arc_gen");
        Host.command("/bribevan preset 2 1 electromaster/arc_gen");
        Host.command("/bribevan terminal install");
        Host.tick(1);
        // Commands count presets and slots from 1, and getSlot counts from 0, so "preset 2 1"
        // lands at (1, 0).
        assertEquals(ARC_GEN, PresetData.get(client()).getSlot(1, 0));
        assertTrue(TerminalData.get(client()).installed());
        // login: the same server player joins again; everything goes out at once
        AbilityData.get(p).setLevel(3);
        LocationData.get(p).add(new LocationData.SavedLocation("home", Level.OVERWORLD, new Vec3(1, 2, 3)));
        p.server.getPlayerList().remove(p);
        // The same server player object joins again, and the data is checked with no tick in
        // between.
        p.server.getPlayerList().placeNewPlayer(p);
        assertEquals(3, AbilityData.get(client()).getLevel());
        assertEquals("home", LocationData.get(client()).list().get(0).name());
        // dimension change
        AbilityData.get(p).setLevel(4);
        // Creates and registers the Nether when the host has no such level.
        ServerLevel nether = p.server.getLevel(Level.NETHER);
        if (nether == null) {
            nether = new ServerLevel(p.server, Level.NETHER);
            p.server.addLevel(nether);
        }
        // The assertion follows straight after the transition, so the dimension change itself
        // sends the data.
        p.changeDimension(new DimensionTransition(nether, new Vec3(0, 80, 0), Vec3.ZERO, 0, 0, t -> { }));
        assertEquals(4, AbilityData.get(client()).getLevel());
        // respawn (leaving the End keeps everything)
        AbilityData.get(p).setLevel(5);
        // With true, this respawn is the End exit, and Host is pointed at the new player.
        Host.get().player = p.server.getPlayerList().respawn(p, true);
        assertEquals(5, AbilityData.get(client()).getLevel());
        // Host's client player is the game's current local player.
        assertEquals(Minecraft.getInstance().player, client());
    }
}
