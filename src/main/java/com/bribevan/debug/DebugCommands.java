/*
 * Registers /bribevan debug arc, which only sources with permission level 2 can use. The optional
 * length argument defaults to 10.5. The command sends a DebugArcPayload to the player who runs it
 * and reports the length back to them.
 */
package com.bribevan.debug;

import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Debug command: /bribevan debug arc [<length>] sends a weak arc of the given length to
 * the executing player.
 */
@EventBusSubscriber(modid = "bribevan")
public final class DebugCommands {

    private static final float DEFAULT_LENGTH = 10.5f;

    private DebugCommands() {
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // The permission check sits on the "debug" node, so it also gates "arc" and anything added
        // under it. A length outside 0.5 to 20 is rejected while the command is parsed, before arc
        // runs.
        event.getDispatcher().register(Commands.literal("bribevan")
                .then(Commands.literal("debug").requires(src -> src.hasPermission(2))
                        .then(Commands.literal("arc")
                                .executes(ctx -> arc(ctx.getSource(), DEFAULT_LENGTH))
                                .then(Commands.argument("length", FloatArgumentType.floatArg(0.5f, 20f))
                                        .executes(ctx -> arc(ctx.getSource(),
                                                FloatArgumentType.getFloat(ctx, "length")))))));
    }

    private static int arc(CommandSourceStack source, float length) throws CommandSyntaxException {
        // A source that is not a player, such as the server console, throws here, so no payload is
        // sent and the command fails with an error.
        ServerPlayer player = source.getPlayerOrException();
        PacketDistributor.sendToPlayer(player, new DebugArcPayload(length));
        // Passing false keeps the success message from being broadcast to other operators.
        source.sendSuccess(() -> Component.literal("Debug arc, length " + length), false);
        return 1;
    }
}
