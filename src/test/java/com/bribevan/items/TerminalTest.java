/*
 * Runs the terminal through the client the way a player would: the terminal key, clicks on app
 * tiles in the three-by-three library grid, key codes sent to screens, and text read back from a
 * rendered frame. Server state is set with /bribevan commands and checked on the ServerPlayer,
 * while screen and mode state is checked on the client Minecraft instance, so each test spans both
 * sides of the host. The tests place About at library slot 0, Tutorial at 1 and each test's one
 * added app at 2. Covered are the About and Skill Tree apps, the remote ender chest, the music
 * rack and player, the tutorial app and book, and the frequency transmitter's node linking with a
 * password.
 */
package com.bribevan.items;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bribevan.Host;
import com.bribevan.client.ModKeys;
import com.bribevan.client.music.MusicPlayer;
import com.bribevan.client.music.MusicScreen;
import com.bribevan.client.screen.terminal.AboutAppScreen;
import com.bribevan.client.screen.terminal.SkillTreeAppScreen;
import com.bribevan.client.screen.terminal.TerminalScreen;
import com.bribevan.client.tutorial.TutorialScreen;
import com.bribevan.music.MusicMenu;
import com.bribevan.registry.ModBlocks;
import com.bribevan.registry.ModItems;
import com.bribevan.terminal.EnderChestApp;

import com.bribevan.client.FreqTransmitterMode;
import com.bribevan.client.screen.wireless.FreqPasswordScreen;
import com.bribevan.wireless.NodeBlockEntity;
import com.bribevan.wireless.WirelessData;
import com.bribevan.wireless.WirelessRegistry;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import org.junit.jupiter.api.Test;

/** TM1-TM5, TM7 and I10: the terminal opened by its key, its apps clicked in the library, and the tutorial book. */
class TerminalTest {

    static Minecraft mc() {
        return Host.get().mc;
    }

    static List<String> shown() {
        // Renders a frame with the mouse at 0,0 and returns every string drawn in it.
        return mc().render(0, 0, 0).drawnText();
    }

    static void openTerminal() {
        // Press then release, as a real key tap.
        Host.press(ModKeys.OPEN_TERMINAL);
        Host.release(ModKeys.OPEN_TERMINAL);
    }

    /** Clicks library slot {@code slot} (three columns, three rows) of the open terminal. */
    static void clickApp(int slot) {
        Screen s = mc().screen;
        // Centre of the slot's cell in a grid of thirds: slot 2 on a 300 by 240 screen gives x =
        // 2.5 * 100 = 250 and y = 0.5 * 80 = 40.
        int x = (int) ((slot % 3 + 0.5) * s.width / 3), y = (int) ((slot / 3 + 0.5) * s.height / 3);
        // A frame at the click point comes first, so the screen has the mouse there before the
        // click.
        mc().render(0, x, y);
        s.mouseClicked(x, y, 0);
        s.mouseReleased(x, y, 0);
        // One tick lets the click's effects be handled.
        Host.tick(1);
    }

    static ServerPlayer player(int x) {
        return ThrownItemsTest.player(x, GameType.SURVIVAL);
    }

    @Test
    void terminalKeyListsTheAppsAndOpensAboutAndSkillTree() throws InterruptedException {
        ServerPlayer p = player(3200);
        openTerminal();
        // Without a terminal the key opens nothing and the player gets a chat message.
        assertNull(mc().screen);
        assertTrue(mc().player.receivedMessages.stream().anyMatch(m -> m.getString().equals("No terminal is installed.")));

        Host.command("/bribevan terminal install");
        Host.command("/bribevan category electromaster");
        Host.command("/bribevan learn bribevan:electromaster/arc_gen");
        openTerminal();
        assertInstanceOf(TerminalScreen.class, mc().screen);
        Thread.sleep(350);
        List<String> text = shown();
        assertTrue(text.containsAll(List.of("DATA", "TERMINAL", "About", "Tutorial")), text.toString());
        // Two apps, About and Tutorial, are listed before the skill tree app is added; afterwards
        // the count reads 3.
        assertTrue(text.stream().anyMatch(t -> t.startsWith("2 apps")), text.toString());
        assertFalse(text.contains("Skill Tree"));

        Host.command("/bribevan terminal app install bribevan:skill_tree");
        Thread.sleep(250);
        text = shown();
        assertTrue(text.contains("Skill Tree") && text.stream().anyMatch(t -> t.startsWith("3 apps")), text.toString());

        clickApp(0);
        assertInstanceOf(AboutAppScreen.class, mc().screen);
        text = shown();
        assertTrue(text.containsAll(List.of("About", "BribeVan", "A port to NeoForge 1.21.1.", "Not for sale.")), text.toString());
        // Escape goes back to the terminal
        mc().screen.keyPressed(256, 0, 0);
        assertInstanceOf(TerminalScreen.class, mc().screen);

        // Slot 2 holds the skill tree app added third.
        clickApp(2);
        assertInstanceOf(SkillTreeAppScreen.class, mc().screen);
        text = shown();
        assertTrue(text.containsAll(List.of("Electromaster", "Level 1")), text.toString());
        mc().screen.onClose();
        // the terminal key closes the terminal
        mc().screen.keyPressed(ModKeys.OPEN_TERMINAL.getKey().getValue(), 0, 0);
        // The terminal's own key, sent as its GLFW key code, closes the screen.
        assertNull(mc().screen);
    }

    @Test
    void enderChestAppOpensTheEnderInventory() {
        ServerPlayer p = player(3210);
        // The ender chest holds 5 diamonds in slot 4 before any app is installed.
        p.getEnderChestInventory().setItem(4, new ItemStack(Items.DIAMOND, 5));
        Host.command("/bribevan terminal install");
        // without its app the server refuses the request
        assertFalse(EnderChestApp.open(p));
        Host.command("/bribevan terminal app install bribevan:ender_chest");
        openTerminal();
        // Slot 2 here is the ender chest app.
        clickApp(2);
        assertInstanceOf(EnderChestApp.RemoteEnderChestMenu.class, p.containerMenu);
        assertEquals(5, p.containerMenu.getSlot(4).getItem().getCount());
        // taking the diamonds out through the menu empties the ender slot
        p.containerMenu.clicked(4, 0, ClickType.QUICK_MOVE, p);
        // QUICK_MOVE is a shift-click on menu slot 4, which must move all 5 diamonds into the
        // player's inventory.
        assertTrue(p.getEnderChestInventory().getItem(4).isEmpty());
        assertEquals(5, p.getInventory().countItem(Items.DIAMOND));
    }

    @Test
    void musicAppPlaysTheRackAndAdvancesEachTick() {
        ServerPlayer p = player(3220);
        Host.command("/bribevan terminal install");
        Host.command("/bribevan terminal app install bribevan:music");
        p.getInventory().setItem(0, new ItemStack(Items.MUSIC_DISC_CAT));
        p.getInventory().setItem(1, new ItemStack(Items.STICK));
        openTerminal();
        clickApp(2);
        assertInstanceOf(MusicMenu.class, p.containerMenu);
        assertInstanceOf(MusicScreen.class, mc().screen);
        // Menu slots 0-17 are the rack, 18-44 the inventory and 45-53 the hotbar, so 45 and 46 are
        // hotbar slots 0 and 1; the clicks take the disc from 45 to rack slot 0, then pick up the
        // stick from 46, try rack slot 1 and drop it back on 46.
        MusicMenu menu = (MusicMenu) p.containerMenu;
        // clicks on the screen: hotbar slots follow the 18 disc slots and 27 inventory slots
        for (int slot : new int[]{45, 0, 46, 1, 46}) clickSlot(slot);
        assertTrue(menu.getSlot(0).getItem().is(Items.MUSIC_DISC_CAT));
        assertTrue(p.getInventory().getItem(1).is(Items.STICK), "a stick stays out of the rack");

        // 25 ticks pass before the screen's widgets are searched for the Play button.
        Host.tick(25);
        AbstractWidget play = mc().screen.children().stream()
                .filter(w -> w.getMessage().getString().equals("Play")).findFirst().orElseThrow();
        play.onClick(play.getX() + 1, play.getY() + 1);
        assertTrue(MusicPlayer.isPlaying());
        // playback advances one tick at a time
        Host.tick(5);
        float five = MusicPlayer.progress();
        Host.tick(5);
        assertTrue(five > 0);
        // Progress after 10 ticks must be twice that after 5, within 1e-6, so it grows by the same
        // amount each tick.
        assertEquals(2 * five, MusicPlayer.progress(), 1e-6);
        // the disc's song (vanilla names are not translated here) and its length
        assertTrue(shown().containsAll(List.of("jukebox_song.minecraft.cat", "0:00 / 3:05")), shown().toString());
        Host.tick(60);
        assertTrue(MusicPlayer.isPlaying());
        mc().screen.children().stream().filter(w -> w.getMessage().getString().equals("Stop")).findFirst()
                .orElseThrow().onClick(0, 0);
        assertFalse(MusicPlayer.isPlaying());
        // leaving the app for the terminal closes the rack
        mc().screen.keyPressed(256, 0, 0);
        assertInstanceOf(TerminalScreen.class, mc().screen);
        Host.tick(1);
        // After Escape and one tick the server's open menu is the player's own inventory menu
        // again.
        assertEquals(p.inventoryMenu, p.containerMenu);
    }

    /** Left-clicks the middle of the open music screen's slot. */
    static void clickSlot(int index) {
        Screen screen = mc().screen;
        var slot = ((MusicScreen) screen).getMenu().getSlot(index);
        // The GUI is 176 by 230 centred on screen; 8 more than a slot's corner hits the middle of
        // its 16-pixel square, e.g. a 400-wide screen and slot.x 8 give 112 + 8 + 8 = 128.
        screen.mouseClicked((screen.width - 176) / 2 + slot.x + 8, (screen.height - 230) / 2 + slot.y + 8, 0);
    }

    @Test
    void tutorialAppAndBookShowThePages() {
        ServerPlayer p = player(3230);
        Host.command("/bribevan terminal install");
        openTerminal();
        // Slot 1 is the tutorial.
        clickApp(1);
        assertInstanceOf(TutorialScreen.class, mc().screen);
        // the page list, the first page's body and its preview
        List<String> first = shown();
        // 1/4 is the page counter on the first page.
        assertTrue(first.containsAll(List.of("Tutorial", "Abilities", "Phase Liquid", "Getting", "Started", "awaken", "1/4")),
                first.toString());
        // the down key turns to the next page
        mc().screen.keyPressed(264, 0, 0);
        // After key code 264, GLFW's Down arrow, the frame shows the second page.
        List<String> second = shown();
        assertTrue(second.containsAll(List.of("Each", "player", "category:")) && !second.contains("awaken"), second.toString());
        // 256 is GLFW's Escape, which returns to the terminal.
        mc().screen.keyPressed(256, 0, 0);
        assertInstanceOf(TerminalScreen.class, mc().screen);
        mc().setScreen(null);

        // on the server the book opens nothing; on the client it opens the tutorial and is kept
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.TUTORIAL.get()));
        // Used on the server, the book consumes the action but opens no client screen and keeps
        // its count.
        assertTrue(ThrownItemsTest.use(p).consumesAction());
        assertNull(mc().screen);
        assertEquals(1, p.getMainHandItem().getCount());
        mc().player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.TUTORIAL.get()));
        // On the client player the same use opens TutorialScreen.
        assertTrue(mc().player.getMainHandItem().use(mc().level, mc().player, InteractionHand.MAIN_HAND).getResult().consumesAction());
        assertInstanceOf(TutorialScreen.class, mc().screen);
        assertEquals(1, mc().player.getMainHandItem().getCount());
        mc().setScreen(null);
    }
    static void useKeyOn(BlockPos pos) {
        // Sets the client's crosshair target to the block centre on its north face.
        mc().hitResult = new BlockHitResult(Vec3.atCenterOf(pos), Direction.NORTH, pos, false);
        // Posts the interaction key event directly with button 1 and no key mapping, then ticks
        // once so the result is handled.
        NeoForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(1, null, InteractionHand.MAIN_HAND));
        Host.tick(1);
    }

    static void typePassword(String password) {
        assertInstanceOf(FreqPasswordScreen.class, mc().screen);
        for (char c : password.toCharArray()) mc().screen.charTyped(c, 0);
        // 257 is GLFW's Enter, which submits the typed password.
        mc().screen.keyPressed(257, 0, 0);
    }

    @Test
    void freqTransmitterLinksAMachineToANodeWithItsPassword() {
        ServerPlayer p = player(3240);
        Host.command("/bribevan terminal install");
        Host.command("/bribevan terminal app install bribevan:freq_transmitter");
        BlockPos node = new BlockPos(3240, 64, 2), machine = new BlockPos(3242, 64, 2);
        // the client level sees the same blocks the server has
        for (var level : List.of(p.level(), mc().level)) {
            // Both the server level and the client level get the node and the solar generator;
            // only the server's node then gets the password pw.
            level.setBlock(node, WirelessRegistry.NODE_BASIC.get().defaultBlockState(), 3);
            level.setBlock(machine, ModBlocks.SOLAR_GEN.get().defaultBlockState(), 3);
        }
        ((NodeBlockEntity) p.level().getBlockEntity(node)).setPassword("pw");
        openTerminal();
        // Slot 2 is the frequency transmitter app; closing the screen leaves its mode active.
        clickApp(2);
        mc().setScreen(null);
        assertTrue(FreqTransmitterMode.isActive());
        assertTrue(shown().containsAll(List.of("Frequency Transmitter", "Select a matrix or node.")), shown().toString());
        // A machine picked first is rejected with a message, as the first target must be a matrix
        // or node.
        useKeyOn(machine);
        assertTrue(shown().contains("That is not a matrix or node."), shown().toString());

        // Node, wrong password, then machine: two ticks later the server has linked nothing.
        useKeyOn(node);
        typePassword("bad");
        useKeyOn(machine);
        Host.tick(2);
        WirelessData data = WirelessData.get(p.serverLevel());
        assertNull(data.nodeOfUser(machine), "a wrong password links nothing");
        // the server's answer sends the mode back to the first step
        assertTrue(shown().contains("Select a matrix or node."), shown().toString());

        useKeyOn(node);
        typePassword("pw");
        useKeyOn(machine);
        // With the right password the machine's node is the one chosen.
        assertEquals(node, data.nodeOfUser(machine));
        // a linked machine ends the mode
        assertFalse(FreqTransmitterMode.isActive());
        // switching the hotbar slot ends it too
        openTerminal();
        clickApp(2);
        mc().setScreen(null);
        assertTrue(FreqTransmitterMode.isActive());
        // Setting the client's selected hotbar index to 1 and ticking once must end the mode and
        // remove its overlay text.
        mc().player.getInventory().selected = 1;
        Host.tick(1);
        assertFalse(FreqTransmitterMode.isActive());
        assertFalse(shown().contains("Frequency Transmitter"));
    }
}
