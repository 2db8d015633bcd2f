package com.bribevan.metalformer;

import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;

import java.util.Locale;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.StringRepresentable;

/** Formation operation selectable by the player on a Metal Former block. */
public enum MetalFormerMode implements StringRepresentable {
    /**
     * Ordinals are used for menu sync and the button cycle. Saves use names, so reordering changes
     * sync ids but not saved data.
     */
    PLATE,
    INCISE,
    ETCH,
    REFINE;

    public static final Codec<MetalFormerMode> CODEC =
            StringRepresentable.fromEnum(MetalFormerMode::values);
    /**
     * The network form is the ordinal, and an out-of-range id decodes as PLATE through byId.
     */
    public static final StreamCodec<ByteBuf, MetalFormerMode> STREAM_CODEC =
            ByteBufCodecs.VAR_INT.map(MetalFormerMode::byId, Enum::ordinal);

    /**
     * The lowercase name, such as "plate", is used both for serialization and for the translation
     * key.
     */
    private final String name = name().toLowerCase(Locale.ROOT);

    @Override
    public String getSerializedName() {
        return name;
    }

    /** Returns the GUI translation key for this mode. */
    public String translationKey() {
        return "gui.bribevan.metal_former.mode." + name;
    }

    /** Returns the following mode in the cycle. */
    public MetalFormerMode next() {
        return values()[(ordinal() + 1) % values().length];
    }

    /** Returns the preceding mode in the cycle. */
    public MetalFormerMode previous() {
        // Adding the length first keeps the modulo non-negative: for PLATE, (0 + 4 - 1) % 4 = 3,
        // which gives REFINE.
        return values()[(ordinal() + values().length - 1) % values().length];
    }

    /** Returns a mode by ordinal, defaulting to the first mode for invalid data. */
    public static MetalFormerMode byId(int id) {
        MetalFormerMode[] all = values();
        // Negative or too-large ids, such as corrupt sync data, fall back to PLATE.
        return id >= 0 && id < all.length ? all[id] : PLATE;
    }
}
