// Stand-in for the host (Minecraft): a menu of slots and synced ints that moves stacks on clicks.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

public abstract class AbstractContainerMenu {
    public static final int SLOT_CLICKED_OUTSIDE = -999;

    public final NonNullList<Slot> slots = NonNullList.create();
    private final List<DataSlot> dataSlots = new ArrayList<>();
    private final List<ItemStack> lastSlots = new ArrayList<>();
    private final List<Integer> lastData = new ArrayList<>();
    @Nullable
    private final MenuType<?> menuType;
    public final int containerId;
    private ItemStack carried = ItemStack.EMPTY;
    private int stateId;
    @Nullable
    private ContainerSynchronizer synchronizer;

    protected AbstractContainerMenu(@Nullable MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        if (menuType == null) throw new UnsupportedOperationException("Unable to construct this menu by type");
        return menuType;
    }

    public static boolean stillValid(ContainerLevelAccess access, Player player, Block block) {
        // Uses a fixed eight-block radius from the block centre; Minecraft checks the player's
        // block interaction range plus four.
        return access.evaluate((level, pos) -> level.getBlockState(pos).is(block)
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0, true);
    }

    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        lastSlots.add(ItemStack.EMPTY);
        return slot;
    }

    protected DataSlot addDataSlot(DataSlot slot) {
        dataSlots.add(slot);
        lastData.add(0);
        return slot;
    }

    protected void addDataSlots(ContainerData data) {
        for (int i = 0; i < data.getCount(); i++) addDataSlot(DataSlot.forContainer(data, i));
    }

    public Slot getSlot(int index) {
        return slots.get(index);
    }

    public NonNullList<ItemStack> getItems() {
        NonNullList<ItemStack> out = NonNullList.create();
        for (Slot s : slots) out.add(s.getItem());
        return out;
    }

    public void setSynchronizer(ContainerSynchronizer synchronizer) {
        this.synchronizer = synchronizer;
        sendAllDataToRemote();
    }

    public void sendAllDataToRemote() {
        for (int i = 0; i < slots.size(); i++) lastSlots.set(i, slots.get(i).getItem().copy());
        for (int i = 0; i < dataSlots.size(); i++) lastData.set(i, dataSlots.get(i).get());
        if (synchronizer != null) {
            int[] data = new int[dataSlots.size()];
            for (int i = 0; i < data.length; i++) data[i] = dataSlots.get(i).get();
            synchronizer.sendInitialData(this, getItems(), carried.copy(), data);
        }
    }

    /**
     * The carried stack is not compared or sent here; Minecraft's version also syncs the carried
     * item.
     */
    public void broadcastChanges() {
        for (int i = 0; i < slots.size(); i++) {
            ItemStack now = slots.get(i).getItem();
            if (!ItemStack.matches(lastSlots.get(i), now)) {
                ItemStack copy = now.copy();
                lastSlots.set(i, copy);
                if (synchronizer != null) synchronizer.sendSlotChange(this, i, copy);
            }
        }
        for (int i = 0; i < dataSlots.size(); i++) {
            int v = dataSlots.get(i).get();
            if (lastData.get(i) != v) {
                lastData.set(i, v);
                if (synchronizer != null) synchronizer.sendDataChange(this, i, v);
            }
        }
    }

    public void setData(int id, int value) {
        dataSlots.get(id).set(value);
    }

    public void setItem(int slot, int stateId, ItemStack stack) {
        getSlot(slot).set(stack);
        this.stateId = stateId;
    }

    public boolean clickMenuButton(Player player, int id) {
        return false;
    }

    public ItemStack getCarried() {
        return carried;
    }

    public void setCarried(ItemStack stack) {
        carried = stack;
    }

    public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) {
        return true;
    }

    public void removed(Player player) {
        if (!carried.isEmpty()) {
            // Minecraft does this only for server players, and also drops the stack instead of
            // returning it when the player has disconnected.
            if (player.isAlive()) player.getInventory().placeItemBackInInventory(carried);
            else player.drop(carried, false);
            carried = ItemStack.EMPTY;
        }
    }

    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        switch (clickType) {
            case PICKUP -> clickPickup(slotId, button, player);
            case QUICK_MOVE -> {
                if (slotId < 0) return;
                Slot slot = slots.get(slotId);
                if (!slot.mayPickup(player)) return;
                // Repeat while the menu keeps moving the same item out of the slot.
                ItemStack moved = quickMoveStack(player, slotId);
                while (!moved.isEmpty() && ItemStack.isSameItem(slot.getItem(), moved)) {
                    moved = quickMoveStack(player, slotId);
                }
            }
            case SWAP -> {
                if (slotId < 0) return;
                Slot slot = slots.get(slotId);
                var inv = player.getInventory();
                // The button is used as an inventory index with no range check; Minecraft accepts
                // only hotbar indices 0 to 8 and 40 for the offhand.
                ItemStack other = inv.getItem(button);
                ItemStack here = slot.getItem();
                if (other.isEmpty() && here.isEmpty()) return;
                if (other.isEmpty()) {
                    if (slot.mayPickup(player)) {
                        inv.setItem(button, here);
                        slot.setByPlayer(ItemStack.EMPTY);
                        slot.onTake(player, here);
                    }
                } else if (here.isEmpty()) {
                    if (slot.mayPlace(other)) {
                        int max = slot.getMaxStackSize(other);
                        if (other.getCount() > max) slot.setByPlayer(other.split(max));
                        else {
                            inv.setItem(button, ItemStack.EMPTY);
                            slot.setByPlayer(other);
                        }
                    }
                } else if (slot.mayPickup(player) && slot.mayPlace(other) && other.getCount() <= slot.getMaxStackSize(other)) {
                    // Reached only when the hotbar stack fits; if it is too big, nothing happens
                    // here, while Minecraft splits it into the slot and moves the slot's stack to
                    // the inventory, dropping it if full.
                    slot.setByPlayer(other);
                    inv.setItem(button, here);
                    slot.onTake(player, here);
                }
            }
            case CLONE -> {
                if (player.hasInfiniteMaterials() && carried.isEmpty() && slotId >= 0) {
                    ItemStack s = slots.get(slotId).getItem();
                    if (!s.isEmpty()) carried = s.copyWithCount(s.getMaxStackSize());
                }
            }
            case THROW -> {
                if (carried.isEmpty() && slotId >= 0) {
                    Slot slot = slots.get(slotId);
                    int n = button == 0 ? 1 : slot.getItem().getCount();
                    ItemStack taken = slot.safeTake(n, Integer.MAX_VALUE, player);
                    if (!taken.isEmpty()) player.drop(taken, true);
                }
            }
            case PICKUP_ALL -> {
                if (slotId < 0 || carried.isEmpty()) return;
                // Unlike Minecraft, this always scans forward whatever the button, and does not
                // first require the clicked slot to be empty or not pickable.
                for (int pass = 0; pass < 2; pass++) {
                    for (int i = 0; i < slots.size() && carried.getCount() < carried.getMaxStackSize(); i++) {
                        Slot s = slots.get(i);
                        ItemStack in = s.getItem();
                        if (in.isEmpty() || !ItemStack.isSameItemSameComponents(in, carried) || !canTakeItemForPickAll(carried, s)) continue;
                        if (pass == 0 && in.getCount() == in.getMaxStackSize()) continue;
                        ItemStack taken = s.safeTake(in.getCount(), carried.getMaxStackSize() - carried.getCount(), player);
                        carried.grow(taken.getCount());
                    }
                }
            }
            // Does nothing here; Minecraft uses this click type for dragging a carried stack
            // across slots to spread it.
            case QUICK_CRAFT -> {
            }
        }
    }

    private void clickPickup(int slotId, int button, Player player) {
        if (slotId == SLOT_CLICKED_OUTSIDE) {
            if (!carried.isEmpty()) {
                if (button == 0) {
                    player.drop(carried, true);
                    carried = ItemStack.EMPTY;
                } else {
                    player.drop(carried.split(1), true);
                }
            }
            return;
        }
        if (slotId < 0) return;
        Slot slot = slots.get(slotId);
        // Minecraft first lets the slot's and the carried items override the click, as bundles do;
        // this stub goes straight to moving stacks.
        ItemStack here = slot.getItem();
        if (here.isEmpty()) {
            if (!carried.isEmpty()) {
                int n = button == 0 ? carried.getCount() : 1;
                carried = slot.safeInsert(carried, n);
            }
        } else if (slot.mayPickup(player)) {
            if (carried.isEmpty()) {
                int n = button == 0 ? here.getCount() : (here.getCount() + 1) / 2;
                slot.tryRemove(n, Integer.MAX_VALUE, player).ifPresent(taken -> {
                    carried = taken;
                    slot.onTake(player, taken);
                });
            } else if (slot.mayPlace(carried)) {
                if (ItemStack.isSameItemSameComponents(here, carried)) {
                    int n = button == 0 ? carried.getCount() : 1;
                    carried = slot.safeInsert(carried, n);
                } else if (carried.getCount() <= slot.getMaxStackSize(carried)) {
                    ItemStack old = here;
                    slot.setByPlayer(carried);
                    carried = old;
                    slot.onTake(player, old);
                }
            } else if (ItemStack.isSameItemSameComponents(here, carried)) {
                slot.tryRemove(here.getCount(), carried.getMaxStackSize() - carried.getCount(), player).ifPresent(taken -> {
                    carried.grow(taken.getCount());
                    slot.onTake(player, taken);
                });
            }
        }
        slot.setChanged();
    }

    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        if (stack.isStackable()) {
            int i = reverse ? end - 1 : start;
            while (!stack.isEmpty() && (reverse ? i >= start : i < end)) {
                Slot slot = slots.get(i);
                ItemStack in = slot.getItem();
                if (!in.isEmpty() && ItemStack.isSameItemSameComponents(stack, in)) {
                    int total = in.getCount() + stack.getCount();
                    int max = slot.getMaxStackSize(in);
                    if (total <= max) {
                        stack.setCount(0);
                        in.setCount(total);
                        slot.setChanged();
                        moved = true;
                    } else if (in.getCount() < max) {
                        stack.shrink(max - in.getCount());
                        in.setCount(max);
                        slot.setChanged();
                        moved = true;
                    }
                }
                i += reverse ? -1 : 1;
            }
        }
        if (!stack.isEmpty()) {
            int i = reverse ? end - 1 : start;
            while (reverse ? i >= start : i < end) {
                Slot slot = slots.get(i);
                if (slot.getItem().isEmpty() && slot.mayPlace(stack)) {
                    int max = slot.getMaxStackSize(stack);
                    slot.setByPlayer(stack.split(Math.min(stack.getCount(), max)));
                    slot.setChanged();
                    moved = true;
                    break;
                }
                i += reverse ? -1 : 1;
            }
        }
        return moved;
    }
}
