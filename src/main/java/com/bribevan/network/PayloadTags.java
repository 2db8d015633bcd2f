package com.bribevan.network;

import com.mojang.serialization.Codec;
import com.bribevan.BribeVan;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;

/**
 * Compact-tag helpers for synced data: converts a value to and from a compound tag through its codec.
 */
final class PayloadTags {

    private PayloadTags() {
    }

    static <T> CompoundTag encode(Codec<T> codec, T value) {
        // The cast assumes the codec encodes to a compound. getOrThrow throws if encoding fails.
        return (CompoundTag) codec.encodeStart(NbtOps.INSTANCE, value).getOrThrow();
    }

    static <T> Optional<T> decode(Codec<T> codec, CompoundTag tag, String what) {
        // A partially decoded value is still returned after logging. Empty means nothing could be
        // recovered.
        return codec.parse(NbtOps.INSTANCE, tag)
                .resultOrPartial(error -> BribeVan.LOGGER.error("Failed to decode synced {}: {}", what, error));
    }
}
