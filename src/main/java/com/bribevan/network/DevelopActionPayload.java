/*
 * Carries one developer request from the client to the server as a container id, a request kind,
 * and an optional target id. The static factories build each kind, with a target only for the
 * skill and category requests. On the server, handle matches the container id against the player's
 * open menu and then either starts a DevelopAction, rejects with a DevelopResult, or aborts.
 */
package com.bribevan.network;

import com.bribevan.ability.AbilityRegistries;
import com.bribevan.ability.Skill;
import com.bribevan.ability.develop.DevelopAction;
import com.bribevan.ability.develop.DevelopResult;
import com.bribevan.ability.develop.DeveloperMenu;

import io.netty.buffer.ByteBuf;

import java.util.Optional;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ByIdMap;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client-to-server developer actions. Every request names the container it came from and is ignored
 * unless that container is the player's open developer menu.
 */
public record DevelopActionPayload(int containerId, Request request, Optional<ResourceLocation> target)
        implements CustomPacketPayload {

    /**
     * The ordinal of each constant is its id on the wire, so reordering or inserting constants
     * changes the meaning of requests from clients built against the old order.
     */
    public enum Request {
        START_LEVEL,
        START_SKILL,
        ABORT,
        START_CATEGORY;

        /**
         * With the ZERO strategy, an id outside 0 to 3 decodes to the first constant, so an id of
         * 7 arrives as START_LEVEL rather than failing.
         */
        static final StreamCodec<ByteBuf, Request> STREAM_CODEC = ByteBufCodecs.idMapper(
                ByIdMap.continuous(Request::ordinal, values(), ByIdMap.OutOfBoundsStrategy.ZERO),
                Request::ordinal);
    }

    public static final CustomPacketPayload.Type<DevelopActionPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("bribevan", "develop_action"));

    /**
     * The wire order is a varint container id, then the varint request id, then an optional
     * resource location written as a presence flag followed by the id.
     */
    public static final StreamCodec<ByteBuf, DevelopActionPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, DevelopActionPayload::containerId,
            Request.STREAM_CODEC, DevelopActionPayload::request,
            ByteBufCodecs.optional(ResourceLocation.STREAM_CODEC), DevelopActionPayload::target,
            DevelopActionPayload::new);

    /**
     * Level and abort requests carry an empty target, and handle never reads it for those two
     * kinds.
     */
    public static DevelopActionPayload startLevel(int containerId) {
        return new DevelopActionPayload(containerId, Request.START_LEVEL, Optional.empty());
    }

    public static DevelopActionPayload startSkill(int containerId, ResourceLocation skill) {
        return new DevelopActionPayload(containerId, Request.START_SKILL, Optional.of(skill));
    }

    public static DevelopActionPayload startCategory(int containerId, ResourceLocation category) {
        return new DevelopActionPayload(containerId, Request.START_CATEGORY, Optional.of(category));
    }

    public static DevelopActionPayload abort(int containerId) {
        return new DevelopActionPayload(containerId, Request.ABORT, Optional.empty());
    }

    @Override
    public CustomPacketPayload.Type<DevelopActionPayload> type() {
        return TYPE;
    }

    static void handle(DevelopActionPayload payload, IPayloadContext context) {
        // Handling needs a ServerPlayer, so a context without one is ignored.
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        // A request from a stale or different container is dropped silently and, unlike a bad
        // target, does not reach menu.reject.
        if (!(player.containerMenu instanceof DeveloperMenu menu) || menu.containerId != payload.containerId()) {
            return;
        }
        switch (payload.request()) {
            case START_LEVEL -> menu.start(player, DevelopAction.level());
            case START_SKILL -> {
                // flatMap yields empty both when no target was sent and when the registry lookup
                // finds nothing, and both cases end in UNKNOWN_SKILL.
                Optional<Skill> skill = payload.target().flatMap(AbilityRegistries::skill);
                if (skill.isPresent()) {
                    menu.start(player, DevelopAction.learn(skill.get()));
                } else {
                    menu.reject(DevelopResult.UNKNOWN_SKILL);
                }
            }
            case START_CATEGORY -> {
                // The category id is passed to levelWithFactor as received, without a registry
                // lookup here; only a missing id is rejected, with NO_FACTOR.
                if (payload.target().isPresent()) {
                    menu.start(player, DevelopAction.levelWithFactor(payload.target().get()));
                } else {
                    menu.reject(DevelopResult.NO_FACTOR);
                }
            }
            case ABORT -> menu.abort();
        }
    }
}
