// Stand-in for the host (Minecraft): a value with a lowercase name used in saves and block states.
package net.minecraft.util;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

public interface StringRepresentable {
    String getSerializedName();

    static <E extends Enum<E> & StringRepresentable> EnumCodec<E> fromEnum(Supplier<E[]> values) { return new EnumCodec<>(values.get()); }

    class EnumCodec<E extends StringRepresentable> implements Codec<E> {
        private final Map<String, E> byName = new LinkedHashMap<>();

        public EnumCodec(E[] values) {
            for (E e : values) byName.put(e.getSerializedName(), e);
        }

        public <T> DataResult<T> encode(E input, DynamicOps<T> ops, T prefix) { return DataResult.success(ops.createString(input.getSerializedName())); }

        /**
         * Reads names only; Minecraft's codec also accepts numeric ids when the data format is
         * compressed.
         */
        public <T> DataResult<Pair<E, T>> decode(DynamicOps<T> ops, T input) {
            return ops.getStringValue(input).flatMap(s -> {
                E e = byName.get(s);
                return e == null ? DataResult.error(() -> "Unknown element name: " + s) : DataResult.success(Pair.of(e, ops.empty()));
            });
        }
    }
}
