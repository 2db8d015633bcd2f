// Stand-in for the host (Minecraft): a player's 36 main slots, 4 armour slots and off hand.
package net.minecraft.world.entity.player;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36;
    public static final int SLOT_OFFHAND = 40;
    public static final int NOT_FOUND_INDEX = -1;
    private static final int SELECTION_SIZE = 9;

    public final NonNullList<ItemStack> items = NonNullList.withSize(INVENTORY_SIZE, ItemStack.EMPTY);
    public final NonNullList<ItemStack> armor = NonNullList.withSize(4, ItemStack.EMPTY);
    public final NonNullList<ItemStack> offhand = NonNullList.withSize(1, ItemStack.EMPTY);
    private final List<NonNullList<ItemStack>> compartments = List.of(items, armor, offhand);
    public int selected;
    public final Player player;

    public Inventory(Player player) { this.player = player; }

    public static boolean isHotbarSlot(int slot) { return slot >= 0 && slot < SELECTION_SIZE; }

    public ItemStack getSelected() { return isHotbarSlot(selected) ? items.get(selected) : ItemStack.EMPTY; }

    public int getFreeSlot() {
        for (int i = 0; i < items.size(); i++) if (items.get(i).isEmpty()) return i;
        return NOT_FOUND_INDEX;
    }

    private int getSlotWithRemainingSpace(ItemStack stack) {
        if (hasRemainingSpaceForItem(getItem(selected), stack)) return selected;
        if (hasRemainingSpaceForItem(getItem(SLOT_OFFHAND), stack)) return SLOT_OFFHAND;
        for (int i = 0; i < items.size(); i++) if (hasRemainingSpaceForItem(items.get(i), stack)) return i;
        return NOT_FOUND_INDEX;
    }

    private boolean hasRemainingSpaceForItem(ItemStack dest, ItemStack stack) {
        return !dest.isEmpty() && ItemStack.isSameItemSameComponents(dest, stack) && dest.isStackable() && dest.getCount() < getMaxStackSize(dest);
    }

    public boolean add(ItemStack stack) { return add(-1, stack); }

    public boolean add(int slot, ItemStack stack) {
        if (stack.isEmpty()) return false;
        // Minecraft takes this one-slot path for damaged stacks rather than unstackable ones, and
        // empties a stack that fits nowhere for a player with infinite materials, counting it as
        // added.
        if (slot == -1 && !stack.isStackable() || slot >= 0 && getItem(slot).isEmpty() && !stack.isStackable()) {
            int free = slot == -1 ? getFreeSlot() : slot;
            if (free < 0) return false;
            setItem(free, stack.copyAndClear());
            return true;
        }
        int before;
        do {
            before = stack.getCount();
            int target = slot == -1 ? getSlotWithRemainingSpace(stack) : slot;
            if (target == NOT_FOUND_INDEX) target = getFreeSlot();
            if (target == NOT_FOUND_INDEX) break;
            ItemStack dest = getItem(target);
            if (dest.isEmpty()) {
                int moved = Math.min(stack.getCount(), getMaxStackSize(stack));
                setItem(target, stack.copyWithCount(moved));
                stack.shrink(moved);
            } else if (ItemStack.isSameItemSameComponents(dest, stack)) {
                int moved = Math.min(stack.getCount(), getMaxStackSize(dest) - dest.getCount());
                dest.grow(moved);
                stack.shrink(moved);
            } else {
                break;
            }
            setChanged();
        } while (!stack.isEmpty() && stack.getCount() < before && slot == -1);
        // Minecraft returns true when any items moved; here true means the whole stack went in.
        return stack.isEmpty();
    }

    public void placeItemBackInInventory(ItemStack stack) {
        add(stack);
        if (!stack.isEmpty()) player.drop(stack.copyAndClear(), false);
    }

    public boolean contains(ItemStack stack) {
        for (NonNullList<ItemStack> list : compartments) for (ItemStack s : list) if (!s.isEmpty() && ItemStack.isSameItemSameComponents(s, stack)) return true;
        return false;
    }
    public boolean contains(Predicate<ItemStack> predicate) {
        for (NonNullList<ItemStack> list : compartments) for (ItemStack s : list) if (!s.isEmpty() && predicate.test(s)) return true;
        return false;
    }

    private NonNullList<ItemStack> listFor(int slot) {
        if (slot < items.size()) return items;
        if (slot < items.size() + armor.size()) return armor;
        return offhand;
    }
    private int indexFor(int slot) {
        if (slot < items.size()) return slot;
        if (slot < items.size() + armor.size()) return slot - items.size();
        return slot - items.size() - armor.size();
    }

    @Override public int getContainerSize() { return items.size() + armor.size() + offhand.size(); }
    @Override public boolean isEmpty() { return !contains(s -> true); }
    @Override public ItemStack getItem(int slot) {
        if (slot < 0 || slot >= getContainerSize()) return ItemStack.EMPTY;
        return listFor(slot).get(indexFor(slot));
    }
    @Override public ItemStack removeItem(int slot, int amount) {
        ItemStack s = getItem(slot);
        if (s.isEmpty() || amount <= 0) return ItemStack.EMPTY;
        ItemStack taken = s.split(amount);
        if (s.isEmpty()) setItem(slot, ItemStack.EMPTY);
        setChanged();
        return taken;
    }
    @Override public ItemStack removeItemNoUpdate(int slot) {
        ItemStack s = getItem(slot);
        if (slot >= 0 && slot < getContainerSize()) listFor(slot).set(indexFor(slot), ItemStack.EMPTY);
        return s;
    }
    @Override public void setItem(int slot, ItemStack stack) {
        if (slot < 0 || slot >= getContainerSize()) return;
        listFor(slot).set(indexFor(slot), stack);
        setChanged();
    }
    /**
     * Empty here; Minecraft counts each change in this method.
     */
    @Override public void setChanged() {}
    /**
     * Minecraft also refuses a player more than 8 blocks from the owner, and checks the owner
     * rather than the given player for removal.
     */
    @Override public boolean stillValid(Player player) { return !player.isRemoved(); }
    @Override public void clearContent() { for (NonNullList<ItemStack> list : compartments) list.clear(); }

    public void replaceWith(Inventory other) {
        for (int i = 0; i < getContainerSize(); i++) setItem(i, other.getItem(i));
        selected = other.selected;
    }

    public void dropAll() {
        for (NonNullList<ItemStack> list : compartments) {
            for (int i = 0; i < list.size(); i++) {
                // Minecraft drops these thrown in random directions without recording a thrower;
                // this call records the player and throws along the look direction.
                if (!list.get(i).isEmpty()) { player.drop(list.get(i), true); list.set(i, ItemStack.EMPTY); }
            }
        }
    }
}
