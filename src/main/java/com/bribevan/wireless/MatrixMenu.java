/*
 * Menu for a matrix origin on top of WirelessMenu, showing its four slots, plate count, working
 * tier and a view of its network. On the server, open ties the menu to the entity's real item
 * handler and to a ContainerData that reads plate count and tier from the entity on each read. The
 * client constructor reads the position and view from the buffer and builds an empty handler with
 * the same slot rules plus a plain two-value data store, which the menu's data-slot syncing fills
 * in. currentView rebuilds the view from the entity while it still exists, and quickMoveStack
 * moves stacks between the matrix slots and the player's slots.
 */
package com.bribevan.wireless;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.SlotItemHandler;

/** The matrix's plate and core slots, its tier, and the network create/configure panel. */
public class MatrixMenu extends WirelessMenu {
    private static final Component TITLE = Component.translatable("container.bribevan.matrix");
    /** Slot positions: three plates in a row above the core. */
    private static final int[][] SLOT_XY = {{53, 30}, {80, 30}, {107, 30}, {80, 62}};
    private static final int DATA_PLATES = 0;
    private static final int DATA_TIER = 1;

    private final ContainerData data;

    public MatrixMenu(int containerId, Inventory inventory, RegistryFriendlyByteBuf buf) {
        // Reads position then view, the same order that open writes them.
        this(containerId, inventory, buf.readBlockPos(), WirelessView.STREAM_CODEC.decode(buf),
                MatrixBlockEntity.newItems(() -> {}), new SimpleContainerData(2));
    }

    private MatrixMenu(int containerId, Inventory inventory, BlockPos pos, WirelessView view,
                       IItemHandler items, ContainerData data) {
        super(WirelessRegistry.MATRIX_MENU.get(), containerId, pos, view);
        this.data = data;
        for (int i = 0; i < MatrixBlockEntity.SLOT_COUNT; i++) {
            // Matrix slots are added first, so indices 0 to 3 are the matrix and player slots
            // follow; quickMoveStack depends on this order.
            addSlot(new SlotItemHandler(items, i, SLOT_XY[i][0], SLOT_XY[i][1]));
        }
        addPlayerSlots(inventory);
        addDataSlots(data);
    }

    public static void open(ServerPlayer player, MatrixBlockEntity be) {
        BlockPos pos = be.getBlockPos();
        WirelessView view = buildView(player, WirelessData.get(player.serverLevel()), be);
        ContainerData data = new ContainerData() {
            // Index 0 yields the plate count and every other index the working tier; set does
            // nothing because the values come from the entity.
            @Override public int get(int index) { return index == DATA_PLATES ? be.getPlateCount() : be.getWorkingTier(); }
            @Override public void set(int index, int value) {}
            @Override public int getCount() { return 2; }
        };
        // The provider's lambda builds the server-side menu; the buffer lambda writes what the
        // client constructor reads back.
        player.openMenu(new SimpleMenuProvider(
                        (id, inventory, p) -> new MatrixMenu(id, inventory, pos, view, be.getItems(), data), TITLE),
                buf -> {
                    buf.writeBlockPos(pos);
                    WirelessView.STREAM_CODEC.encode(buf, view);
                });
    }

    /** The matrix's network (SSID, load) and capacity as {@code player} sees them; no entries. */
    public static WirelessView buildView(Player player, WirelessData data, MatrixBlockEntity be) {
        // Networks are keyed by the matrix origin's position.
        WirelessNetwork network = data.getNetwork(be.getBlockPos());
        String ssid = network == null ? "" : network.getSsid();
        // The SSID fills both the network and current-name fields; the position is present only
        // when a network exists, which is what hasNetwork tests, and load is 0 without one.
        return new WirelessView(ssid, be.getPlacerName(), WirelessActions.canEdit(player, be.getPlacerName()), ssid,
                network == null ? Optional.empty() : Optional.of(be.getBlockPos()),
                network == null ? 0 : network.getLoad(), be.getCapacity(), List.of());
    }

    @Override
    protected WirelessView currentView(ServerPlayer player, WirelessData data) {
        MatrixBlockEntity be = MatrixBlock.entityAt(player.level(), getPos());
        // Keeps the last view when the matrix entity is gone.
        return be == null ? getView() : buildView(player, data, be);
    }

    public int getPlateCount() {
        return data.get(DATA_PLATES);
    }

    /** Core tier while all plates and a core are in, otherwise 0. */
    public int getWorkingTier() {
        return data.get(DATA_TIER);
    }

    public boolean hasNetwork() {
        // True only when the view carried a network position.
        return getView().currentPos().isPresent();
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        // The copy holds the stack as it was before the move, which is what gets returned.
        ItemStack original = stack.copy();
        // Indices below this are matrix slots; from them stacks go to the player slots searched
        // from the end, and the other way round into slots 0 to 3, where slot rules and the
        // one-item limit decide what fits.
        int machine = MatrixBlockEntity.SLOT_COUNT;
        // Matrix slots go to the inventory; plates and cores go into the slots that accept them.
        if (!(index < machine ? moveItemStackTo(stack, machine, slots.size(), true)
                : moveItemStackTo(stack, 0, machine, false))) {
            // Returning EMPTY when nothing moved ends the shift-click.
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY); else slot.setChanged();
        slot.onTake(player, stack);
        return original;
    }
}
