/*
 * Runs a machine that turns the 3×3 grid into assembly stages. start() matches the grid against
 * the assembly recipes, takes one item from each occupied slot and records the active recipe and
 * stage. serverTick then moves coolant from unit items into the tank, charges from the battery
 * slot and calls process. process pays a per-tick energy and liquid cost and, once progress
 * reaches the stage time, puts an intermediate piece or the recipe result into the result slot. A
 * grid that matches nothing, or a tick that can't be paid, ends in a damaged piece. The active
 * recipe, stage and progress are saved to NBT, clients receive only the stage index, and the menu
 * reads progress, tank and energy through the ContainerData.
 */
package com.bribevan.assembler;

import com.bribevan.block.ImagFusorBlockEntity;
import com.bribevan.config.RailgunConfig;
import com.bribevan.energy.BatterySlot;
import com.bribevan.energy.ContainerDataInts;
import com.bribevan.energy.ModEnergyStorage;
import com.bribevan.metalformer.MetalFormerBlockEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.FluidActionResult;
import net.neoforged.neoforge.fluids.FluidUtil;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;

/** Machine BE: 3×3 grid, one result slot, a battery slot, coolant unit in/out slots and a coolant tank. */
public class PrecisionAssemblerBlockEntity extends BlockEntity implements MenuProvider {

    /**
     * Slots 0–8 are the grid and the named indices follow it, so SLOT_COUNT 13 is 9 grid slots
     * plus result, battery, unit-in and unit-out.
     */
    public static final int GRID_SIZE = 9;
    public static final int SLOT_RESULT = 9;
    public static final int SLOT_BATTERY = 10;
    public static final int SLOT_UNIT_IN = 11;
    public static final int SLOT_UNIT_OUT = 12;
    public static final int SLOT_COUNT = 13;
    public static final int TANK_CAPACITY = 8_000;
    public static final int ENERGY_CAPACITY = 50_000;
    public static final int ENERGY_MAX_RECEIVE = 1_000;

    /**
     * Indices into the synced ContainerData. Energy takes indices 3 and 4, which is why DATA_COUNT
     * is 5.
     */
    public static final int DATA_PROGRESS = 0;
    public static final int DATA_MAX_PROGRESS = 1;
    public static final int DATA_TANK = 2;
    /** Synced ints {@link #DATA_ENERGY} and {@link #DATA_ENERGY} + 1 (two parts of the stored energy). */
    public static final int DATA_ENERGY = 3;
    public static final int DATA_COUNT = 5;

    /** Why a craft attempt didn't start (or that it did). */
    public enum StartResult {
        /**
         * Only STARTED means inputs were consumed and a stage began. FAILED also consumes inputs,
         * but it clears the whole grid and yields a damaged piece.
         */
        STARTED,
        FAILED,
        EMPTY_GRID,
        BUSY,
        RESULT_OCCUPIED
    }

    /** A matched stage: which recipe, where it sits in the chain, and its stage data. */
    public record Match(RecipeHolder<PrecisionAssemblyRecipe> holder, int stage) {
        /**
         * Looks up the stage by index on each call, so stage has to be a valid index into the
         * recipe's stages, as findMatch guarantees.
         */
        public AssemblyStage assemblyStage() {
            return holder.value().stage(stage);
        }
    }

    /**
     * Validity is delegated to the static check that the client menu's handler also uses. Every
     * content change marks the block entity dirty so it gets saved.
     */
    private final ItemStackHandler items = new ItemStackHandler(SLOT_COUNT) {
        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return PrecisionAssemblerBlockEntity.isValidForSlot(slot, stack);
        }

        @Override
        protected void onContentsChanged(int slot) {
            setChanged();
        }
    };

    /**
     * Accepts only fluids that pass isPhaseLiquid. Outside handlers get the fillOnlyTank wrapper
     * instead of this tank, while process drains the tank directly.
     */
    private final FluidTank tank = new FluidTank(TANK_CAPACITY, ImagFusorBlockEntity::isPhaseLiquid) {
        @Override
        protected void onContentsChanged() {
            setChanged();
        }
    };
    private final IFluidHandler fillOnlyTank = new ImagFusorBlockEntity.FillOnlyFluidHandler(tank);

    /**
     * setChanged is passed in as the storage's callback, next to the 50,000 capacity and the 1,000
     * receive limit.
     */
    private final ModEnergyStorage energy = ModEnergyStorage.receiver(
            ENERGY_CAPACITY, ENERGY_MAX_RECEIVE, this::setChanged);

    /** Active recipe + stage, or null when idle. Only one piece crafts at a time. */
    @Nullable
    private ResourceLocation activeRecipe;
    /**
     * activeStage indexes the recipe's stages and progress counts ticks from 0. process refreshes
     * maxProgress from the stage time on every tick.
     */
    private int activeStage;
    private int progress;
    private int maxProgress;

    /** Client-only: pull Stage from the block-update packet to mirror the server's state. */
    private int clientStage = -1;

    /** Client render state for the arm animation. */
    public final float[] armBlend = new float[3];
    public double animLastTime = -1;

    /**
     * Read-only view for the menu: set ignores writes, because values flow from these fields out
     * to the client and never back in.
     */
    private final ContainerData data = new ContainerData() {
        @Override
        public int get(int index) {
            return switch (index) {
                case DATA_PROGRESS -> progress;
                case DATA_MAX_PROGRESS -> maxProgress;
                case DATA_TANK -> tank.getFluidAmount();
                // Stored energy is handed out in two parts. Index 3 gives part 0 and index 4 gives
                // part 1, and the menu rejoins them with ContainerDataInts.get.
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

    public PrecisionAssemblerBlockEntity(BlockPos pos, BlockState state) {
        super(PrecisionAssemblerRegistry.BLOCK_ENTITY.get(), pos, state);
    }

    /**
     * The grid takes any item, the battery slot only energy items and unit-in only phase
     * containers. Result, unit-out and any other index refuse insertion.
     */
    public static boolean isValidForSlot(int slot, ItemStack stack) {
        if (slot < GRID_SIZE) {
            return true;
        }
        return switch (slot) {
            case SLOT_BATTERY -> BatterySlot.isEnergyItem(stack);
            case SLOT_UNIT_IN -> ImagFusorBlockEntity.isPhaseContainer(stack);
            default -> false; // result / unit-out are output-only
        };
    }

    /** The current 3×3 grid contents, in slot order. */
    public AssemblyInput gridInput() {
        // The list holds the stacks as the handler returns them, for slots 0–8 in order.
        List<ItemStack> grid = new ArrayList<>(GRID_SIZE);
        for (int i = 0; i < GRID_SIZE; i++) {
            grid.add(items.getStackInSlot(i));
        }
        return new AssemblyInput(grid);
    }

    /** First assembly stage of any recipe that matches the grid. */
    public static Optional<Match> findMatch(Level level, AssemblyInput grid) {
        // Recipes are tried in the order the recipe manager returns them, and within a recipe
        // stage 0 first. The first stage whose matches accepts the grid, recipe id and stage index
        // wins.
        for (RecipeHolder<PrecisionAssemblyRecipe> holder : level.getRecipeManager()
                .getAllRecipesFor(PrecisionAssemblerRegistry.RECIPE_TYPE.get())) {
            List<AssemblyStage> stages = holder.value().stages();
            for (int s = 0; s < stages.size(); s++) {
                if (stages.get(s).matches(grid, holder.id(), s)) {
                    return Optional.of(new Match(holder, s));
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Start crafting whatever the grid holds. The result tells the operator why it didn't start.
     */
    public StartResult start() {
        // A client-side call reports BUSY; only the server starts crafts.
        if (level == null || level.isClientSide) {
            return StartResult.BUSY;
        }
        if (activeRecipe != null) {
            return StartResult.BUSY;
        }
        // Requiring an empty result slot means the finished piece normally lands in an empty slot
        // rather than being dropped by putResult.
        if (!items.getStackInSlot(SLOT_RESULT).isEmpty()) {
            return StartResult.RESULT_OCCUPIED;
        }
        AssemblyInput grid = gridInput();
        if (grid.isEmpty()) {
            return StartResult.EMPTY_GRID;
        }
        Optional<Match> match = findMatch(level, grid);
        // Wipes all nine slots completely, not one item from each.
        if (match.isEmpty()) {
            // punishing failure: every input is consumed and a damaged piece comes out
            for (int i = 0; i < GRID_SIZE; i++) {
                items.setStackInSlot(i, ItemStack.EMPTY);
            }
            putResult(new ItemStack(PrecisionAssemblerRegistry.DAMAGED_PIECE.get()));
            return StartResult.FAILED;
        }
        // consume one item from each occupied grid slot
        for (int i = 0; i < GRID_SIZE; i++) {
            ItemStack stack = items.getStackInSlot(i);
            if (!stack.isEmpty()) {
                items.setStackInSlot(i, stack.copyWithCount(stack.getCount() - 1));
            }
        }
        activeRecipe = match.get().holder().id();
        activeStage = match.get().stage();
        progress = 0;
        // Set here so the menu shows the stage length before the first tick.
        maxProgress = match.get().assemblyStage().time();
        setChanged();
        // Flag 2 sends the change to clients, which receive the new Stage through getUpdateTag.
        level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2); // sync the new stage to clients
        return StartResult.STARTED;
    }

    /**
     * The order matters: coolant is drained and the battery discharged before process runs, so
     * fluid and energy arriving this tick can pay this tick's cost. The block state is rewritten
     * only when WORKING actually changes.
     */
    public static void serverTick(Level level, BlockPos pos, BlockState state, PrecisionAssemblerBlockEntity be) {
        be.drainContainer();
        // charge from the battery slot
        BatterySlot.dischargeItem(be.items.getStackInSlot(SLOT_BATTERY), be.energy, Integer.MAX_VALUE);

        boolean working = be.process(level);
        if (state.getValue(PrecisionAssemblerBlock.WORKING) != working) {
            level.setBlock(pos, state.setValue(PrecisionAssemblerBlock.WORKING, working), 3);
        }
        // one work sound per stage, every two seconds
        if (working && be.activeRecipe != null && level.getGameTime() % 40 == 10) {
            SoundEvent sound = WORK_SOUNDS[Math.max(0, Math.min(WORK_SOUNDS.length - 1, be.activeStage))];
            level.playSound(null, pos, sound, SoundSource.BLOCKS, 0.12F, 1.7F);
        }
    }

    private static final SoundEvent[] WORK_SOUNDS = {
            SoundEvents.PISTON_CONTRACT, SoundEvents.FIRE_EXTINGUISH, SoundEvents.GRINDSTONE_USE};

    /**
     * Returns whether a stage is running (drives the WORKING state).
     */
    private boolean process(Level level) {
        // An idle machine does nothing and reports not working.
        if (activeRecipe == null) {
            return false;
        }
        // The id is resolved on every tick. If it no longer names a precision assembly recipe, or
        // activeStage is out of range for its stages, the craft becomes a damaged piece.
        Optional<PrecisionAssemblyRecipe> recipe = level.getRecipeManager().byKey(activeRecipe)
                .map(RecipeHolder::value)
                .filter(PrecisionAssemblyRecipe.class::isInstance)
                .map(PrecisionAssemblyRecipe.class::cast);
        if (recipe.isEmpty() || activeStage < 0 || activeStage >= recipe.get().stages().size()) {
            fail();
            return false;
        }
        AssemblyStage stage = recipe.get().stage(activeStage);
        maxProgress = stage.time();
        // This tick's cost comes from energyForTick with the stage's total, its time and the
        // current progress; the same function gives the liquid cost.
        int energyCost = MetalFormerBlockEntity.energyForTick(stage.energy(), stage.time(), progress);
        int liquidCost = MetalFormerBlockEntity.energyForTick(stage.liquid(), stage.time(), progress);
        boolean payEnergy = RailgunConfig.energyRequired();
        // Energy is checked only when the config requires it, but liquid is always checked. A
        // shortfall on any tick ruins the whole craft rather than pausing it: for example, 4 mB in
        // the tank against a cost of 5 gives a damaged piece.
        if ((payEnergy && energy.getEnergyStored() < energyCost) || tank.getFluidAmount() < liquidCost) {
            fail();
            return false;
        }
        if (payEnergy) {
            energy.tryConsume(energyCost);
        }
        if (liquidCost > 0) {
            tank.drain(liquidCost, IFluidHandler.FluidAction.EXECUTE);
        }
        // Progress rises only after paying. With time 100, ticks at progress 0 through 99 each pay
        // once, and the 100th tick reaches 100 and emits the output.
        progress++;
        if (progress >= stage.time()) {
            // earlier stages yield an intermediate piece; only the last stage is the finished item
            ItemStack out = activeStage < 2
                    ? AssemblyPieceItem.of(activeRecipe, activeStage + 1)
                    : recipe.get().result().copy();
            // The craft is cleared before the output is placed, so the machine is idle again by
            // the next tick.
            clearActive();
            putResult(out);
        }
        setChanged();
        return true;
    }

    /**
     * Used for every mid-craft failure: it drops the active state and emits one damaged piece
     * through the normal merge-or-drop path.
     */
    private void fail() {
        clearActive();
        putResult(new ItemStack(PrecisionAssemblerRegistry.DAMAGED_PIECE.get()));
        setChanged();
    }

    /**
     * activeStage goes back to 0, but the update tag still reports -1 because it checks
     * activeRecipe, which is now null.
     */
    private void clearActive() {
        activeRecipe = null;
        activeStage = 0;
        progress = 0;
        maxProgress = 0;
    }

    /**
     * Merge a finished or damaged item into the result slot, or drop it above the block when it can't merge.
     */
    private void putResult(ItemStack stack) {
        // Merges only the same item with the same components within the stack limit. For example,
        // 63 damaged pieces plus 1 gives 64, while a full 64 or a different item sends the stack
        // to the centre top of the block.
        ItemStack current = items.getStackInSlot(SLOT_RESULT);
        if (current.isEmpty()) {
            items.setStackInSlot(SLOT_RESULT, stack);
        } else if (ItemStack.isSameItemSameComponents(current, stack)
                && current.getCount() + stack.getCount() <= current.getMaxStackSize()) {
            items.setStackInSlot(SLOT_RESULT, current.copyWithCount(current.getCount() + stack.getCount()));
        } else if (level != null) {
            Containers.dropItemStack(level, worldPosition.getX() + 0.5, worldPosition.getY() + 1.0,
                    worldPosition.getZ() + 0.5, stack);
        }
    }

    /**
     * Empty one coolant unit into the tank, but only if its emptied container fits the output unit slot.
     */
    private void drainContainer() {
        // At most one unit is emptied per tick, and only while the tank has room.
        ItemStack full = items.getStackInSlot(SLOT_UNIT_IN);
        if (full.isEmpty() || tank.getSpace() <= 0) {
            return;
        }
        ItemStack one = full.copyWithCount(1);
        // The dry run (false) checks that the unit can be emptied and that its leftover container
        // fits unit-out, before anything is actually moved.
        FluidActionResult simulated = FluidUtil.tryEmptyContainer(one, tank, tank.getSpace(), null, false);
        if (!simulated.isSuccess() || !fitsUnitOut(simulated.getResult())) {
            return;
        }
        FluidActionResult result = FluidUtil.tryEmptyContainer(one, tank, tank.getSpace(), null, true);
        if (!result.isSuccess()) {
            return;
        }
        // Exactly one unit is removed from the input stack, since only a count-1 copy was emptied.
        items.setStackInSlot(SLOT_UNIT_IN, full.copyWithCount(full.getCount() - 1));
        ItemStack empty = result.getResult();
        // A unit that leaves no container behind adds nothing to unit-out.
        if (!empty.isEmpty()) {
            ItemStack current = items.getStackInSlot(SLOT_UNIT_OUT);
            items.setStackInSlot(SLOT_UNIT_OUT, current.isEmpty() ? empty.copy()
                    : current.copyWithCount(current.getCount() + empty.getCount()));
        }
    }

    /**
     * Uses the same merge rule as putResult: unit-out must be empty, or hold the same item with
     * room for the added count.
     */
    private boolean fitsUnitOut(ItemStack stack) {
        if (stack.isEmpty()) {
            return true;
        }
        ItemStack current = items.getStackInSlot(SLOT_UNIT_OUT);
        return current.isEmpty() || (ItemStack.isSameItemSameComponents(current, stack)
                && current.getCount() + stack.getCount() <= current.getMaxStackSize());
    }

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

    public boolean isProcessing() {
        return activeRecipe != null;
    }

    @Nullable
    public ResourceLocation getActiveRecipe() {
        return activeRecipe;
    }

    public int getActiveStage() {
        return activeStage;
    }

    public int getProgress() {
        return progress;
    }

    /**
     * The side is ignored, so every side gets the fill-only wrapper.
     */
    public IFluidHandler getFluidHandler(@Nullable Direction side) {
        return fillOnlyTank;
    }

    /**
     * A new wrapper is built on each call, with the side rules applied by SidedItemHandler.
     */
    public IItemHandler getItemHandler(@Nullable Direction side) {
        return new SidedItemHandler(items, side);
    }

    /**
     * All 13 slots are dropped at the block's corner coordinates.
     */
    public void dropContents(Level level, BlockPos pos) {
        for (int i = 0; i < SLOT_COUNT; i++) {
            Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), items.getStackInSlot(i));
        }
        // an interrupted craft does not survive removal — the wasted work comes back as a damaged piece
        if (activeRecipe != null) {
            Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(),
                    new ItemStack(PrecisionAssemblerRegistry.DAMAGED_PIECE.get()));
        }
    }

    /**
     * The craft fields are written only while crafting. On load, missing keys read back as 0 and
     * no ActiveRecipe means idle.
     */
    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.put("Items", items.serializeNBT(registries));
        tag.put("Tank", tank.writeToNBT(registries, new CompoundTag()));
        energy.save(tag, "Energy", registries);
        if (activeRecipe != null) {
            tag.putString("ActiveRecipe", activeRecipe.toString());
            tag.putInt("ActiveStage", activeStage);
            tag.putInt("Progress", progress);
            tag.putInt("MaxProgress", maxProgress);
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        items.deserializeNBT(registries, tag.getCompound("Items"));
        tank.readFromNBT(registries, tag.getCompound("Tank"));
        energy.load(tag, "Energy", registries);
        // tryParse returns null for a malformed id, which leaves the machine idle.
        activeRecipe = tag.contains("ActiveRecipe")
                ? ResourceLocation.tryParse(tag.getString("ActiveRecipe"))
                : null;
        activeStage = tag.getInt("ActiveStage");
        progress = tag.getInt("Progress");
        maxProgress = tag.getInt("MaxProgress");
    }

    // --- client sync: just the active stage ---

    public int getClientStage() {
        return clientStage;
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("Stage", activeRecipe != null ? activeStage : -1);
        return tag;
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        readClientStage(tag);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // create(this) builds the packet from getUpdateTag, so it carries the same single Stage
        // value.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet,
                             HolderLookup.Provider registries) {
        readClientStage(packet.getTag());
    }

    private void readClientStage(CompoundTag tag) {
        int stage = tag.contains("Stage") ? tag.getInt("Stage") : -1;
        // Only 0, 1 or 2 is kept; anything else, such as 3 or a missing key, becomes -1.
        clientStage = stage >= 0 && stage < 3 ? stage : -1;
    }

    // --- MenuProvider ---

    @Override
    public Component getDisplayName() {
        return Component.translatable("container.bribevan.precision_assembler");
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return new PrecisionAssemblerMenu(containerId, inventory, this);
    }

    /** Automation sides: the grid is filled from the top, the coolant unit from the sides; results leave the bottom, spent units the bottom or sides. */
    private record SidedItemHandler(ItemStackHandler items, @Nullable Direction side) implements IItemHandler {
        /**
         * Unsided access may fill the grid and unit-in. From UP only the grid accepts items, from
         * DOWN nothing does, and from horizontal sides only unit-in does. The battery slot is
         * never insertable through this wrapper.
         */
        private boolean canInsert(int slot) {
            return side == null
                    ? slot < GRID_SIZE || slot == SLOT_UNIT_IN
                    : switch (side) {
                        case UP -> slot < GRID_SIZE;
                        case DOWN -> false;
                        default -> slot == SLOT_UNIT_IN;
                    };
        }

        /**
         * Only result and unit-out can ever be taken. Unsided access and DOWN allow both,
         * horizontal sides only unit-out, and UP neither.
         */
        private boolean canExtract(int slot) {
            return side == null
                    ? slot == SLOT_RESULT || slot == SLOT_UNIT_OUT
                    : switch (side) {
                        case UP -> false;
                        case DOWN -> slot == SLOT_RESULT || slot == SLOT_UNIT_OUT;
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
            // A refused insert returns the whole stack, meaning nothing was accepted.
            return canInsert(slot) ? items.insertItem(slot, stack, simulate) : stack;
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            // A refused extract returns an empty stack, meaning nothing was taken.
            return canExtract(slot) ? items.extractItem(slot, amount, simulate) : ItemStack.EMPTY;
        }

        @Override
        public int getSlotLimit(int slot) {
            return items.getSlotLimit(slot);
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            // Combines the side rule with the slot's own validity check.
            return canInsert(slot) && items.isItemValid(slot, stack);
        }
    }
}
