/*
 * Runs a block that, while enabled and paid for, blocks abilities for non-whitelisted players
 * inside a cube around it. Each server tick drains the battery slot into internal energy, then
 * tickPayment buys ten-tick windows at a cost that depends on range. The resulting interfering
 * flag drives the block's ON state. The entity adds itself to AbilityInterference's per-level
 * index on load and drops out on removal or chunk unload, so isInterfered asks only loaded
 * interferers through affects. Settings are saved and synced to clients, while battery, energy and
 * payment progress are only saved.
 */
package com.bribevan.interferer;

import com.bribevan.config.RailgunConfig;
import com.bribevan.energy.BatterySlot;
import com.bribevan.energy.ContainerDataInts;
import com.bribevan.energy.ModEnergyStorage;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.ItemStackHandler;

public class AbilityInterfererBlockEntity extends BlockEntity implements MenuProvider {
    /** Battery/charger slot. One slot only. */
    public static final int SLOT_BATTERY = 0;

    // Fields mirrored to the client through the ContainerData for the screen.
    public static final int DATA_ENERGY = 0; // 0..1: energy split into two parts
    /**
     * Starts at 2 because energy occupies indices 0 and 1.
     */
    public static final int DATA_RANGE = 2;
    public static final int DATA_ENABLED = 3;
    public static final int DATA_STATUS = 4; // ordinal of Status
    public static final int DATA_COUNT = 5;

    /** UI state, derived from {@code enabled} + {@code interfering}. */
    public enum Status {
        /**
         * Ordinals travel through DATA_STATUS, so reordering these constants changes what the
         * screen shows.
         */
        OFF, NO_ENERGY, ACTIVE;

        /** Translation-key suffix. */
        public String key() {
            // Locale.ROOT keeps the key stable whatever the default locale is.
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** One whitelisted display name (+ optional UUID). */
    public record WhitelistEntry(@Nullable UUID uuid, String name) {
        public boolean matches(Player player) {
            // An entry with a UUID matches only by UUID, so a renamed player still matches and
            // another player using the same name does not. Entries without a UUID compare names
            // ignoring case.
            if (uuid != null) {
                return uuid.equals(player.getUUID());
            }
            return name.equalsIgnoreCase(player.getGameProfile().getName());
        }
    }

    private final ItemStackHandler items = new ItemStackHandler(1) {
        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return BatterySlot.isEnergyItem(stack);
        }

        @Override
        protected void onContentsChanged(int slot) {
            AbilityInterfererBlockEntity.this.setChanged();
        }
    };

    /**
     * The callback marks the block entity dirty whenever the storage reports a change.
     */
    private final ModEnergyStorage energy = ModEnergyStorage.receiver(
            10000, 2000, this::setChanged);

    private boolean enabled = true;
    private int range = 10;
    @Nullable
    private UUID owner;
    private String ownerName = "";
    /** Ordered: owner-first, then insertion order. */
    private final List<WhitelistEntry> whitelist = new ArrayList<>();
    private int paidTicks; // remaining 10-tick payment window
    private boolean interfering; // true while the cube is currently blocking

    /**
     * Not saved. Prevents registering the same instance twice and is reset on unload, so a later
     * load registers again.
     */
    private boolean registered;

    /** Server-side container data view; setters are ignored. */
    private final ContainerData data = new ContainerData() {
        @Override
        public int get(int index) {
            // ContainerDataInts.part splits stored energy across indices 0 and 1; unknown indices
            // report 0.
            return switch (index) {
                case DATA_ENERGY -> ContainerDataInts.part(energy.getEnergyStored(), 0);
                case DATA_ENERGY + 1 -> ContainerDataInts.part(energy.getEnergyStored(), 1);
                case DATA_RANGE -> range;
                case DATA_ENABLED -> enabled ? 1 : 0;
                case DATA_STATUS -> getStatus().ordinal();
                default -> 0;
            };
        }

        @Override
        public void set(int index, int value) {
            // Read-only view.
        }

        @Override
        public int getCount() {
            return DATA_COUNT;
        }
    };

    public AbilityInterfererBlockEntity(BlockPos pos, BlockState state) {
        super(InterfererRegistry.BLOCK_ENTITY.get(), pos, state);
    }

    // ---- registry lifecycle --------------------------------------------------------

    @Override
    public void onLoad() {
        super.onLoad();
        ensureRegistered();
    }

    private void ensureRegistered() {
        // Skips a null level and client levels; AbilityInterference only indexes ServerLevel
        // instances anyway.
        if (!registered && level != null && !level.isClientSide) {
            AbilityInterference.register(this);
            registered = true;
        }
    }

    @Override
    public void setRemoved() {
        // Unregistering keeps the index from holding a removed entity; isInterfered also skips
        // removed entries.
        AbilityInterference.unregister(this);
        registered = false;
        super.setRemoved();
    }

    @Override
    public void onChunkUnloaded() {
        AbilityInterference.unregister(this);
        registered = false;
        super.onChunkUnloaded();
    }

    // ---- ticking -------------------------------------------------------------------

    public static void serverTick(Level level, BlockPos pos, BlockState state, AbilityInterfererBlockEntity be) {
        // Cheap once registered, and catches an instance that ticks without having been indexed in
        // onLoad.
        be.ensureRegistered();
        BatterySlot.dischargeItem(be.items.getStackInSlot(SLOT_BATTERY), be.energy, Integer.MAX_VALUE);
        be.tickPayment();
        // Writes the state only when ON differs from interfering, using flag 3 (neighbour update
        // plus client sync), so steady ticks cause no updates.
        if (state.getValue(AbilityInterfererBlock.ON) != be.interfering) {
            level.setBlock(pos, state.setValue(AbilityInterfererBlock.ON, be.interfering), 3);
        }
    }

    /** Pays for a 10-tick window when the previous one ran out; interferes only while a window is active. */
    void tickPayment() {
        // Disabling discards unused paid time, so re-enabling pays again on its first tick.
        if (!enabled) {
            paidTicks = 0;
            interfering = false;
            return;
        }
        if (paidTicks <= 0) {
            int cost = InterfererRules.cost(range);
            // When config does not require energy, the window is free. If tryConsume fails,
            // paidTicks stays 0 and the block idles until a later tick can pay.
            if (!RailgunConfig.energyRequired() || energy.tryConsume(cost)) {
                paidTicks = 10;
                setChanged();
            }
        }
        // After a payment sets 10, this tick interferes and counts down to 9. The tick that sees 1
        // still interferes and leaves 0, and the next tick pays again, so each payment covers ten
        // ticks.
        interfering = paidTicks > 0;
        if (paidTicks > 0) {
            paidTicks--;
        }
    }

    // ---- semantics -----------------------------------------------------------------

    public boolean isInterfering() {
        return interfering;
    }

    public Status getStatus() {
        if (!enabled) {
            return Status.OFF;
        }
        // Being enabled without an open window reads as NO_ENERGY.
        return interfering ? Status.ACTIVE : Status.NO_ENERGY;
    }

    /** Is this block interfering and is the given non-whitelisted player inside its cube? */
    public boolean affects(Player player) {
        if (!interfering) {
            return false;
        }
        BlockPos pos = getBlockPos();
        // Offsets are measured from the block centre, hence the 0.5. The whitelist is checked only
        // for players inside the cube.
        return InterfererRules.inCube(
                player.getX() - (pos.getX() + 0.5),
                player.getY() - (pos.getY() + 0.5),
                player.getZ() - (pos.getZ() + 0.5),
                range)
                && !isWhitelisted(player);
    }

    public boolean isWhitelisted(Player player) {
        for (WhitelistEntry entry : whitelist) {
            if (entry.matches(player)) {
                return true;
            }
        }
        return false;
    }

    /** Anyone if unowned; otherwise the owner or an operator (permission level 2) may edit. */
    public boolean canEdit(Player player) {
        // Permission level 2 is the operator level.
        return owner == null || owner.equals(player.getUUID()) || player.hasPermissions(2);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getRange() {
        return range;
    }

    @Nullable
    public UUID getOwner() {
        return owner;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public List<WhitelistEntry> getWhitelist() {
        // Returns an unmodifiable copy, so changes must go through the editing methods.
        return List.copyOf(whitelist);
    }

    public ModEnergyStorage getEnergy() {
        return energy;
    }

    public ItemStackHandler getItems() {
        return items;
    }

    public ContainerData getData() {
        return data;
    }

    // ---- editing (callers validate permission) -------------------------------------

    public void setPlacer(Player player) {
        owner = player.getUUID();
        ownerName = player.getGameProfile().getName();
        // Removes older entries matching the placer before inserting at index 0, leaving one owner
        // entry at the front.
        whitelist.removeIf(e -> e.matches(player));
        whitelist.add(0, new WhitelistEntry(owner, ownerName));
        changed();
    }

    public void setEnabled(boolean value) {
        // An unchanged value skips the save and the client sync.
        if (enabled != value) {
            enabled = value;
            changed();
        }
    }

    public void setRange(int value) {
        int clamped = InterfererRules.clampRange(value);
        if (range != clamped) {
            range = clamped;
            changed();
        }
    }

    /** Adds a whitelist entry. Returns false if an entry with the same UUID or name already exists. */
    public boolean addToWhitelist(@Nullable UUID uuid, String name) {
        for (WhitelistEntry e : whitelist) {
            // Rejects a UUID match or a name match ignoring case, so a name cannot appear twice
            // even with different UUIDs.
            if ((uuid != null && uuid.equals(e.uuid())) || e.name().equalsIgnoreCase(name)) {
                return false;
            }
        }
        // There is no size limit here, but readSettings keeps at most 32 entries.
        whitelist.add(new WhitelistEntry(uuid, name));
        changed();
        return true;
    }

    public boolean removeFromWhitelist(String name) {
        // Matches by name only, ignoring case, so this can also remove the owner's entry.
        boolean removed = whitelist.removeIf(e -> e.name().equalsIgnoreCase(name));
        if (removed) {
            changed();
        }
        return removed;
    }

    private void changed() {
        // Flag 2 sends the update packet to clients, where onDataPacket reads the settings.
        setChanged();
        if (level != null && !level.isClientSide) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
        }
    }

    public void dropContents(Level level, BlockPos pos) {
        Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), items.getStackInSlot(SLOT_BATTERY));
    }

    // ---- persistence / sync --------------------------------------------------------

    private void writeSettings(CompoundTag tag) {
        // Shared by save and client sync, so anything written here reaches clients.
        tag.putBoolean("Enabled", enabled);
        tag.putInt("Range", range);
        if (owner != null) {
            tag.putUUID("Owner", owner);
        }
        tag.putString("OwnerName", ownerName);
        ListTag list = new ListTag();
        for (WhitelistEntry e : whitelist) {
            CompoundTag entry = new CompoundTag();
            entry.putString("Name", e.name());
            if (e.uuid() != null) {
                entry.putUUID("UUID", e.uuid());
            }
            list.add(entry);
        }
        tag.put("Whitelist", list);
    }

    private void readSettings(CompoundTag tag) {
        // Missing keys fall back to the field defaults, enabled true and range 10. A stored range
        // is clamped again.
        enabled = !tag.contains("Enabled") || tag.getBoolean("Enabled");
        range = tag.contains("Range") ? InterfererRules.clampRange(tag.getInt("Range")) : 10;
        owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        ownerName = tag.getString("OwnerName");
        // Cleared first so an incoming sync replaces the whole list.
        whitelist.clear();
        // 10 is the NBT compound tag type.
        ListTag list = tag.getList("Whitelist", 10);
        // Names failing validName are skipped and do not count toward the 32-entry limit.
        for (int i = 0; i < list.size() && whitelist.size() < 32; i++) {
            CompoundTag entry = list.getCompound(i);
            String name = entry.getString("Name");
            if (InterfererRules.validName(name)) {
                whitelist.add(new WhitelistEntry(entry.hasUUID("UUID") ? entry.getUUID("UUID") : null, name));
            }
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        writeSettings(tag);
        tag.put("Items", items.serializeNBT(registries));
        energy.save(tag, "Energy", registries);
        tag.putInt("PaidTicks", paidTicks);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        readSettings(tag);
        // When the tag has no Items, the slot contents are left as they are.
        if (tag.contains("Items")) {
            items.deserializeNBT(registries, tag.getCompound("Items"));
        }
        energy.load(tag, "Energy", registries);
        // A paid window survives a reload, bounded to 0–10.
        paidTicks = Math.max(0, Math.min(10, tag.getInt("PaidTicks")));
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Sync carries settings only; the screen gets energy and status through ContainerData.
        CompoundTag tag = super.getUpdateTag(registries);
        writeSettings(tag);
        return tag;
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        readSettings(tag);
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet's payload comes from getUpdateTag.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet, HolderLookup.Provider registries) {
        readSettings(packet.getTag());
    }

    // ---- menu ----------------------------------------------------------------------

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.bribevan.ability_interferer");
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return new AbilityInterfererMenu(containerId, inventory, this);
    }
}
