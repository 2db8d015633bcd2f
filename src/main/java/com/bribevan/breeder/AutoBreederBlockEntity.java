package com.bribevan.breeder;

import com.bribevan.config.RailgunConfig;
import com.bribevan.energy.BatterySlot;
import com.bribevan.energy.ContainerDataInts;
import com.bribevan.energy.ModEnergyStorage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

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
import net.minecraft.util.Mth;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;

/**
 * Auto-breeder: a zone pen that breeds its animals itself.
 *
 * <p>Operation: every {@link #SCAN_INTERVAL} ticks it looks for two adult animals of the SAME
 * species that can fall in love and mate, puts both into love mode and consumes two food items
 * both of them accept. At most one pair is bred per scan.
 *
 * <p>Energy: the internal buffer receives energy and can also be filled from a battery in the
 * battery slot. When energy is required, payment happens only at the moment a pair is bred; when
 * there is not enough stored the readout shows {@code NO_ENERGY}.
 *
 * <p>Inventory: slots {@code 0}–{@code 8} are the 3×3 food window, slot {@code 9} is the battery
 * input slot. Pipes insert food only and extract nothing.
 */
public class AutoBreederBlockEntity extends BlockEntity implements MenuProvider {

    // === inventory =========================================================
    /** The 3×3 food window. */
    public static final int FOOD_SLOTS = 9;

    public static final int SLOT_FOOD_FIRST = 0;
    /** The battery input slot. */
    public static final int SLOT_BATTERY = 9;
    /**
     * The battery slot index equals FOOD_SLOTS, so the machine has 10 slots, 0..9.
     */
    public static final int SLOT_COUNT = FOOD_SLOTS + 1;

    // === shape ===============================================================
    /** Smallest pen radius in blocks. */
    public static final int MIN_RADIUS = 2;
    /** Largest pen radius in blocks. */
    public static final int MAX_RADIUS = 7;
    /** Radius of a freshly placed pen. */
    public static final int DEFAULT_RADIUS = 4;
    /** Blocks below the machine that count as the pen floor. */
    public static final int ZONE_DOWN = 2;
    /** Blocks above the machine that count as the pen roof. */
    public static final int ZONE_UP = 3;

    // === logic ===============================================================
    /** Ticks between scans — once every three seconds. */
    public static final int SCAN_INTERVAL = 60;
    /** A species with this many animals in the pen is not bred any further. */
    public static final int MAX_PER_SPECIES = 12;
    /** Love time set temporarily while probing mate pairs. */
    private static final int LOVE_TICKS = 600;

    // === energy / sync =======================================================
    public static final int ENERGY_CAPACITY = 20000;
    public static final int ENERGY_MAX_RECEIVE = 500;

    // === sync indices ========================================================
    public static final int DATA_STATE = 0;
    public static final int DATA_RADIUS = 1;
    public static final int DATA_ENERGY = 2;
    /** The stored energy takes two entries — see {@link ContainerDataInts}. */
    public static final int DATA_COUNT = 4;

    /** Readout states (synced to the client). */
    public enum State {
        IDLE,    // nothing to do
        BRED,    // a pair was just put into love
        NO_FOOD, // a pair exists, but no two matching foods in the 3×3 window
        NO_ENERGY, // pair and food exist, but internal charge is not enough for one breeding
        FULL;    // enough animals present, breeding paused

        public static State byId(int id) {
            var all = values();
            // Unknown ids fall back to IDLE instead of throwing.
            return id >= 0 && id < all.length ? all[id] : IDLE;
        }
    }

    private final ItemStackHandler items = new ItemStackHandler(SLOT_COUNT) {
        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            // Shares the static rule with the client-side handler in AutoBreederMenu, so both
            // sides accept the same items.
            return AutoBreederBlockEntity.isValidForSlot(slot, stack);
        }

        @Override
        protected void onContentsChanged(int slot) {
            setChanged();
        }
    };

    /** Internal FE buffer. It only receives; the machine pays from it when breeding. */
    private final ModEnergyStorage energy =
            ModEnergyStorage.receiver(ENERGY_CAPACITY, ENERGY_MAX_RECEIVE, this::setChanged);

    private int radius = DEFAULT_RADIUS;
    private int scanCooldown;
    private State state = State.IDLE;

    private final ContainerData data = new ContainerData() {
        @Override
        public int get(int id) {
            return switch (id) {
                case DATA_STATE -> state.ordinal();
                case DATA_RADIUS -> radius;
                // Each of the two entries carries one part of the stored int, selected by id -
                // DATA_ENERGY (0 or 1).
                case DATA_ENERGY, DATA_ENERGY + 1 -> ContainerDataInts.part(energy.getEnergyStored(), id - DATA_ENERGY);
                default -> 0;
            };
        }

        @Override
        public void set(int id, int value) {
            // originates server-side only
        }

        @Override
        public int getCount() {
            return DATA_COUNT;
        }
    };

    public AutoBreederBlockEntity(BlockPos pos, BlockState state) {
        super(AutoBreederRegistry.BLOCK_ENTITY.get(), pos, state);
    }

    // === shape ===============================================================

    /** Pen width in blocks for the given radius. */
    public static int width(int radius) {
        return AutoBreederRules.width(radius);
    }

    /** Internal FE consumed when one breeding occurs. */
    public static int energyPerBreeding(int radius) {
        return AutoBreederRules.energyPerBreeding(radius);
    }

    /** The animal zone of the pen around the given position. */
    public static AABB zone(BlockPos pos, int radius) {
        // The AABB max corner is exclusive, hence the +1. Radius 4 spans x-4..x+4, which is 9
        // blocks wide, and y-2..y+3, which is 6 blocks high.
        return new AABB(
                pos.getX() - radius, pos.getY() - ZONE_DOWN, pos.getZ() - radius,
                pos.getX() + radius + 1, pos.getY() + ZONE_UP + 1, pos.getZ() + radius + 1);
    }

    /** Slot rules: non-energy items go into the food grid, batteries only into the battery slot. */
    public static boolean isValidForSlot(int slot, ItemStack stack) {
        // Any index outside 0..9 is rejected.
        if (slot >= SLOT_FOOD_FIRST && slot < FOOD_SLOTS) return !BatterySlot.isEnergyItem(stack);
        if (slot == SLOT_BATTERY) return BatterySlot.isEnergyItem(stack);
        return false;
    }

    // === tick ==============================================================

    private static boolean isReady(Animal animal) {
        // getAge() == 0 excludes babies (negative age) and adults still on breeding cooldown
        // (positive age).
        return animal.isAlive() && !animal.isBaby() && animal.getAge() == 0 && animal.canFallInLove();
    }

    /**
     * Can the two animals mate with each other? {@code canMate} only passes for animals in love,
     * so the love timer is set for the check and reset afterwards.
     */
    private static boolean canBreedTogether(Animal a, Animal b) {
        // Both animals passed isReady, so their love time was already cleared. Resetting it to 0
        // restores their prior state.
        a.setInLoveTime(LOVE_TICKS);
        b.setInLoveTime(LOVE_TICKS);
        boolean ok = a.canMate(b) && b.canMate(a);
        a.setInLoveTime(0);
        b.setInLoveTime(0);
        return ok;
    }

    public static void serverTick(Level level, BlockPos pos, BlockState blockState, AutoBreederBlockEntity be) {
        // Battery discharge runs every tick, before the cooldown check, so charging is not
        // throttled to the scan interval.
        BatterySlot.dischargeItem(be.items.getStackInSlot(SLOT_BATTERY), be.energy, Integer.MAX_VALUE);

        if (be.scanCooldown > 0) {
            be.scanCooldown--;
            return;
        }
        // The scan tick itself counts, so 59 skipped ticks plus this one gives one scan every 60
        // ticks.
        be.scanCooldown = SCAN_INTERVAL - 1;

        be.state = be.scan(level);

        // Active while there is food and, if energy is required, enough stored for one breeding.
        boolean active = be.hasAnyFood() && (!RailgunConfig.energyRequired() || be.energy.getEnergyStored() >= energyPerBreeding(be.radius));
        // ACTIVE reflects only food and energy, not whether a pair exists. The block is set only
        // on change, to avoid a block update every scan.
        if (blockState.getValue(AutoBreederBlock.ACTIVE) != active) {
            level.setBlock(pos, blockState.setValue(AutoBreederBlock.ACTIVE, active), Block.UPDATE_ALL);
        }
    }

    /** Breeds at most one pair per scan. */
    private State scan(Level level) {
        List<Animal> animals = level.getEntitiesOfClass(Animal.class, zone(worldPosition, radius), LivingEntity::isAlive);

        // LinkedHashMap keeps species in first-seen order of the entity list, so the species tried
        // first follows that order.
        Map<EntityType<?>, List<Animal>> bySpecies = new LinkedHashMap<>();
        for (Animal animal : animals) bySpecies.computeIfAbsent(animal.getType(), t -> new ArrayList<>()).add(animal);

        boolean noFood = false;
        boolean crowded = false;
        boolean needsEnergy = RailgunConfig.energyRequired();
        int energyCost = energyPerBreeding(radius);

        for (List<Animal> species : bySpecies.values()) {
            List<Animal> ready = species.stream().filter(AutoBreederBlockEntity::isReady).toList();
            // Species with fewer than two ready animals are skipped before the crowd check, so
            // they never report FULL.
            if (ready.size() < 2) continue;
            // The cap counts every animal of the species in the zone, including babies and animals
            // on cooldown.
            if (species.size() >= MAX_PER_SPECIES) { crowded = true; continue; }

            for (int i = 0; i < ready.size(); i++) {
                for (int j = i + 1; j < ready.size(); j++) {
                    Animal a = ready.get(i);
                    Animal b = ready.get(j);
                    // Pairs are tried in list order, and the first pair that passes both the mate
                    // check and the food check is bred.
                    if (!canBreedTogether(a, b)) continue;
                    // Food that both animals accept.
                    Predicate<ItemStack> common = stack -> !stack.isEmpty()
                            && a.isFood(stack) && b.isFood(stack);
                    // Search continues after a miss, because another pair or species may accept
                    // different food. NO_FOOD is reported only if nothing breeds.
                    if (countFood(common) < 2) { noFood = true; continue; }

                    // Enough food — and enough energy is banked, too (only when breeding costs energy).
                    if (needsEnergy && energy.getEnergyStored() < energyCost) return State.NO_ENERGY;
                    // The stored amount was checked just above, so the result is not inspected.
                    if (needsEnergy) energy.tryConsume(energyCost);
                    consumeFood(common, 2);
                    // A null player means no player is credited for the breeding.
                    a.setInLove(null);
                    b.setInLove(null);
                    setChanged();
                    return State.BRED;
                }
            }
        }

        // Precedence is NO_FOOD, then FULL, then IDLE. BRED and NO_ENERGY have already returned.
        if (noFood) return State.NO_FOOD;
        return crowded ? State.FULL : State.IDLE;
    }

    /** Food count matching {@code matches} summed across the 3×3 food window only. */
    private int countFood(Predicate<ItemStack> matches) {
        int total = 0;
        for (int i = 0; i < FOOD_SLOTS; i++) {
            ItemStack stack = items.getStackInSlot(i);
            // Whole stacks count, so two items in a single slot are enough.
            if (matches.test(stack)) total += stack.getCount();
        }
        return total;
    }

    /** Takes up to {@code amount} items matching {@code matches} out of the 3×3 food window. */
    private void consumeFood(Predicate<ItemStack> matches, int amount) {
        // Takes from slots in order until the amount is met. For example, slot 0 holding 1 and
        // slot 3 holding 5 lose 1 item each.
        for (int i = 0; i < FOOD_SLOTS && amount > 0; i++) {
            ItemStack stack = items.getStackInSlot(i);
            if (!matches.test(stack)) continue;
            int take = Math.min(amount, stack.getCount());
            items.setStackInSlot(i, stack.copyWithCount(stack.getCount() - take));
            amount -= take;
        }
    }

    private boolean hasAnyFood() {
        // Any non-empty food slot counts, even if no animal in the pen eats it.
        for (int i = 0; i < FOOD_SLOTS; i++) if (!items.getStackInSlot(i).isEmpty()) return true;
        return false;
    }

    // === radius ==============================================================

    public int getRadius() {
        return radius;
    }

    public void setRadius(int radius) {
        // Out-of-range requests clamp, for example 9 becomes 7. At a bound the early return skips
        // marking dirty and the client update.
        int clamped = Mth.clamp(radius, MIN_RADIUS, MAX_RADIUS);
        if (clamped == this.radius) return;
        this.radius = clamped;
        setChanged();
        // The client reads radius from the update tag, so it must be resent on every change.
        if (level != null && !level.isClientSide) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
    }

    // === accessors ===========================================================

    public ItemStackHandler getItems() {
        return items;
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

    /** Pipes and hoppers insert food only. */
    public IItemHandler getItemHandler(@Nullable Direction side) {
        // A new food-only view is created per call. The battery slot is not reachable through it.
        return new FoodOnlyHandler(items);
    }

    public void dropContents(Level level, BlockPos pos) {
        for (int i = 0; i < SLOT_COUNT; i++) {
            // Drops every slot, including the battery.
            Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), items.getStackInSlot(i));
        }
    }

    // === nbt =================================================================

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.put("Items", items.serializeNBT(registries));
        energy.save(tag, "Energy", registries);
        tag.putInt("Radius", radius);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        items.deserializeNBT(registries, tag.getCompound("Items"));
        energy.load(tag, "Energy", registries);
        // A missing tag uses the default radius, and a stored value is clamped into 2..7.
        radius = tag.contains("Radius") ? Mth.clamp(tag.getInt("Radius"), MIN_RADIUS, MAX_RADIUS) : DEFAULT_RADIUS;
    }

    // === client sync =========================================================

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Only the radius goes to the client this way. Items and energy reach it through the open
        // menu.
        CompoundTag tag = new CompoundTag();
        tag.putInt("Radius", radius);
        return tag;
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        readClientRadius(tag);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet, HolderLookup.Provider registries) {
        readClientRadius(packet.getTag());
    }

    private void readClientRadius(CompoundTag tag) {
        // A tag without Radius leaves the current value unchanged.
        if (tag.contains("Radius")) radius = Mth.clamp(tag.getInt("Radius"), MIN_RADIUS, MAX_RADIUS);
    }

    // === menu ================================================================

    @Override
    public Component getDisplayName() {
        return Component.translatable("container.bribevan.auto_breeder");
    }

    @Override
    public @Nullable AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return new AutoBreederMenu(containerId, inventory, this);
    }

    /** Food-grid-only view of the item handler for pipes and hoppers. */
    private record FoodOnlyHandler(ItemStackHandler items) implements IItemHandler {

        private static boolean isFoodSlot(int slot) {
            return slot >= SLOT_FOOD_FIRST && slot < FOOD_SLOTS;
        }

        @Override
        public int getSlots() {
            // Reports all 10 slots, so the battery slot is visible but refuses insertion.
            return items.getSlots();
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            return items.getStackInSlot(slot);
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            // Returning the input stack unchanged signals that nothing was inserted.
            return isFoodSlot(slot) ? items.insertItem(slot, stack, simulate) : stack;
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            // Extraction is always refused, whatever the slot.
            return ItemStack.EMPTY;
        }

        @Override
        public int getSlotLimit(int slot) {
            return items.getSlotLimit(slot);
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return isFoodSlot(slot) && items.isItemValid(slot, stack);
        }
    }
}
