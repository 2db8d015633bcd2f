/*
 * Game tests that drive the terminal app system on a live server level and check the results
 * through TerminalAccess, TerminalData and the player's open menu. They cover preinstalled apps,
 * app chips installing apps, codec round trips and migration of old saves, the admin command, the
 * chip crafting recipes and the ender chest app. Each test builds its own fake players with
 * player(), whose listener drops every outgoing packet, so server code that talks to a client runs
 * without one. Assertions go through check; helper.succeed at the end of a test is reached only
 * when every check before it passed.
 */
package com.bribevan.gametest;

import com.mojang.authlib.GameProfile;
import com.bribevan.item.AppChipItem;
import com.bribevan.registry.ModAttachments;
import com.bribevan.registry.ModItems;
import com.bribevan.terminal.EnderChestApp;
import com.bribevan.terminal.TerminalAccess;
import com.bribevan.terminal.TerminalApp;
import com.bribevan.terminal.TerminalApps;
import com.bribevan.terminal.TerminalData;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.List;
import java.util.Set;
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
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.registries.DeferredItem;

/**
 * Tests register under the bribevan namespace, and PrefixGameTestTemplate(false) makes the "empty"
 * template resolve without the class name prepended.
 */
@GameTestHolder("bribevan")
@PrefixGameTestTemplate(false)
public class TerminalAppGameTests {

    /**
     * Template shared by every test; none of them place or read blocks, so the structure's
     * contents play no part in the assertions.
     */
    private static final String EMPTY = "empty";

    /**
     * Builds a server-side player with a random UUID, so a test can create several players (the
     * codec test makes two) without their identities clashing. The connection must be assigned
     * before addNewPlayer and setGameMode, because both may send packets through
     * player.connection, and a null connection there would throw.
     */
    private static ServerPlayer player(GameTestHelper helper, GameType mode) {
        ServerLevel level = helper.getLevel();
        MinecraftServer server = level.getServer();
        CommonListenerCookie cookie = CommonListenerCookie.createInitial(
                new GameProfile(UUID.randomUUID(), "test-app-player"), false);
        ServerPlayer player = new ServerPlayer(server, level, cookie.gameProfile(), cookie.clientInformation());
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        // The EmbeddedChannel constructor registers the connection as its handler and activates it
        // in memory; the returned channel is not needed afterwards.
        new EmbeddedChannel(connection);
        player.connection = new QuietListener(server, connection, player, cookie);
        level.addNewPlayer(player);
        player.setGameMode(mode);
        return player;
    }

    /** Spielerverbindung, die alle Pakete verwirft. */
    private static final class QuietListener extends ServerGamePacketListenerImpl {

        /**
         * Passes everything through unchanged; only the packet sending is replaced.
         */
        QuietListener(MinecraftServer server, Connection connection, ServerPlayer player,
                CommonListenerCookie cookie) {
            super(server, connection, player, cookie);
        }

        /**
         * Discards the packet, so nothing is queued or written to the in-memory channel.
         */
        @Override
        public void send(Packet<?> packet) {
        }

        /**
         * Also discards the overload that takes a send listener; the listener is never called, so
         * no delivery callback ever fires.
         */
        public void send(Packet<?> packet, PacketSendListener sendListener) {
        }
    }

    /**
     * Returns the same stack instance it puts in the main hand, so a test can see afterwards
     * whether use() shrank it to empty.
     */
    private static ItemStack chipInHand(ServerPlayer p) {
        ItemStack stack = new ItemStack(ModItems.APP_CHIP_SKILL_TREE.get());
        p.setItemInHand(InteractionHand.MAIN_HAND, stack);
        return stack;
    }

    /**
     * A terminal installed with no chips used lists the preinstalled about app but not the skill
     * tree, which needs a chip.
     */
    @GameTest(template = EMPTY)
    public static void newInstallHasOnlyPreinstalledApps(GameTestHelper helper) {
        ServerPlayer p = player(helper, GameType.SURVIVAL);
        TerminalAccess.setInstalled(p, true);
        List<TerminalApp> apps = TerminalAccess.installedApps(p);

        check(helper, apps.contains(TerminalApps.ABOUT), "about must be preinstalled");
        check(helper, !apps.contains(TerminalApps.SKILL_TREE),
                "skill tree must need its chip, got " + apps);
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void chipInstallsAppAndIsConsumed(GameTestHelper helper) {
        ServerPlayer p = player(helper, GameType.SURVIVAL);
        TerminalAccess.setInstalled(p, true);
        ItemStack stack = chipInHand(p);

        // Calls the chip item's use directly on the server level, without any client interaction.
        stack.use(helper.getLevel(), p, InteractionHand.MAIN_HAND);

        check(helper, TerminalAccess.hasApp(p, TerminalApps.SKILL_TREE), "chip must install the app");
        check(helper, stack.isEmpty(), "chip must be consumed");
        check(helper, TerminalAccess.installedApps(p).contains(TerminalApps.SKILL_TREE), "app must be listed");
        helper.succeed();
    }

    /**
     * With the app already present the chip use has nothing to install, and the stack must keep
     * its count.
     */
    @GameTest(template = EMPTY)
    public static void secondChipIsNotConsumed(GameTestHelper helper) {
        ServerPlayer p = player(helper, GameType.SURVIVAL);
        TerminalAccess.setInstalled(p, true);
        TerminalAccess.setApp(p, TerminalApps.SKILL_TREE, true);
        ItemStack stack = chipInHand(p);

        stack.use(helper.getLevel(), p, InteractionHand.MAIN_HAND);

        check(helper, !stack.isEmpty(), "chip must not be consumed when the app is already installed");
        helper.succeed();
    }

    /**
     * setInstalled is never called here, so a survival player without a terminal gets neither the
     * app nor a consumed chip.
     */
    @GameTest(template = EMPTY)
    public static void chipWithoutTerminalIsRefused(GameTestHelper helper) {
        ServerPlayer p = player(helper, GameType.SURVIVAL);
        ItemStack stack = chipInHand(p);

        stack.use(helper.getLevel(), p, InteractionHand.MAIN_HAND);

        check(helper, !TerminalAccess.hasApp(p, TerminalApps.SKILL_TREE), "app must not install without terminal");
        check(helper, !stack.isEmpty(), "chip must not be consumed without terminal");
        helper.succeed();
    }

    /**
     * No terminal is installed either, yet creative mode must still install the app and leave the
     * stack untouched, unlike the survival case above.
     */
    @GameTest(template = EMPTY)
    public static void creativeChipIsNotConsumed(GameTestHelper helper) {
        ServerPlayer p = player(helper, GameType.CREATIVE);
        ItemStack stack = chipInHand(p);

        stack.use(helper.getLevel(), p, InteractionHand.MAIN_HAND);

        check(helper, TerminalAccess.hasApp(p, TerminalApps.SKILL_TREE), "creative must be able to install the app");
        check(helper, !stack.isEmpty(), "creative must not consume the chip");
        helper.succeed();
    }

    /**
     * Removing and reinstalling the terminal must leave the app set alone; setApp must also return
     * false when asked to remove a preinstalled app.
     */
    @GameTest(template = EMPTY)
    public static void terminalUninstallKeepsApps(GameTestHelper helper) {
        ServerPlayer p = player(helper, GameType.SURVIVAL);
        TerminalAccess.setInstalled(p, true);
        TerminalAccess.setApp(p, TerminalApps.SKILL_TREE, true);

        TerminalAccess.setInstalled(p, false);
        TerminalAccess.setInstalled(p, true);

        check(helper, TerminalAccess.hasApp(p, TerminalApps.SKILL_TREE),
                "reinstalling the terminal keeps apps");
        check(helper, !TerminalAccess.setApp(p, TerminalApps.ABOUT, false),
                "preinstalled apps cannot be removed");
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void codecRoundtripAndOldSaves(GameTestHelper helper) {
        ResourceLocation skill = TerminalApps.SKILL_TREE.id();
        ResourceLocation gone = ResourceLocation.fromNamespaceAndPath("bribevan", "removed_app");

        // The set mixes a real app with an id that no registered app has, and version 1, so the
        // round trip shows unknown ids survive encoding and decoding.
        TerminalData data = new TerminalData(true, Set.of(skill, gone), 1);
        Tag tag = TerminalData.CODEC.encodeStart(NbtOps.INSTANCE, data).getOrThrow();
        TerminalData back = TerminalData.CODEC.parse(NbtOps.INSTANCE, tag).getOrThrow();
        check(helper, back.equals(data), "roundtrip must keep everything, got " + back);

        // Alte Speicherstände: mit Terminal bleibt der Skilltree erhalten,
        // ohne Terminal gibt es den Skilltree nicht.
        CompoundTag oldInstalled = new CompoundTag();
        oldInstalled.putBoolean("installed", true);
        // A compound with only installed=true stands for a save without apps or version; decoding
        // it must grant the skill tree and set version 1.
        TerminalData migrated = TerminalData.CODEC.parse(NbtOps.INSTANCE, oldInstalled).getOrThrow();
        check(helper, migrated.installed() && migrated.hasApp(TerminalApps.SKILL_TREE),
                "old save with terminal must keep skill tree");
        check(helper, migrated.version() == 1, "migration must bump the version");

        // After the skill tree is removed and the data is encoded and decoded again, the stored
        // version 1 must stop the migration from adding it back.
        TerminalData removed = migrated.withApp(skill, false);
        TerminalData reread = TerminalData.CODEC.parse(NbtOps.INSTANCE,
                TerminalData.CODEC.encodeStart(NbtOps.INSTANCE, removed).getOrThrow()).getOrThrow();
        check(helper, !reread.hasApp(TerminalApps.SKILL_TREE), "migration must only run once");

        // A completely empty compound decodes as no terminal, and the migration must not grant the
        // skill tree in that case.
        TerminalData oldEmpty = TerminalData.CODEC.parse(NbtOps.INSTANCE, new CompoundTag()).getOrThrow();
        check(helper, !oldEmpty.installed() && !oldEmpty.hasApp(TerminalApps.SKILL_TREE),
                "old save without terminal must not get skill tree");

        // Copies one player's data to a second player through the codec; the copy still holds the
        // unknown removed_app id, and installedApps must still list apps despite it.
        ServerPlayer p = player(helper, GameType.SURVIVAL);
        p.setData(ModAttachments.TERMINAL_DATA, data);
        ServerPlayer clone = player(helper, GameType.SURVIVAL);
        clone.setData(ModAttachments.TERMINAL_DATA, TerminalData.CODEC.parse(NbtOps.INSTANCE,
                TerminalData.CODEC.encodeStart(NbtOps.INSTANCE, TerminalData.get(p)).getOrThrow()).getOrThrow());
        check(helper, TerminalAccess.hasApp(clone, TerminalApps.SKILL_TREE), "copy must keep the apps");
        check(helper, !TerminalAccess.installedApps(clone).isEmpty(), "unknown ids must not break the list");
        helper.succeed();
    }

    /**
     * Runs the admin command at permission level 2 without installing a terminal first, so
     * installing through the command does not need one.
     */
    @GameTest(template = EMPTY)
    public static void commandInstallsAndUninstallsApps(GameTestHelper helper) {
        ServerPlayer p = player(helper, GameType.SURVIVAL);
        MinecraftServer server = helper.getLevel().getServer();
        CommandSourceStack source = p.createCommandSourceStack().withPermission(2);

        // The short id without a namespace resolves to a bribevan app, and with no target the
        // command applies to the source player.
        server.getCommands().performPrefixedCommand(source,
                "bribevan terminal app install skill_tree");
        check(helper, TerminalAccess.hasApp(p, TerminalApps.SKILL_TREE), "command must install the app");

        server.getCommands().performPrefixedCommand(source,
                "bribevan terminal app uninstall bribevan:skill_tree @s");
        check(helper, !TerminalAccess.hasApp(p, TerminalApps.SKILL_TREE), "command must uninstall the app");

        // Uninstalling a preinstalled app by command must leave it available.
        server.getCommands().performPrefixedCommand(source,
                "bribevan terminal app uninstall about");
        check(helper, TerminalAccess.hasApp(p, TerminalApps.ABOUT), "preinstalled app must stay");

        // By now the skill tree is gone, so the stored set must be empty; this also shows the
        // about app is never kept in the stored set, even though hasApp reports it.
        server.getCommands().performPrefixedCommand(source,
                "bribevan terminal app install no_such_app");
        check(helper, TerminalData.get(p).apps().isEmpty(), "unknown app must not be stored");

        // Permission level 0 must not be able to run the install; the player still has no skill
        // tree afterwards.
        CommandSourceStack plain = p.createCommandSourceStack().withPermission(0);
        server.getCommands().performPrefixedCommand(plain, "bribevan terminal app install skill_tree");
        check(helper, !TerminalAccess.hasApp(p, TerminalApps.SKILL_TREE), "non-op must not install apps");
        helper.succeed();
    }

    /**
     * Grid layout: compass in the top middle, data chip in the centre, info component in the
     * bottom middle, other slots empty; exactly one skill tree chip must result.
     */
    @GameTest(template = EMPTY)
    public static void skillTreeChipRecipeLoads(GameTestHelper helper) {
        ItemStack e = ItemStack.EMPTY;
        List<ItemStack> grid = List.of(
                e, new ItemStack(Items.COMPASS), e,
                e, new ItemStack(ModItems.DATA_CHIP.get()), e,
                e, new ItemStack(ModItems.INFO_COMPONENT.get()), e
        );
        CraftingInput input = CraftingInput.of(3, 3, grid);

        // With no matching recipe the Optional is empty and out falls back to EMPTY, so the check
        // fails with "got" followed by the empty stack rather than throwing.
        ItemStack out = helper.getLevel().getRecipeManager()
                .getRecipeFor(RecipeType.CRAFTING, input, helper.getLevel())
                .map(h -> h.value().assemble(input, helper.getLevel().registryAccess()))
                .orElse(e);

        check(helper, out.is(ModItems.APP_CHIP_SKILL_TREE.get()) && out.getCount() == 1,
                "app_chip_skill_tree recipe: got " + out);
        helper.succeed();
    }

    /**
     * Puts three diamonds in ender slot 4; ChestMenu lists container slots before the player's
     * inventory, so menu slot 4 shows that same ender slot.
     */
    @GameTest(template = EMPTY)
    public static void enderChestAppOpensPlayersEnderInventory(GameTestHelper helper) {
        ServerPlayer p = player(helper, GameType.SURVIVAL);
        TerminalAccess.setInstalled(p, true);
        TerminalAccess.setApp(p, TerminalApps.ENDER_CHEST, true);
        p.getEnderChestInventory().setItem(4, new ItemStack(Items.DIAMOND, 3));

        check(helper, EnderChestApp.open(p), "open must succeed with terminal and app");
        check(helper, p.containerMenu instanceof ChestMenu, "menu must be a ChestMenu, got " + p.containerMenu);
        ChestMenu menu = (ChestMenu) p.containerMenu;
        check(helper, menu.getContainer() == p.getEnderChestInventory(),
                "menu must be bound to the ender inventory");
        check(helper, menu.getRowCount() == 3, "ender chest has 3 rows");
        check(helper, menu.getSlot(4).getItem().is(Items.DIAMOND), "menu must show the ender contents");

        // Closing the container sets containerMenu back to the player's own inventoryMenu.
        p.closeContainer();
        check(helper, p.containerMenu == p.inventoryMenu, "closing returns to the inventory menu");
        helper.succeed();
    }

    /**
     * First block: the app flag is set but no terminal; second block: terminal installed but the
     * app removed. Each must be refused and leave the inventory menu open.
     */
    @GameTest(template = EMPTY)
    public static void enderChestAppRefusedWithoutTerminalOrApp(GameTestHelper helper) {
        ServerPlayer p = player(helper, GameType.SURVIVAL);
        TerminalAccess.setApp(p, TerminalApps.ENDER_CHEST, true);
        check(helper, !EnderChestApp.open(p), "no terminal: must be refused");
        check(helper, p.containerMenu == p.inventoryMenu, "no menu without terminal");

        TerminalAccess.setInstalled(p, true);
        TerminalAccess.setApp(p, TerminalApps.ENDER_CHEST, false);
        check(helper, !EnderChestApp.open(p), "no app: must be refused");
        check(helper, p.containerMenu == p.inventoryMenu, "no menu without the app");

        // A fresh creative player has neither terminal nor app; creative mode must not bypass the
        // app check here, unlike chip use.
        ServerPlayer creative = player(helper, GameType.CREATIVE);
        check(helper, !EnderChestApp.open(creative), "creative without the app is also refused");
        helper.succeed();
    }

    /**
     * Installs the ender chest app through its chip, then checks its recipe: ender pearls fill
     * both side columns around an ender chest, a data chip and an info component.
     */
    @GameTest(template = EMPTY)
    public static void enderChestChipInstallsAppAndRecipeLoads(GameTestHelper helper) {
        ServerPlayer p = player(helper, GameType.SURVIVAL);
        TerminalAccess.setInstalled(p, true);
        ItemStack stack = new ItemStack(ModItems.APP_CHIP_ENDER_CHEST.get());
        p.setItemInHand(InteractionHand.MAIN_HAND, stack);

        stack.use(helper.getLevel(), p, InteractionHand.MAIN_HAND);
        check(helper, TerminalAccess.hasApp(p, TerminalApps.ENDER_CHEST), "chip must install the app");

        ItemStack pearl = new ItemStack(Items.ENDER_PEARL);
        List<ItemStack> grid = List.of(
                pearl, new ItemStack(Items.ENDER_CHEST), pearl,
                pearl, new ItemStack(ModItems.DATA_CHIP.get()), pearl,
                pearl, new ItemStack(ModItems.INFO_COMPONENT.get()), pearl
        );
        CraftingInput input = CraftingInput.of(3, 3, grid);
        ItemStack out = helper.getLevel().getRecipeManager()
                .getRecipeFor(RecipeType.CRAFTING, input, helper.getLevel())
                .map(h -> h.value().assemble(input, helper.getLevel().registryAccess()))
                .orElse(ItemStack.EMPTY);
        check(helper, out.is(ModItems.APP_CHIP_ENDER_CHEST.get()),
                "app_chip_ender_chest recipe: got " + out);
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void everyNonPreinstalledAppHasAChip(GameTestHelper helper) {
        // Each app must be preinstalled or have a chip, never both and never neither: a
        // preinstalled app with a chip, or a chip-less app that is not preinstalled, makes the
        // values equal and fails.
        for (TerminalApp app : TerminalApps.all()) {
            boolean hasChip = ModItems.appChips().stream()
                    .anyMatch(c -> ((AppChipItem) c.get()).app() == app);
            check(helper, app.preinstalled() != hasChip, "app " + app.id() + ": preinstalled xor chip");
        }
        // Chip registry paths must follow the app path; for example, an app with path skill_tree
        // must have the chip app_chip_skill_tree.
        for (DeferredItem<AppChipItem> chip : ModItems.appChips()) {
            AppChipItem item = chip.get();
            check(helper, chip.getId().getPath().equals("app_chip_" + item.app().id().getPath()),
                    "chip id must match its app: " + chip.getId());
        }
        helper.succeed();
    }

    /**
     * helper.fail throws, so the first failing check ends the test there, and any later checks in
     * that test do not run.
     */
    private static void check(GameTestHelper helper, boolean condition, String message) {
        if (!condition) {
            helper.fail(message);
        }
    }
}
