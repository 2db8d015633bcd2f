package com.bribevan.block;

import com.bribevan.config.RailgunConfig;
import com.bribevan.energy.BatterySlot;
import com.bribevan.energy.EnergyPush;
import com.bribevan.energy.ModEnergyStorage;
import com.bribevan.registry.ModBlockEntities;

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
import net.neoforged.neoforge.items.ItemStackHandler;

/**
 * Phase Generator: a fuel converter.
 *
 * <p>Phase liquid in the tank is burned at {@link #IF_PER_MB} IF per millibucket (scaled by the
 * generator multiplier) into a 6000/50 energy buffer. The unit-IN slot accepts filled Phase
 * containers, which are drained into the tank, and the emptied container goes to the unit-OUT slot.
 * The battery slot is charged from the machine buffer. Burn throughput is capped to the free buffer
 * space, so fuel is never wasted; {@code Carry} stores the sub-IF remainder across restarts. The
 * block's {@link PhaseGenBlock} LEVEL property follows the tank fill. External fluid access goes
 * through a fill-only wrapper around the tank.
 */
public class PhaseGenBlockEntity extends BlockEntity implements MenuProvider {

    /**
     * Buffer size and per-tick limit for battery charging and the neighbour push. With multiplier
     * 1, MAX_BURN_PER_TICK × IF_PER_MB = 100 × 0.5 = 50 IF, exactly one BANDWIDTH per tick.
     */
    public static final int CAPACITY = 6000;
    public static final int BANDWIDTH = 50;
    public static final int TANK_CAPACITY = 8000; // 8 buckets of fuel
    public static final int MAX_BURN_PER_TICK = 100; // mB burned per tick upper bound
    public static final double IF_PER_MB = 0.5;

    /**
     * PhaseGenMenu adds these slots in handler order, so the same numbers are its menu indices for
     * shift-click.
     */
    public static final int SLOT_UNIT_IN = 0; // filled phase container
    public static final int SLOT_UNIT_OUT = 1; // emptied container
    public static final int SLOT_BATTERY = 2; // charged from the machine buffer
    public static final int SLOT_COUNT = 3;

    /**
     * Read back by PhaseGenMenu's getters. Vanilla data slots carry 16 bits, so tank (max 8000)
     * and energy (max 6000) fit.
     */
    public static final int DATA_TANK = 0;
    public static final int DATA_OUTPUT = 1;
    public static final int DATA_ENERGY = 2;
    public static final int DATA_COUNT = 3;

    /**
     * Energy changes mark the block entity dirty so the buffer gets saved.
     */
    private final ModEnergyStorage energy =
            ModEnergyStorage.provider(CAPACITY, BANDWIDTH, this::setChanged);
    private final ItemStackHandler items = new ItemStackHandler(SLOT_COUNT) {
        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return isValidForSlot(slot, stack);
        }

        @Override
        protected void onContentsChanged(int slot) {
            setChanged();
        }
    };
    /**
     * Phase fuel tank. The owned tank accepts ONLY Phase liquid
     * ({@link ImagFusorBlockEntity#isPhaseLiquid}); the fill-only handler below additionally
     * rejects drains so cables can never siphon fuel out.
     */
    private final FluidTank tank = new FluidTank(TANK_CAPACITY, ImagFusorBlockEntity::isPhaseLiquid) {
        @Override
        protected void onContentsChanged() {
            setChanged();
        }
    };
    /** Fill-only view of the {@link #tank} handed out to neighbours. */
    private final IFluidHandler fillOnlyTank = new ImagFusorBlockEntity.FillOnlyFluidHandler(tank);
    private double carry; // sub-IF remainder of partial mB burns (persisted)
    private int lastOutput; // IF actually produced last tick (screen readout)

    private final ContainerData data = new ContainerData() {
        @Override
        public int get(int index) {
            return switch (index) {
                case DATA_TANK -> tank.getFluidAmount();
                case DATA_OUTPUT -> lastOutput;
                case DATA_ENERGY -> energy.getEnergyStored();
                default -> 0;
            };
        }

        @Override
        public void set(int index, int value) {
            // Server-owned.
        }

        @Override
        public int getCount() {
            return DATA_COUNT;
        }
    };

    public PhaseGenBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.PHASE_GEN.get(), pos, state);
    }

    /** Unit-IN: filled phase containers; battery: energy items; unit-OUT takes nothing by insertion. */
    public static boolean isValidForSlot(int slot, ItemStack stack) {
        // Unit-OUT rejects every insert. drainContainer fills it through setStackInSlot, which
        // does not consult this check.
        return switch (slot) {
            case SLOT_UNIT_IN -> ImagFusorBlockEntity.isPhaseContainer(stack);
            case SLOT_BATTERY -> BatterySlot.isEnergyItem(stack);
            default -> false;
        };
    }

    /**
     * Order matters: fuel poured in this tick can burn this tick, and the battery slot is charged
     * before neighbours get the rest of the buffer.
     */
    public static void serverTick(Level level, BlockPos pos, BlockState state, PhaseGenBlockEntity be) {
        // 1) Phase containers in the unit-IN slot drain into the tank (empty goes to unit-OUT).
        be.drainContainer();

        // 2) Burn stored Phase fuel into the buffer.
        be.burn();

        // 3) Charge the battery slot from the machine buffer.
        BatterySlot.chargeItem(be.items.getStackInSlot(SLOT_BATTERY), be.energy, BANDWIDTH);

        // 4) Push the buffer out to the neighbours (generators only supply).
        EnergyPush.toNeighbors(level, pos, be.energy, BANDWIDTH);

        int tankLevel = levelFor(be.tank.getFluidAmount());
        // Compare first so the block state is only rewritten when the visible level changes.
        // UPDATE_CLIENTS resends it to clients without neighbour updates.
        if (state.getValue(PhaseGenBlock.LEVEL) != tankLevel) {
            level.setBlock(pos, state.setValue(PhaseGenBlock.LEVEL, tankLevel), Block.UPDATE_CLIENTS);
        }
    }

    /** 0..4 interior level: 0 at 0%, 4 at full (block LEVEL 0..4). Ceil division keeps partial tanks visible. */
    public static int levelFor(int amountMb) {
        // Examples: 0 mB gives 0, 1 mB gives 1, 2000 mB gives 1, 2001 mB gives 2, 8000 mB gives 4.
        return (amountMb * 4 + TANK_CAPACITY - 1) / TANK_CAPACITY;
    }

    private void burn() {
        // Reset first so every early return shows zero output on the screen.
        lastOutput = 0;
        double factor = IF_PER_MB * RailgunConfig.generatorMultiplier();
        // Also keeps the division in byRoom from running with a zero or negative factor.
        if (factor <= 0) return; // no conversion
        int amount = tank.getFluidAmount();
        if (amount <= 0 || energy.getSpace() <= 0) return;
        // Never burn more mB/tick than the buffer can absorb after counting the sub-IF carry.
        int byRoom = (int) Math.floor((energy.getSpace() + 1.0 - carry - 1e-6) / factor);
        int mb = Math.min(Math.min(MAX_BURN_PER_TICK, amount), byRoom);
        // Zero when the factor exceeds the free space plus one. The tank is then left untouched
        // until the buffer drains.
        if (mb <= 0) return;
        tank.drain(mb, IFluidHandler.FluidAction.EXECUTE);
        // Only whole IF enter the buffer. The fraction below 1 stays in carry for later ticks.
        carry += mb * factor;
        int out = (int) carry;
        carry -= out;
        energy.addEnergy(out, false);
        lastOutput = out;
        setChanged();
    }

    private void drainContainer() {
        ItemStack container = items.getStackInSlot(SLOT_UNIT_IN);
        if (container.isEmpty() || tank.getSpace() <= 0) return;
        // A one-item copy is simulated first, so a stacked input is emptied one container per tick
        // and the real stack is untouched until shrink.
        ItemStack sim = container.copyWithCount(1);
        FluidActionResult dry = FluidUtil.tryEmptyContainer(sim, tank, tank.getSpace(), null, false);
        // Stop before any fluid moves when the emptied container would have nowhere to go in
        // unit-OUT.
        if (!dry.isSuccess() || !fitsOut(dry.getResult())) return;
        // Same copy, now executed. Its result is the leftover container, or empty when nothing is
        // left.
        FluidActionResult done = FluidUtil.tryEmptyContainer(sim, tank, tank.getSpace(), null, true);
        if (!done.isSuccess()) return;
        container.shrink(1);
        // Writing the stack back fires onContentsChanged, which marks the block entity dirty.
        items.setStackInSlot(SLOT_UNIT_IN, container);
        ItemStack empty = done.getResult();
        if (!empty.isEmpty()) {
            // fitsOut already guaranteed the same item and room for the count.
            ItemStack current = items.getStackInSlot(SLOT_UNIT_OUT);
            if (current.isEmpty()) {
                items.setStackInSlot(SLOT_UNIT_OUT, empty.copy());
            } else {
                current.grow(empty.getCount());
                items.setStackInSlot(SLOT_UNIT_OUT, current);
            }
        }
    }

    private boolean fitsOut(ItemStack result) {
        // No leftover item always fits. Otherwise it must merge with unit-OUT's item and stay
        // within both the stack size and the slot limit.
        if (result.isEmpty()) return true;
        ItemStack current = items.getStackInSlot(SLOT_UNIT_OUT);
        return current.isEmpty()
                || (ItemStack.isSameItemSameComponents(current, result)
                        && current.getCount() + result.getCount()
                                <= Math.min(current.getMaxStackSize(), items.getSlotLimit(SLOT_UNIT_OUT)));
    }

    public ModEnergyStorage getEnergy() {
        return energy;
    }

    public ItemStackHandler getItems() {
        return items;
    }

    public FluidTank getTank() {
        return tank;
    }

    public ContainerData getData() {
        return data;
    }

    // ==================================================================================================
    // FLUID ACCESS: fill-only wrapper on every side
    // ==================================================================================================
    public IFluidHandler getFluidHandler(@Nullable Direction side) {
        // The side is ignored: every face, and null, gets the same fill-only view.
        return fillOnlyTank;
    }

    public void dropContents(Level level, BlockPos pos) {
        for (int i = 0; i < SLOT_COUNT; i++) {
            Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), items.getStackInSlot(i));
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.put("Items", items.serializeNBT(registries));
        tag.put("Tank", tank.writeToNBT(registries, new CompoundTag()));
        // Persisting carry keeps a fractional IF from being lost or granted twice across a save
        // and reload.
        tag.putDouble("Carry", carry);
        energy.save(tag, "Energy", registries);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        items.deserializeNBT(registries, tag.getCompound("Items"));
        tank.readFromNBT(registries, tag.getCompound("Tank"));
        // A missing Carry key reads as 0.0.
        carry = tag.getDouble("Carry");
        energy.load(tag, "Energy", registries);
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("container.bribevan.phase_gen");
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return new PhaseGenMenu(containerId, inventory, this);
    }
}
