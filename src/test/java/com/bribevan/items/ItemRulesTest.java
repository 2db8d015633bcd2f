/*
 * Checks rules the items and the terminal rest on, using a running host: a coin's catch window and
 * refunds, the silbarn's hover, fall and single use, terminal install and app flags with their
 * codec round trip, the disc rack and the client playlist, and where phase liquid may be placed or
 * collected. Each test starts from its own player made by ThrownItemsTest.player, and advances the
 * world with Host.tick, so assertions read state only after the ticks the behavior needs. Creative
 * mode is switched in where a test checks that stacks are kept.
 */
package com.bribevan.items;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bribevan.Host;
import com.bribevan.client.music.MusicPlayer;
import com.bribevan.entity.CoinEntity;
import com.bribevan.entity.CoinFlight;
import com.bribevan.entity.SilbarnEntity;
import com.bribevan.item.MatterUnitItem;
import com.bribevan.music.MusicData;
import com.bribevan.registry.ModItems;
import com.bribevan.terminal.TerminalAccess;
import com.bribevan.terminal.TerminalApps;
import com.bribevan.terminal.TerminalData;

import com.mojang.serialization.JsonOps;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/** The rules the item and terminal jobs rest on: refunds, flight, access, the disc rack and liquid placing. */
class ItemRulesTest {

    @Test
    void coinRefundsAndItsWindow() {
        // the window: ages 25-29, four more ticks of tolerance; landing at 30
        CoinFlight flight = new CoinFlight(CoinFlight.BASE_SPEED);
        // Built at BASE_SPEED the flight lands at tick 30; inWindow takes an age and a tolerance
        // in ticks.
        assertEquals(30, flight.landingTick());
        assertFalse(flight.inWindow(24, 0));
        assertTrue(flight.inWindow(25, 0) && flight.inWindow(29, 0));
        assertFalse(flight.inWindow(30, 0));
        // A tolerance of 4 moves the last accepted age from 29 to 33, so 33 passes and 34 fails.
        assertTrue(flight.inWindow(33, 4));
        assertFalse(flight.inWindow(34, 4));

        // a busy hand gets the refund in the inventory
        ServerPlayer p = ThrownItemsTest.player(3300, GameType.SURVIVAL);
        // One coin is thrown, then a stick fills the main hand before the flight ends.
        ThrownItemsTest.use(p, ModItems.COIN.get(), 1);
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.STICK));
        // Forty ticks run past the landing tick of 30; exactly one coin in the inventory means the
        // throw was refunded there.
        Host.tick(40);
        assertEquals(1, p.getInventory().countItem(ModItems.COIN.get()));

        // in creative a throw costs nothing and gives nothing back
        p.setGameMode(GameType.CREATIVE);
        ThrownItemsTest.use(p, ModItems.COIN.get(), 3);
        assertEquals(3, p.getMainHandItem().getCount());
        // Discarding the flying coin ends the throw without a landing; the count is 3 before and
        // after, so nothing was taken or given.
        CoinEntity.findActive(p).discard();
        assertEquals(3, p.getMainHandItem().getCount());
    }

    @Test
    void silbarnHoversThenFallsAndBreaksOnce() {
        ServerPlayer p = ThrownItemsTest.player(3310, GameType.CREATIVE);
        // A negative pitch aims the throw upward.
        p.setXRot(-60);
        ThrownItemsTest.use(p, ModItems.SILBARN.get(), 2);
        assertEquals(2, p.getMainHandItem().getCount(), "creative keeps the stack");
        // Takes the first silbarn found within four blocks of the player's block.
        SilbarnEntity barn = p.level().getEntitiesOfClass(SilbarnEntity.class, new AABB(p.blockPosition()).inflate(4)).get(0);
        // After 30 ticks the height is sampled; 20 ticks later it must still match within 0.01.
        Host.tick(30);
        double y = barn.getY();
        Host.tick(20);
        assertEquals(y, barn.getY(), 0.01, "no gravity while it hovers");
        assertTrue(barn.isUsable());
        Host.tick(5);
        // Five more ticks must drop it by more than 0.2 blocks.
        assertTrue(barn.getY() < y - 0.2, "falls once the hover is over");
        // a used barn cannot be used again and breaks ten ticks later
        assertTrue(barn.consume());
        assertFalse(barn.consume());
        // Nine ticks after use it still exists; the tenth tick removes it.
        Host.tick(9);
        assertFalse(barn.isRemoved());
        Host.tick(1);
        assertTrue(barn.isRemoved());
    }

    @Test
    void terminalAccessRules() {
        ServerPlayer p = ThrownItemsTest.player(3320, GameType.CREATIVE);
        // creative opens the terminal without installing; the installer still installs
        assertTrue(TerminalAccess.isInstalled(p));
        // In creative isInstalled is already true while the stored flag stays false until the
        // installer is used.
        assertFalse(TerminalAccess.hasInstalledFlag(p));
        assertTrue(ThrownItemsTest.use(p, ModItems.TERMINAL_INSTALLER.get(), 1).consumesAction());
        assertTrue(TerminalAccess.hasInstalledFlag(p));
        // a chip used in creative is kept; built-in apps cannot be added or removed
        assertTrue(ThrownItemsTest.use(p, ModItems.APP_CHIP_SKILL_TREE.get(), 1).consumesAction());
        assertEquals(1, p.getMainHandItem().getCount());
        // setApp returns false for the built-in ABOUT app, and the next check shows it is still
        // there.
        assertFalse(TerminalAccess.setApp(p, TerminalApps.ABOUT, false));
        assertTrue(TerminalAccess.hasApp(p, TerminalApps.ABOUT));

        // uninstalling the terminal keeps the apps
        assertEquals(List.of("Terminal removed from Player."), Host.command("/bribevan terminal uninstall"));
        // The command reply is matched word for word, player name included.
        assertFalse(TerminalAccess.hasInstalledFlag(p));
        assertTrue(TerminalAccess.hasApp(p, TerminalApps.SKILL_TREE));

        // saved and loaded, unknown app ids are dropped from the listing
        TerminalData data = new TerminalData(true).withApp(TerminalApps.MUSIC.id(), true)
                .withApp(net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("bribevan", "gone"), true);
        // The second entry's id names no known app; the value is encoded to NBT and parsed back.
        Tag saved = TerminalData.CODEC.encodeStart(NbtOps.INSTANCE, data).getOrThrow();
        TerminalData loaded = TerminalData.CODEC.parse(NbtOps.INSTANCE, saved).getOrThrow();
        // The decoded value must equal the original, while hasApp answers true only for MUSIC and
        // false for the ENDER_CHEST app that was never added.
        assertEquals(data, loaded);
        assertTrue(loaded.hasApp(TerminalApps.MUSIC) && !loaded.hasApp(TerminalApps.ENDER_CHEST));
    }

    @Test
    void discRackAndPlaylistRules() {
        ThrownItemsTest.player(3330, GameType.SURVIVAL);
        MusicData rack = new MusicData();
        // A stick is not a disc and is refused.
        assertFalse(rack.insert(new ItemStack(Items.STICK)));
        ItemStack two = new ItemStack(Items.MUSIC_DISC_CAT, 2);
        // A stack of two gives only one disc to the first free slot and is left with 1.
        assertTrue(rack.insert(two));
        assertEquals(1, two.getCount(), "one disc per slot");
        rack.setItem(5, new ItemStack(Items.MUSIC_DISC_13));
        // The JSON round trip must keep each disc at its slot index, 0 and 5, and leave slot 1
        // empty.
        var saved = MusicData.CODEC.encodeStart(JsonOps.INSTANCE, rack).getOrThrow();
        MusicData loaded = MusicData.CODEC.parse(JsonOps.INSTANCE, saved).getOrThrow();
        assertTrue(loaded.getItem(0).is(Items.MUSIC_DISC_CAT) && loaded.getItem(5).is(Items.MUSIC_DISC_13));
        assertTrue(loaded.getItem(1).isEmpty());

        // the player steps through the playlist and stops when the playing disc leaves the rack
        List<ItemStack> discs = new ArrayList<>(List.of(new ItemStack(Items.MUSIC_DISC_CAT), ItemStack.EMPTY,
                new ItemStack(Items.MUSIC_DISC_13)));
        MusicPlayer.updatePlaylist(discs);
        MusicPlayer.play(0);
        // Stepping forward from index 0 passes the empty index 1 and lands on 2.
        MusicPlayer.step(1);
        assertEquals(2, MusicPlayer.current(), "empty slots are skipped");
        assertTrue(MusicPlayer.isPlaying());
        discs.set(2, ItemStack.EMPTY);
        // Sending the playlist again without the playing disc must stop playback.
        MusicPlayer.updatePlaylist(discs);
        assertFalse(MusicPlayer.isPlaying());
    }

    @Test
    void phaseLiquidIsOnlyCollectedAndPlacedWhereItFits() {
        ServerPlayer p = ThrownItemsTest.player(3340, GameType.SURVIVAL);
        Level level = p.level();
        // The assertion messages treat this spot as air above a stone floor.
        BlockPos at = new BlockPos(3340, 64, 5);
        assertFalse(MatterUnitItem.place(level, at.below()), "not into the stone floor");
        assertTrue(MatterUnitItem.place(level, at));
        assertFalse(MatterUnitItem.place(level, at), "not onto a source");
        // Flag 3 both updates neighbours and sends the change to clients.
        level.setBlock(at.east(), Blocks.WATER.defaultBlockState(), 3);
        assertFalse(MatterUnitItem.collect(level, at.east()), "water is no phase liquid");
        assertFalse(MatterUnitItem.collect(level, at.west()), "nothing there");
        // Collecting the placed source must turn the block back to air.
        assertTrue(MatterUnitItem.collect(level, at));
        assertTrue(level.getBlockState(at).isAir());
    }
}
