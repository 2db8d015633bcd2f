/*
 * Runs a powered rest seat. Each server tick, serverTick first pours one liquid container from the
 * input slot into the tank and charges from the battery slot, then asks process whether the seated
 * player can rest, paying energy and liquid for that tick. The resulting State drives the block's
 * ACTIVE property, the action-bar status shown to the occupant, and recoverFactor, which other
 * code can query per player. The menu reads the state, tank amount and energy through the
 * ContainerData view. Items, tank, energy and the liquid counter are saved to NBT, but state is
 * not, so it is recomputed on the first tick after loading.
 */
package com.bribevan.restpod;

import com.bribevan.block.ImagFusorBlockEntity;
import com.bribevan.config.RailgunConfig;
import com.bribevan.energy.BatterySlot;
import com.bribevan.energy.ContainerDataInts;
import com.bribevan.energy.ModEnergyStorage;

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
 * The Rest Pod's server logic. While a player occupies the pod's seat it boosts
 * recovery by {@link #BONUS}, costing {@code ENERGY_PER_TICK} FE per tick (when
 * energy is required by config) plus {@code LIQUID_PER_USE} mB of liquid every
 * {@code LIQUID_INTERVAL} ticks.
 *
 * <p>Liquid enters the tank from containers placed in the input slot, up to
 * {@value #TANK_CAPACITY} mB; the exposed fluid handler is {@link #fillOnlyTank}.
 */
public class RestPodBlockEntity extends BlockEntity implements MenuProvider {

    // ---- Slots -----------------------------------------------------------
    public static final int SLOT_BATTERY  = 0;
    /**
     * Slot indices are shared with RestPodMenu and RestPodLayout, which place machine slots by
     * these same numbers.
     */
    public static final int SLOT_UNIT_IN  = 1;
    public static final int SLOT_UNIT_OUT = 2;
    public static final int SLOT_COUNT    = 3;

    // ---- Tuning ----------------------------------------------------------
    /** Recovery multiplier applied while a player rests. */
    public static final float BONUS = 3F;
    /**
     * At 15 FE per tick, a full 20,000 FE store lasts about 1,333 resting ticks.
     */
    public static final int   ENERGY_PER_TICK = 15;
    public static final int   LIQUID_PER_USE  = 1;
    /**
     * With 1 mB every 20 ticks, a full 4,000 mB tank lasts 80,000 resting ticks.
     */
    public static final int   LIQUID_INTERVAL = 20;
    public static final int   TANK_CAPACITY   = 4000;
    public static final int   ENERGY_CAPACITY = 20_000;
    public static final int   ENERGY_MAX_RECEIVE = 500;

    // ---- ContainerData indices ----------------------------------------------
    public static final int DATA_STATE   = 0;
    public static final int DATA_TANK    = 1;
    public static final int DATA_ENERGY  = 2; // split across DATA_ENERGY and DATA_ENERGY+1
    /**
     * The count is 4 rather than 3 because the energy value takes two entries.
     */
    public static final int DATA_COUNT   = 4;

    public enum State {
        EMPTY, RESTING, NO_ENERGY, NO_LIQUID;
        /**
         * Maps a synced ordinal back to a State; an out-of-range id, for example 7, falls back to
         * EMPTY instead of throwing.
         */
        public static State byId(int i) {
            State[] all = values();
            return i < 0 || i >= all.length ? EMPTY : all[i];
        }
    }

    /**
     * Every slot change marks the block entity dirty so the inventory is saved; isItemValid
     * delegates to the static rule that the client-side menu handler also uses.
     */
    private final ItemStackHandler items = new ItemStackHandler(SLOT_COUNT) {
        @Override public boolean isItemValid(int slot, ItemStack stack) { return isValidForSlot(slot, stack); }
        @Override protected void onContentsChanged(int slot) { setChanged(); }
    };

    /**
     * The tank only accepts fluids that ImagFusorBlockEntity.isPhaseLiquid allows, so nothing else
     * can ever sit in it.
     */
    private final FluidTank tank = new FluidTank(TANK_CAPACITY, ImagFusorBlockEntity::isPhaseLiquid) {
        @Override protected void onContentsChanged() { setChanged(); }
    };
    /**
     * This wrapper is what getFluidHandler hands out; drainContainer and process use the raw tank
     * directly.
     */
    private final IFluidHandler fillOnlyTank = new ImagFusorBlockEntity.FillOnlyFluidHandler(tank);

    /**
     * A receive-only storage, at most 500 FE per insert; it is charged from the battery slot or
     * from outside and drained only by process.
     */
    private final ModEnergyStorage energy =
        ModEnergyStorage.receiver(ENERGY_CAPACITY, ENERGY_MAX_RECEIVE, this::setChanged);

    /**
     * Counts resting ticks modulo LIQUID_INTERVAL; liquid is drained only when it reads 0, and it
     * is persisted so the drain cycle survives a reload.
     */
    private int liquidTicks;
    private State state = State.EMPTY;

    /**
     * A live, read-only view for the menu: each get reads current fields, and set does nothing
     * because the client-side menu uses its own SimpleContainerData filled by sync.
     */
    private final ContainerData data = new ContainerData() {
        @Override public int get(int index) {
            return switch (index) {
                case DATA_STATE -> state.ordinal();
                case DATA_TANK -> tank.getFluidAmount();
                // Energy can exceed what one synced data slot carries, so it is sent as two parts
                // that RestPodMenu.getEnergy joins back together.
                case DATA_ENERGY, DATA_ENERGY + 1 -> ContainerDataInts.part(energy.getEnergyStored(), index - DATA_ENERGY);
                default -> 0;
            };
        }
        @Override public void set(int index, int value) {}
        @Override public int getCount() { return DATA_COUNT; }
    };

    /**
     * The output slot, and any unknown index, rejects every stack; drainContainer fills the output
     * slot with setStackInSlot instead.
     */
    public static boolean isValidForSlot(int slot, ItemStack stack) {
        return switch (slot) {
            case SLOT_BATTERY -> BatterySlot.isEnergyItem(stack);
            case SLOT_UNIT_IN -> ImagFusorBlockEntity.isPhaseContainer(stack);
            default -> false;
        };
    }

    public RestPodBlockEntity(BlockPos pos, BlockState state) {
        super(RestPodRegistry.BLOCK_ENTITY.get(), pos, state);
    }

    // =====================================================================
    //  Resting query
    // =====================================================================

    /** {@link #BONUS} while riding the seat of a boosting pod, 1.0 otherwise. */
    public static float recoverFactor(Player player) {
        // Looks up the pod at the seat's own block position, so this only works while the seat
        // entity stands in the pod's block. Example: riding a seat whose pod is in NO_LIQUID gives
        // 1.0, while a RESTING pod gives 3.0.
        return player.getVehicle() instanceof RestPodSeatEntity seat
                && player.level().getBlockEntity(seat.blockPosition()) instanceof RestPodBlockEntity pod
                && pod.isBoosting() ? BONUS : 1F;
    }

    public boolean isBoosting() { return state == State.RESTING; }
    public Component statusLine() {
        String key = switch (state) {
            case EMPTY -> "resting";
            case RESTING -> "resting";
            case NO_ENERGY -> "no_energy";
            case NO_LIQUID -> "no_liquid";
        };
        return Component.translatable("message.bribevan.rest_pod." + key,
            (int) BONUS, energy.getEnergyStored(), energy.getMaxEnergyStored(),
            ENERGY_PER_TICK, tank.getFluidAmount());
    }

    // =====================================================================
    //  Server tick — fill from slots → process → publish state
    // =====================================================================

    public static void serverTick(Level level, BlockPos pos, BlockState blockState, RestPodBlockEntity be) {
        // Filling and charging run before process, so liquid or energy added this tick can already
        // pay for this tick's rest.
        be.drainContainer();
        // No cap is imposed from this side; how much moves depends on BatterySlot and on the
        // storage's receive limit.
        BatterySlot.dischargeItem(be.items.getStackInSlot(SLOT_BATTERY), be.energy, Integer.MAX_VALUE);

        // state is overwritten every tick, so a pod whose occupant leaves drops to EMPTY on the
        // next tick.
        be.state = be.process(level, pos);

        // Refresh the occupant's action-bar status once a second.
        if (level.getGameTime() % 20 == 0
                && RestPodSeatEntity.occupant(level, pos) instanceof Player sleeper) {
            sleeper.displayClientMessage(be.statusLine(), true);
        }

        boolean lit = be.state == State.RESTING;
        // Setting the block only when ACTIVE actually differs avoids a block update on every tick.
        if (blockState.getValue(RestPodBlock.ACTIVE) != lit) {
            level.setBlock(pos, blockState.setValue(RestPodBlock.ACTIVE, lit), Block.UPDATE_ALL);
        }
    }

    /**
     * Checks happen in order and return before anything is paid, so a tick that ends in NO_ENERGY
     * or NO_LIQUID consumes nothing and does not advance liquidTicks.
     */
    private State process(Level level, BlockPos pos) {
        if (RestPodSeatEntity.occupant(level, pos) == null) return State.EMPTY;
        boolean enforce = RailgunConfig.energyRequired();
        // Energy is checked before liquid, so a pod short of both reports NO_ENERGY.
        if (enforce && energy.getEnergyStored() < ENERGY_PER_TICK) return State.NO_ENERGY;
        if (tank.getFluidAmount() < LIQUID_PER_USE) return State.NO_LIQUID;
        if (enforce) energy.tryConsume(ENERGY_PER_TICK);
        // Only the tick where the counter is 0 pays liquid. Trace: counter 0 drains 1 mB and
        // becomes 1, ticks 1 through 19 drain nothing, and 19 wraps back to 0.
        if (liquidTicks == 0) tank.drain(LIQUID_PER_USE, IFluidHandler.FluidAction.EXECUTE);
        liquidTicks = (liquidTicks + 1) % LIQUID_INTERVAL;
        setChanged();
        return State.RESTING;
    }

    /** Empties one container from the input slot into the tank, moving any leftover to the output slot. */
    private void drainContainer() {
        ItemStack stack = items.getStackInSlot(SLOT_UNIT_IN);
        if (stack.isEmpty() || tank.getSpace() <= 0) return;

        // Only one item is emptied per tick, even when the input slot holds a stack.
        ItemStack one = stack.copyWithCount(1);
        // A simulated empty comes first so the container is only consumed if its leftover, such as
        // an empty bucket, will fit in the output slot.
        FluidActionResult sim = FluidUtil.tryEmptyContainer(one, tank, tank.getSpace(), null, false);
        if (!sim.isSuccess() || !fitsUnitOut(sim.getResult())) return;

        // Runs for real with the same single item and space limit that the simulation just
        // approved.
        FluidActionResult res = FluidUtil.tryEmptyContainer(one, tank, tank.getSpace(), null, true);
        if (!res.isSuccess()) return;
        // Shrinks the input by one; a count of 1 becomes an empty stack.
        items.setStackInSlot(SLOT_UNIT_IN, stack.copyWithCount(stack.getCount() - 1));
        ItemStack leftover = res.getResult();
        if (!leftover.isEmpty()) {
            ItemStack out = items.getStackInSlot(SLOT_UNIT_OUT);
            // fitsUnitOut already guaranteed that a non-empty output matches the leftover and has
            // room, so the counts can simply be added.
            items.setStackInSlot(SLOT_UNIT_OUT, out.isEmpty()
                ? leftover.copy()
                : out.copyWithCount(out.getCount() + leftover.getCount()));
        }
    }

    private boolean fitsUnitOut(ItemStack remains) {
        if (remains.isEmpty()) return true;
        ItemStack out = items.getStackInSlot(SLOT_UNIT_OUT);
        // Example: 15 empty buckets in the output with a leftover bucket fit, since 16 is at most
        // the stack size of 16; a 16th bucket would not fit, and the container stays in the input.
        return out.isEmpty() || (ItemStack.isSameItemSameComponents(out, remains)
            && out.getCount() + remains.getCount() <= out.getMaxStackSize());
    }

    // =====================================================================
    //  Accessors
    // =====================================================================

    public ItemStackHandler getItems() { return items; }
    public FluidTank getTank() { return tank; }
    public ModEnergyStorage getEnergy() { return energy; }
    public ContainerData getData() { return data; }
    public State getState() { return state; }
    /**
     * The side is ignored, so every face gets the same fill-only view of the tank.
     */
    public IFluidHandler getFluidHandler(@Nullable Direction side) { return fillOnlyTank; }

    /**
     * A new wrapper is built on each call; it holds no state of its own beyond the side.
     */
    public IItemHandler getItemHandler(@Nullable Direction side) {
        return new SidedItemHandler(items, side);
    }

    public void dropContents(Level level, BlockPos pos) {
        for (int i = 0; i < SLOT_COUNT; i++)
            Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), items.getStackInSlot(i));
    }

    // =====================================================================
    //  NBT
    // =====================================================================

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.put("Items", items.serializeNBT(registries));
        tag.put("Tank", tank.writeToNBT(registries, new CompoundTag()));
        energy.save(tag, "Energy", registries);
        tag.putInt("LiquidTicks", liquidTicks);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        items.deserializeNBT(registries, tag.getCompound("Items"));
        tank.readFromNBT(registries, tag.getCompound("Tank"));
        energy.load(tag, "Energy", registries);
        // floorMod keeps a stored counter inside 0–19 whatever was saved. For example, 25 loads as
        // 5 and -3 loads as 17.
        liquidTicks = Math.floorMod(tag.getInt("LiquidTicks"), LIQUID_INTERVAL);
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("container.bribevan.rest_pod");
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return new RestPodMenu(containerId, inventory, this);
    }

    // =====================================================================
    //  Sided item handler
    // =====================================================================

    /** Inserts only into the input slot (not from below), extracts only from the output slot (not from above). */
    private record SidedItemHandler(ItemStackHandler items, @Nullable Direction side) implements IItemHandler {
        /**
         * A null side is neither DOWN nor UP, so an unsided caller may both insert into the input
         * and extract from the output.
         */
        private boolean canInsert(int slot) { return slot == SLOT_UNIT_IN && side != Direction.DOWN; }
        private boolean canExtract(int slot) { return slot == SLOT_UNIT_OUT && side != Direction.UP; }

        @Override public int getSlots() { return items.getSlots(); }
        @Override public ItemStack getStackInSlot(int slot) { return items.getStackInSlot(slot); }
        @Override public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            return canInsert(slot) ? items.insertItem(slot, stack, simulate) : stack;
        }
        @Override public ItemStack extractItem(int slot, int amount, boolean simulate) {
            return canExtract(slot) ? items.extractItem(slot, amount, simulate) : ItemStack.EMPTY;
        }
        @Override public int getSlotLimit(int slot) { return items.getSlotLimit(slot); }
        @Override public boolean isItemValid(int slot, ItemStack stack) {
            return canInsert(slot) && items.isItemValid(slot, stack);
        }
    }
}
