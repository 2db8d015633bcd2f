package com.bribevan.foundry;

import com.bribevan.config.RailgunConfig;
import com.bribevan.energy.ModEnergyStorage;

import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.BlastingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemHandlerHelper;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.wrapper.RangedWrapper;

/**
 * Smelting Foundry BlockEntity.
 *
 * <p>Inventory:
 * <ul>
 *   <li>slots 0-8: ore/raw-material inputs</li>
 *   <li>slots 9-35: 27 items output buffer</li>
 *   <li>slot 36: battery / rechargeable item</li>
 * </ul>
 *
 * <p>Item access by side:
 * <ul>
 *   <li>null side: all slots</li>
 *   <li>bottom: outputs only</li>
 *   <li>all non-bottom sides: inputs only</li>
 * </ul>
 */
public class SmeltingFoundryBlockEntity extends BlockEntity implements MenuProvider {

    public static final int INPUTS = 9;
    public static final int OUTPUTS = 27;
    public static final int FIRST_OUTPUT = INPUTS;
    /**
     * Slot indices: 0-8 inputs, 9-35 outputs, 36 battery, so SLOT_COUNT is 37. The menu and the
     * layout list slots in this same order.
     */
    public static final int SLOT_BATTERY = INPUTS + OUTPUTS; // 36
    public static final int SLOT_COUNT = SLOT_BATTERY + 1;

    /** Ticks to smelt one item. */
    public static final int COOK_TIME = 80;

    /**
     * At 20 FE per tick over 80 ticks, one item costs 1,600 FE, so a full 10,000 FE buffer covers
     * 6 items.
     */
    public static final int ENERGY_CAPACITY = 10_000;
    /** FE consumed per tick while actually smelting. */
    public static final int ENERGY_PER_TICK = 20;
    /** Max FE received per tick. */
    public static final int ENERGY_MAX_RECEIVE = 200;

    public static final int DATA_PROGRESS = 0;
    public static final int DATA_WORKING = 1;
    public static final int DATA_ENERGY = 2;
    /**
     * Four entries because energy takes two of them: DATA_ENERGY and DATA_ENERGY + 1 (indices 2
     * and 3).
     */
    public static final int DATA_COUNT = 4;

    private final ItemStackHandler items = new ItemStackHandler(SLOT_COUNT) {
        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            if (slot == SLOT_BATTERY) {
                return com.bribevan.energy.BatterySlot.isEnergyItem(stack);
            }
            // Output slots accept anything here because the machine fills them through this
            // handler. Outside insertion is blocked by outputSide, and the menu's output slots
            // refuse placement. Inputs use the level-aware check, which falls back to tags only
            // while level is still null.
            return slot >= FIRST_OUTPUT || canSmelt(level, stack);
        }

        @Override
        protected void onContentsChanged(int slot) {
            setChanged();
        }
    };

    /** Internal view of the output slots. */
    private final IItemHandler outputs = new RangedWrapper(items, FIRST_OUTPUT, SLOT_BATTERY);

    /** Capability-side access: raw ore inputs may enter from every non-bottom side. */
    private final IItemHandler inputSide = new RangedWrapper(items, 0, INPUTS) {
        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            return ItemStack.EMPTY;
        }
    };

    /** Capability-side access: finished outputs may leave from the bottom only. */
    private final IItemHandler outputSide = new RangedWrapper(items, FIRST_OUTPUT, SLOT_BATTERY) {
        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            return stack;
        }
    };

    private final ModEnergyStorage energy = ModEnergyStorage.receiver(
            ENERGY_CAPACITY, ENERGY_MAX_RECEIVE, this::setChanged);

    private int progress;
    /** Slot currently being smelted, or -1 when idle. Progress resets when this changes. */
    private int currentSlot = -1;
    private boolean working;
    /** Set by the part block's pre-destroy hook so creative breaking doesn't drop anything. */
    private boolean itemDropSuppressed;

    private final ContainerData data = new ContainerData() {
        @Override
        public int get(int index) {
            return switch (index) {
                case DATA_PROGRESS -> progress;
                case DATA_WORKING -> working ? 1 : 0;
                // Data slots reach the client as 16-bit values, so the 32-bit energy amount is
                // split across two indices.
                case DATA_ENERGY, DATA_ENERGY + 1 ->
                        com.bribevan.energy.ContainerDataInts.part(energy.getEnergyStored(), index - DATA_ENERGY);
                default -> 0;
            };
        }

        @Override
        public void set(int index, int value) {
            // synced server -> client only
        }

        @Override
        public int getCount() {
            return DATA_COUNT;
        }
    };

    public SmeltingFoundryBlockEntity(BlockPos pos, BlockState state) {
        super(SmeltingFoundryRegistry.BLOCK_ENTITY.get(), pos, state);
    }

    /**
     * Ores and raw materials that have a blasting recipe; without a level only the tags are checked.
     */
    public static boolean canSmelt(@Nullable Level level, ItemStack stack) {
        // Empty counts as valid, so clearing a slot is never refused.
        if (stack.isEmpty()) return true;
        if (!stack.is(Tags.Items.ORES) && !stack.is(Tags.Items.RAW_MATERIALS)) return false;
        return level == null || recipeFor(level, stack).isPresent();
    }

    /** @return the blasting recipe for this stack, if any. */
    static Optional<RecipeHolder<BlastingRecipe>> recipeFor(Level level, ItemStack stack) {
        return level.getRecipeManager()
                .getRecipeFor(RecipeType.BLASTING, new SingleRecipeInput(stack), level);
    }

    public ItemStackHandler getItems() { return items; }
    public ModEnergyStorage getEnergy() { return energy; }
    public ContainerData getData() { return data; }

    /** Ticks of progress on the current item, 0..COOK_TIME. */
    public int getProgress() { return progress; }
    public boolean isWorking() { return working; }

    /** Side-dependent item handler: all slots for null, outputs from below, inputs elsewhere. */
    @Nullable
    public IItemHandler getItemHandler(@Nullable Direction side) {
        // A null side exposes all 37 slots, battery included, filtered only by isItemValid.
        if (side == null) return items;
        return side == Direction.DOWN ? outputSide : inputSide;
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, SmeltingFoundryBlockEntity be) {
        // Battery charge enters the buffer before work, so it can pay for this tick.
        com.bribevan.energy.BatterySlot.dischargeItem(be.items.getStackInSlot(SLOT_BATTERY), be.energy, Integer.MAX_VALUE);
        be.working = be.tickWork(level);
        // The block state is rewritten only when the flag flips, not every tick.
        if (state.getValue(SmeltingFoundryBlock.WORKING) != be.working) {
            be.setWorkingState(level, pos, state, be.working);
        }
    }

    private void setWorkingState(Level level, BlockPos pos, BlockState state, boolean nowWorking) {
        level.setBlock(pos, state.setValue(SmeltingFoundryBlock.WORKING, nowWorking), Block.UPDATE_ALL);
        Direction facing = state.getValue(SmeltingFoundryBlock.FACING);
        // Parts carry INDEX 1-3. Each is updated only if it is still present, so no part block is
        // placed where one is missing.
        for (int index = 1; index < 4; index++) {
            BlockPos partPos = SmeltingFoundryStructure.offset(pos, facing, index);
            BlockState partState = level.getBlockState(partPos);
            if (partState.is(SmeltingFoundryRegistry.PART.get())) {
                level.setBlock(partPos, partState.setValue(SmeltingFoundryBlock.WORKING, nowWorking), Block.UPDATE_ALL);
            }
        }
    }

    /**
     * Smelts one item from an input slot every COOK_TIME ticks, using blasting recipes but the
     * foundry's own cook time. Returns true while work progressed in this tick.
     */
    private boolean tickWork(Level level) {
        // Choose the maintained slot. If it is still valid, keep continuity; otherwise find a new one.
        int slot = -1;
        ItemStack result = ItemStack.EMPTY;
        // Pass i = -1 tries the remembered currentSlot first, so a partly cooked item keeps its
        // progress. After that, slots 0-8 are tried in order, and the first slot whose whole
        // result fits in the outputs wins.
        for (int i = -1; i < INPUTS && slot < 0; i++) {
            int s = i < 0 ? currentSlot : i;
            if (s < 0) continue;
            ItemStack input = items.getStackInSlot(s);
            if (input.isEmpty()) continue;
            Optional<RecipeHolder<BlastingRecipe>> recipe = recipeFor(level, input);
            if (recipe.isEmpty()) continue;
            ItemStack out = recipe.get().value().assemble(new SingleRecipeInput(input), level.registryAccess());
            if (out.isEmpty()) continue;
            // This is a simulated insert of the full result, so a slot is chosen only if the real
            // insert at completion has room. A copy is passed so result stays intact for that
            // later insert.
            if (ItemHandlerHelper.insertItemStacked(outputs, out.copy(), true).isEmpty()) {
                slot = s;
                result = out;
            }
        }
        // With no smeltable input whose result fits, progress is dropped and the foundry goes
        // idle.
        if (slot < 0) {
            resetProgress();
            currentSlot = -1;
            return false;
        }
        // Switching to another slot restarts the cook from 0.
        if (slot != currentSlot) {
            currentSlot = slot;
            resetProgress();
        }

        // If energy is required and 20 FE can't be drawn, progress on the current item is lost,
        // not paused.
        if (RailgunConfig.energyRequired() && !energy.tryConsume(ENERGY_PER_TICK)) {
            resetProgress();
            return false;
        }
        progress++;
        // After 80 powered ticks, one input item is taken and its whole result is added. Any
        // remaining input keeps this slot for the next cycle.
        if (progress >= COOK_TIME) {
            progress = 0;
            items.extractItem(slot, 1, false);
            ItemHandlerHelper.insertItemStacked(outputs, result.copy(), false);
        }
        // Progress changes on every working tick, so the entity is marked dirty each time.
        setChanged();
        return true;
    }

    /**
     * Marks dirty only when there was progress to lose.
     */
    private void resetProgress() {
        if (progress != 0) {
            progress = 0;
            setChanged();
        }
    }

    /**
     * Called by the part block before it breaks. The flag is read when the part's removal destroys
     * the controller.
     */
    void suppressItemDrop() {
        itemDropSuppressed = true;
    }

    boolean isItemDropSuppressed() {
        return itemDropSuppressed;
    }

    /** Spills all slots at pos and empties them. */
    public void dropContents(Level level, BlockPos pos) {
        // Each slot is emptied after its drop, so a second call drops nothing.
        for (int i = 0; i < items.getSlots(); i++) {
            Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), items.getStackInSlot(i));
            items.setStackInSlot(i, ItemStack.EMPTY);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.put("items", items.serializeNBT(registries));
        // working is not saved; the next server tick recomputes it.
        tag.putInt("progress", progress);
        tag.putInt("slot", currentSlot);
        energy.save(tag, "energy", registries);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Without an "items" key, the current inventory is left as it is.
        if (tag.contains("items")) {
            items.deserializeNBT(registries, tag.getCompound("items"));
        }
        progress = tag.getInt("progress");
        // A missing "slot" key loads as idle (-1), and missing progress reads as 0.
        currentSlot = tag.contains("slot") ? tag.getInt("slot") : -1;
        energy.load(tag, "energy", registries);
    }

    // ----- MenuProvider -----

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.bribevan.smelting_foundry");
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return new SmeltingFoundryMenu(containerId, inventory, this);
    }
}
