// Stand-in for the host (NeoForge): the registered payload types, looked up when a payload is sent.
package net.neoforged.neoforge.network.registration;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class NetworkRegistry {
    private static final Map<ResourceLocation, Registration<?>> PAYLOADS = new LinkedHashMap<>();

    private NetworkRegistry() {
    }

    public record Registration<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, @Nullable IPayloadHandler<T> serverHandler,
            @Nullable IPayloadHandler<T> clientHandler, String version, boolean optional) {
    }

    static <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, @Nullable IPayloadHandler<T> serverHandler,
            @Nullable IPayloadHandler<T> clientHandler, String version, boolean optional) {
        if (PAYLOADS.containsKey(type.id())) {
            throw new IllegalStateException("Payload " + type.id() + " is already registered");
        }
        PAYLOADS.put(type.id(), new Registration<>(type, codec, serverHandler, clientHandler, version, optional));
    }

    @Nullable
    public static Registration<?> get(ResourceLocation id) {
        return PAYLOADS.get(id);
    }
}
