/*
 * Node entity holding an energy buffer sized by its NodeType, plus a name, password and placer
 * name, all saved to NBT. A static map from server levels to node positions is filled by track,
 * called from onLoad and from NodeBlock.onPlace, and pruned in setRemoved; loaded hands that set
 * to NodeLinkMenu. refreshState maps the stored energy to the ENERGY quarters and network
 * membership to CONNECTED, writing the state only when one of them changed.
 */
package com.bribevan.wireless;

import com.bribevan.energy.EnergyMath;
import com.bribevan.energy.ModEnergyStorage;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A node's name, password, placer and energy buffer. Node positions are indexed per server level
 * (when placed or loaded) so that link menus can list the nodes around a machine without scanning
 * blocks.
 */
public class NodeBlockEntity extends BlockEntity {

    /** Weakly keyed, so an unloaded level is not kept alive here. */
    private static final Map<Level, Set<BlockPos>> LOADED = new WeakHashMap<>();

    private final NodeType type;
    private final ModEnergyStorage energy;
    private String name = "Node";
    private String password = "";
    private String placerName = "";

    public NodeBlockEntity(BlockPos pos, BlockState state) {
        super(WirelessRegistry.NODE_BE.get(), pos, state);
        // Falls back to BASIC when the state's block is not a NodeBlock, and derives capacity and
        // bandwidth from that type.
        this.type = state.getBlock() instanceof NodeBlock node ? node.getType() : NodeType.BASIC;
        // setChanged is the storage's callback.
        this.energy = ModEnergyStorage.receiver(type.capacity, type.bandwidth, this::setChanged);
    }

    /** Positions of the nodes placed or loaded in a server level; some may be gone since. */
    static Set<BlockPos> loaded(Level level) {
        // Returns the live set, or an immutable empty set for a level with no tracked nodes;
        // NodeLinkMenu copies it before iterating.
        return LOADED.getOrDefault(level, Set.of());
    }

    static void track(Level level, BlockPos pos) {
        if (level instanceof ServerLevel) {
            // Stores an immutable copy so a mutable position passed in cannot change the entry
            // later.
            LOADED.computeIfAbsent(level, l -> new HashSet<>()).add(pos.immutable());
        }
    }

    public NodeType getNodeType() {
        return type;
    }

    public ModEnergyStorage getEnergy() {
        return energy;
    }

    public String getNodeName() {
        return name;
    }

    public void setNodeName(String name) {
        this.name = name;
        setChanged();
    }

    public boolean checkPassword(String password) {
        // Exact, case-sensitive string comparison.
        return this.password.equals(password);
    }

    public void setPassword(String password) {
        this.password = password;
        setChanged();
    }

    public String getPlacerName() {
        return placerName;
    }

    public void setPlacerName(String placerName) {
        this.placerName = placerName;
        setChanged();
    }

    /** Pushes the charge (in quarters) and the network membership into the block state. */
    public void refreshState() {
        // Client levels and removed entities are skipped, since the state write and WirelessData
        // lookup run only on the server.
        if (!(level instanceof ServerLevel server) || isRemoved()) {
            return;
        }
        BlockState state = getBlockState();
        BlockState next = state
                .setValue(NodeBlock.ENERGY, Math.round(EnergyMath.fill(energy.getEnergyStored(), energy.getMaxEnergyStored()) * 4))
                .setValue(NodeBlock.CONNECTED, WirelessData.get(server).networkOfNode(worldPosition) != null);
        // Skips the setBlock entirely when neither value changed.
        if (!next.equals(state)) {
            // UPDATE_CLIENTS only resends the state; no neighbour updates fire.
            level.setBlock(worldPosition, next, Block.UPDATE_CLIENTS);
        }
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Covers nodes that come in with a loaded chunk rather than through onPlace.
        track(level, worldPosition);
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        // The level's set stays in the map even after it becomes empty.
        Set<BlockPos> set = level instanceof ServerLevel ? LOADED.get(level) : null;
        if (set != null) {
            set.remove(worldPosition);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // Energy, name, password and placer go under Energy, Name, Password and Placer, the keys
        // loadAdditional reads.
        energy.save(tag, "Energy", registries);
        tag.putString("Name", name);
        tag.putString("Password", password);
        tag.putString("Placer", placerName);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        energy.load(tag, "Energy", registries);
        name = tag.getString("Name");
        password = tag.getString("Password");
        placerName = tag.getString("Placer");
    }
}
