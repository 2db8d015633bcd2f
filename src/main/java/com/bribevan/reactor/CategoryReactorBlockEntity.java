/*
 * Controller block entity for the reactor. It stores one induction factor, a tank that accepts
 * only phase liquid, and an energy buffer, and gives outside code a fill-only tank view and a
 * receive-only energy handle with a per-tick rate limit. statusFor checks readiness in a fixed
 * order, and tryActivate acts only when that check returns READY on the server: it empties the
 * inputs and sets the player's category. A firing countdown started by activation is decremented
 * by both the server and client ticks, and it keeps the absorbed category displayable until it
 * runs out. Content changes go through changed(), which marks the entity dirty and pushes a block
 * update whose tag is the full saved state.
 */
package com.bribevan.reactor;

import com.bribevan.ability.AbilityRegistries;
import com.bribevan.ability.data.AbilityData;
import com.bribevan.ability.data.CPData;
import com.bribevan.block.ImagFusorBlockEntity;
import com.bribevan.config.RailgunConfig;
import com.bribevan.energy.ModEnergyStorage;
import com.bribevan.item.InductionFactorItem;
import com.bribevan.registry.ModItems;

import java.util.Locale;
import java.util.Optional;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;
import net.neoforged.neoforge.items.ItemStackHandler;

/**
 * The formed reactor's controller entity: holds the factor slot, the liquid tank and the energy
 * buffer, and runs the activation.
 */
public class CategoryReactorBlockEntity extends BlockEntity implements MenuProvider {

    /**
     * Activation needs the tank exactly full, so this is also the amount of liquid each activation
     * consumes.
     */
    public static final int TANK_CAPACITY = 30_000;
    /**
     * Also passed as the buffer's receive rate; when energy is required, activation needs the
     * buffer full and then zeroes it.
     */
    public static final int ENERGY_CAPACITY = 500_000;
    /**
     * Length of the firing phase in ticks; serverTick and clientTick each subtract one per tick.
     */
    public static final int FIRING_DURATION = 60;

    /**
     * Ordinals are sent to the menu as plain ints and turned back into statuses by byId, so both
     * sides rely on this declaration order.
     */
    public enum Status {
        READY,
        FIRING,
        NEED_FACTOR,
        INVALID_FACTOR,
        NEED_LIQUID,
        SAME_CATEGORY,
        NEED_ENERGY;

        public String translationKey() {
            return "gui.bribevan.category_reactor.status." + name().toLowerCase(Locale.ROOT);
        }

        public static Status byId(int id) {
            Status[] values = Status.values();
            // Unknown ids, such as -1 or any value past the last constant, fall back to
            // NEED_FACTOR.
            return id >= 0 && id < values.length ? values[id] : NEED_FACTOR;
        }
    }

    /** Client-side per-tick hook; does nothing by default. */
    public static Consumer<CategoryReactorBlockEntity> clientTickHook = reactor -> {};

    /**
     * A single slot that holds at most one item, accepts only stacks passing isFactor, and syncs
     * every change through changed().
     */
    private final ItemStackHandler items = new ItemStackHandler(1) {
        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return isFactor(stack);
        }

        @Override
        public int getSlotLimit(int slot) {
            return 1;
        }

        @Override
        protected void onContentsChanged(int slot) {
            changed();
        }
    };

    /**
     * The tank accepts only fluids that ImagFusorBlockEntity.isPhaseLiquid allows, whether filled
     * through the raw tank or the fill-only view.
     */
    private final FluidTank tank = new FluidTank(TANK_CAPACITY, ImagFusorBlockEntity::isPhaseLiquid) {
        @Override
        protected void onContentsChanged() {
            changed();
        }
    };

    /** Fill-only view of the tank. Extraction is reserved for activation. */
    private final IFluidHandler fillOnlyTank = new FillOnlyFluidHandler(tank);

    /**
     * Receiving buffer given changed() as its callback, so charging also marks the entity dirty
     * and syncs it.
     */
    private final ModEnergyStorage energy = ModEnergyStorage.receiver(ENERGY_CAPACITY, ENERGY_CAPACITY, this::changed);

    /** Rate-limited receive-only energy handle. */
    private final IEnergyStorage chargeHandler = new ChargeHandler();
    /**
     * Game time of the last charge window. Starting at Long.MIN_VALUE means the first receive call
     * always opens a fresh window, even when the time read is 0 because there is no level.
     */
    private long chargeTick = Long.MIN_VALUE;
    /**
     * Energy accepted so far during the chargeTick window; it is compared against the configured
     * charge rate.
     */
    private int chargedThisTick;

    /**
     * Ticks left in the firing phase, where zero means idle. It is saved, so a reload during
     * firing resumes the countdown.
     */
    private int firingTicks;

    /** Category shown while firing, so it survives the factor being consumed. */
    @Nullable
    private ResourceLocation firingCategory;

    /**
     * Set only by suppressItemDrop and read through isItemDropSuppressed; nothing in this class
     * clears it.
     */
    private boolean itemDropSuppressed;

    public CategoryReactorBlockEntity(BlockPos pos, BlockState state) {
        super(CategoryReactorRegistry.BLOCK_ENTITY.get(), pos, state);
    }

    /**
     * A stack counts as a factor only if it is the induction factor item and categoryOf yields a
     * category, so a factor with no category is refused by the slot and skipped by quick-move.
     */
    public static boolean isFactor(ItemStack stack) {
        return stack.is(ModItems.INDUCTION_FACTOR.get()) && InductionFactorItem.categoryOf(stack).isPresent();
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, CategoryReactorBlockEntity reactor) {
        // Decrements only while positive, and clears the category and syncs only on the tick the
        // count reaches zero, 60 ticks after activation.
        if (reactor.firingTicks > 0 && --reactor.firingTicks == 0) {
            reactor.firingCategory = null;
            reactor.changed();
        }
    }

    public static void clientTick(Level level, BlockPos pos, BlockState state, CategoryReactorBlockEntity reactor) {
        // Mirrors the server countdown locally without syncing, so the client's firing display
        // ends on time between block updates.
        if (reactor.firingTicks > 0 && --reactor.firingTicks == 0) {
            reactor.firingCategory = null;
        }
        // The hook runs every client tick, whether or not the reactor is firing.
        clientTickHook.accept(reactor);
    }

    /**
     * The first failing check wins. For example, a reactor with no factor and an empty tank
     * reports NEED_FACTOR, not NEED_LIQUID. A null player skips only the same-category check.
     */
    public Status statusFor(@Nullable Player player) {
        if (firingTicks > 0) {
            return Status.FIRING;
        }
        Optional<ResourceLocation> category = getFactorCategory();
        if (category.isEmpty()) {
            return Status.NEED_FACTOR;
        }
        // The factor names a category that the ability registry does not know.
        if (AbilityRegistries.category(category.get()).isEmpty()) {
            return Status.INVALID_FACTOR;
        }
        // Anything below 30,000 counts as missing liquid, because only a full tank will do.
        if (tank.getFluidAmount() < TANK_CAPACITY) {
            return Status.NEED_LIQUID;
        }
        // Refuses a factor whose category equals the player's current category.
        if (player != null && category.equals(AbilityData.get(player).getCategory())) {
            return Status.SAME_CATEGORY;
        }
        // This check applies only when the config requires energy.
        if (RailgunConfig.energyRequired() && !energy.isFull()) {
            return Status.NEED_ENERGY;
        }
        return Status.READY;
    }

    /**
     * The whole activation sequence: consumes the liquid, the energy (when required) and the
     * factor, then gives the player the factor's category at level 1. Only runs on the server.
     */
    public Status tryActivate(Player player) {
        // With no level, or on the client, the status is returned and nothing is consumed, so a
        // READY result there does not mean activation happened.
        Status status = statusFor(player);
        if (status != Status.READY || level == null || level.isClientSide) {
            return status;
        }
        // orElseThrow cannot fail here, because READY means statusFor found a category.
        ResourceLocation category = getFactorCategory().orElseThrow();

        // Drains exactly the full tank that statusFor required.
        tank.drain(TANK_CAPACITY, IFluidHandler.FluidAction.EXECUTE);
        if (RailgunConfig.energyRequired()) {
            energy.setEnergy(0);
        }
        // Clearing the slot also runs changed() through the slot handler's callback.
        items.setStackInSlot(0, ItemStack.EMPTY);

        AbilityData data = AbilityData.get(player);
        data.setCategory(category);
        // Each activation starts the new category at level 1.
        data.setLevel(1);
        CPData.get(player);
        // Records the category now, because the factor that names it has already been removed.
        firingTicks = FIRING_DURATION;
        firingCategory = category;

        // Pushes the firing state to clients, which then count the firing phase down on their own.
        changed();
        CategoryReactorSounds.playActivation(level, worldPosition);
        player.displayClientMessage(Component.translatable(
                "message.bribevan.category_reactor.activated",
                categoryName(category)), false);
        return Status.READY;
    }

    public static Component categoryName(ResourceLocation category) {
        // Builds the key from the id's parts; for example, namespace "bribevan" with path "foo"
        // gives "bribevan.ability.foo.name".
        return Component.translatable(category.getNamespace() + ".ability." + category.getPath() + ".name");
    }

    public ItemStackHandler getItems() {
        return items;
    }

    /**
     * Unrestricted tank, draining included; getFluidHandler returns the fill-only view of it.
     */
    public FluidTank getTank() {
        return tank;
    }

    public IFluidHandler getFluidHandler() {
        return fillOnlyTank;
    }

    /**
     * Unrestricted buffer, unlike the rate-limited, receive-only getEnergyHandler.
     */
    public ModEnergyStorage getEnergy() {
        return energy;
    }

    /** Energy handle for outside access. Never extractable, rate-limited when charging. */
    public IEnergyStorage getEnergyHandler() {
        return chargeHandler;
    }

    public ItemStack getFactor() {
        return items.getStackInSlot(0);
    }

    public Optional<ResourceLocation> getFactorCategory() {
        return InductionFactorItem.categoryOf(getFactor());
    }

    /** Category to display: the one just absorbed while firing, otherwise the installed factor's. */
    public Optional<ResourceLocation> getDisplayCategory() {
        // firingCategory may be null while firing if the saved string failed to parse on load, so
        // both conditions are checked.
        if (firingTicks > 0 && firingCategory != null) {
            return Optional.of(firingCategory);
        }
        return getFactorCategory();
    }

    public int getFiringTicks() {
        return firingTicks;
    }

    public boolean isFiring() {
        return firingTicks > 0;
    }

    void suppressItemDrop() {
        itemDropSuppressed = true;
    }

    boolean isItemDropSuppressed() {
        return itemDropSuppressed;
    }

    /** Drops the factor at the given position and empties the slot. */
    public void dropContents(Level level, BlockPos pos) {
        // Drops whatever is in the slot at the position's integer coordinates, then clears the
        // slot, so a second call drops only an empty stack.
        Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), items.getStackInSlot(0));
        items.setStackInSlot(0, ItemStack.EMPTY);
    }

    private void changed() {
        setChanged();
        // Only the server sends the block update; clients then receive getUpdatePacket, which is
        // built from getUpdateTag.
        if (level != null && !level.isClientSide) {
            BlockState state = getBlockState();
            level.sendBlockUpdated(worldPosition, state, state, Block.UPDATE_CLIENTS);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.put("Items", items.serializeNBT(registries));
        tag.put("Tank", tank.writeToNBT(registries, new CompoundTag()));
        energy.save(tag, "Energy", registries);
        // Firing ticks and category are saved so the countdown and the displayed category survive
        // a reload.
        tag.putInt("Firing", firingTicks);
        if (firingCategory != null) {
            tag.putString("FiringCategory", firingCategory.toString());
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        items.deserializeNBT(registries, tag.getCompound("Items"));
        tank.readFromNBT(registries, tag.getCompound("Tank"));
        energy.load(tag, "Energy", registries);
        firingTicks = tag.getInt("Firing");
        // tryParse returns null for a malformed string, which leaves no firing category.
        firingCategory = tag.contains("FiringCategory") ? ResourceLocation.tryParse(tag.getString("FiringCategory")) : null;
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Clients receive the full saved state, including the slot, the tank, energy and firing
        // data.
        return saveWithoutMetadata(registries);
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("container.bribevan.category_reactor");
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return new CategoryReactorMenu(containerId, inventory, this, player);
    }

    /**
     * Caps intake at RailgunConfig.reactorChargeRate per game tick, summed over all callers. For
     * example, with a rate of 1000 and 600 already accepted this tick, a request for 800 is cut to
     * 400.
     */
    private final class ChargeHandler implements IEnergyStorage {

        @Override
        public int receiveEnergy(int toReceive, boolean simulate) {
            // With no level the time is always 0, so every call shares a single window.
            long now = level == null ? 0 : level.getGameTime();
            if (now != chargeTick) {
                chargeTick = now;
                chargedThisTick = 0;
            }
            // The max with 0 keeps the allowance from going negative when chargedThisTick already
            // exceeds the rate.
            int allowed = Math.max(0, Math.min(toReceive, RailgunConfig.reactorChargeRate() - chargedThisTick));
            int accepted = energy.addEnergy(allowed, simulate);
            // Simulated calls do not use up the per-tick allowance.
            if (!simulate) {
                chargedThisTick += accepted;
            }
            return accepted;
        }

        @Override
        public int extractEnergy(int toExtract, boolean simulate) {
            return 0;
        }

        @Override
        public int getEnergyStored() {
            return energy.getEnergyStored();
        }

        @Override
        public int getMaxEnergyStored() {
            return energy.getMaxEnergyStored();
        }

        @Override
        public boolean canExtract() {
            return false;
        }

        @Override
        public boolean canReceive() {
            return true;
        }
    }

    /** Delegates receive-side calls and discards every extract request. */
    private record FillOnlyFluidHandler(FluidTank tank) implements IFluidHandler {

        @Override
        public int getTanks() {
            return 1;
        }

        @Override
        public FluidStack getFluidInTank(int index) {
            return tank.getFluidInTank(index);
        }

        @Override
        public int getTankCapacity(int index) {
            return tank.getTankCapacity(index);
        }

        @Override
        public boolean isFluidValid(int index, FluidStack stack) {
            return tank.isFluidValid(index, stack);
        }

        @Override
        public int fill(FluidStack resource, FluidAction action) {
            // Fill passes straight through, so the tank's fluid filter and capacity still apply.
            return tank.fill(resource, action);
        }

        @Override
        public FluidStack drain(FluidStack resource, FluidAction action) {
            // Both drain forms return empty without touching the tank.
            return FluidStack.EMPTY;
        }

        @Override
        public FluidStack drain(int maxDrain, FluidAction action) {
            return FluidStack.EMPTY;
        }
    }
}
