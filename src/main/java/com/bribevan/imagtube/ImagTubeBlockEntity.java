/*
 * Runs a single-input, single-output transmutation machine that also has a phase-liquid tank, an
 * energy buffer and a battery slot. Each server tick, serverTick drains one phase container into
 * the tank, pulls energy from the battery, advances the matched recipe through process, and
 * mirrors the working flag onto the block and the block above it. The item handler, tank and
 * energy buffer all call setChanged when they change. ContainerData exposes state, tank, progress
 * and energy to ImagTubeMenu. A block-update tag carries only the input item and a coarse liquid
 * step to the client renderer.
 */
package com.bribevan.imagtube;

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
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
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
import net.minecraft.world.item.crafting.SingleRecipeInput;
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
 * Imag-tube machine state. Single input (any recipe ingredient) -> single
 * output, plus a phase-liquid tank filled from containers in the unit-in slot,
 * an energy buffer and a battery slot.
 *
 * <p>Each working tick consumes one step of energy
 * ({@link ImagTransmutationRecipe#energyAtTick}) and makes no progress if
 * the buffer cannot cover it.
 */
public class ImagTubeBlockEntity extends BlockEntity implements MenuProvider {
    // Slots: input / output / battery / fluid-unit-in / fluid-unit-out.
    public static final int SLOT_INPUT = 0;
    public static final int SLOT_OUTPUT = 1;
    public static final int SLOT_BATTERY = 2;
    public static final int SLOT_UNIT_IN = 3;   // filled phase containers to drain
    public static final int SLOT_UNIT_OUT = 4;  // emptied containers, taken out
    /**
     * Slot ids 0..4 index both the item handler and ImagTubeLayout.slotPositions, and the menu
     * copies this count as MACHINE_SLOTS, so all three must change together.
     */
    public static final int SLOT_COUNT = 5;

    public static final int TANK_CAPACITY = 8000; // 8 buckets
    public static final int ENERGY_CAPACITY = 40_000;
    public static final int ENERGY_MAX_RECEIVE = 1_000;

    // ContainerData channels.
    public static final int DATA_STATE = 0;
    public static final int DATA_TANK = 1;
    public static final int DATA_PROGRESS = 2;
    public static final int DATA_MAX_PROGRESS = 3;
    public static final int DATA_NEEDED = 4;
    public static final int DATA_ENERGY = 5;
    /**
     * Energy uses channels 5 and 6, so this must stay DATA_ENERGY + 2. The menu sizes its
     * client-side SimpleContainerData from this value.
     */
    public static final int DATA_COUNT = 7; // energy spans two channels

    /** Number of discrete liquid level steps synced to the client for rendering. */
    public static final int LEVEL_STEPS = 24;

    /**
     * Crosses the network as its ordinal through DATA_STATE, so reordering the constants changes
     * what the client decodes.
     */
    public enum State {
        IDLE,
        WORKING,
        NO_ENERGY,
        NO_LIQUID,
        OUTPUT_FULL,
        NEED_MORE;

        public static State byId(int id) {
            State[] all = values();
            // Any id outside the constant range decodes as IDLE, for example -1 or 6.
            return id >= 0 && id < all.length ? all[id] : IDLE;
        }
    }

    /**
     * Validity is delegated to the static isValidForSlot with this block entity's level, so the
     * menu's client handler applies the same rules. Every content change marks the block entity
     * dirty so it gets saved.
     */
    private final ItemStackHandler items = new ItemStackHandler(SLOT_COUNT) {
        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return ImagTubeBlockEntity.isValidForSlot(level, slot, stack);
        }

        @Override
        protected void onContentsChanged(int slot) {
            setChanged();
        }
    };

    /** Accepts phase liquid only; external handlers get a fill-only view of it. */
    private final FluidTank tank = new FluidTank(TANK_CAPACITY, ImagFusorBlockEntity::isPhaseLiquid) {
        @Override
        protected void onContentsChanged() {
            setChanged();
        }
    };
    /**
     * Wraps the same tank, so fills through it land in the real tank. getFluidHandler hands out
     * this wrapper on every side.
     */
    private final IFluidHandler fillOnlyTank = new ImagFusorBlockEntity.FillOnlyFluidHandler(tank);

    /**
     * Created as a receiver. Every change to the stored amount calls setChanged.
     */
    private final ModEnergyStorage energy = ModEnergyStorage.receiver(ENERGY_CAPACITY, ENERGY_MAX_RECEIVE, this::setChanged);

    /**
     * Counts completed working ticks toward recipe.time(). It is saved and restored, while
     * maxProgress and needed are recomputed from the recipe on every tick and are never saved.
     */
    private int progress;
    private int maxProgress;
    private int needed;
    @Nullable
    private ResourceLocation currentRecipe;
    private State state = State.IDLE;

    // Server-authoritative synced render inputs (input stack identity + level step),
    // tracked alongside state to push block updates on change.
    private ItemStack syncedInput = ItemStack.EMPTY;
    /**
     * Starts at -1, which levelOf never returns, so the first syncIfChanged always sends an
     * update.
     */
    private int syncedLevel = -1;
    // Client-side mirrors populated from the BE update packet (item renderer +
    // level-driven overlays read these instead of client-local handler state).
    private ItemStack clientInput = ItemStack.EMPTY;
    /**
     * Written only by readClient. On the server these stay at their defaults.
     */
    private int clientLevel;

    /**
     * Read-only view polled by the menu for syncing. set ignores writes because every value is
     * derived from the live fields here.
     */
    private final ContainerData data = new ContainerData() {
        @Override
        public int get(int index) {
            return switch (index) {
                case DATA_STATE -> state.ordinal();
                case DATA_TANK -> tank.getFluidAmount();
                case DATA_PROGRESS -> progress;
                case DATA_MAX_PROGRESS -> maxProgress;
                case DATA_NEEDED -> needed;
                // The energy value is split across two int channels: index 5 passes part 0 and
                // index 6 passes part 1. ContainerDataInts.get joins them again on the client.
                case DATA_ENERGY, DATA_ENERGY + 1 -> ContainerDataInts.part(energy.getEnergyStored(), index - DATA_ENERGY);
                default -> 0;
            };
        }

        @Override
        public void set(int index, int value) {
            // Sync-only panel.
        }

        @Override
        public int getCount() {
            return DATA_COUNT;
        }
    };

    public ImagTubeBlockEntity(BlockPos pos, BlockState state) {
        super(ImagTubeRegistry.BLOCK_ENTITY.get(), pos, state);
    }

    /** The recipe this stack can start. Shared by process and the menu. */
    public static Optional<RecipeHolder<ImagTransmutationRecipe>> findRecipe(Level level, ItemStack stack) {
        // An empty stack never matches, so an empty input slot gives IDLE without asking the
        // recipe manager.
        if (stack.isEmpty()) {
            return Optional.empty();
        }
        return level.getRecipeManager().getRecipeFor(
                ImagTubeRegistry.RECIPE_TYPE.get(),
                new SingleRecipeInput(stack),
                level);
    }

    public static boolean isValidForSlot(@Nullable Level level, int slot, ItemStack stack) {
        return switch (slot) {
            // While level is still null, any item is accepted as input, because recipes cannot be
            // looked up yet.
            case SLOT_INPUT -> level == null || findRecipe(level, stack).isPresent();
            case SLOT_BATTERY -> BatterySlot.isEnergyItem(stack);
            case SLOT_UNIT_IN -> ImagFusorBlockEntity.isPhaseContainer(stack);
            // Output and unit-out reject all inserts, so neither players nor pipes can place items
            // there. process and drainContainer fill those slots with setStackInSlot, which does
            // not consult this check.
            default -> false;
        };
    }

    public static void serverTick(Level level, BlockPos pos, BlockState blockState, ImagTubeBlockEntity blockEntity) {
        // Runs the container drain and the battery discharge before process, so liquid or energy
        // arriving this tick can already pay for this tick's step.
        blockEntity.drainContainer();
        BatterySlot.dischargeItem(blockEntity.items.getStackInSlot(SLOT_BATTERY), blockEntity.energy, Integer.MAX_VALUE);

        blockEntity.state = blockEntity.process(level);
        boolean working = blockEntity.state == State.WORKING;
        // The block state changes only when the flag flips, which avoids a block update on every
        // tick.
        if (blockState.getValue(ImagTubeBlock.WORKING) != working) {
            level.setBlock(pos, blockState.setValue(ImagTubeBlock.WORKING, working), Block.UPDATE_ALL);
            // Keep both halves in sync so the model picks the right overlay quad.
            BlockState upper = level.getBlockState(pos.above());
            // The upper half is written only if the block above is the same block, so a missing
            // upper half is simply skipped.
            if (upper.is(blockState.getBlock())) {
                level.setBlock(pos.above(), upper.setValue(ImagTubeBlock.WORKING, working), Block.UPDATE_ALL);
            }
        }
        // Convey liquid level + input identity to the client renderer/overlays.
        blockEntity.syncIfChanged();

        // Plays a quiet brewing sound once every 60 game ticks while working.
        if (working && level.getGameTime() % 60L == 0L) {
            level.playSound(null, pos.above(), SoundEvents.BREWING_STAND_BREW, SoundSource.BLOCKS, 0.15F, 1.4F);
        }
    }

    /**
     * Checks the blockers in a fixed order: recipe match, ingredient count, output room, liquid,
     * then energy. The first failing check becomes the state, and progress advances only when
     * every check passes. The state returned here feeds the WORKING block flag and DATA_STATE.
     */
    private State process(Level level) {
        ItemStack input = items.getStackInSlot(SLOT_INPUT);
        Optional<RecipeHolder<ImagTransmutationRecipe>> holder = findRecipe(level, input);
        if (holder.isEmpty()) {
            reset();
            return State.IDLE;
        }
        ImagTransmutationRecipe recipe = holder.get().value();
        // A different recipe restarts progress.
        if (!holder.get().id().equals(currentRecipe)) {
            currentRecipe = holder.get().id();
            progress = 0;
            setChanged();
        }
        needed = recipe.liquid();
        maxProgress = recipe.time();

        // Example: a recipe needing 4 items with 3 in the slot stays in NEED_MORE. Progress is
        // kept, but it does not advance.
        if (input.getCount() < recipe.ingredient().count()) {
            return State.NEED_MORE;
        }
        ItemStack result = recipe.assemble(new SingleRecipeInput(input), level.registryAccess());
        if (!fitsOutput(result)) {
            return State.OUTPUT_FULL;
        }
        // The full recipe amount must be present on every tick, but it is only drained when the
        // recipe completes.
        if (tank.getFluidAmount() < recipe.liquid()) {
            return State.NO_LIQUID;
        }
        // The cost is looked up for the current progress step, so it can differ from tick to tick
        // within one recipe.
        int cost = recipe.energyAtTick(progress);
        // When the config does not require energy, or the cost is zero, the buffer is neither
        // checked nor touched.
        if (RailgunConfig.energyRequired() && cost > 0) {
            if (energy.getEnergyStored() < cost) {
                return State.NO_ENERGY;
            }
            energy.tryConsume(cost);
        }

        progress++;
        // Example: with time 100, the tick that raises progress from 99 to 100 consumes the inputs
        // and produces the result, and progress drops back to 0.
        if (progress >= recipe.time()) {
            // If the remaining count is zero, copyWithCount yields an empty stack, which clears
            // the slot.
            items.setStackInSlot(SLOT_INPUT, input.copyWithCount(input.getCount()
                    - recipe.ingredient().count()));
            if (recipe.liquid() > 0) {
                tank.drain(recipe.liquid(), IFluidHandler.FluidAction.EXECUTE);
            }
            ItemStack current = items.getStackInSlot(SLOT_OUTPUT);
            // fitsOutput already checked that the items match and that the sum fits, so the count
            // can be merged without another check.
            items.setStackInSlot(SLOT_OUTPUT, current.isEmpty()
                    ? result
                    : current.copyWithCount(current.getCount() + result.getCount()));
            progress = 0;
        }
        setChanged();
        return State.WORKING;
    }

    /**
     * Clears all recipe tracking when nothing matches. It marks the block dirty only if there was
     * something to clear, so an idle machine does not mark itself dirty every tick.
     */
    private void reset() {
        // Only mark dirty when a recipe was actually in progress.
        if (progress != 0 || currentRecipe != null) {
            setChanged();
        }
        progress = 0;
        maxProgress = 0;
        needed = 0;
        currentRecipe = null;
    }

    private boolean fitsOutput(ItemStack result) {
        // Example: 60 in the slot plus a result of 4 fits a 64 stack. 61 plus 4 gives OUTPUT_FULL.
        ItemStack current = items.getStackInSlot(SLOT_OUTPUT);
        return current.isEmpty()
                || ItemStack.isSameItemSameComponents(current, result)
                && current.getCount() + result.getCount() <= current.getMaxStackSize();
    }

    /** Pull phase liquid out of container items in the unit-in slot. */
    private void drainContainer() {
        // Handles one container per tick, and does nothing once the tank has no space.
        ItemStack full = items.getStackInSlot(SLOT_UNIT_IN);
        if (full.isEmpty() || tank.getSpace() <= 0) {
            return;
        }
        ItemStack one = full.copyWithCount(1);
        // A simulated empty comes first so that a container whose emptied form cannot go into
        // unit-out is left untouched. Otherwise the liquid would be taken with nowhere to put the
        // empty container.
        FluidActionResult simulated = FluidUtil.tryEmptyContainer(one, tank, tank.getSpace(), null, false);
        if (!simulated.isSuccess() || !fitsUnitOut(simulated.getResult())) {
            return;
        }
        FluidActionResult result = FluidUtil.tryEmptyContainer(one, tank, tank.getSpace(), null, true);
        if (!result.isSuccess()) {
            return;
        }
        // Removes exactly one container from the stack after the real drain succeeded.
        items.setStackInSlot(SLOT_UNIT_IN, full.copyWithCount(full.getCount() - 1));
        ItemStack empty = result.getResult();
        if (!empty.isEmpty()) {
            ItemStack current = items.getStackInSlot(SLOT_UNIT_OUT);
            items.setStackInSlot(SLOT_UNIT_OUT, current.isEmpty()
                    ? empty.copy()
                    : current.copyWithCount(current.getCount() + empty.getCount()));
        }
    }

    private boolean fitsUnitOut(ItemStack stack) {
        // An empty result means the container was used up completely, so it needs no room in
        // unit-out.
        if (stack.isEmpty()) {
            return true;
        }
        ItemStack current = items.getStackInSlot(SLOT_UNIT_OUT);
        return current.isEmpty()
                || ItemStack.isSameItemSameComponents(current, stack)
                && current.getCount() + stack.getCount() <= current.getMaxStackSize();
    }

    // ---- Accessors (menu/renderer/capabilities) ----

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
     * The side is ignored. Every face gets the same fill-only view.
     */
    public IFluidHandler getFluidHandler(@Nullable Direction side) {
        return fillOnlyTank;
    }

    /** Faces: top = input in, bottom = output and emptied units out, sides = input/units in, emptied units out. */
    public IItemHandler getItemHandler(@Nullable Direction side) {
        // Builds a new per-face wrapper on every call. The wrapper only filters access and shares
        // the underlying handler.
        return new SidedItemHandler(items, side);
    }

    /**
     * Walks every slot, including output and unit-out, so nothing is kept when the block is
     * removed.
     */
    public void dropContents(Level level, BlockPos pos) {
        for (int i = 0; i < SLOT_COUNT; i++) {
            Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), items.getStackInSlot(i));
        }
    }

    /**
     * Saves items, tank, energy, progress and the recipe id. maxProgress and needed are left out
     * because process derives them again on its next tick.
     */
    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.put("Items", items.serializeNBT(registries));
        tag.put("Tank", tank.writeToNBT(registries, new CompoundTag()));
        energy.save(tag, "Energy", registries);
        tag.putInt("Progress", progress);
        if (currentRecipe != null) {
            tag.putString("Recipe", currentRecipe.toString());
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        items.deserializeNBT(registries, tag.getCompound("Items"));
        tank.readFromNBT(registries, tag.getCompound("Tank"));
        energy.load(tag, "Energy", registries);
        progress = tag.getInt("Progress");
        // An id that cannot be parsed becomes null, which makes process restart progress at 0 on
        // the next matching tick.
        currentRecipe = tag.contains("Recipe") ? ResourceLocation.tryParse(tag.getString("Recipe")) : null;
    }

    /** Discrete liquid step 0..{@link #LEVEL_STEPS} — the sync/overlay unit. */
    public static int levelOf(int amount) {
        // Any non-positive amount is step 0, meaning an empty tank.
        if (amount <= 0) {
            return 0;
        }
        // Example: 1000 of 8000 gives round(3.0) = 3. An amount of 1 rounds to 0 but is raised to
        // 1, so a tank that is not empty always shows at least one step. Amounts above capacity
        // are capped at 24.
        return Math.max(1, Math.min(LEVEL_STEPS, Math.round(amount * (float) LEVEL_STEPS / TANK_CAPACITY)));
    }

    /**
     * Compares the liquid step, the input's emptiness, its item type and its foil against the last
     * values sent. A change in count alone does not trigger an update.
     */
    private void syncIfChanged() {
        ItemStack input = items.getStackInSlot(SLOT_INPUT);
        int fluidLevel = levelOf(tank.getFluidAmount());
        if (fluidLevel != syncedLevel
                || input.isEmpty() != syncedInput.isEmpty()
                || !ItemStack.isSameItem(input, syncedInput)
                || input.hasFoil() != syncedInput.hasFoil()) {
            // A single-item copy is stored because the count plays no part in the comparison.
            syncedInput = input.copyWithCount(1);
            syncedLevel = fluidLevel;
            if (level != null) {
                // This only notifies clients. The packet content then comes from getUpdateTag
                // through getUpdatePacket.
                level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
            }
        }
    }

    /** Client-side synced input stack (item renderer). */
    public ItemStack getClientInput() {
        return clientInput;
    }

    /** Client-side synced liquid level step 0..{@link #LEVEL_STEPS}. */
    public int getClientLevel() {
        return clientLevel;
    }

    /**
     * Sends only what the renderer needs: a one-count copy of the input, left out when the slot is
     * empty, and the liquid step. It carries no inventory, energy or progress.
     */
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        ItemStack input = items.getStackInSlot(SLOT_INPUT);
        if (!input.isEmpty()) {
            tag.put("Input", input.copyWithCount(1).save(registries));
        }
        tag.putInt("Level", levelOf(tank.getFluidAmount()));
        return tag;
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        readClient(tag, registries);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket pkt,
                             HolderLookup.Provider registries) {
        readClient(pkt.getTag(), registries);
    }

    /**
     * A missing Input key clears the client stack, and a missing Level reads as 0, so an empty
     * input or tank is sent simply by leaving the key out.
     */
    private void readClient(CompoundTag tag, HolderLookup.Provider registries) {
        clientInput = tag.contains("Input")
                ? ItemStack.parseOptional(registries, tag.getCompound("Input"))
                : ItemStack.EMPTY;
        clientLevel = tag.getInt("Level");
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("container.bribevan.imag_tube");
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        // Server-side factory that binds the menu to this block entity's live handler and data.
        return new ImagTubeMenu(containerId, inventory, this);
    }

    /** Per-face view: top inserts input, bottom extracts output and emptied units, sides insert input/units and extract emptied units. */
    private record SidedItemHandler(ItemStackHandler items, @Nullable Direction side) implements IItemHandler {
        /**
         * A null side behaves like a horizontal face, allowing input and unit-in. The top accepts
         * input only, and the bottom accepts nothing.
         */
        private boolean canInsert(int slot) {
            if (side == null) {
                return slot == SLOT_INPUT || slot == SLOT_UNIT_IN;
            }
            return switch (side) {
                case UP -> slot == SLOT_INPUT;
                case DOWN -> false;
                default -> slot == SLOT_INPUT || slot == SLOT_UNIT_IN;
            };
        }

        /**
         * A null side behaves like the bottom, allowing output and unit-out. Horizontal faces
         * release only emptied containers, and the top releases nothing.
         */
        private boolean canExtract(int slot) {
            if (side == null) {
                return slot == SLOT_OUTPUT || slot == SLOT_UNIT_OUT;
            }
            return switch (side) {
                case UP -> false;
                case DOWN -> slot == SLOT_OUTPUT || slot == SLOT_UNIT_OUT;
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
            // A blocked slot returns the whole stack, which callers read as nothing inserted.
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
            // The face rule and the slot's own validity must both allow the item.
            return canInsert(slot) && items.isItemValid(slot, stack);
        }
    }
}
