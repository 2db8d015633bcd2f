// Stand-in for the host (Minecraft): data and behaviour kept at one block position.
package net.minecraft.world.level.block.entity;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Position, state, level and the NeoForgeData tag behave much as in NeoForge's BlockEntity, but
 * this stub keeps no data component map of its own.
 */
public abstract class BlockEntity {
    private final BlockEntityType<?> type;
    @Nullable
    protected Level level;
    protected final BlockPos worldPosition;
    protected boolean remove;
    private BlockState blockState;
    private DataComponentMap components = DataComponentMap.EMPTY;
    private CompoundTag persistentData;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.type = type;
        this.worldPosition = pos.immutable();
        this.blockState = state;
    }

    public BlockEntityType<?> getType() {
        return type;
    }

    public BlockPos getBlockPos() {
        return worldPosition;
    }

    public BlockState getBlockState() {
        return blockState;
    }

    public void setBlockState(BlockState state) {
        this.blockState = state;
    }

    @Nullable
    public Level getLevel() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public void setChanged() {
        if (level != null) setChanged(level, worldPosition, blockState);
    }

    /**
     * Minecraft also updates neighbouring comparator output here when the state is not air; this
     * stub only reports the changed position to the level.
     */
    protected static void setChanged(Level level, BlockPos pos, BlockState state) {
        level.blockEntityChanged(pos);
    }

    public boolean isRemoved() {
        return remove;
    }

    public void setRemoved() {
        this.remove = true;
    }

    public void clearRemoved() {
        this.remove = false;
    }

    public void onLoad() {
    }

    public void onChunkUnloaded() {
    }

    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        if (tag.contains("NeoForgeData")) persistentData = tag.getCompound("NeoForgeData");
    }

    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        if (persistentData != null) tag.put("NeoForgeData", persistentData.copy());
    }

    /**
     * Minecraft also reads a components tag into the block entity here; this stub only calls
     * loadAdditional.
     */
    public final void loadWithComponents(CompoundTag tag, HolderLookup.Provider registries) {
        loadAdditional(tag, registries);
    }

    /**
     * Minecraft also writes the block entity's data components into the tag; this stub writes only
     * what saveAdditional puts there.
     */
    public final CompoundTag saveWithoutMetadata(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        saveAdditional(tag, registries);
        return tag;
    }

    public final CompoundTag saveWithId(HolderLookup.Provider registries) {
        CompoundTag tag = saveWithoutMetadata(registries);
        ResourceLocation id = BlockEntityType.getKey(type);
        // An unregistered type just leaves the id out here, whereas Minecraft throws.
        if (id != null) tag.putString("id", id.toString());
        return tag;
    }

    public final CompoundTag saveWithFullMetadata(HolderLookup.Provider registries) {
        CompoundTag tag = saveWithId(registries);
        tag.putInt("x", worldPosition.getX());
        tag.putInt("y", worldPosition.getY());
        tag.putInt("z", worldPosition.getZ());
        return tag;
    }

    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return new CompoundTag();
    }

    @Nullable
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return null;
    }

    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        loadWithComponents(tag, registries);
    }

    public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet, HolderLookup.Provider registries) {
        CompoundTag tag = packet.getTag();
        if (tag != null && !tag.isEmpty()) loadWithComponents(tag, registries);
    }

    protected void collectImplicitComponents(DataComponentMap.Builder components) {
    }

    protected void applyImplicitComponents(DataComponentInput input) {
    }

    public void removeComponentsFromTag(CompoundTag tag) {
    }

    public final DataComponentMap collectComponents() {
        DataComponentMap.Builder builder = DataComponentMap.builder();
        collectImplicitComponents(builder);
        return builder.build();
    }

    /**
     * Minecraft also keeps the stack's remaining components on the block entity; this stub only
     * hands them to applyImplicitComponents.
     */
    public final void applyComponentsFromItemStack(ItemStack stack) {
        applyImplicitComponents(new DataComponentInput() {
            @Override
            @Nullable
            public <T> T get(DataComponentType<T> type) {
                return stack.get(type);
            }
        });
    }

    public interface DataComponentInput {
        @Nullable
        <T> T get(DataComponentType<T> type);

        default <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
            T value = get(type);
            return value != null ? value : fallback;
        }
    }
}
