// Stand-in for the host (NeoForge): a data map type attaching data-pack values to registry entries.
package net.neoforged.neoforge.registries.datamaps;

import com.mojang.serialization.Codec;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class DataMapType<R, T> {
    private final ResourceKey<Registry<R>> registryKey;
    private final ResourceLocation id;
    private final Codec<T> codec;
    private final Codec<T> networkCodec;
    private final boolean mandatorySync;

    private DataMapType(ResourceKey<Registry<R>> registryKey, ResourceLocation id, Codec<T> codec, Codec<T> networkCodec, boolean mandatorySync) {
        this.registryKey = registryKey;
        this.id = id;
        this.codec = codec;
        this.networkCodec = networkCodec;
        this.mandatorySync = mandatorySync;
    }

    public static <R, T> Builder<R, T> builder(ResourceLocation id, ResourceKey<Registry<R>> registry, Codec<T> codec) { return new Builder<>(registry, id, codec); }

    public ResourceKey<Registry<R>> registryKey() { return registryKey; }
    public ResourceLocation id() { return id; }
    public Codec<T> codec() { return codec; }
    @Override public String toString() { return "DataMapType[" + id + "]"; }

    public static final class Builder<R, T> {
        private final ResourceKey<Registry<R>> registryKey;
        private final ResourceLocation id;
        private final Codec<T> codec;
        private Codec<T> networkCodec;
        private boolean mandatorySync;

        private Builder(ResourceKey<Registry<R>> registryKey, ResourceLocation id, Codec<T> codec) {
            this.registryKey = registryKey;
            this.id = id;
            this.codec = codec;
        }

        /**
         * This builder has no way to set the network codec or mandatory sync, so every type it
         * builds is unsynced, with a null network codec and false, unlike NeoForge, whose builder
         * offers synced(...).
         */
        public DataMapType<R, T> build() { return new DataMapType<>(registryKey, id, codec, networkCodec, mandatorySync); }
    }
}
