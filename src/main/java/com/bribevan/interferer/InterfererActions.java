package com.bribevan.interferer;

import com.bribevan.network.InterfererActionPayload;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * The interferer's GUI mutations. This is everything the client asks of the
 * block: toggle power, change the range, edit the whitelist.
 *
 * Every mutation is authorised by the block entity ({@link AbilityInterfererBlockEntity#canEdit}) and bounded
 * by a distance check.
 *
 * The client never supplies a player UUID: names are resolved server-side
 * against the online player list. "Alex" not being online can't become an
 * arbitrary UUID in the whitelist.
 */
public final class InterfererActions {
    /** Squared reach for a GUI edit. */
    public static final double MAX_DISTANCE_SQ = 8.0 * 8.0;

    public enum Action {
        SET_ENABLED, SET_RANGE, ADD, REMOVE
    }

    /** Server -> client feedback. Translated client-side. */
    public enum Result {
        OK, NO_BLOCK, TOO_FAR, NO_PERMISSION, INVALID_NAME, ALREADY_LISTED, LIST_FULL, NOT_LISTED;

        public boolean ok() {
            return this == OK;
        }

        public Component message() {
            return Component.translatable("gui.bribevan.ability_interferer.result." + name().toLowerCase(Locale.ROOT));
        }
    }

    private InterfererActions() {
    }

    public static Result handle(ServerPlayer player, InterfererActionPayload payload) {
        Result result = apply(player, payload.pos(), payload.action(), payload.value(), payload.name());

        // Feed the result back through the open menu, so it reaches the GUI
        // over the menu's own data sync even when the edit changed nothing.
        if (player.containerMenu instanceof AbilityInterfererMenu menu && menu.getPos().equals(payload.pos())) {
            menu.setResult(result);
        }
        return result;
    }

    public static Result apply(Player player, BlockPos pos, Action action, int value, String name) {
        // NO_BLOCK also covers a client level and an unloaded chunk, so a request never loads a
        // chunk.
        if (!(player.level() instanceof ServerLevel level) || !level.isLoaded(pos)
                || !(level.getBlockEntity(pos) instanceof AbilityInterfererBlockEntity be)) {
            return Result.NO_BLOCK;
        }

        // Distance is measured to the block centre: 8 blocks, compared squared.
        if (player.distanceToSqr(Vec3.atCenterOf(pos)) > MAX_DISTANCE_SQ) {
            return Result.TOO_FAR;
        }

        // Permission is checked only after the block exists and is in reach.
        if (!be.canEdit(player)) {
            return Result.NO_PERMISSION;
        }

        return switch (action) {
            case SET_ENABLED -> {
                // Any nonzero value enables.
                be.setEnabled(value != 0);
                yield Result.OK;
            }
            case SET_RANGE -> {
                be.setRange(value);
                yield Result.OK;
            }
            case ADD -> add(level, be, name);
            // An invalid name is reported as NOT_LISTED, not INVALID_NAME.
            case REMOVE -> InterfererRules.validName(name) && be.removeFromWhitelist(name)
                    ? Result.OK : Result.NOT_LISTED;
        };
    }

    private static Result add(ServerLevel level, AbilityInterfererBlockEntity be, String name) {
        if (!InterfererRules.validName(name)) {
            return Result.INVALID_NAME;
        }
        // Checked before the duplicate test, so a full list answers LIST_FULL even for a name
        // already listed.
        if (be.getWhitelist().size() >= InterfererRules.MAX_WHITELIST) {
            return Result.LIST_FULL;
        }

        // Resolve the name to a UUID against the online players only. An
        // offline name is stored name-only.
        UUID uuid = null;
        String shown = name;
        ServerPlayer online = level.getServer().getPlayerList().getPlayerByName(name);
        if (online == null) {
            // The fallback scans only this level's players. A name typed in the wrong case for a
            // player in another dimension stays unresolved and is stored name-only.
            for (var p : level.players()) { // case-insensitive fallback
                if (p.getGameProfile().getName().equalsIgnoreCase(name)) {
                    online = p;
                    break;
                }
            }
        }
        if (online != null) {
            uuid = online.getUUID();
            shown = online.getGameProfile().getName(); // canonical casing
        }

        // uuid stays null for a name not found online. A false from addToWhitelist maps to
        // ALREADY_LISTED.
        return be.addToWhitelist(uuid, shown) ? Result.OK : Result.ALREADY_LISTED;
    }
}
