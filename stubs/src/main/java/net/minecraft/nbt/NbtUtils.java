// Stand-in for the host (Minecraft): NBT forms of block positions and block states.
package net.minecraft.nbt;

import java.util.Map;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public final class NbtUtils {
    private NbtUtils() {
    }

    public static Tag writeBlockPos(BlockPos pos) { return new IntArrayTag(new int[]{pos.getX(), pos.getY(), pos.getZ()}); }

    public static Optional<BlockPos> readBlockPos(CompoundTag tag, String key) {
        int[] a = tag.getIntArray(key);
        return a.length == 3 ? Optional.of(new BlockPos(a[0], a[1], a[2])) : Optional.empty();
    }

    public static CompoundTag writeBlockState(BlockState state) {
        CompoundTag tag = new CompoundTag();
        tag.putString("Name", BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
        Map<Property<?>, Comparable<?>> values = state.getValues();
        if (!values.isEmpty()) {
            CompoundTag properties = new CompoundTag();
            values.forEach((p, v) -> properties.putString(p.getName(), name(p, v)));
            tag.put("Properties", properties);
        }
        return tag;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String name(Property<T> property, Comparable<?> value) { return property.getName((T) value); }

    // An unknown block reads as air; unknown properties or values are left at the block's default.
    public static BlockState readBlockState(HolderGetter<Block> blocks, CompoundTag tag) {
        if (!tag.contains("Name", Tag.TAG_STRING)) return Blocks.AIR.defaultBlockState();
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("Name"));
        if (id == null) return Blocks.AIR.defaultBlockState();
        Optional<Block> block = blocks.get(ResourceKey.create(Registries.BLOCK, id)).map(h -> h.value());
        if (block.isEmpty()) return Blocks.AIR.defaultBlockState();
        BlockState state = block.get().defaultBlockState();
        CompoundTag properties = tag.getCompound("Properties");
        for (String key : properties.getAllKeys()) {
            Property<?> property = block.get().getStateDefinition().getProperty(key);
            if (property != null) state = setValue(state, property, properties.getString(key));
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState setValue(BlockState state, Property<T> property, String value) {
        Optional<T> v = property.getValue(value);
        // An unreadable value is skipped silently here; Minecraft also logs a warning.
        return v.isPresent() ? state.setValue(property, v.get()) : state;
    }
}
