/*
 * Drives the wireless network the way a player would. The tests place matrices and nodes by
 * right-click, fill slots by shift-click, press buttons and type into screens, send packets and
 * run commands. They then check WirelessData, block states and the screen text. The fields h, p
 * and level are set by area, so each test calls area first with its own number, and every other
 * helper reads those fields. Most helpers tick the host once after acting so the result is in
 * place before the next assertion. Some tests use a new WirelessData instead of the level's to
 * check rules on their own.
 */
package com.bribevan.wirelessdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bribevan.Host;
import com.bribevan.block.CatEngineBlockEntity;
import com.bribevan.block.ImagFusorBlockEntity;
import com.bribevan.block.TechUiLayout.Rect;
import com.bribevan.client.screen.wireless.MatrixScreen;
import com.bribevan.client.screen.wireless.NodeLinkScreen;
import com.bribevan.client.screen.wireless.NodeScreen;
import com.bribevan.registry.ModBlocks;
import com.bribevan.registry.ModItems;
import com.bribevan.wireless.MatrixBlock;
import com.bribevan.wireless.MatrixBlockEntity;
import com.bribevan.wireless.NodeBlock;
import com.bribevan.wireless.NodeBlockEntity;
import com.bribevan.network.WirelessActionPayload;
import com.bribevan.wireless.NodeLinks;
import com.bribevan.wireless.WirelessActions;
import com.bribevan.wireless.WirelessData;
import com.bribevan.wireless.WirelessResult;
import com.bribevan.wireless.WirelessNetwork;
import com.bribevan.wireless.WirelessRegistry;
import com.bribevan.wireless.WirelessUiLayout;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.HostLauncher;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

/** W1-W11: the wireless network built, configured and run by a player through blocks, menus, screens and commands. */
class WirelessJobsTest {
    /**
     * Height of every test area's ground; the stone floor sits at Y - 1.
     */
    private static final int Y = 64;
    private HostLauncher h;
    private ServerPlayer p;
    private ServerLevel level;

    /** Each test its own 40-block square at x 6000+, with a stone floor and the player in its middle. */
    private BlockPos area(int n) {
        h = Host.get();
        p = Host.freshPlayer();
        level = h.level;
        // Areas are 40 blocks apart along x (test 3 starts at x 6120), so no two tests share
        // blocks.
        BlockPos o = new BlockPos(6000 + 40 * n, Y, 6000);
        // The floor covers offsets -2 to 12 on x and z, one block below Y, so items can be placed
        // on it.
        for (BlockPos f : BlockPos.betweenClosed(o.offset(-2, -1, -2), o.offset(12, -1, 12))) {
            level.setBlock(f, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        }
        // The player stands at offset 4.5 on x and z, among the blocks the tests place.
        p.moveTo(o.getX() + 4.5, Y, o.getZ() + 4.5, 0, 0);
        return o;
    }

    /** The player right-clicks the top of the floor block under {@code at} holding {@code stack}. */
    private void placeOn(BlockPos at, ItemStack stack) {
        p.setItemInHand(InteractionHand.MAIN_HAND, stack);
        // Clicking the top face of the block below makes the held item place its block at the
        // given position.
        useOn(at.below(), Direction.UP);
    }

    private void useOn(BlockPos pos, Direction face) {
        // Runs the server-side use with a hit at the block centre on the given face, then ticks
        // once so the use is processed before the caller asserts.
        p.gameMode.useItemOn(p, level, p.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), face, pos, false));
        Host.tick(1);
    }

    /** Right-clicks with an empty hand and returns the screen the client opened. */
    private <T> T open(BlockPos pos, Class<T> screen) {
        // An empty hand makes the click interact with the block instead of using an item.
        p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        useOn(pos, Direction.UP);
        // A null screen passes the cast, so a click that opens nothing returns null; a screen of
        // another class throws ClassCastException.
        return screen.cast(h.mc.screen);
    }

    private Button button(String label) {
        // Finds the widget by its exact visible label; orElseThrow fails the test when no button
        // has it.
        return (Button) h.mc.screen.children().stream()
                .filter(w -> w instanceof Button && w.getMessage().getString().equals(label)).findFirst().orElseThrow();
    }

    private EditBox field(int i) {
        // Index i counts only EditBoxes, in the order the screen holds its children.
        return (EditBox) h.mc.screen.children().stream().filter(w -> w instanceof EditBox).toList().get(i);
    }

    private void click(AbstractWidget w) {
        // Ticks before and after a left-button click (button 0) placed one pixel inside the
        // widget's top-left corner.
        Host.tick(1);
        h.mc.screen.mouseClicked(w.getX() + 1, w.getY() + 1, 0);
        Host.tick(1);
    }

    /** Clicks the first row of a list, placed from a button whose layout rect is known. */
    private void clickRow(Button b, Rect bRect, int ox, Rect list) {
        // The screen origin is the button's real position minus its layout rect, and adding the
        // list rect plus 4 pixels lands inside the first row. For example, a button at (200,150)
        // with layout rect (180,100) gives origin (20,50), and a list at (10,30) is clicked at
        // (34,84).
        h.mc.screen.mouseClicked(b.getX() - bRect.x() + list.x() + 4, b.getY() - bRect.y() + list.y() + 4, 0);
        Host.tick(1);
    }

    private List<String> shown() {
        // Renders one frame with the mouse at (0,0) and returns every string drawn; assertions on
        // shown text search this list.
        GuiGraphics g = new GuiGraphics(h.mc, h.mc.renderBuffers().bufferSource());
        h.mc.screen.render(g, 0, 0, 0);
        return g.drawnText();
    }

    private void quickMove(int hotbar, ItemStack stack) {
        p.getInventory().setItem(hotbar, stack);
        // Menu slots come first, then 27 main inventory slots, then the hotbar, so hotbar slot 0
        // is menu index SLOT_COUNT + 27; QUICK_MOVE is the shift-click.
        p.containerMenu.clicked(MatrixBlockEntity.SLOT_COUNT + 27 + hotbar, 0, ClickType.QUICK_MOVE, p);
        Host.tick(1);
    }

    private static ItemStack s(ItemLike item, int n) {
        return new ItemStack(item, n);
    }

    /** Builds a working tier-1 matrix the way W1-W3 do, with network {@code ssid}/"pw"; returns the origin. */
    private BlockPos matrixWithNetwork(BlockPos o, String ssid) {
        placeOn(o, s(WirelessRegistry.MATRIX_ITEM.get(), 1));
        MatrixBlockEntity be = (MatrixBlockEntity) level.getBlockEntity(o);
        // Slots 0 to 2 each get one plate and slot 3 a MAT_CORE_0 core (working tier 1, as w8
        // shows), set directly rather than through the menu.
        for (int i = 0; i < 3; i++) be.getItems().setStackInSlot(i, s(ModItems.CONSTRAINT_PLATE.get(), 1));
        be.getItems().setStackInSlot(3, s(WirelessRegistry.MAT_CORE_0.get(), 1));
        // createNetwork must succeed, so calling this twice on one matrix fails the test.
        assertTrue(WirelessData.get(level).createNetwork(level, o, ssid, "pw").ok());
        return o;
    }

    private NodeBlockEntity node(BlockPos at, String password) {
        placeOn(at, s(WirelessRegistry.NODE_BASIC_ITEM.get(), 1));
        NodeBlockEntity be = (NodeBlockEntity) level.getBlockEntity(at);
        // The password is set straight on the block entity; tests that link without one pass an
        // empty string.
        be.setPassword(password);
        return be;
    }

    @Test
    void w1w2w3BuildMatrixFitPartsCreateAndRenameNetwork() {
        BlockPos o = area(0);
        // A stack of two, so exactly one item must remain after a successful placement.
        placeOn(o, s(WirelessRegistry.MATRIX_ITEM.get(), 2));
        for (int part = 0; part < 8; part++) {
            // The structure fills eight positions, each carrying its part number 0 to 7 in the
            // PART state.
            assertEquals(part, level.getBlockState(MatrixBlock.partPos(o, part)).getValue(MatrixBlock.PART));
        }
        MatrixBlockEntity be = (MatrixBlockEntity) level.getBlockEntity(o);
        // "Player" is the fresh player's name, recorded as the placer.
        assertEquals("Player", be.getPlacerName());
        assertEquals(1, p.getMainHandItem().getCount());
        // No room: the clicked spot is taken by the matrix itself, so nothing is placed.
        placeOn(o.offset(1, 0, 0), p.getMainHandItem());
        assertEquals(1, p.getMainHandItem().getCount());

        // W2: from any part the menu opens; plates and a core go in by shift-click, stone does not.
        open(MatrixBlock.partPos(o, 7), MatrixScreen.class);
        assertTrue(shown().contains("Not working: 0/3 plates"), shown().toString());
        // Three plates go in with one shift-click, but without a core the matrix stays off.
        quickMove(0, s(ModItems.CONSTRAINT_PLATE.get(), 3));
        assertEquals(3, be.getPlateCount());
        assertFalse(be.isWorking());
        // Stone is shift-clicked from hotbar slot 1 and must still be there afterwards, since no
        // matrix slot takes it.
        quickMove(1, s(Items.STONE, 1));
        // A MAT_CORE_1 core gives working tier 2, as both the tier check and the "Tier: 2" line
        // show.
        quickMove(2, s(WirelessRegistry.MAT_CORE_1.get(), 1));
        assertTrue(be.isWorking());
        assertEquals(2, be.getWorkingTier());
        assertTrue(p.getInventory().getItem(1).is(Items.STONE));
        assertTrue(shown().containsAll(List.of("Tier: 2", "Range: 33.9", "Nodes: 0 / 16")), shown().toString());

        // W3: a blank SSID keeps the button off; a name creates, a second submit renames and keeps the password.
        String ssid = "w3-" + o.getX();
        // A single space counts as blank, so the Create button stays inactive.
        field(0).setValue(" ");
        Host.tick(1);
        assertFalse(button("Create").active);
        field(0).setValue(ssid);
        field(1).setValue("pw");
        Host.tick(1);
        // The first submit creates the network at this matrix with the typed SSID and password
        // "pw".
        click(button("Create"));
        WirelessNetwork net = WirelessData.get(level).getNetwork(o);
        assertEquals(ssid, net.getSsid());
        assertTrue(shown().contains("Done."));
        // The second submit must rename the same network object, and an empty password field
        // leaves "pw" in place.
        field(0).setValue(ssid + "b");
        field(1).setValue("");
        click(button("Update"));
        assertEquals(ssid + "b", net.getSsid());
        assertTrue(net.checkPassword("pw"));
    }

    @Test
    void w4w5PlaceConfigureJoinAndLeaveFromTheNodeScreen() {
        BlockPos o = area(1);
        BlockPos m = matrixWithNetwork(o, "w5-" + o.getX());
        BlockPos n = o.offset(6, 0, 0);
        // A standard node here, unlike the basic nodes that node() places.
        placeOn(n, s(WirelessRegistry.NODE_STANDARD_ITEM.get(), 1));
        NodeBlockEntity node = (NodeBlockEntity) level.getBlockEntity(n);
        assertEquals("Player", node.getPlacerName());

        open(n, NodeScreen.class);
        // An empty name disables Save.
        field(0).setValue("");
        Host.tick(1);
        assertFalse(button("Save").active);
        field(0).setValue("Base");
        field(1).setValue("np");
        click(button("Save"));
        assertEquals("Base", node.getNodeName());
        assertTrue(node.checkPassword("np"));

        assertTrue(shown().contains("w5-" + o.getX()), shown().toString());
        // The network is chosen by clicking the first list row, positioned from the Join button's
        // rect.
        Button join = button("Join");
        clickRow(join, WirelessUiLayout.NODE_JOIN_BUTTON, 180, WirelessUiLayout.NODE_LIST);
        // The join password is the third EditBox, after the name and node password.
        field(2).setValue("bad");
        click(join);
        assertTrue(shown().contains("Wrong password."));
        // A wrong password leaves the node outside any network.
        assertNull(WirelessData.get(level).networkOfNode(n));
        field(2).setValue("pw");
        click(join);
        // Joining makes the node's network the matrix's network and sets the CONNECTED block
        // state.
        assertEquals(WirelessData.get(level).getNetwork(m), WirelessData.get(level).networkOfNode(n));
        assertTrue(level.getBlockState(n).getValue(NodeBlock.CONNECTED));

        // Leave clears both again.
        click(button("Leave"));
        assertNull(WirelessData.get(level).networkOfNode(n));
        assertFalse(level.getBlockState(n).getValue(NodeBlock.CONNECTED));
    }

    @Test
    void w6LinkAMachineFromItsLinkMenu() {
        BlockPos o = area(2);
        // A basic node with password "np", next to an imag fusor set directly in the level.
        BlockPos n = node(o.offset(1, 0, 1), "np").getBlockPos();
        BlockPos fusor = o.offset(5, 0, 1);
        level.setBlock(fusor, ModBlocks.IMAG_FUSOR.get().defaultBlockState(), Block.UPDATE_ALL);

        // Sneaking makes the empty-hand use on the fusor open the link menu.
        p.setShiftKeyDown(true);
        NodeLinkScreen screen = open(fusor, NodeLinkScreen.class);
        assertNotNull(screen);
        assertTrue(shown().contains("Not linked"), shown().toString());
        Button link = button("Link");
        // Selects the first row of the link list before linking.
        clickRow(link, WirelessUiLayout.LINK_BUTTON, 0, WirelessUiLayout.LINK_LIST);
        field(0).setValue("bad");
        click(link);
        assertTrue(shown().contains("Wrong password."));
        // With the wrong node password the fusor stays unlinked.
        assertNull(WirelessData.get(level).nodeOfUser(fusor));
        field(0).setValue("np");
        click(link);
        assertEquals(n, WirelessData.get(level).nodeOfUser(fusor));
        // A link made without a role puts the fusor among the node's receivers.
        assertTrue(WirelessData.get(level).linksOf(n).getReceivers().contains(fusor));
        click(button("Unlink"));
        assertNull(WirelessData.get(level).nodeOfUser(fusor));
        // Sneak-using stone (no energy) opens nothing.
        h.mc.setScreen(null);
        Host.tick(1);
        // The screen is cleared first so that null here shows the sneak-use on stone opened
        // nothing; Object.class lets open accept null.
        open(o.below(), Object.class);
        assertNull(h.mc.screen);
        p.setShiftKeyDown(false);
    }

    @Test
    void w7EnergyMovesFromGeneratorThroughTheNetworkToReceiver() {
        BlockPos o = area(3);
        BlockPos m = matrixWithNetwork(o, "w7-" + o.getX());
        NodeBlockEntity a = node(o.offset(6, 0, 0), "");
        NodeBlockEntity b = node(o.offset(6, 0, 6), "");
        BlockPos engine = o.offset(9, 0, 0);
        BlockPos fusor = o.offset(9, 0, 6);
        // The engine and fusor are set straight into the level; 2000 stored covers both ticks'
        // draws of 150.
        level.setBlock(engine, ModBlocks.CAT_ENGINE.get().defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(fusor, ModBlocks.IMAG_FUSOR.get().defaultBlockState(), Block.UPDATE_ALL);
        ((CatEngineBlockEntity) level.getBlockEntity(engine)).getEnergy().setEnergy(2000);
        WirelessData data = WirelessData.get(level);
        assertTrue(data.joinNetwork(level, a.getBlockPos(), m, "pw").ok());
        assertTrue(data.joinNetwork(level, b.getBlockPos(), m, "pw").ok());
        assertTrue(data.linkUser(level, engine, a.getBlockPos(), "").ok());
        assertTrue(data.linkUser(level, fusor, b.getBlockPos(), "").ok());

        // Tick 1: a draws 150 from the engine; the network (60 a tick at tier 1) moves 60 of it to b.
        Host.tick(1);
        assertEquals(90, a.getEnergy().getEnergyStored());
        assertEquals(60, b.getEnergy().getEnergyStored());
        // Tick 2: b hands the fusor its 50 a tick, a draws 150 more, the network moves 60 again.
        Host.tick(1);
        ImagFusorBlockEntity f = (ImagFusorBlockEntity) level.getBlockEntity(fusor);
        assertEquals(50, f.getEnergy().getEnergyStored());
        // a: 90 + 150 - 60 = 180; b: 60 - 50 + 60 = 70.
        assertEquals(180, a.getEnergy().getEnergyStored());
        assertEquals(70, b.getEnergy().getEnergyStored());
        // After the tick the network buffer holds nothing of what it moved.
        assertEquals(0, data.getNetwork(m).getBuffer());
    }

    @Test
    void w8WirelessStateIsWrittenAndReadBackWithTheLevel() {
        BlockPos o = area(4);
        BlockPos m = matrixWithNetwork(o, "w8-" + o.getX());
        NodeBlockEntity node = node(o.offset(6, 0, 0), "np");
        node.setNodeName("Saved");
        node.getEnergy().setEnergy(1234);
        BlockPos engine = o.offset(9, 0, 0);
        level.setBlock(engine, ModBlocks.CAT_ENGINE.get().defaultBlockState(), Block.UPDATE_ALL);
        WirelessData data = WirelessData.get(level);
        // The dirty flag is cleared first, so the later check proves that join and link marked the
        // data for saving.
        data.setDirty(false);
        assertTrue(data.joinNetwork(level, node.getBlockPos(), m, "pw").ok());
        assertTrue(data.linkUser(level, engine, node.getBlockPos(), "np").ok());
        assertTrue(data.isDirty());

        // A round trip through the saved NBT form; the copy must keep the SSID, password, node
        // membership and user link.
        WirelessData back = WirelessData.load(data.save(new CompoundTag(), level.registryAccess()), level.registryAccess());
        assertEquals("w8-" + o.getX(), back.getNetwork(m).getSsid());
        assertTrue(back.getNetwork(m).checkPassword("pw"));
        assertEquals(back.getNetwork(m), back.networkOfNode(node.getBlockPos()));
        assertEquals(node.getBlockPos(), back.nodeOfUser(engine));

        // A new block entity loaded from the node's saved tag must return its name, password and
        // stored energy.
        NodeBlockEntity nodeBack = new NodeBlockEntity(node.getBlockPos(), node.getBlockState());
        nodeBack.loadWithComponents(node.saveWithoutMetadata(level.registryAccess()), level.registryAccess());
        assertEquals("Saved", nodeBack.getNodeName());
        assertTrue(nodeBack.checkPassword("np"));
        assertEquals(1234, nodeBack.getEnergy().getEnergyStored());
        MatrixBlockEntity matrix = (MatrixBlockEntity) level.getBlockEntity(m);
        MatrixBlockEntity matrixBack = new MatrixBlockEntity(m, matrix.getBlockState());
        matrixBack.loadWithComponents(matrix.saveWithoutMetadata(level.registryAccess()), level.registryAccess());
        // The copied matrix must report working tier 1 from its saved slots and keep the placer
        // name.
        assertEquals(1, matrixBack.getWorkingTier());
        assertEquals("Player", matrixBack.getPlacerName());
    }

    @Test
    void w9BreakingMatrixDissolvesNetworkAndBreakingNodeDropsLinks() {
        BlockPos o = area(5);
        BlockPos m = matrixWithNetwork(o, "w9-" + o.getX());
        NodeBlockEntity node = node(o.offset(6, 0, 0), "");
        BlockPos n = node.getBlockPos();
        BlockPos engine = o.offset(9, 0, 0);
        level.setBlock(engine, ModBlocks.CAT_ENGINE.get().defaultBlockState(), Block.UPDATE_ALL);
        WirelessData data = WirelessData.get(level);
        assertTrue(data.joinNetwork(level, n, m, "pw").ok());
        assertTrue(data.linkUser(level, engine, n, "").ok());
        Host.tick(1);
        assertTrue(level.getBlockState(n).getValue(NodeBlock.CONNECTED));

        // Breaking part 6 removes all eight parts and the network, but the engine's link to the
        // node survives.
        assertTrue(p.gameMode.destroyBlock(MatrixBlock.partPos(m, 6)));
        for (int part = 0; part < 8; part++) assertTrue(level.getBlockState(MatrixBlock.partPos(m, part)).isAir());
        assertNull(data.getNetwork(m));
        assertNull(data.networkOfNode(n));
        assertEquals(n, data.nodeOfUser(engine));
        // Plates and the core come back as items.
        List<ItemEntity> drops = level.getEntitiesOfClass(ItemEntity.class, new AABB(m).inflate(2));
        // Drops are searched within 2 blocks of the origin part, and exactly three plates must be
        // among them.
        assertEquals(3, drops.stream().filter(e -> e.getItem().is(ModItems.CONSTRAINT_PLATE.get())).count());
        assertTrue(drops.stream().anyMatch(e -> e.getItem().is(WirelessRegistry.MAT_CORE_0.get())));
        // CONNECTED clears only on the tick after the network is gone.
        Host.tick(1);
        assertFalse(level.getBlockState(n).getValue(NodeBlock.CONNECTED));

        // Breaking the node removes its links and the engine's mapping to it.
        assertTrue(p.gameMode.destroyBlock(n));
        assertNull(data.nodeOfUser(engine));
        assertNull(data.linksOf(n));
    }

    @Test
    void w10WirelessCommandsActOnTheBlockLookedAt() {
        BlockPos o = area(6);
        placeOn(o, s(WirelessRegistry.MATRIX_ITEM.get(), 1));
        String ssid = "w10-" + o.getX();
        // Looking down at the matrix top from above.
        p.moveTo(o.getX() + 0.5, Y + 2, o.getZ() + 0.5, 0, 90);
        // Pitch 90 looks straight down, so commands act on the block below the player; an unfitted
        // matrix reports zeros.
        assertEquals(List.of("Matrix: core 0, plates 0/3, capacity 0, bandwidth 0 IF, range 0.0", "No network."),
                Host.command("/bribevan wireless info"));
        assertEquals(List.of("Network " + ssid + " created."), Host.command("/bribevan wireless create " + ssid + " pw"));
        // A second create on the same matrix is refused whatever the name.
        assertEquals(List.of("That network already exists."), Host.command("/bribevan wireless create other pw"));

        BlockPos n = o.offset(5, 0, 0);
        placeOn(n, s(WirelessRegistry.NODE_BASIC_ITEM.get(), 1));
        p.moveTo(n.getX() + 0.5, Y + 1, n.getZ() + 0.5, 0, 90);
        // Not working yet (no plates, no core).
        assertEquals(List.of("The matrix is not working."), Host.command("/bribevan wireless join " + ssid + " pw"));
        // Plates and core are fitted directly, so the matrix now works and the join depends only
        // on the password.
        MatrixBlockEntity be = (MatrixBlockEntity) level.getBlockEntity(o);
        for (int i = 0; i < 3; i++) be.getItems().setStackInSlot(i, s(ModItems.CONSTRAINT_PLATE.get(), 1));
        be.getItems().setStackInSlot(3, s(WirelessRegistry.MAT_CORE_0.get(), 1));
        assertEquals(List.of("Wrong password."), Host.command("/bribevan wireless join " + ssid + " nope"));
        assertEquals(List.of("Joined network " + ssid + "."), Host.command("/bribevan wireless join " + ssid + " pw"));
        // Info on a node starts with its default name "Node" and its kind in brackets.
        assertTrue(Host.command("/bribevan wireless info").get(0).startsWith("Node Node (basic): energy 0"));

        BlockPos engine = o.offset(8, 0, 0);
        level.setBlock(engine, ModBlocks.CAT_ENGINE.get().defaultBlockState(), Block.UPDATE_ALL);
        p.moveTo(engine.getX() + 0.5, Y + 1, engine.getZ() + 0.5, 0, 90);
        // The node's coordinates become command arguments, and "" passes an empty password as a
        // quoted string.
        String at = n.getX() + " " + n.getY() + " " + n.getZ();
        // Asking for the receiver role on the engine is refused with this message.
        assertEquals(List.of("That block does not handle energy."),
                Host.command("/bribevan wireless link " + at + " \"\" receiver"));
        // Without a role argument the engine links.
        assertEquals(List.of("Linked to node at " + n.toShortString() + "."),
                Host.command("/bribevan wireless link " + at + " \"\""));
        assertEquals(List.of("Linked to node at " + n.toShortString()), Host.command("/bribevan wireless info"));
        assertEquals(List.of("Unlinked."), Host.command("/bribevan wireless unlink"));
        // A second unlink reports that nothing is linked.
        assertEquals(List.of("Not linked."), Host.command("/bribevan wireless unlink"));

        p.moveTo(n.getX() + 0.5, Y + 1, n.getZ() + 0.5, 0, 90);
        assertEquals(List.of("Left the network."), Host.command("/bribevan wireless leave"));
        // Pitch -90 looks straight up from 30 blocks above the matrix and targets none of the
        // blocks the command handles.
        p.moveTo(o.getX() + 0.5, Y + 30, o.getZ() + 0.5, 0, -90);
        assertEquals(List.of("Look at a matrix, node or machine."), Host.command("/bribevan wireless info"));
    }

    @Test
    void w11NodeTooltipsAndMatrixRenderer() {
        BlockPos o = area(7);
        BlockPos m = matrixWithNetwork(o, "w11-" + o.getX());
        open(m, MatrixScreen.class);
        // The player hovers node items in the inventory row of the matrix screen.
        int i = 0;
        for (Item item : List.of(WirelessRegistry.NODE_BASIC_ITEM.get(), WirelessRegistry.NODE_ADVANCED_ITEM.get())) {
            // The node item goes into hotbar slot i, and one tick runs before the client-side slot
            // is read.
            p.getInventory().setItem(i, s(item, 1));
            Host.tick(1);
            var slot = h.mc.player.containerMenu.getSlot(MatrixBlockEntity.SLOT_COUNT + 27 + i++);
            GuiGraphics g = new GuiGraphics(h.mc, h.mc.renderBuffers().bufferSource());
            // The mouse goes over the slot centre: the GUI's top-left is width/2 - 165 and
            // height/2 - 93, plus the slot position, plus 8 pixels into the 16-pixel slot.
            h.mc.screen.render(g, h.mc.screen.width / 2 - 165 + slot.x + 8, h.mc.screen.height / 2 - 93 + slot.y + 8, 0);
            // Basic and advanced nodes each show their own buffer and range line.
            assertTrue(g.drawnText().contains(item == WirelessRegistry.NODE_BASIC_ITEM.get()
                    ? "Buffer 15,000 IF, range 9" : "Buffer 200,000 IF, range 15"), g.drawnText().toString());
        }

        // Posts the renderer registration event on the mod bus, then builds the matrix renderer
        // from the provider registered for it.
        EntityRenderersEvent.RegisterRenderers event = new EntityRenderersEvent.RegisterRenderers();
        h.modBus.post(event);
        @SuppressWarnings("unchecked")
        BlockEntityRenderer<MatrixBlockEntity> renderer = ((BlockEntityRendererProvider<MatrixBlockEntity>)
                event.blockEntityRenderers.get(WirelessRegistry.MATRIX_BE.get())).create(new BlockEntityRendererProvider.Context());
        MatrixBlockEntity be = (MatrixBlockEntity) level.getBlockEntity(m);
        AtomicInteger buffers = new AtomicInteger();
        PoseStack pose = new PoseStack();
        // Counts buffer requests; a fitted matrix asks for three.
        renderer.render(be, 0, pose, type -> {
            buffers.incrementAndGet();
            return h.mc.renderBuffers().bufferSource().getBuffer(type);
        }, 0, 0);
        assertEquals(3, buffers.get());
        // With the core removed the renderer asks for no buffer, so the count stays 3 and the
        // null-returning source is never used.
        be.getItems().setStackInSlot(3, ItemStack.EMPTY);
        renderer.render(be, 0, pose, type -> {
            buffers.incrementAndGet();
            return null;
        }, 0, 0);
        assertEquals(3, buffers.get());
        // The render box is the origin block grown by 1, 2 and 1 toward the positive axes, a 2 x 3
        // x 2 block box.
        assertEquals(new AABB(m).expandTowards(1, 2, 1), renderer.getRenderBoundingBox(be));
    }

    @Test
    void ownershipAndReachGateTheScreensActions() {
        BlockPos o = area(8);
        BlockPos m = matrixWithNetwork(o, "own-" + o.getX());
        ((MatrixBlockEntity) level.getBlockEntity(m)).setPlacerName("someone");
        // With another placer name and permission 0, the player is neither owner nor operator.
        p.setPermissionLevel(0);
        open(m, MatrixScreen.class);
        assertFalse(button("Update").active);
        assertTrue(shown().contains("Only the owner can change this."));
        // A forged request is refused on the server all the same.
        PacketDistributor.sendToServer(new WirelessActionPayload(WirelessActions.Action.MATRIX_CONFIGURE, m,
                Optional.empty(), "mine", ""));
        // After the tick the screen shows the server's refusal.
        Host.tick(1);
        assertTrue(shown().contains("No permission."), shown().toString());
        // An operator may; from 20 blocks away nobody may.
        p.setPermissionLevel(2);
        // At permission level 2 the same request renames the network to "mine".
        PacketDistributor.sendToServer(new WirelessActionPayload(WirelessActions.Action.MATRIX_CONFIGURE, m,
                Optional.empty(), "mine", ""));
        assertEquals("mine", WirelessData.get(level).getNetwork(m).getSsid());
        // 20 blocks away on x, handle is called directly and must refuse with TOO_FAR.
        p.moveTo(m.getX() + 20.5, Y, m.getZ() + 0.5, 0, 0);
        assertEquals(WirelessResult.TOO_FAR, WirelessActions.handle(p, new WirelessActionPayload(
                WirelessActions.Action.MATRIX_CONFIGURE, m, Optional.empty(), "far", "")));
        // After the tick the open screen is gone.
        Host.tick(1);
        assertNull(h.mc.screen);
    }

    @Test
    void capacityRangeRoleAndBalanceRules() {
        BlockPos o = area(9);
        // A new WirelessData, not the level's, keeps this test's networks apart from the other
        // tests.
        WirelessData data = new WirelessData();
        placeOn(o, s(WirelessRegistry.MATRIX_ITEM.get(), 1));
        MatrixBlockEntity be = (MatrixBlockEntity) level.getBlockEntity(o);
        for (int i = 0; i < 3; i++) be.getItems().setStackInSlot(i, s(ModItems.CONSTRAINT_PLATE.get(), 1));
        be.getItems().setStackInSlot(3, s(WirelessRegistry.MAT_CORE_0.get(), 1));
        // Part 5's position creates the network for the matrix at o, so a later create at o itself
        // is refused.
        assertTrue(data.createNetwork(level, MatrixBlock.partPos(o, 5), "rules", "").ok());
        assertEquals(WirelessResult.ALREADY_EXISTS, data.createNetwork(level, o, "again", ""));
        // Tier 1: eight nodes, then full; 24 blocks reach, 25 do not.
        for (int i = 0; i <= 8; i++) {
            BlockPos n = o.offset(i, 3, 8);
            level.setBlock(n, WirelessRegistry.NODE_BASIC.get().defaultBlockState(), Block.UPDATE_ALL);
            // Nodes 0 to 7 join; the ninth (i = 8) gets FULL.
            assertEquals(i < 8 ? WirelessResult.OK : WirelessResult.FULL, data.joinNetwork(level, n, o, ""), "node " + i);
        }
        for (int up : new int[] {24, 25}) {
            level.setBlock(o.above(up), WirelessRegistry.NODE_BASIC.get().defaultBlockState(), Block.UPDATE_ALL);
        }
        // Node 0 leaves to free a slot, so the refusal at 25 can only be for range.
        data.leaveNetwork(o.offset(0, 3, 8));
        assertEquals(WirelessResult.OUT_OF_RANGE, data.joinNetwork(level, o.above(25), o, ""));
        assertTrue(data.joinNetwork(level, o.above(24), o, "").ok());

        // A basic node links five users within 9 blocks; a receiver cannot be a generator.
        BlockPos n = o.offset(4, 6, 4);
        level.setBlock(n, WirelessRegistry.NODE_BASIC.get().defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(n.above(10), ModBlocks.CAT_ENGINE.get().defaultBlockState(), Block.UPDATE_ALL);
        // Ten blocks up is out of a basic node's link range; the fusor at nine is judged only on
        // its role.
        assertEquals(WirelessResult.OUT_OF_RANGE, data.linkUser(level, n.above(10), n, ""));
        level.setBlock(n.above(9), ModBlocks.IMAG_FUSOR.get().defaultBlockState(), Block.UPDATE_ALL);
        // The fusor cannot take the generator role.
        assertEquals(WirelessResult.NOT_ENERGY_BLOCK, data.linkUser(level, n.above(9), n, "", NodeLinks.Role.GENERATOR));
        for (int i = 0; i <= 5; i++) {
            // Users sit at x offsets -2 to 3, two blocks over in z; the sixth (i = 5) gets FULL.
            BlockPos user = n.offset(i - 2, 0, 2);
            level.setBlock(user, ModBlocks.CAT_ENGINE.get().defaultBlockState(), Block.UPDATE_ALL);
            assertEquals(i < 5 ? WirelessResult.OK : WirelessResult.FULL, data.linkUser(level, user, n, ""), "user " + i);
        }
        // A user whose block is gone is dropped on the next tick.
        level.setBlock(n.offset(-2, 0, 2), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        // One tick drops the user at (-2, 0, 2), whose block is now air.
        data.tick(level);
        assertNull(data.nodeOfUser(n.offset(-2, 0, 2)));

        // Nodes of three tiers end at the same fill, with no energy lost (tier 3 moves 540 a tick).
        be.getItems().setStackInSlot(3, s(WirelessRegistry.MAT_CORE_2.get(), 1));
        // A second new instance, created after MAT_CORE_2 is fitted, so this network runs at tier
        // 3.
        WirelessData balance = new WirelessData();
        balance.createNetwork(level, o, "balance", "");
        List<NodeBlockEntity> nodes = new java.util.ArrayList<>();
        int z = 0;
        for (var type : List.of(WirelessRegistry.NODE_BASIC, WirelessRegistry.NODE_STANDARD, WirelessRegistry.NODE_ADVANCED)) {
            // Nodes at z 3, 6 and 9 on x -2, one of each kind in list order.
            BlockPos at = o.offset(-2, 0, z += 3);
            level.setBlock(at, type.get().defaultBlockState(), Block.UPDATE_ALL);
            nodes.add((NodeBlockEntity) level.getBlockEntity(at));
            assertTrue(balance.joinNetwork(level, at, o, "").ok());
        }
        // All 100,000 start in the advanced node, and the first tick moves 540 out of it.
        nodes.get(2).getEnergy().setEnergy(100_000);
        balance.tick(level);
        assertEquals(100_000 - 540, nodes.get(2).getEnergy().getEnergyStored());
        // 1500 more ticks can move up to 810,000 at 540 a tick, far more than the balance needs.
        for (int t = 0; t < 1500; t++) balance.tick(level);
        int total = balance.getNetwork(o).getBuffer();
        for (NodeBlockEntity node : nodes) {
            total += node.getEnergy().getEnergyStored();
            // Capacities sum to 265,000 (basic 15,000 and advanced 200,000 per their tooltips,
            // leaving 50,000 for standard), so each node should end near 100,000 / 265,000 ≈ 0.377
            // full, within 0.02.
            assertEquals(100_000.0 / 265_000, (double) node.getEnergy().getEnergyStored() / node.getEnergy().getMaxEnergyStored(), 0.02);
        }
        // Network buffer plus nodes must still hold exactly 100,000.
        assertEquals(100_000, total);
        // A full basic node, after refreshState, must show ENERGY level 4.
        nodes.get(0).getEnergy().setEnergy(15_000);
        nodes.get(0).refreshState();
        assertEquals(4, level.getBlockState(nodes.get(0).getBlockPos()).getValue(NodeBlock.ENERGY));
    }
}
