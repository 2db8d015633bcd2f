/*
 * Pairs a recipe id with a completed stage number. It supplies a named-field codec for saved data
 * and a stream codec for network sync.
 */
package com.bribevan.assembler;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;

/**
 * Payload of an {@link AssemblyPieceItem}: which recipe the piece belongs to and which stage
 * ({@code 1} or {@code 2}) it has completed.
 */
public record AssemblyPieceData(ResourceLocation recipe, int stage) {
    /**
     * Decoding rejects a stage outside 1..2, so a saved piece cannot load with stage 0 or 3.
     */
    public static final Codec<AssemblyPieceData> CODEC = RecordCodecBuilder.create(i -> i.group(
            ResourceLocation.CODEC.fieldOf("recipe").forGetter(AssemblyPieceData::recipe),
            Codec.intRange(1, 2).fieldOf("stage").forGetter(AssemblyPieceData::stage)
    ).apply(i, AssemblyPieceData::new));

    /**
     * Writes the recipe id first, then the stage as a variable-length int; both sides must read in
     * this order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, AssemblyPieceData> STREAM_CODEC =
            StreamCodec.composite(
                    ResourceLocation.STREAM_CODEC, AssemblyPieceData::recipe,
                    ByteBufCodecs.VAR_INT, AssemblyPieceData::stage,
                    AssemblyPieceData::new
            );
}
