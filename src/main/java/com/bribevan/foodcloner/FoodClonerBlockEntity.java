/*
 * Each server tick, the machine empties one Phase Liquid container from the unit-in slot into its
 * tank, pulls energy from the battery item, and then advances the copy of the food in the sample
 * slot by one tick. process() reports the result as a State. The menu reads that State through the
 * ContainerData view, and it also drives the block's WORKING property. Progress belongs to
 * currentSample, so putting in a different food restarts the copy. Clients receive only the sample
 * slot, through the update tag, and read it with getClientSample. Automation goes through
 * SidedItemHandler and the tank view from getFluidHandler.
 */
package com.bribevan.foodcloner;

import com.bribevan.block.ImagFusorBlockEntity;
import com.bribevan.config.RailgunConfig;
import com.bribevan.energy.BatterySlot;
import com.bribevan.energy.ContainerDataInts;
import com.bribevan.energy.ModEnergyStorage;

import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.FluidActionResult;
import net.neoforged.neoforge.fluids.FluidUtil;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;

/**
 * Block entity of the Food Cloner: copies the food in the sample slot into the output
 * slots, paying Phase Liquid from its tank and energy for each copy.
 */
public class FoodClonerBlockEntity extends BlockEntity implements MenuProvider {

    /** Slot kinds: one sample, 8 outputs, one battery, and a container input/output pair. */
    public static final int OUTPUTS = 8;
    public static final int SLOT_SAMPLE = 0;
    public static final int SLOT_OUTPUT_FIRST = 1;
    /**
     * The battery sits at slot 9, after the sample at 0 and the outputs at 1 to 8. The unit pair
     * takes slots 10 and 11, so SLOT_COUNT is 12.
     */
    public static final int SLOT_BATTERY = 1 + OUTPUTS;
    public static final int SLOT_UNIT_IN = SLOT_BATTERY + 1;
    public static final int SLOT_UNIT_OUT = SLOT_BATTERY + 2;
    public static final int SLOT_COUNT = SLOT_BATTERY + 3;

    /** Phase Liquid tank capacity in mB. */
    public static final int TANK_CAPACITY = 16_000;
    /** Energy buffer and the input rate allowed into it. */
    public static final int ENERGY_CAPACITY = 40_000;
    public static final int ENERGY_MAX_RECEIVE = 500;

    /** Container-data slots exposed to the menu/screen: state, tank, progress, max, energy. */
    public static final int DATA_STATE = 0;
    public static final int DATA_TANK = 1;
    public static final int DATA_PROGRESS = 2;
    public static final int DATA_MAX_PROGRESS = 3;
    /**
     * ContainerDataInts.part supplies one part of the stored energy for index 4 and one for index
     * 5, so DATA_COUNT comes to 6.
     */
    public static final int DATA_ENERGY = 4; // two slots
    public static final int DATA_COUNT = DATA_ENERGY + 2;

    /**
     * The menu receives the ordinal through DATA_STATE, so the order of the constants is the
     * encoding. byId turns any id out of range back into IDLE, for example 7 or -1.
     */
    public enum State {
        IDLE, WORKING, NO_ENERGY, NO_LIQUID, OUTPUT_FULL;

        public static State byId(int id) {
            State[] v = values();
            return id >= 0 && id < v.length ? v[id] : IDLE;
        }
    }

    /**
     * isValidForSlot rejects every output slot and the unit-out slot, so inserts through this
     * handler can only reach the sample, battery and unit-in slots. The machine fills the other
     * slots itself with setStackInSlot.
     */
    private final ItemStackHandler items = new ItemStackHandler(SLOT_COUNT) {
        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return isValidForSlot(slot, stack);
        }

        @Override
        public int getSlotLimit(int slot) {
            // The sample slot holds exactly one item; the others use the default limit.
            return slot == SLOT_SAMPLE ? 1 : super.getSlotLimit(slot);
        }

        @Override
        protected void onContentsChanged(int slot) {
            setChanged();
        }
    };

    /**
     * The tank accepts only the fluids that ImagFusorBlockEntity.isPhaseLiquid accepts. Any change
     * to its contents marks the block entity dirty.
     */
    private final FluidTank tank = new FluidTank(TANK_CAPACITY, ImagFusorBlockEntity::isPhaseLiquid) {
        @Override
        protected void onContentsChanged() {
            setChanged();
        }
    };
    /**
     * getFluidHandler returns this wrapper for every side, never the raw tank.
     */
    private final IFluidHandler fillOnlyTank = new ImagFusorBlockEntity.FillOnlyFluidHandler(tank);

    /**
     * The storage calls setChanged when its contents change, so energy changes are saved like item
     * and fluid changes.
     */
    private final ModEnergyStorage energy = ModEnergyStorage.receiver(
            ENERGY_CAPACITY, ENERGY_MAX_RECEIVE, this::setChanged);

    /** Ticks spent on the current copy, and the total it needs. */
    private int progress;
    private int maxProgress;
    private State state = State.IDLE;
    /** The sample the current progress belongs to; changing it resets the timer. */
    private ItemStack currentSample = ItemStack.EMPTY;

    /**
     * Each get reads the live fields when it is called, with no copies to keep in step. set does
     * nothing, so a value the client writes back has no effect.
     */
    private final ContainerData data = new ContainerData() {
        @Override
        public int get(int index) {
            return switch (index) {
                case DATA_STATE -> state.ordinal();
                case DATA_TANK -> tank.getFluidAmount();
                case DATA_PROGRESS -> progress;
                case DATA_MAX_PROGRESS -> maxProgress;
                case DATA_ENERGY, DATA_ENERGY + 1 ->
                        ContainerDataInts.part(energy.getEnergyStored(), index - DATA_ENERGY);
                default -> 0;
            };
        }

        @Override
        public void set(int index, int value) {
            // Read-only: the values come from the server.
        }

        @Override
        public int getCount() {
            return DATA_COUNT;
        }
    };

    public FoodClonerBlockEntity(BlockPos pos, BlockState state) {
        super(FoodClonerRegistry.BLOCK_ENTITY.get(), pos, state);
    }

    /** Whether the stack is food, i.e. carries a food component. */
    public static boolean isFood(ItemStack stack) {
        return !stack.isEmpty() && stack.has(DataComponents.FOOD);
    }

    /**
     * The cost of cloning the stack: points derive from its nutrition and saturation plus
     * its non-harmful effects. Non-food gives {@link Optional#empty()}.
     */
    public static Optional<FoodClonerCost.Cost> costOf(ItemStack stack) {
        // The food component decides the cost. A stack without one, or an empty stack, has no
        // cost, and process() then treats the machine as idle.
        FoodProperties food = stack.isEmpty() ? null : stack.get(DataComponents.FOOD);
        if (food == null) {
            return Optional.empty();
        }
        double effect = 0;
        for (FoodProperties.PossibleEffect possible : food.effects()) {
            MobEffectInstance instance = possible.effect();
            // Harmful effects add nothing. An infinite duration is passed as -1, and effectPoints
            // counts that as INFINITE_SECONDS. For example, a 100-tick effect at amplifier 1 with
            // probability 1 gives 5 s × level 2 + 100 = 110 points.
            if (instance.getEffect().value().getCategory() != MobEffectCategory.HARMFUL) {
                effect += FoodClonerCost.effectPoints(
                        instance.isInfiniteDuration() ? -1 : instance.getDuration(),
                        instance.getAmplifier(), possible.probability());
            }
        }
        // Worked example for nutrition 4, saturation 2.4 and no effects: 2×4 + 2.4 = 10.4 points.
        // That costs ceil(416) = 416 EU, ceil(62.4) = 63 mB, and 40 + ceil(20.8) = 61 ticks.
        return Optional.of(FoodClonerCost.of(food.nutrition(), food.saturation(), effect));
    }

    public static boolean isValidForSlot(int slot, ItemStack stack) {
        return switch (slot) {
            case SLOT_SAMPLE -> isFood(stack);
            case SLOT_BATTERY -> BatterySlot.isEnergyItem(stack);
            case SLOT_UNIT_IN -> ImagFusorBlockEntity.isPhaseContainer(stack);
            default -> false;
        };
    }

    /**
     * The order of steps matters. The container and the battery are moved into storage first, so
     * process() sees this tick's liquid and energy. The state then sets the block property and the
     * sound.
     */
    public static void serverTick(Level level, BlockPos pos, BlockState blockState, FoodClonerBlockEntity be) {
        be.drainContainer();
        // No cap is passed here, so the amount moved is limited only by BatterySlot and the energy
        // storage.
        BatterySlot.dischargeItem(be.items.getStackInSlot(SLOT_BATTERY), be.energy, Integer.MAX_VALUE);

        be.state = be.process();

        boolean working = be.state == State.WORKING;
        // setBlock is called only when the flag actually flips. This keeps the machine from
        // sending a block update every tick.
        if (blockState.getValue(FoodClonerBlock.WORKING) != working) {
            level.setBlock(pos, blockState.setValue(FoodClonerBlock.WORKING, working), Block.UPDATE_ALL);
        }
        be.syncSampleIfChanged();
        // The sound plays while the machine is working, once every 50 ticks of game time.
        if (working && level.getGameTime() % 50 == 0) {
            level.playSound(null, pos, SoundEvents.BEACON_AMBIENT, SoundSource.BLOCKS, 0.12f, 1.6f);
        }
    }

    /** Advances cloning of the current sample by one tick and returns the resulting state. */
    private State process() {
        ItemStack sample = items.getStackInSlot(SLOT_SAMPLE);
        Optional<FoodClonerCost.Cost> costOpt = costOf(sample);
        // An empty or non-food sample clears the progress, so an old copy cannot continue later
        // with a different food.
        if (costOpt.isEmpty()) {
            reset();
            return State.IDLE;
        }
        // The stacks are compared by item and components, so adding more of the same food keeps
        // the progress. A different food restarts at 0.
        if (!ItemStack.isSameItemSameComponents(sample, currentSample)) {
            currentSample = sample.copyWithCount(1);
            progress = 0;
            setChanged();
        }
        FoodClonerCost.Cost cost = costOpt.get();
        // maxProgress is recomputed from the cost every tick, which is why it is never saved.
        maxProgress = cost.time();
        ItemStack result = sample.copyWithCount(1);
        // The output check comes before the liquid and energy checks. A full grid therefore shows
        // OUTPUT_FULL and charges nothing.
        int outputSlot = outputFor(result);
        if (outputSlot < 0) {
            return State.OUTPUT_FULL;
        }
        // The full liquid price must be in the tank on every tick, though it is drained only when
        // the copy finishes. If the tank falls below the price partway through, the copy stalls at
        // its current progress.
        if (tank.getFluidAmount() < cost.liquid()) {
            return State.NO_LIQUID;
        }
        // Energy is paid every tick, the total spread over the whole time of the copy.
        int pay = cost.energyAtTick(Math.min(progress,  cost.time() - 1));
        if (RailgunConfig.energyRequired() && pay > 0) {
            // Payment is all or nothing. If the stored energy is short, the tick does not advance
            // and nothing is drawn.
            if (energy.getEnergyStored() < pay) {
                return State.NO_ENERGY;
            }
            energy.tryConsume(pay);
        }
        progress++;
        if (progress >= cost.time()) {
            // The liquid is drained all at once when the copy is finished.
            tank.drain(cost.liquid(), IFluidHandler.FluidAction.EXECUTE);
            ItemStack current = items.getStackInSlot(outputSlot);
            // outputFor has already chosen a slot that is empty or holds a matching stack below
            // its limit, so adding one cannot overflow it.
            items.setStackInSlot(outputSlot, current.isEmpty()
                    ? result : current.copyWithCount(current.getCount() + 1));
            // Progress goes back to 0 while currentSample stays, so the next copy of the same food
            // starts right away.
            progress = 0;
        }
        setChanged();
        return State.WORKING;
    }

    private void reset() {
        // setChanged is called only when something is actually cleared, so an idle machine does
        // not mark itself dirty every tick.
        if (progress != 0 || !currentSample.isEmpty()) {
            setChanged();
        }
        progress = 0;
        maxProgress = 0;
        currentSample = ItemStack.EMPTY;
    }

    /** First usable output slot: the one already stacking this item, else the first empty. */
    private int outputFor(ItemStack result) {
        // A matching stack with room wins over an earlier empty slot. For example, if slot 1 is
        // empty and slot 3 holds 5 of the same food, slot 3 is chosen. The result is -1 when every
        // slot is full or holds something else.
        int empty = -1;
        for (int i = SLOT_OUTPUT_FIRST; i < SLOT_OUTPUT_FIRST + OUTPUTS; i++) {
            ItemStack existing = items.getStackInSlot(i);
            if (existing.isEmpty()) {
                if (empty < 0) {
                    empty = i;
                }
            } else if (ItemStack.isSameItemSameComponents(existing, result)
                    && existing.getCount() < existing.getMaxStackSize()) {
                return i;
            }
        }
        return empty;
    }

    /**
     * Empties one container from the input slot into the tank, but only if a simulated
     * emptying succeeds and the leftover container fits into the output slot.
     */
    private void drainContainer() {
        ItemStack input = items.getStackInSlot(SLOT_UNIT_IN);
        if (input.isEmpty() || tank.getSpace() <= 0) {
            return;
        }
        // Only one container is emptied per tick, and it is worked on as a copy with a count of
        // one. The dry run comes first, so a container is never used up when its leftover would
        // have nowhere to go.
        ItemStack single = input.copyWithCount(1);
        FluidActionResult simulated = FluidUtil.tryEmptyContainer(
                single, tank, tank.getSpace(), null, false);
        if (!simulated.isSuccess() || !fitsUnitOut(simulated.getResult())) {
            return;
        }
        FluidActionResult drained = FluidUtil.tryEmptyContainer(
                single, tank, tank.getSpace(), null, true);
        if (!drained.isSuccess()) {
            return;
        }
        // The input shrinks only after the real emptying has succeeded.
        items.setStackInSlot(SLOT_UNIT_IN, input.copyWithCount(input.getCount() - 1));
        ItemStack leftover = drained.getResult();
        if (!leftover.isEmpty()) {
            ItemStack out = items.getStackInSlot(SLOT_UNIT_OUT);
            // The leftover merges into the unit-out stack. fitsUnitOut has already checked that
            // the two match and that the count fits.
            items.setStackInSlot(SLOT_UNIT_OUT, out.isEmpty()
                    ? leftover.copy() : out.copyWithCount(out.getCount() + leftover.getCount()));
        }
    }

    /**
     * An empty leftover, meaning the container was used up entirely, always fits. Otherwise the
     * leftover fits an empty slot, or a matching stack whose count plus the leftover stays within
     * its stack size.
     */
    private boolean fitsUnitOut(ItemStack stack) {
        if (stack.isEmpty()) {
            return true;
        }
        ItemStack out = items.getStackInSlot(SLOT_UNIT_OUT);
        return out.isEmpty() || ItemStack.isSameItemSameComponents(out, stack)
                && out.getCount() + stack.getCount() <= out.getMaxStackSize();
    }

    // --- public state for the menu, screen, and tooltips ----------------------------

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

    public int getProgress() {
        return progress;
    }

    /**
     * The side is ignored, so every face gets the same tank view.
     */
    public IFluidHandler getFluidHandler(@Nullable Direction side) {
        return fillOnlyTank;
    }

    public IItemHandler getItemHandler(@Nullable Direction side) {
        // A new wrapper is made on every call and reads the same items, so its side rules apply
        // only to that caller.
        return new SidedItemHandler(items, side);
    }

    /**
     * Only item slots drop here. The tank and the energy storage are left out.
     */
    public void dropContents(Level level, BlockPos pos) {
        // Every slot drops, the sample included.
        for (int i = 0; i < SLOT_COUNT; i++) {
            Containers.dropItemStack(
                    level, pos.getX(), pos.getY(), pos.getZ(), items.getStackInSlot(i));
        }
    }

    // --- persistence --------------------------------------------------------------

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.put("Items", items.serializeNBT(registries));
        tag.put("Tank", tank.writeToNBT(registries, new CompoundTag()));
        energy.save(tag, "Energy", registries);
        // currentSample is not saved either, because loadAdditional rebuilds it.
        tag.putInt("Progress", progress);
        // maxProgress is derived from the sample each tick and is not saved.
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        items.deserializeNBT(registries, tag.getCompound("Items"));
        tank.readFromNBT(registries, tag.getCompound("Tank"));
        energy.load(tag, "Energy", registries);
        progress = tag.getInt("Progress");
        // The current sample is derived from the sample slot.
        ItemStack sample = items.getStackInSlot(SLOT_SAMPLE);
        // Rebuilding currentSample from the loaded slot means the first process() after loading
        // sees the same food and keeps the saved progress, instead of resetting it to 0.
        currentSample = sample.isEmpty() ? ItemStack.EMPTY : sample.copyWithCount(1);
    }

    // --- client mirror of the sample ----------------------------------------------

    private ItemStack syncedSample = ItemStack.EMPTY;
    private ItemStack clientSample = ItemStack.EMPTY;

    /**
     * serverTick calls this every tick. Comparing against the copy that was last sent means a
     * block update goes to clients only when the sample's item or components change.
     */
    private void syncSampleIfChanged() {
        ItemStack sample = items.getStackInSlot(SLOT_SAMPLE);
        if (!ItemStack.isSameItemSameComponents(sample, syncedSample)) {
            syncedSample = sample.copy();
            if (level != null) {
                level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
            }
        }
    }

    public ItemStack getClientSample() {
        return clientSample;
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Only the sample travels to clients. If the key is missing, the client reads it as an
        // empty sample.
        CompoundTag tag = new CompoundTag();
        ItemStack sample = items.getStackInSlot(SLOT_SAMPLE);
        if (!sample.isEmpty()) {
            tag.put("Sample", sample.save(registries));
        }
        return tag;
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        readClientSample(tag, registries);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet carries getUpdateTag's contents, so onDataPacket and handleUpdateTag both
        // read the same layout.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void onDataPacket(Connection net,
                             ClientboundBlockEntityDataPacket pkt, HolderLookup.Provider registries) {
        readClientSample(pkt.getTag(), registries);
    }

    private void readClientSample(CompoundTag tag, HolderLookup.Provider registries) {
        // A missing "Sample" key clears the client's copy, which is how an emptied sample slot
        // reaches clients.
        clientSample = tag.contains("Sample")
                ? ItemStack.parseOptional(registries, tag.getCompound("Sample")) : ItemStack.EMPTY;
    }

    // --- menu ---------------------------------------------------------------------

    @Override
    public Component getDisplayName() {
        return Component.translatable("container.bribevan.food_cloner");
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        // The menu gets this block entity directly, so it shares the same items and data.
        return new FoodClonerMenu(containerId, inventory, this);
    }

    /**
     * Side-aware automation view: the top inserts into the sample slot, the other sides
     * insert containers and extract emptied ones, the bottom only extracts outputs and
     * emptied containers. Without a side, all of these are allowed.
     */
    private record SidedItemHandler(ItemStackHandler items, @Nullable Direction side) implements IItemHandler {

        private static boolean isOutput(int slot) {
            return slot >= SLOT_OUTPUT_FIRST && slot < SLOT_OUTPUT_FIRST + OUTPUTS;
        }

        /**
         * No side opens the battery slot to insertion. Without a side, the sample and unit-in
         * slots both accept items.
         */
        private boolean canInsert(int slot) {
            if (side == null) {
                return slot == SLOT_SAMPLE || slot == SLOT_UNIT_IN;
            }
            return switch (side) {
                case UP -> slot == SLOT_SAMPLE;
                case DOWN -> false;
                default -> slot == SLOT_UNIT_IN;
            };
        }

        /**
         * Without a side, extraction follows the bottom face's rules: the outputs and the emptied
         * containers.
         */
        private boolean canExtract(int slot) {
            if (side == null) {
                return isOutput(slot) || slot == SLOT_UNIT_OUT;
            }
            return switch (side) {
                case DOWN -> isOutput(slot) || slot == SLOT_UNIT_OUT;
                case UP -> false;
                default -> slot == SLOT_UNIT_OUT;
            };
        }

        @Override
        public int getSlots() {
            return items.getSlots();
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            return items.getStackInSlot(slot);
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            // A refused insert returns the whole stack, which tells the caller nothing was taken.
            return canInsert(slot) ? items.insertItem(slot, stack, simulate) : stack;
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            return canExtract(slot) ? items.extractItem(slot, amount, simulate) : ItemStack.EMPTY;
        }

        @Override
        public int getSlotLimit(int slot) {
            return items.getSlotLimit(slot);
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            // A slot is valid only if this side may insert into it and the slot itself accepts the
            // stack.
            return canInsert(slot) && items.isItemValid(slot, stack);
        }
    }
}
