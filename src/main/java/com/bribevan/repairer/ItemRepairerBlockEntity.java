/*
 * Runs a powered repair machine. Each server tick it empties one liquid container from the unit
 * intake into the tank, draws charge from the battery slot, and then advances the item in the work
 * slot by one tick of repair. Work items are drawn one at a time from the four input slots. Each
 * one loses a damage point every two ticks, paying energy and liquid for it, and moves to the
 * first empty output slot once undamaged. State, tank level and energy reach the menu through a
 * read-only ContainerData, while only the work item is sent to clients in the block-update tag,
 * for rendering. Automation reaches the slots through a per-face wrapper that gates insert and
 * extract.
 */
package com.bribevan.repairer;

import com.bribevan.block.ImagFusorBlockEntity;
import com.bribevan.config.RailgunConfig;
import com.bribevan.energy.BatterySlot;
import com.bribevan.energy.ContainerDataInts;
import com.bribevan.energy.ModEnergyStorage;

import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.FluidActionResult;
import net.neoforged.neoforge.fluids.FluidUtil;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;

/**
 * Damaged gear goes in, repaired gear comes out. Each durability point
 * restored costs energy and liquid; {@link RailgunConfig#energyRequired()}
 * false makes the energy part free.
 *
 * Item bus sides: from above it only accepts the four repairable inputs; from
 * below it only offers the four finished outputs and emptied units; the other
 * faces accept inputs and the unit intake and only offer emptied units.
 */
public class ItemRepairerBlockEntity extends BlockEntity implements MenuProvider {

    /**
     * Slot numbering is fixed: 0-3 inputs, 4 work, 5-8 outputs, 9 battery, 10 unit intake, 11
     * emptied units. The menu and the layout index by these same numbers, and INPUTS also sizes
     * the run of output slots.
     */
    public static final int INPUTS = 4;
    public static final int SLOT_INPUT_FIRST = 0;     // ..3
    public static final int SLOT_WORK = 4;
    public static final int SLOT_OUTPUT_FIRST = 5;    // ..8
    public static final int SLOT_BATTERY = 9;
    public static final int SLOT_UNIT_IN = 10;
    public static final int SLOT_UNIT_OUT = 11;
    public static final int SLOT_COUNT = 12;

    /** Ticks spent restoring one durability point. */
    public static final int TICKS_PER_POINT = 2;
    /**
     * Per-point costs: an item with damage 10 needs 20 ticks, 10 units of liquid and, when energy
     * is required, 200 energy.
     */
    public static final int ENERGY_PER_POINT = 20;
    public static final int LIQUID_PER_POINT = 1;
    public static final int TANK_CAPACITY = 8000;
    public static final int ENERGY_CAPACITY = 20_000;
    public static final int ENERGY_MAX_RECEIVE = 500;

    /**
     * ContainerData indices. Energy takes two entries, DATA_ENERGY and DATA_ENERGY + 1, which is
     * why DATA_COUNT is 4.
     */
    public static final int DATA_STATE = 0;
    public static final int DATA_TANK = 1;
    public static final int DATA_ENERGY = 2;
    public static final int DATA_COUNT = 4;

    public enum State {
        IDLE, WORKING, NO_ENERGY, NO_LIQUID, OUTPUT_FULL;

        /**
         * Decodes a synced ordinal; any id outside 0-4 falls back to IDLE instead of throwing.
         */
        public static State byId(int id) {
            State[] all = values();
            return id >= 0 && id < all.length ? all[id] : IDLE;
        }
    }

    /**
     * Backing store for all twelve slots. Inserts through insertItem and menu slots are filtered
     * by isValidForSlot, while the machine writes with setStackInSlot, which that filter does not
     * gate, to fill the work and output slots.
     */
    private final ItemStackHandler items = new ItemStackHandler(SLOT_COUNT) {
        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            // Registries are unavailable until the block entity has a level, so during that window
            // the mending check falls back to the item tag.
            return ItemRepairerBlockEntity.isValidForSlot(slot, stack,
                    level != null ? level.registryAccess() : null);
        }

        @Override
        protected void onContentsChanged(int slot) {
            setChanged();
        }
    };

    /** Accepts only phase liquid. */
    private final FluidTank tank = new FluidTank(TANK_CAPACITY, ImagFusorBlockEntity::isPhaseLiquid) {
        @Override
        protected void onContentsChanged() {
            setChanged();
        }
    };
    private final IFluidHandler fillOnlyTank = new ImagFusorBlockEntity.FillOnlyFluidHandler(tank);

    /**
     * Energy buffer of 20 000 with a receive limit of ENERGY_MAX_RECEIVE; this::setChanged is
     * passed in as its change callback.
     */
    private final ModEnergyStorage energy = ModEnergyStorage.receiver(20_000, ENERGY_MAX_RECEIVE, this::setChanged);

    /**
     * Ticks accumulated toward the current damage point. The value is saved and survives NO_ENERGY
     * and NO_LIQUID pauses, so progress resumes. It is reset when the work slot is empty or the
     * item leaves for output.
     */
    private int pointTicks;
    /**
     * Result of the last process call. It is not saved, because the next server tick recomputes
     * it.
     */
    private State state = State.IDLE;
    /**
     * Server-side copy of the work item as last pushed to clients, compared by syncWorkIfChanged;
     * clientWork holds the client's decoded copy from update packets.
     */
    private ItemStack syncedWork = ItemStack.EMPTY;
    private ItemStack clientWork = ItemStack.EMPTY;

    /**
     * Live view for the menu: every get reads the current fields, so set has nothing to store and
     * ignores writes.
     */
    private final ContainerData data = new ContainerData() {
        @Override
        public int get(int index) {
            return switch (index) {
                case DATA_STATE -> state.ordinal();
                case DATA_TANK -> tank.getFluidAmount();
                // Energy is split across indices 2 and 3, with index - DATA_ENERGY selecting part
                // 0 or 1 for ContainerDataInts; the menu's getEnergy recombines them.
                case DATA_ENERGY, DATA_ENERGY + 1 -> ContainerDataInts.part(energy.getEnergyStored(), index - DATA_ENERGY);
                default -> 0;
            };
        }

        @Override
        public void set(int index, int value) {
        }

        @Override
        public int getCount() {
            return DATA_COUNT;
        }
    };

    public ItemRepairerBlockEntity(BlockPos worldPosition, BlockState blockState) {
        super(ItemRepairerRegistry.BLOCK_ENTITY.get(), worldPosition, blockState);
    }

    // --- Predicates ---

    /** Mending support decides repairability, tools and armour alike. */
    public static boolean supportsMending(ItemStack stack, @Nullable HolderLookup.Provider registries) {
        if (stack.isEmpty()) {
            return false;
        }
        // With registries, repairability is whether the item accepts the Mending enchantment taken
        // from the enchantment registry. Without registries, or if Mending is absent from it,
        // membership in the durability-enchantable tag decides.
        if (registries != null) {
            Optional<Holder.Reference<Enchantment>> mending = registries
                    .lookup(Registries.ENCHANTMENT)
                    .flatMap(lookup -> lookup.get(Enchantments.MENDING));
            if (mending.isPresent()) {
                return stack.supportsEnchantment(mending.get());
            }
        }
        return stack.is(ItemTags.DURABILITY_ENCHANTABLE);
    }

    /**
     * Only damaged, damageable, mending-capable items qualify, so undamaged items are refused by
     * the input slots and skipped by pullNext.
     */
    public static boolean isRepairable(ItemStack stack, @Nullable HolderLookup.Provider registries) {
        return !stack.isEmpty()
                && stack.isDamageableItem()
                && stack.isDamaged()
                && supportsMending(stack, registries);
    }

    /**
     * Only the inputs, battery and unit intake accept insertion. Work, outputs and emptied units
     * return false, so neither players nor automation can place items there.
     */
    public static boolean isValidForSlot(int slot, ItemStack stack, @Nullable HolderLookup.Provider registries) {
        if (slot >= SLOT_INPUT_FIRST && slot < SLOT_INPUT_FIRST + INPUTS) {
            return isRepairable(stack, registries);
        }
        return switch (slot) {
            case SLOT_BATTERY -> BatterySlot.isEnergyItem(stack);
            case SLOT_UNIT_IN -> ImagFusorBlockEntity.isPhaseContainer(stack);
            default -> false;
        };
    }

    /**
     * Order matters: the intake drains and the battery discharges before process checks tank and
     * energy, so a freshly supplied unit or battery can fund a point in the same tick.
     */
    public static void serverTick(Level level, BlockPos worldPosition, BlockState blockState, ItemRepairerBlockEntity be) {
        be.drainContainer();
        BatterySlot.dischargeItem(be.items.getStackInSlot(SLOT_BATTERY), be.energy, Integer.MAX_VALUE);

        be.state = be.process(level);

        boolean working = be.state == State.WORKING;
        // The block state is written only when WORKING actually flips, which avoids a block update
        // every tick.
        if (blockState.getValue(ItemRepairerBlock.WORKING) != working) {
            level.setBlock(worldPosition, blockState.setValue(ItemRepairerBlock.WORKING, working), Block.UPDATE_ALL);
        }
        // Runs after process, so a work item pulled or finished this tick is sent to clients now.
        be.syncWorkIfChanged();

        // The sound plays only on game times divisible by 40, so at most once every 40 ticks while
        // working.
        if (working && level.getGameTime() % 40L == 0L) {
            level.playSound(null, worldPosition, SoundEvents.ANVIL_USE, SoundSource.BLOCKS, 0.08f, 1.8f);
        }
    }

    /**
     * Returns this tick's state. Example with damage 3: ticks 1 and 2 bring pointTicks to 2, spend
     * 20 energy and 1 liquid, and set damage to 2. After six working ticks damage is 0 and the
     * item moves to output, having cost 60 energy and 3 liquid in total.
     */
    private State process(Level level) {
        ItemStack work = items.getStackInSlot(SLOT_WORK);
        if (work.isEmpty()) {
            // With no work item there is no partial point to keep.
            pointTicks = 0;
            if (!pullNext(level)) {
                return State.IDLE;
            }
            work = items.getStackInSlot(SLOT_WORK);
        }
        // Reached when a finished item could not be placed because every output was occupied; the
        // placement is retried on each tick.
        if (!work.isDamaged()) {
            // Already fully repaired: just finish the hand-off.
            return moveToOutput(work) ? State.IDLE : State.OUTPUT_FULL;
        }
        boolean payEnergy = RailgunConfig.energyRequired();
        // Both resources are checked before pointTicks advances, so a shortage pauses without
        // losing progress. Energy is checked only when the config requires it.
        if (payEnergy && energy.getEnergyStored() < ENERGY_PER_POINT) {
            return State.NO_ENERGY;
        }
        if (tank.getFluidAmount() < LIQUID_PER_POINT) {
            return State.NO_LIQUID;
        }

        // A point completes on the TICKS_PER_POINT-th working tick, and costs are taken only then,
        // not on every tick.
        pointTicks++;
        if (pointTicks >= TICKS_PER_POINT) {
            pointTicks = 0;
            if (payEnergy) {
                energy.tryConsume(ENERGY_PER_POINT);
            }
            tank.drain(LIQUID_PER_POINT, IFluidHandler.FluidAction.EXECUTE);
            // The stack is copied and written back with setStackInSlot, so the handler fires
            // onContentsChanged instead of the stack being mutated in place.
            ItemStack repaired = work.copy();
            repaired.setDamageValue(work.getDamageValue() - 1);
            items.setStackInSlot(SLOT_WORK, repaired);
            // If no output is free, the repaired item stays in the work slot and the next tick
            // reports OUTPUT_FULL.
            if (!repaired.isDamaged()) {
                moveToOutput(repaired);
            }
        }
        setChanged();
        return State.WORKING;
    }

    /**
     * Takes one item from the first repairable input, scanning slots 0-3 in order. A stack of
     * count 1 leaves its slot empty, because copyWithCount(0) yields an empty stack.
     */
    private boolean pullNext(Level level) {
        for (int i = 0; i < INPUTS; i++) {
            ItemStack stack = items.getStackInSlot(SLOT_INPUT_FIRST + i);
            if (isRepairable(stack, level.registryAccess())) {
                items.setStackInSlot(SLOT_WORK, stack.copyWithCount(1));
                items.setStackInSlot(SLOT_INPUT_FIRST + i, stack.copyWithCount(stack.getCount() - 1));
                return true;
            }
        }
        return false;
    }

    /**
     * Scans outputs 5-8 in order and places the finished item only into an empty slot, never
     * stacking onto an occupied one. On success it clears the work slot and the progress counter.
     */
    private boolean moveToOutput(ItemStack done) {
        for (int i = 0; i < INPUTS; i++) {
            if (items.getStackInSlot(SLOT_OUTPUT_FIRST + i).isEmpty()) {
                items.setStackInSlot(SLOT_OUTPUT_FIRST + i, done);
                items.setStackInSlot(SLOT_WORK, ItemStack.EMPTY);
                pointTicks = 0;
                return true;
            }
        }
        return false;
    }

    /**
     * Empties at most one container per tick. A simulated empty of a single unit first confirms
     * that liquid moves and that the resulting emptied container fits the out slot. Only then is
     * the real empty performed and one unit removed from the intake.
     */
    private void drainContainer() {
        ItemStack full = items.getStackInSlot(SLOT_UNIT_IN);
        // While the tank is full nothing is drained, so units wait in the intake until liquid is
        // used.
        if (full.isEmpty() || tank.getSpace() <= 0) {
            return;
        }
        ItemStack one = full.copyWithCount(1);
        FluidActionResult simulated = FluidUtil.tryEmptyContainer(one, tank, tank.getSpace(), null, false);
        if (!simulated.isSuccess() || !fitsUnitOut(simulated.getResult())) {
            return;
        }
        FluidActionResult result = FluidUtil.tryEmptyContainer(one, tank, tank.getSpace(), null, true);
        if (!result.isSuccess()) {
            return;
        }
        items.setStackInSlot(SLOT_UNIT_IN, full.copyWithCount(full.getCount() - 1));
        ItemStack empty = result.getResult();
        // An empty result means the container itself was consumed. Otherwise the emptied container
        // merges into the out slot, which fitsUnitOut already showed holds the same item and has
        // room.
        if (!empty.isEmpty()) {
            ItemStack current = items.getStackInSlot(SLOT_UNIT_OUT);
            items.setStackInSlot(SLOT_UNIT_OUT, current.isEmpty()
                    ? empty.copy()
                    : current.copyWithCount(current.getCount() + empty.getCount()));
        }
    }

    /**
     * Operator precedence groups this as: empty slot, or (same item and components and a total
     * within the max stack size). An empty result always fits.
     */
    private boolean fitsUnitOut(ItemStack stack) {
        if (stack.isEmpty()) {
            return true;
        }
        ItemStack current = items.getStackInSlot(SLOT_UNIT_OUT);
        return current.isEmpty() || ItemStack.isSameItemSameComponents(current, stack)
                && current.getCount() + stack.getCount() <= current.getMaxStackSize();
    }

    // --- Accessors ---

    public ItemStackHandler getItems() {
        return items;
    }

    public FluidTank getTank() {
        return tank;
    }

    public ModEnergyStorage getEnergy() {
        return energy;
    }

    public ContainerData getData() {
        return data;
    }

    public State getState() {
        return state;
    }

    /**
     * The side is ignored; every face, and null, gets the same wrapper around the tank.
     */
    public IFluidHandler getFluidHandler(@Nullable Direction side) {
        return fillOnlyTank;
    }

    /**
     * Builds a fresh wrapper on each call, and each one shares the single backing handler.
     */
    public IItemHandler getItemHandler(@Nullable Direction side) {
        return new SidedItemHandler(items, side);
    }

    /**
     * Drops every slot, including the in-progress work item and the battery.
     */
    public void dropContents(Level level, BlockPos worldPosition) {
        for (int i = 0; i < SLOT_COUNT; i++) {
            Containers.dropItemStack(level, worldPosition.getX(), worldPosition.getY(), worldPosition.getZ(), items.getStackInSlot(i));
        }
    }

    // --- NBT ---

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.put("Items", items.serializeNBT(registries));
        tag.put("Tank", tank.writeToNBT(registries, new CompoundTag()));
        energy.save(tag, "Energy", registries);
        // State, syncedWork and clientWork are not written; state is rebuilt by the next tick.
        tag.putInt("PointTicks", pointTicks);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        items.deserializeNBT(registries, tag.getCompound("Items"));
        tank.readFromNBT(registries, tag.getCompound("Tank"));
        energy.load(tag, "Energy", registries);
        // A missing PointTicks key reads as 0, so a tag without it restarts the current point.
        pointTicks = tag.getInt("PointTicks");
    }

    /** Ship the in-progress item to the client so it can be rendered. */
    private void syncWorkIfChanged() {
        // Only emptiness, item type and foil are compared, so a change in damage alone does not
        // trigger a resend.
        ItemStack work = items.getStackInSlot(SLOT_WORK);
        if (work.isEmpty() != syncedWork.isEmpty()
                || !ItemStack.isSameItem(work, syncedWork)
                || work.hasFoil() != syncedWork.hasFoil()) {
            syncedWork = work.copy();
            if (level != null) {
                // UPDATE_CLIENTS asks the server to send this block entity's update packet to
                // clients watching the chunk.
                level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
            }
        }
    }

    /** The in-progress item as last synced to the client. */
    public ItemStack getClientWork() {
        return clientWork;
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The tag carries only the work item; an empty work slot produces an empty tag, which the
        // client reads as no work item.
        CompoundTag tag = new CompoundTag();
        ItemStack work = items.getStackInSlot(SLOT_WORK);
        if (!work.isEmpty()) {
            tag.put("Work", work.save(registries));
        }
        return tag;
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        // super is not called, so the client never runs loadAdditional on this tag and only
        // clientWork changes.
        readClientWork(tag, registries);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // create(this) builds the packet from getUpdateTag, so the initial chunk data and later
        // updates both end in readClientWork.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet, HolderLookup.Provider registries) {
        readClientWork(packet.getTag(), registries);
    }

    /**
     * A missing Work key clears clientWork to EMPTY, matching the server omitting the key when the
     * slot is empty.
     */
    private void readClientWork(CompoundTag tag, HolderLookup.Provider registries) {
        clientWork = tag.contains("Work")
                ? ItemStack.parseOptional(registries, tag.getCompound("Work"))
                : ItemStack.EMPTY;
    }

    // --- Menu ---

    @Override
    public Component getDisplayName() {
        return Component.translatable("container.bribevan.item_repairer");
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        // Server-side construction: the menu operates directly on this entity's item handler and
        // live data.
        return new ItemRepairerMenu(containerId, inventory, this);
    }

    /**
     * Face-aware exposure: up accepts inputs only; down gives outputs and
     * emptied units only; other faces accept inputs and the unit intake and
     * give emptied units only. The work and battery slots are never exposed.
     */
    private record SidedItemHandler(ItemStackHandler items, @Nullable Direction side) implements IItemHandler {

        private static boolean isInput(int slot) {
            return slot >= SLOT_INPUT_FIRST && slot < SLOT_INPUT_FIRST + INPUTS;
        }

        private static boolean isOutput(int slot) {
            return slot >= SLOT_OUTPUT_FIRST && slot < SLOT_OUTPUT_FIRST + INPUTS;
        }

        /**
         * A null side is treated like a horizontal face. Down never accepts, and up accepts only
         * the four inputs.
         */
        private boolean canInsert(int slot) {
            if (side == null) {
                return isInput(slot) || slot == SLOT_UNIT_IN;
            }
            return switch (side) {
                case UP -> isInput(slot);
                case DOWN -> false;
                default -> isInput(slot) || slot == SLOT_UNIT_IN;
            };
        }

        /**
         * Outputs 5-8 leave only through the bottom or a null side; every face except up offers
         * the emptied-unit slot.
         */
        private boolean canExtract(int slot) {
            if (side == null) {
                return isOutput(slot) || slot == SLOT_UNIT_OUT;
            }
            return switch (side) {
                case UP -> false;
                case DOWN -> isOutput(slot) || slot == SLOT_UNIT_OUT;
                default -> slot == SLOT_UNIT_OUT;
            };
        }

        @Override
        public int getSlots() {
            return items.getSlots();
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            // Reads pass through for all twelve slots; only insert and extract are filtered by
            // face.
            return items.getStackInSlot(slot);
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            // A refused insert returns the whole stack unchanged, which signals that nothing was
            // accepted.
            return canInsert(slot) ? items.insertItem(slot, stack, simulate) : stack;
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            // A refused extract returns EMPTY, which signals that nothing was taken.
            return canExtract(slot) ? items.extractItem(slot, amount, simulate) : ItemStack.EMPTY;
        }

        @Override
        public int getSlotLimit(int slot) {
            return items.getSlotLimit(slot);
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            // The face rule and the handler's slot rule must both hold.
            return canInsert(slot) && items.isItemValid(slot, stack);
        }
    }
}
