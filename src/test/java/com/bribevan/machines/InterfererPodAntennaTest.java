/*
 * Tests the ability interferer, the rest pod and the imag antenna. The interferer test works the
 * owner's screen widgets and also sends action payloads to the server, reading each result back
 * from the open menu. The rest pod test seats the player and compares the recovery factor with and
 * without liquid and energy. The antenna test links devices to a wireless node through
 * WirelessData and sets channels by using dye.
 */
package com.bribevan.machines;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bribevan.Host;
import com.bribevan.ability.data.CPData;
import com.bribevan.antenna.AntennaMode;
import com.bribevan.antenna.ImagAntennaBlock;
import com.bribevan.antenna.ImagAntennaRegistry;
import com.bribevan.block.ImagFusorBlockEntity;
import com.bribevan.client.ModKeys;
import com.bribevan.imagcontainer.ImagContainerBlockEntity;
import com.bribevan.imagcontainer.ImagContainerRegistry;
import com.bribevan.interferer.AbilityInterference;
import com.bribevan.interferer.AbilityInterfererBlockEntity;
import com.bribevan.interferer.AbilityInterfererMenu;
import com.bribevan.interferer.InterfererActions;
import com.bribevan.interferer.InterfererRegistry;
import com.bribevan.interferer.client.AbilityInterfererScreen;
import com.bribevan.network.InterfererActionPayload;
import com.bribevan.registry.ModItems;
import com.bribevan.restpod.RestPodBlockEntity;
import com.bribevan.restpod.RestPodMenu;
import com.bribevan.restpod.RestPodRegistry;
import com.bribevan.restpod.RestPodSeatEntity;
import com.bribevan.wireless.WirelessData;
import com.bribevan.wireless.WirelessRegistry;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

/** P18 ability interferer, P20 rest pod, P21 imag antenna. */
class InterfererPodAntennaTest {

    /** P18: names are added through the owner's screen; once the owner takes himself off the list, the powered interferer refuses his skill key; a bad name is refused. */
    @Test
    void interfererBlocksSkillsInItsCube() {
        // The skill commands give the player a working arc_gen on the first slot. The cat engine
        // to the north powers the interferer.
        Rig r = new Rig(8500, 0);
        Host.command("/bribevan category electromaster");
        Host.command("/bribevan level 5");
        Host.command("/bribevan learn electromaster/arc_gen");
        Host.command("/bribevan preset 1 1 electromaster/arc_gen");
        Host.command("/bribevan activate true");
        Host.command("/bribevan cp full");
        BlockPos pos = r.at(0, 0, 0);
        r.place(InterfererRegistry.ITEM.get(), pos);
        r.place(ModItems.CAT_ENGINE.get(), pos.north());
        AbilityInterfererMenu menu = assertInstanceOf(AbilityInterfererMenu.class, r.use(pos));
        // the owner's screen sees the block entity, so a name typed there can be added
        var screen = assertInstanceOf(AbilityInterfererScreen.class, Host.get().mc.screen);
        // Types a name into the screen's first edit box and ticks so the screen sees it.
        screen.children().stream().filter(w -> w instanceof EditBox).map(w -> (EditBox) w).findFirst().orElseThrow().setValue("Steve");
        Host.tick(1);
        // Clicks one pixel inside the top-left of the widget labelled Add, with mouse button 0,
        // the left button.
        var add = screen.children().stream().filter(w -> w.getMessage().getString().equals("Add")).findFirst().orElseThrow();
        assertTrue(screen.mouseClicked(add.getX() + 1, add.getY() + 1, 0));
        Host.tick(1);
        var be = (AbilityInterfererBlockEntity) r.level.getBlockEntity(pos);
        assertTrue(be.getWhitelist().stream().anyMatch(e -> e.name().equals("Steve")));
        // A name with spaces and punctuation must come back as INVALID_NAME in the menu. One tick
        // later the screen shows the refusal text.
        send(pos, InterfererActions.Action.ADD, "no such name!");
        assertEquals(InterfererActions.Result.INVALID_NAME, menu.getLastResult());
        Host.tick(1);
        assertTrue(Rig.screenText().contains("Invalid name."), Rig.screenText());
        // SET_ENABLED is sent with an empty name, then the test player's own name is removed, and
        // that last action must succeed.
        send(pos, InterfererActions.Action.SET_ENABLED, "");
        send(pos, InterfererActions.Action.REMOVE, "Player");
        assertEquals(InterfererActions.Result.OK, menu.getLastResult());
        // Interference must be on two ticks after the menu closes.
        r.player.closeContainer();
        Host.tick(2);
        assertTrue(AbilityInterference.isInterfered(r.player));
        Host.get().mc.player.moveTo(r.player.getX(), r.player.getY(), r.player.getZ(), 180, 0);
        float cp = CPData.get(r.player).getCP();
        // newChat is called before the key press and again after it. The second result must hold
        // the refusal message, and CP must be unchanged within 1e-3.
        Host.get().newChat();
        Host.press(ModKeys.SLOTS[0]);
        Host.release(ModKeys.SLOTS[0]);
        assertEquals(cp, CPData.get(r.player).getCP(), 1e-3);
        assertTrue(Host.get().newChat().contains("Your ability is being interfered with!"));
        // Breaking the interferer ends the interference.
        r.breakBlock(pos);
        assertFalse(AbilityInterference.isInterfered(r.player));
    }

    /**
     * Sends an action to the server at the given position in an InterfererActionPayload, the same
     * payload type the screen's actions are checked against.
     */
    private static void send(BlockPos pos, InterfererActions.Action action, String name) {
        PacketDistributor.sendToServer(new InterfererActionPayload(pos, action, 1, name));
    }

    /** P20: the pod screen shows who lies in it; lying without energy and liquid gives no bonus; with both it triples recovery and spends liquid. */
    @Test
    void restPodTriplesRecoveryWhenSupplied() {
        Rig r = new Rig(8520, 0);
        BlockPos foot = r.at(0, 0, 0), head = foot.north();
        r.place(RestPodRegistry.ITEM.get(), foot);
        // A right-click on the foot seats the player in a seat entity. Three ticks later, with no
        // liquid or energy, the factor is 1, meaning no bonus.
        r.use(foot);
        assertInstanceOf(RestPodSeatEntity.class, r.player.getVehicle());
        Host.tick(3);
        assertEquals(1f, RestPodBlockEntity.recoverFactor(r.player));
        // With a stick in hand, a right-click on the foot opens the pod menu. Its screen names the
        // player resting in it.
        r.hold(new ItemStack(Items.STICK));
        assertInstanceOf(RestPodMenu.class, r.use(foot));
        assertTrue(Rig.screenText().contains("Resting: Player"), Rig.screenText());
        r.player.closeContainer();
        r.player.stopRiding();
        // One tick after getting off, the client player also has no vehicle.
        Host.tick(1);
        assertNull(Host.get().mc.player.getVehicle());
        r.hold(new ItemStack(ModItems.MATTER_UNIT_PHASE_LIQUID.get(), 2));
        assertInstanceOf(RestPodMenu.class, r.use(head));
        // A copy of the two units is shift-moved in and the hand is then emptied, so the units are
        // not left both in the pod and in the hand.
        r.shiftIn(r.player.getMainHandItem().copy());
        r.hold(ItemStack.EMPTY);
        r.player.closeContainer();
        // A cat engine east of the head supplies the energy.
        r.place(ModItems.CAT_ENGINE.get(), head.east());
        Host.tick(2);
        var be = (RestPodBlockEntity) r.level.getBlockEntity(head);
        assertEquals(2000, be.getTank().getFluidAmount());
        // The player lies down again. Twenty-one ticks later the pod is RESTING, the factor is 3,
        // and some liquid has been spent.
        r.use(foot);
        Host.tick(21);
        assertEquals(RestPodBlockEntity.State.RESTING, be.getState());
        assertEquals(3f, RestPodBlockEntity.recoverFactor(r.player));
        assertTrue(be.getTank().getFluidAmount() < 2000);
        r.player.stopRiding();
        // Breaking the head also clears the foot. The pod comes back as a single item.
        var drops = r.breakBlock(head);
        assertTrue(r.level.getBlockState(foot).isAir());
        assertEquals(1, Rig.count(drops, RestPodRegistry.ITEM.get()));
    }

    /** P21: antennas on a container and a fusor, linked to one node, move the liquid once both are on the same channel. */
    @Test
    void antennasCarryLiquidOnOneChannel() {
        Rig r = new Rig(8540, 0);
        // The container, the fusor and the node are placed apart, with a cat engine two blocks
        // east of the node powering it.
        BlockPos box = r.at(-2, 0, 0), fusor = r.at(2, 0, 0), node = r.at(0, 0, -3);
        r.place(ImagContainerRegistry.ITEM.get(), box);
        r.place(ModItems.IMAG_FUSOR.get(), fusor);
        r.place(WirelessRegistry.NODE_BASIC_ITEM.get(), node);
        r.place(ModItems.CAT_ENGINE.get(), node.east(2));
        // The medium container is two blocks tall, so its antenna goes two above it and the
        // fusor's goes one above. The block underneath decides whether an antenna starts in
        // STORAGE or RECEIVE mode.
        r.place(ImagAntennaRegistry.ITEM.get(), box.above(2));
        r.place(ImagAntennaRegistry.ITEM.get(), fusor.above());
        assertEquals(AntennaMode.STORAGE, r.level.getBlockState(box.above(2)).getValue(ImagAntennaBlock.MODE));
        assertEquals(AntennaMode.RECEIVE, r.level.getBlockState(fusor.above()).getValue(ImagAntennaBlock.MODE));
        WirelessData data = WirelessData.get(r.level);
        // The two antennas and the engine are each linked to the node with an empty password, and
        // each link must report ok.
        assertTrue(data.linkUser(r.level, box.above(2), node, "").ok());
        assertTrue(data.linkUser(r.level, fusor.above(), node, "").ok());
        assertTrue(data.linkUser(r.level, node.east(2), node, "").ok());
        r.hold(new ItemStack(ModItems.MATTER_UNIT_PHASE_LIQUID.get(), 2));
        r.use(box);
        r.use(box);
        r.hold(new ItemStack(Items.YELLOW_DYE));
        // Using yellow dye on the fusor's antenna sets its channel to 4. Ten ticks later nothing
        // has moved, because the container's antenna is still on its old channel.
        r.use(fusor.above());
        assertEquals(4, r.level.getBlockState(fusor.above()).getValue(ImagAntennaBlock.CHANNEL));
        Host.tick(10);
        var tank = (ImagContainerBlockEntity) r.level.getBlockEntity(box);
        assertEquals(2000, tank.getTank().getFluidAmount(), "other channel: nothing moves");
        // The yellow dye is still in hand, so this right-click sets the container's antenna to the
        // same channel. Within 40 ticks all 2000 move into the fusor.
        r.use(box.above(2));
        Host.tick(40);
        assertEquals(0, tank.getTank().getFluidAmount());
        assertEquals(2000, ((ImagFusorBlockEntity) r.level.getBlockEntity(fusor)).getTank().getFluidAmount());
        assertEquals(1, Rig.count(r.breakBlock(fusor.above()), ImagAntennaRegistry.ITEM.get()));
    }
}
