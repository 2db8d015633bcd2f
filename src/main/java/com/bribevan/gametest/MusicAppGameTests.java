/*
 * Game tests for the music storage app: installing it from a chip, the disc-only rules of
 * MusicData, shift-clicking in MusicMenu, codec and death-copy persistence, and how
 * MusicActions.open is gated. Each test builds its own server-side player through player(), acts
 * on it, and checks the results with check(). A false check calls helper.fail, which ends the
 * test, so helper.succeed at the end of a test is reached only when every earlier check passed.
 */
package com.bribevan.gametest;

import com.mojang.authlib.GameProfile;
import com.bribevan.music.MusicActions;
import com.bribevan.music.MusicData;
import com.bribevan.music.MusicMenu;
import com.bribevan.registry.ModItems;
import com.bribevan.terminal.TerminalAccess;
import com.bribevan.terminal.TerminalApps;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.Connection;
import net.minecraft.network.PacketSendListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Tests for the Music storage app.
 */
@GameTestHolder("bribevan")
@PrefixGameTestTemplate(false)
public class MusicAppGameTests {
    /**
     * Template name passed to every test; with the class-name prefix turned off, the name is used
     * exactly as written.
     */
    private static final String EMPTY = "empty";

    /** Minimal real player whose connection drops all outgoing packets. */
    private static ServerPlayer player(GameTestHelper helper, GameType mode) {
        // Builds a player that really joins the test level but has no client behind it, so tests
        // can drive menus and inventories directly.
        ServerLevel level = helper.getLevel();
        MinecraftServer server = level.getServer();
        // A random UUID gives each call its own profile, so the death-copy test can keep two
        // distinct players in the same level.
        CommonListenerCookie cookie = CommonListenerCookie.createInitial(
                new GameProfile(UUID.randomUUID(), "test-music-player"), false);
        ServerPlayer player = new ServerPlayer(server, level, cookie.gameProfile(), cookie.clientInformation());
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        // Making the embedded channel with the connection as its handler gives the connection a
        // live channel, even though the channel object itself is not kept.
        new EmbeddedChannel(connection); // provides the channel handler context
        // The listener is assigned before the player is added to the level, so any packet the game
        // sends from then on is discarded.
        player.connection = new QuietListener(server, connection, player, cookie);
        level.addNewPlayer(player);
        player.setGameMode(mode);
        return player;
    }

    /**
     * Empty overrides for both send overloads drop every packet sent to the test player.
     */
    private static final class QuietListener extends ServerGamePacketListenerImpl {
        QuietListener(MinecraftServer server, Connection connection,
                      ServerPlayer player, CommonListenerCookie cookie) {
            super(server, connection, player, cookie);
        }

        @Override
        public void send(Packet<?> packet) {
        }

        public void send(Packet<?> packet, PacketSendListener listener) {
        }
    }

    // ---- install ----

    @GameTest(template = EMPTY)
    public static void chipInstallsMusicApp(GameTestHelper helper) {
        ServerPlayer p = player(helper, GameType.SURVIVAL);
        // The Terminal must already be installed before the chip is used.
        TerminalAccess.setInstalled(p, true);
        ItemStack stack = new ItemStack(ModItems.APP_CHIP_MUSIC.get());
        p.setItemInHand(InteractionHand.MAIN_HAND, stack);
        // Using the stack in hand is how the chip installs the app, and the test expects this to
        // shrink the stack to empty.
        stack.use(helper.getLevel(), p, InteractionHand.MAIN_HAND);
        check(helper, TerminalAccess.hasApp(p, TerminalApps.MUSIC), "chip must install the music app");
        check(helper, stack.isEmpty(), "chip must be consumed");
        helper.succeed();
    }

    // ---- MusicData logic ----

    @GameTest(template = EMPTY)
    public static void storageAcceptsDiscsAndRefusesOthers(GameTestHelper helper) {
        MusicData data = new MusicData();
        ItemStack disc = new ItemStack(Items.MUSIC_DISC_13);
        check(helper, MusicData.isDisc(disc), "vanilla disc must be playable");
        check(helper, !MusicData.isDisc(new ItemStack(Items.STONE)), "stone is not a disc");
        check(helper, data.canPlaceItem(0, disc), "slot must accept a disc");
        check(helper, !data.canPlaceItem(0, new ItemStack(Items.DIAMOND)), "slot must refuse other items");
        // A successful insert takes the item out of the stack passed in, so disc ends up empty.
        check(helper, data.insert(disc) && disc.isEmpty(), "disc must be inserted and taken from the stack");
        ItemStack junk = new ItemStack(Items.DIAMOND);
        check(helper, !data.insert(junk) && junk.getCount() == 1, "other items must be refused untouched");
        // fill the remaining slots, then nothing more may fit
        for (int i = 1; i < 18; i++) {
            // i runs from 1 to 17, and together with the first disc this fills 18 slots, so the
            // next insert must be refused.
            check(helper, data.insert(new ItemStack(Items.MUSIC_DISC_CAT)), "slot " + i + " must take a disc");
        }
        check(helper, !data.insert(new ItemStack(Items.MUSIC_DISC_CAT)), "full storage refuses more");
        helper.succeed();
    }

    // ---- MusicMenu ----

    @GameTest(template = EMPTY)
    public static void menuShiftClickOnlyMovesDiscs(GameTestHelper helper) {
        ServerPlayer p = player(helper, GameType.SURVIVAL);
        TerminalAccess.setInstalled(p, true);
        // Opening needs both flags, the Terminal and the music app, as the gating test also shows.
        TerminalAccess.setApp(p, TerminalApps.MUSIC, true);
        p.getInventory().setItem(0, new ItemStack(Items.MUSIC_DISC_STAL));
        p.getInventory().setItem(1, new ItemStack(Items.DIRT));
        check(helper, MusicActions.open(p), "menu must open with the app");
        check(helper, p.containerMenu instanceof MusicMenu, "music menu must be the open container");
        MusicMenu menu = (MusicMenu) p.containerMenu;

        // This index depends on the menu's slot layout; if storage or inventory slots are added or
        // reordered, it must change or the moves below act on the wrong slots.
        int hotbar0 = 45; // slot index of the first player hotbar slot in this menu
        menu.quickMoveStack(p, hotbar0);     // hotbar slot 0 holds the disc
        menu.quickMoveStack(p, hotbar0 + 1); // hotbar slot 1 holds dirt

        // Storage starts empty, so the disc that moved is expected in its first slot.
        check(helper, MusicData.get(p).getItem(0).is(Items.MUSIC_DISC_STAL), "disc must go to storage");
        check(helper, p.getInventory().getItem(1).is(Items.DIRT), "dirt must stay in the inventory");
        check(helper, p.getInventory().getItem(0).isEmpty(), "disc must leave the inventory");
        helper.succeed();
    }

    // ---- persistence ----

    @GameTest(template = EMPTY)
    public static void storagePersistsThroughCodecAndDeathCopy(GameTestHelper helper) {
        ServerPlayer p = player(helper, GameType.SURVIVAL);
        MusicData.get(p).insert(new ItemStack(Items.MUSIC_DISC_PIGSTEP));
        MusicData.get(p).insert(new ItemStack(Items.MUSIC_DISC_WAIT));
        // Registry-aware ops are used so item stacks can encode and decode their registry
        // references to NBT.
        RegistryOps<Tag> ops = helper.getLevel().registryAccess().createSerializationContext(NbtOps.INSTANCE);
        // getOrThrow throws on a codec error, which fails the test instead of letting it go on
        // with bad data.
        Tag tag = MusicData.CODEC.encodeStart(ops, MusicData.get(p)).getOrThrow();
        MusicData back = MusicData.CODEC.parse(ops, tag).getOrThrow();
        check(helper, back.getItem(0).is(Items.MUSIC_DISC_PIGSTEP)
                && back.getItem(1).is(Items.MUSIC_DISC_WAIT), "codec roundtrip must keep the discs in order");
        check(helper, back.getItem(2).isEmpty(), "unused slots stay empty");
        // A save without the field reads back empty
        MusicData empty = MusicData.CODEC.parse(ops, new CompoundTag()).getOrThrow();
        check(helper, empty.isEmpty(), "old save without the field must be empty");
        // Death copy must carry the discs over to the reborn player
        ServerPlayer clone = player(helper, GameType.SURVIVAL);
        // Passing false to restoreFrom is the respawn-after-death path rather than the end-portal
        // return, and the discs must still move to the new player.
        clone.restoreFrom(p, false);
        check(helper, MusicData.get(clone).getItem(0).is(Items.MUSIC_DISC_PIGSTEP),
                "death copy must keep the discs");
        helper.succeed();
    }

    // ---- gating ----

    @GameTest(template = EMPTY)
    public static void openRequestRefusedWithoutApp(GameTestHelper helper) {
        ServerPlayer p = player(helper, GameType.SURVIVAL);
        // The checks run in order of access: no Terminal, then Terminal without the app, then
        // both, and only the last open may succeed.
        check(helper, !MusicActions.open(p), "open must be refused without the Terminal");
        TerminalAccess.setInstalled(p, true);
        check(helper, !MusicActions.open(p), "open must be refused without the app");
        check(helper, !(p.containerMenu instanceof MusicMenu), "no music menu may open");
        TerminalAccess.setApp(p, TerminalApps.MUSIC, true);
        check(helper, MusicActions.open(p), "open must work once the app is installed");
        helper.succeed();
    }

    /**
     * Every assertion in these tests goes through here, with the message shown as the failure
     * reason.
     */
    private static void check(GameTestHelper helper, boolean condition, String message) {
        if (!condition) {
            helper.fail(message);
        }
    }
}
