/*
 * Game tests that build server-side players inside an empty template and exercise the terminal
 * installer item, creative-mode access, persistence of the installed flag through the TerminalData
 * codec, the installer crafting recipe and the terminal command. Each test creates its own fresh
 * players through player(), changes state through item use, TerminalAccess, setData or a command,
 * then asserts with check(), which reports the given message through helper.fail when a condition
 * is false. Tests share no state beyond the server and level supplied by the helper.
 */
package com.bribevan.gametest;

import com.mojang.authlib.GameProfile;
import com.bribevan.registry.ModAttachments;
import com.bribevan.registry.ModItems;
import com.bribevan.terminal.TerminalAccess;
import com.bribevan.terminal.TerminalData;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.Connection;
import net.minecraft.network.PacketSendListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Game Tests for the Terminal-Installer flow:
 * consume-on-install, refuse-when-installed, creative auto-access, the
 * death-copy/codec persistence of the flag, recipe loading, and the
 * {@code /bribevan terminal} command (handler plus permission level).
 */
@GameTestHolder("bribevan")
@PrefixGameTestTemplate(false)
public class TerminalInstallerGameTests {

    /**
     * Template name passed to every test; because PrefixGameTestTemplate is false, the name is
     * used as given, without the class name in front.
     */
    private static final String EMPTY = "empty";

    /**
     * Each call uses a random UUID, so two calls in one test give two distinct players, which the
     * death-copy test relies on. The connection is assigned before addNewPlayer and setGameMode,
     * so anything those steps send goes to the silent listener.
     */
    private static ServerPlayer player(GameTestHelper helper, GameType mode) {
        ServerLevel level = helper.getLevel();
        MinecraftServer server = level.getServer();
        CommonListenerCookie cookie = CommonListenerCookie.createInitial(
                new GameProfile(UUID.randomUUID(), "test-terminal-player"), false);
        ServerPlayer player = new ServerPlayer(server, level, cookie.gameProfile(), cookie.clientInformation());
        // A real Connection driven by an EmbeddedChannel gives us the genuine
        // ServerGamePacketListenerImpl — subclassed, only to swallow outbound
        // packets.
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        // Constructing the channel with the connection as its handler registers it and gives the
        // Connection a live channel; the channel object itself is not kept.
        new EmbeddedChannel(connection);
        player.connection = new QuietListener(server, connection, player, cookie);
        level.addNewPlayer(player);
        // The mode chosen here is what decides TerminalAccess.isInstalled for players without the
        // flag, as creativeAlwaysHasAccess shows.
        player.setGameMode(mode);
        return player;
    }

    /**
     * Only the two send overloads are replaced with no-ops, so outbound packets are dropped while
     * all other listener behaviour is inherited from the real implementation.
     */
    private static final class QuietListener extends ServerGamePacketListenerImpl {
        QuietListener(MinecraftServer server, Connection connection, ServerPlayer player,
                      CommonListenerCookie cookie) {
            super(server, connection, player, cookie);
        }

        @Override
        public void send(Packet<?> packet) {}

        @Override
        public void send(Packet<?> packet, PacketSendListener listener) {}
    }

    @GameTest(template = EMPTY)
    public static void installerSetsFlagAndConsumesOne(GameTestHelper helper) {
        ServerPlayer p = player(helper, GameType.SURVIVAL);
        // A new stack holds one item, so consumption on use takes its count from 1 to 0 and
        // isEmpty becomes true.
        ItemStack stack = new ItemStack(ModItems.TERMINAL_INSTALLER.get());
        p.setItemInHand(InteractionHand.MAIN_HAND, stack);

        // Checking before use ensures the later checks prove the item granted access rather than
        // the player starting with it.
        check(helper, !TerminalAccess.isInstalled(p), "survival player must start without terminal");

        stack.use(helper.getLevel(), p, InteractionHand.MAIN_HAND);

        check(helper, TerminalAccess.hasInstalledFlag(p), "flag must be set after use");
        check(helper, TerminalAccess.isInstalled(p), "access must be granted after use");
        check(helper, stack.isEmpty(), "installer must be consumed");
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void secondUseDoesNotConsume(GameTestHelper helper) {
        ServerPlayer p = player(helper, GameType.SURVIVAL);
        // Setting the flag first means the item must refuse to install, so the single-item stack
        // is expected to keep its count.
        TerminalAccess.setInstalled(p, true); // already installed

        ItemStack stack = new ItemStack(ModItems.TERMINAL_INSTALLER.get());
        p.setItemInHand(InteractionHand.MAIN_HAND, stack);
        stack.use(helper.getLevel(), p, InteractionHand.MAIN_HAND);

        check(helper, !stack.isEmpty(), "installer must not be consumed when already installed");
        check(helper, TerminalAccess.hasInstalledFlag(p), "flag must stay set");
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void creativeAlwaysHasAccess(GameTestHelper helper) {
        ServerPlayer creative = player(helper, GameType.CREATIVE);
        // Creative access comes from the game mode alone, not from the stored flag.
        check(helper, TerminalAccess.isInstalled(creative), "creative must have access");
        // Creative access leaves the persistent flag untouched.
        check(helper, !TerminalAccess.hasInstalledFlag(creative), "creative access must not set the flag");

        // Switching the same player to survival removes access, showing that isInstalled combines
        // the mode with the flag.
        creative.setGameMode(GameType.SURVIVAL);
        check(helper, !TerminalAccess.isInstalled(creative), "survival without flag must not have access");
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void flagSurvivesCodecAndDeathCopy(GameTestHelper helper) {
        // Codec roundtrip.
        TerminalData on = new TerminalData(true);
        // getOrThrow throws if encoding or parsing reports an error, which ends the test with that
        // exception instead of a check message.
        Tag tag = TerminalData.CODEC.encodeStart(NbtOps.INSTANCE, on).getOrThrow();
        TerminalData back = TerminalData.CODEC.parse(NbtOps.INSTANCE, tag).getOrThrow();
        check(helper, back.installed(), "codec roundtrip must keep installed=true");

        // Missing field defaults to false.
        TerminalData old = TerminalData.CODEC.parse(NbtOps.INSTANCE, new CompoundTag()).getOrThrow();
        // An empty CompoundTag stands for data saved with no installed field.
        check(helper, !old.installed(), "missing field must default to false");

        ServerPlayer p = player(helper, GameType.SURVIVAL);
        p.setData(ModAttachments.TERMINAL_DATA, on);
        // Death copy, simulated as a codec copy onto a fresh player.
        ServerPlayer clone = player(helper, GameType.SURVIVAL);
        // The flag moves to the second player only by encoding the first player's data and parsing
        // it back, the same path data takes when copied between players.
        clone.setData(ModAttachments.TERMINAL_DATA,
                TerminalData.CODEC
                        .parse(NbtOps.INSTANCE, TerminalData.CODEC.encodeStart(NbtOps.INSTANCE, TerminalData.get(p)).getOrThrow())
                        .getOrThrow());
        check(helper, TerminalAccess.hasInstalledFlag(clone), "copy must keep the flag");
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void recipeLoads(GameTestHelper helper) {
        ItemStack e = ItemStack.EMPTY;
        ItemStack chip = new ItemStack(ModItems.DATA_CHIP.get());
        ItemStack pane = new ItemStack(Items.GLASS_PANE);
        ItemStack plate = new ItemStack(ModItems.REINFORCED_IRON_PLATE.get());
        ItemStack brain = new ItemStack(ModItems.BRAIN_COMPONENT.get());
        ItemStack info = new ItemStack(ModItems.INFO_COMPONENT.get());
        ItemStack block = new ItemStack(Items.REDSTONE_BLOCK);
        // 3x3 grid:  chip   pane  chip
        //            plate  brain plate
        //            info   block info
        List<ItemStack> grid = List.of(chip, pane, chip, plate, brain, plate, info, block, info);
        // The list is read row by row across the 3x3 grid, so its order must match the layout in
        // the comment above.
        CraftingInput input = CraftingInput.of(3, 3, grid);
        // If no crafting recipe matches, orElse yields the empty stack, the check fails and the
        // message includes the stack that was produced.
        ItemStack out = helper.getLevel().getRecipeManager()
                .getRecipeFor(RecipeType.CRAFTING, input, helper.getLevel())
                .map(h -> h.value().assemble(input, helper.getLevel().registryAccess()))
                .orElse(e);
        Item expected = ModItems.TERMINAL_INSTALLER.get();
        check(helper, out.is(expected) && out.getCount() == 1,
                "terminal_installer recipe: got " + out);
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void commandInstallsAndUninstalls(GameTestHelper helper) {
        ServerPlayer p = player(helper, GameType.SURVIVAL);
        MinecraftServer server = helper.getLevel().getServer();
        // Level 2 is the level the command must accept for both install and uninstall to change
        // the flag.
        CommandSourceStack source = p.createCommandSourceStack().withPermission(2);

        server.getCommands().performPrefixedCommand(source, "bribevan terminal install");
        check(helper, TerminalAccess.hasInstalledFlag(p), "command install must set the flag");

        // Uninstall runs after install, so a cleared flag here shows the command removed it rather
        // than it never being set.
        server.getCommands().performPrefixedCommand(source, "bribevan terminal uninstall");
        check(helper, !TerminalAccess.hasInstalledFlag(p), "command uninstall must clear the flag");

        // Permission contract: a non-op source must be refused.
        CommandSourceStack plain = p.createCommandSourceStack().withPermission(0);
        // The flag was cleared just before, so it still being false after this call is how the
        // refusal of a level 0 source is detected.
        server.getCommands().performPrefixedCommand(plain, "bribevan terminal install");
        check(helper, !TerminalAccess.hasInstalledFlag(p), "non-op must not be able to install");
        helper.succeed();
    }

    /**
     * Calls helper.fail with the message only when the condition is false; a true condition does
     * nothing.
     */
    private static void check(GameTestHelper helper, boolean condition, String message) {
        if (!condition) {
            helper.fail(message);
        }
    }
}
