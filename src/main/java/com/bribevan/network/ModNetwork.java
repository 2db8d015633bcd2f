/*
 * Registers every custom payload type with its stream codec and handler under one protocol
 * version. Each registration fixes the direction of its payload: ten are server-to-client, ten are
 * client-to-server, and one, SkillContextMessagePayload, goes both ways. Every handler is a static
 * handle method on the payload record, called through a lambda.
 */
package com.bribevan.network;

import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class ModNetwork {

    /** Protocol version shared by all payloads registered here. */
    private static final String PROTOCOL_VERSION = "13";

    private ModNetwork() {
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        // Handlers registered without executesOn run on the main game thread, which lets each
        // handle method read and change player, menu and level state directly.
        PayloadRegistrar registrar = event.registrar(PROTOCOL_VERSION);
        // With playToClient, the payload may only be sent by the server and handled by the client,
        // as DataSync does with the five sync payloads registered first.
        registrar.playToClient(SyncAbilityDataPayload.TYPE, SyncAbilityDataPayload.STREAM_CODEC,
                (payload, context) -> SyncAbilityDataPayload.handle(payload, context));
        registrar.playToClient(SyncCPDataPayload.TYPE, SyncCPDataPayload.STREAM_CODEC,
                (payload, context) -> SyncCPDataPayload.handle(payload, context));
        registrar.playToClient(SyncPresetDataPayload.TYPE, SyncPresetDataPayload.STREAM_CODEC,
                (payload, context) -> SyncPresetDataPayload.handle(payload, context));
        registrar.playToClient(SyncLocationDataPayload.TYPE, SyncLocationDataPayload.STREAM_CODEC,
                (payload, context) -> SyncLocationDataPayload.handle(payload, context));
        registrar.playToClient(SyncTerminalDataPayload.TYPE, SyncTerminalDataPayload.STREAM_CODEC,
                (payload, context) -> SyncTerminalDataPayload.handle(payload, context));
        // With playToServer, the payload may only be sent by the client, so these handlers all
        // receive a server-side context, and each still checks for a ServerPlayer before acting.
        registrar.playToServer(ToggleAbilityModePayload.TYPE, ToggleAbilityModePayload.STREAM_CODEC,
                (payload, context) -> ToggleAbilityModePayload.handle(payload, context));
        registrar.playToServer(SwitchPresetPayload.TYPE, SwitchPresetPayload.STREAM_CODEC,
                (payload, context) -> SwitchPresetPayload.handle(payload, context));
        registrar.playToServer(EditPresetSlotPayload.TYPE, EditPresetSlotPayload.STREAM_CODEC,
                (payload, context) -> EditPresetSlotPayload.handle(payload, context));
        registrar.playToServer(StartSkillPayload.TYPE, StartSkillPayload.STREAM_CODEC,
                (payload, context) -> StartSkillPayload.handle(payload, context));
        registrar.playToServer(SkillContextActionPayload.TYPE, SkillContextActionPayload.STREAM_CODEC,
                (payload, context) -> SkillContextActionPayload.handle(payload, context));
        registrar.playToClient(SkillContextStatePayload.TYPE, SkillContextStatePayload.STREAM_CODEC,
                (payload, context) -> SkillContextStatePayload.handle(payload, context));
        // As a bidirectional payload, its single handler is called on both the client and the
        // server, so it has to tell the two sides apart itself.
        registrar.playBidirectional(SkillContextMessagePayload.TYPE, SkillContextMessagePayload.STREAM_CODEC,
                (payload, context) -> SkillContextMessagePayload.handle(payload, context));
        registrar.playToClient(SkillEffectPayload.TYPE, SkillEffectPayload.STREAM_CODEC,
                (payload, context) -> SkillEffectPayload.handle(payload, context));
        registrar.playToClient(SyncCooldownPayload.TYPE, SyncCooldownPayload.STREAM_CODEC,
                (payload, context) -> SyncCooldownPayload.handle(payload, context));
        registrar.playToServer(DevelopActionPayload.TYPE, DevelopActionPayload.STREAM_CODEC,
                (payload, context) -> DevelopActionPayload.handle(payload, context));
        registrar.playToServer(WirelessActionPayload.TYPE, WirelessActionPayload.STREAM_CODEC,
                (payload, context) -> WirelessActionPayload.handle(payload, context));
        registrar.playToClient(WirelessViewPayload.TYPE, WirelessViewPayload.STREAM_CODEC,
                (payload, context) -> WirelessViewPayload.handle(payload, context));
        registrar.playToServer(OpenMusicPayload.TYPE, OpenMusicPayload.STREAM_CODEC,
                (payload, context) -> OpenMusicPayload.handle(payload, context));
        // Handlers here receive the payload after decoding, so any wrapping or clamping of ids, as
        // in InterfererActionPayload, has already been applied.
        registrar.playToServer(InterfererActionPayload.TYPE, InterfererActionPayload.STREAM_CODEC,
                (payload, context) -> InterfererActionPayload.handle(payload, context));
        registrar.playToServer(OpenEnderChestPayload.TYPE, OpenEnderChestPayload.STREAM_CODEC,
                (payload, context) -> OpenEnderChestPayload.handle(payload, context));
        registrar.playToClient(WirelessLinkResultPayload.TYPE, WirelessLinkResultPayload.STREAM_CODEC,
                (payload, context) -> WirelessLinkResultPayload.handle(payload, context));
    }
}
