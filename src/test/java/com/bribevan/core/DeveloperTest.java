/*
 * Drives the developer feature end to end inside a running game host. Helpers place a normal
 * developer block with a chosen energy and right-click it to open the developer screen. They reach
 * the screen's private development link by reflection and read each outcome from the server
 * player's open DeveloperMenu. The tests cover level-up and skill learning, category choice
 * through the portable developer and through the console, energy from a neighbouring engine, a
 * wireless node and the Charging skill, and category name lookup. Each test starts from
 * Host.freshPlayer(), and every test that opens a screen closes it and ticks once before it ends.
 */
package com.bribevan.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bribevan.Host;
import com.bribevan.ability.data.AbilityData;
import com.bribevan.ability.develop.CategoryLookup;
import com.bribevan.ability.develop.DevelopResult;
import com.bribevan.ability.develop.DeveloperMenu;
import com.bribevan.block.DeveloperBlock;
import com.bribevan.block.DeveloperBlockEntity;
import com.bribevan.client.screen.developer.DevelopLink;
import com.bribevan.client.screen.developer.DeveloperScreen;
import com.bribevan.item.DeveloperPortableItem;
import com.bribevan.item.InductionFactorItem;
import com.bribevan.registry.ModBlocks;
import com.bribevan.registry.ModItems;
import com.bribevan.wireless.NodeBlockEntity;
import com.bribevan.wireless.WirelessData;
import com.bribevan.wireless.WirelessRegistry;
import com.bribevan.wireless.WirelessResult;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** C9 developer block, C10 portable developer, C11 obtaining a category, C12 level up and learning, C13 power (neighbour, wireless, Charging). */
class DeveloperTest {

    /**
     * Category ids for the category-choice tests; startCategory and the AbilityData category
     * assertions compare against these exact values.
     */
    static final ResourceLocation MELTDOWNER = ResourceLocation.fromNamespaceAndPath("bribevan", "meltdowner");
    static final ResourceLocation ELECTROMASTER = ResourceLocation.fromNamespaceAndPath("bribevan", "electromaster");

    /**
     * Builds an Electromaster skill id, for example em("railgun") gives
     * bribevan:electromaster/railgun.
     */
    static ResourceLocation em(String path) {
        return ResourceLocation.fromNamespaceAndPath("bribevan", "electromaster/" + path);
    }

    /** A normal developer at x, facing south, with the given energy; the player stands in front of it. */
    static DeveloperBlockEntity developer(ServerPlayer p, int x, int energy) {
        ServerLevel level = p.serverLevel();
        BlockPos origin = new BlockPos(x, 64, 0);
        // The origin and facing here must match those rightClick passes to DeveloperBlock.partPos,
        // or the computed part positions miss the block.
        ModBlocks.DEVELOPER_NORMAL.get().place(level, origin, Direction.SOUTH);
        // Stands the player 1.5 blocks north of the origin, centred on x, with yaw 0, which faces
        // south toward the developer.
        p.moveTo(x + 0.5, 64, -1.5, 0, 0);
        // The cast relies on the block entity sitting at the origin position, not at one of the
        // other parts.
        DeveloperBlockEntity be = (DeveloperBlockEntity) level.getBlockEntity(origin);
        // Overwrites whatever energy the block starts with, so the FE arithmetic in the tests
        // begins from a known value.
        be.getEnergy().setEnergy(energy);
        return be;
    }

    /** Right-clicks a part of the developer at x with an empty hand; returns the screen that opens. */
    static DeveloperScreen rightClick(ServerPlayer p, int x, int part) {
        // Resolves the part index through the block's own layout, so the hit lands on a real part
        // of the multiblock.
        BlockPos pos = DeveloperBlock.partPos(new BlockPos(x, 64, 0), Direction.SOUTH, part);
        // Hits the north face, which is the side the developer helper stands the player on.
        p.gameMode.useItemOn(p, p.level(), p.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.NORTH, pos, false));
        // One tick lets the menu opened on the server reach the client and open the screen.
        Host.tick(1);
        return assertInstanceOf(DeveloperScreen.class, Minecraft.getInstance().screen);
    }

    /** The screen's development link, as its overlays' buttons use it. */
    static DevelopLink link(DeveloperScreen screen) {
        try {
            // Reads the private field view and invokes its private link() method, which is the
            // same DevelopLink the overlay buttons call. A renamed field or method surfaces as
            // IllegalStateException.
            Field view = DeveloperScreen.class.getDeclaredField("view");
            view.setAccessible(true);
            Object tree = view.get(screen);
            Method link = tree.getClass().getDeclaredMethod("link");
            link.setAccessible(true);
            return (DevelopLink) link.invoke(tree);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Results are read from the server player's open container, so the menu must still be open
     * when this is called.
     */
    static DeveloperMenu menu(ServerPlayer p) {
        return assertInstanceOf(DeveloperMenu.class, p.containerMenu);
    }

    @Test
    void developerBlockLevelsUpAndTeachesSkillsSpendingItsEnergy() {
        ServerPlayer p = Host.freshPlayer();
        // The fresh player gets the Electromaster category, so the test starts at a level rather
        // than at category choice.
        Host.command("/bribevan category electromaster");
        AbilityData ability = AbilityData.get(p);
        DeveloperBlockEntity be = developer(p, 300, 10_000);
        DeveloperScreen screen = rightClick(p, 300, 7); // any part opens it
        // Renders one client frame and collects every string drawn in it.
        List<String> drawn = Host.get().mc.render(0f, 0, 0).drawnText();
        assertTrue(drawn.contains("70%"), drawn.toString()); // the normal developer's sync rate
        DevelopLink link = link(screen);
        // A fresh player has no level progress, so the first request is refused and spends no
        // energy.
        link.startLevel(); // progress incomplete
        assertEquals(DevelopResult.LEVEL_PROGRESS_INCOMPLETE, menu(p).getResult());
        // Raising progress to 1000 satisfies the progress check for the next level.
        ability.setLevelProgress(1000f);
        link.startLevel(); // level 1 -> 2: 10 stims of 21 ticks, 700 FE each
        // Ten stims of 21 ticks take 210 ticks, and the extra tick lets the final stim resolve.
        Host.tick(10 * 21 + 1);
        assertEquals(2, ability.getLevel());
        assertEquals(DevelopResult.OK, menu(p).getResult());
        // Ten stims at 700 FE each cost 7000, leaving 3000.
        assertEquals(10_000 - 7_000, be.getEnergy().getEnergyStored());
        // The client's copy already shows the new level.
        assertEquals(2, AbilityData.get(Host.get().mc.player).getLevel());
        link.startSkill(em("railgun"));
        // Railgun needs a higher level than 2, so it is refused.
        assertEquals(DevelopResult.LEVEL_TOO_LOW, menu(p).getResult());
        link.startSkill(em("arc_gen")); // 3 stims: 2100 FE
        Host.tick(3 * 21 + 1);
        assertTrue(ability.isLearned(em("arc_gen")));
        // The 3000 left after the level-up, less 3 × 700 = 2100, leaves 900.
        assertEquals(900, be.getEnergy().getEnergyStored());
        link.startSkill(em("charging")); // needs arc_gen at 30 %
        assertEquals(DevelopResult.PARENT_NOT_MET, menu(p).getResult());
        ability.setSkillExp(em("arc_gen"), 0.3f);
        link.startSkill(em("charging"));
        // Now the parent requirement is met, but 900 FE cannot pay for Charging, so it fails on
        // energy instead.
        assertEquals(DevelopResult.NO_ENERGY, menu(p).getResult());
        be.getEnergy().setEnergy(2_100);
        link.startSkill(em("charging"));
        // Thirty ticks leave development in progress, so the abort below happens before Charging
        // is learnt.
        Host.tick(30);
        link.abort();
        assertEquals(DevelopResult.ABORTED, menu(p).getResult());
        assertFalse(ability.isLearned(em("charging")));
        screen.onClose();
        Host.tick(1);
    }

    @Test
    void portableDeveloperGivesARandomCategoryFromItsOwnEnergy() {
        ServerPlayer p = Host.freshPlayer();
        // The portable developer carries its own energy in the item stack, with no block involved.
        p.setItemInHand(InteractionHand.MAIN_HAND,
                DeveloperPortableItem.withEnergy(new ItemStack(ModItems.DEVELOPER_PORTABLE.get()), 3_000));
        // Using the item opens the developer screen directly.
        p.gameMode.useItem(p, p.level(), p.getMainHandItem(), InteractionHand.MAIN_HAND);
        Host.tick(1);
        DevelopLink link = link(assertInstanceOf(DeveloperScreen.class, Minecraft.getInstance().screen));
        link.startLevel(); // 5 stims of 750 FE: 3000 is not enough
        assertEquals(DevelopResult.NO_ENERGY, menu(p).getResult());
        // Swaps in a stack with 10000 FE; the next request is checked against this new value.
        p.setItemInHand(InteractionHand.MAIN_HAND, DeveloperPortableItem.withEnergy(p.getMainHandItem(), 10_000));
        link.startLevel();
        // Portable stims take 26 ticks, so 5 × 26 = 130, plus one tick for the last stim to
        // resolve.
        Host.tick(5 * 26 + 1);
        assertTrue(AbilityData.get(p).hasCategory());
        assertEquals(1, AbilityData.get(p).getLevel());
        // 10000 − 5 × 750 = 6250 remains in the held item.
        assertEquals(10_000 - 5 * 750, DeveloperPortableItem.getEnergy(p.getMainHandItem()));
        Minecraft.getInstance().setScreen(null);
        Host.tick(1);
    }

    @Test
    void categoryByInductionFactorTypedInTheConsole() throws InterruptedException {
        ServerPlayer p = Host.freshPlayer();
        p.setItemInHand(InteractionHand.MAIN_HAND,
                DeveloperPortableItem.withEnergy(new ItemStack(ModItems.DEVELOPER_PORTABLE.get()), 10_000));
        p.gameMode.useItem(p, p.level(), p.getMainHandItem(), InteractionHand.MAIN_HAND);
        Host.tick(1);
        DeveloperScreen screen = assertInstanceOf(DeveloperScreen.class, Minecraft.getInstance().screen);
        // The player carries no induction factor yet.
        link(screen).startCategory(MELTDOWNER); // no factor carried
        assertEquals(DevelopResult.NO_FACTOR, menu(p).getResult());
        // factors given on the server reach the client's inventory, where the console looks
        p.getInventory().add(InductionFactorItem.of(ELECTROMASTER));
        p.getInventory().add(InductionFactorItem.of(MELTDOWNER));
        Host.tick(1);
        // the console boots (typed text and pauses in real time), then shows its prompt
        Minecraft mc = Host.get().mc;
        // Polls for up to 200 × 50 ms = 10 s of real time until a frame draws the OS > prompt,
        // because the boot text runs on wall-clock time, not on ticks.
        for (int i = 0; i < 200 && mc.render(0f, 0, 0).drawnText().stream().noneMatch(s -> s.startsWith("OS > ")); i++) {
            Thread.sleep(50);
        }
        // Types the name one character at a time and then Enter. The assertion below shows it
        // resolves to MELTDOWNER, whose factor is consumed.
        for (char c : "Fusionador".toCharArray()) {
            screen.charTyped(c, 0);
        }
        screen.keyPressed(GLFW.GLFW_KEY_ENTER, 0, 0);
        // Polls for up to 100 × 20 ms, rendering each time so the client screen advances, until
        // the menu reports DEVELOPING. The state is compared through its toString.
        for (int i = 0; i < 100 && !menu(p).getState().toString().equals("DEVELOPING"); i++) {
            Thread.sleep(20);
            mc.render(0f, 0, 0);
        }
        // Same 131 ticks as in the portable test: 5 stims of 26 ticks plus one.
        Host.tick(5 * 26 + 1);
        assertEquals(MELTDOWNER, AbilityData.get(p).getCategory().orElseThrow());
        assertFalse(InductionFactorItem.has(p, MELTDOWNER)); // the factor was used up
        assertTrue(InductionFactorItem.has(p, ELECTROMASTER));
        // A player who already has a category cannot start another, even while holding that
        // category's factor.
        link(screen).startCategory(ELECTROMASTER); // already has one
        assertEquals(DevelopResult.WRONG_CATEGORY, menu(p).getResult());
        screen.onClose();
        Host.tick(1);
    }

    @Test
    void developerIsPoweredByNeighbourAndChargingSkill() {
        ServerPlayer p = Host.freshPlayer();
        DeveloperBlockEntity be = developer(p, 320, 0);
        ServerLevel level = p.serverLevel();
        // a cat engine against part 7 pushes FE; the normal developer takes 100 a tick
        level.setBlock(new BlockPos(320, 66, 3), ModBlocks.CAT_ENGINE.get().defaultBlockState(), 3);
        // Three ticks at up to 100 FE a tick give the 200 to 300 range checked next, allowing for
        // the first tick not filling fully.
        Host.tick(3);
        int fromEngine = be.getEnergy().getEnergyStored();
        assertTrue(fromEngine >= 200 && fromEngine <= 300, "energy " + fromEngine);
        // Removing the engine means any later gain comes only through the wireless node.
        level.removeBlock(new BlockPos(320, 66, 3), false);
        // wireless: an engine and the developer linked to one node; a wrong password is refused
        BlockPos engine = new BlockPos(328, 64, -5), nodePos = new BlockPos(325, 64, -5);
        level.setBlock(engine, ModBlocks.CAT_ENGINE.get().defaultBlockState(), 3);
        level.setBlock(nodePos, WirelessRegistry.NODE_BASIC.get().defaultBlockState(), 3);
        ((NodeBlockEntity) level.getBlockEntity(nodePos)).setPassword("pw");
        WirelessData data = WirelessData.get(level);
        assertEquals(WirelessResult.WRONG_PASSWORD, data.linkUser(level, be.getBlockPos(), nodePos, "no"));
        // Both the engine and the developer must be linked to the node before energy flows between
        // them.
        assertTrue(data.linkUser(level, engine, nodePos, "pw").ok());
        assertTrue(data.linkUser(level, be.getBlockPos(), nodePos, "pw").ok());
        // The baseline after linking; the next check needs a strict rise within three ticks.
        int wired = be.getEnergy().getEnergyStored();
        Host.tick(3);
        assertTrue(be.getEnergy().getEnergyStored() > wired, "energy " + be.getEnergy().getEnergyStored());
        // Unlinking the developer means the later rise comes only from Charging.
        data.unlinkUser(be.getBlockPos());
        Host.tick(1);
        int before = be.getEnergy().getEnergyStored();
        // Charging aimed at the developer's origin block
        for (String c : List.of("category electromaster", "learn electromaster/charging",
                "preset 1 2 electromaster/charging", "activate true")) {
            Host.command("/bribevan " + c);
        }
        // Pitch 30 tilts the view down toward the developer's origin block. The client player is
        // moved as well, so the client-side aim agrees with the server.
        p.moveTo(320.5, 64, -1.5, 0, 30);
        Host.get().mc.player.moveTo(320.5, 64, -1.5, 0, 30);
        Host.press(com.bribevan.client.ModKeys.SLOTS[1]);
        Host.tick(4);
        Host.release(com.bribevan.client.ModKeys.SLOTS[1]);
        // Four held ticks at no less than 15 FE each must add at least 60.
        assertTrue(be.getEnergy().getEnergyStored() >= before + 4 * 15, "energy " + be.getEnergy().getEnergyStored());
    }

    @Test
    void categoryNamesMatchInEnglishAndSpanishIgnoringCaseAccentsAndSpaces() {
        ResourceLocation vecmanip = ResourceLocation.fromNamespaceAndPath("bribevan", "vecmanip");
        // Surrounding spaces and upper case are ignored.
        assertEquals(Optional.of(ELECTROMASTER), CategoryLookup.byName("  ELECTROMASTER "));
        // Runs of inner spaces count as a single space.
        assertEquals(Optional.of(vecmanip), CategoryLookup.byName("Vector   Manipulation"));
        // The Spanish name matches when written without its accent.
        assertEquals(Optional.of(vecmanip), CategoryLookup.byName("manipulacion vectorial"));
        // A full namespaced id is accepted as well as a display name.
        assertEquals(Optional.of(MELTDOWNER), CategoryLookup.byName("bribevan:meltdowner"));
        assertEquals(Optional.empty(), CategoryLookup.byName("pyrokinesis"));
        // Blank input gives an empty result rather than a match.
        assertEquals(Optional.empty(), CategoryLookup.byName("   "));
    }
}
