/*
 * Registers the wireless command tree and runs each subcommand against the block the executing
 * player is looking at. Every branch finds that block with target and asks the level's
 * WirelessData to act on it or describe it. Every branch except info passes the returned
 * WirelessResult to report, which turns it into chat feedback and a Brigadier result of 1 or 0.
 * Arguments are read back by the names declared in build, so renaming one in the tree means
 * renaming it in the handler too.
 */
package com.bribevan.command;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.bribevan.energy.EnergyFormat;
import com.bribevan.wireless.MatrixBlock;
import com.bribevan.wireless.MatrixBlockEntity;
import com.bribevan.wireless.NodeBlockEntity;
import com.bribevan.wireless.NodeLinks;
import com.bribevan.wireless.WirelessData;
import com.bribevan.wireless.WirelessNetwork;
import com.bribevan.wireless.WirelessResult;

import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/** Wireless-network commands. */
final class WirelessCommands {

    /**
     * Thrown by target when the player's ray pick ends on anything other than a block; Brigadier
     * shows the translated message as the command error.
     */
    private static final SimpleCommandExceptionType NO_TARGET = new SimpleCommandExceptionType(
            Component.translatable("commands.bribevan.wireless.no_target"));

    /**
     * Holds only static members, so no instances are made.
     */
    private WirelessCommands() {}

    /**
     * Only builds the tree; the caller must register it. StringArgumentType.string() takes one
     * word or a quoted phrase. Under link, the executes on the password node passes a null role.
     * The generator and receiver literals pass their role instead, so "link 10 64 -3 pw generator"
     * calls the overload that takes a role.
     */
    static LiteralArgumentBuilder<CommandSourceStack> build() {
        return Commands.literal("wireless")
                .then(Commands.literal("create")
                        .then(Commands.argument("ssid", StringArgumentType.string())
                        .then(Commands.argument("password", StringArgumentType.string())
                        .executes(WirelessCommands::create))))
                .then(Commands.literal("join")
                        .then(Commands.argument("ssid", StringArgumentType.string())
                        .then(Commands.argument("password", StringArgumentType.string())
                        .executes(WirelessCommands::join))))
                .then(Commands.literal("leave")
                        .executes(WirelessCommands::leave))
                .then(Commands.literal("link")
                        .then(Commands.argument("node", BlockPosArgument.blockPos())
                        .then(Commands.argument("password", StringArgumentType.string())
                        .executes(ctx -> link(ctx, null))
                        .then(Commands.literal("generator")
                                .executes(ctx -> link(ctx, NodeLinks.Role.GENERATOR)))
                        .then(Commands.literal("receiver")
                                .executes(ctx -> link(ctx, NodeLinks.Role.RECEIVER))))))
                .then(Commands.literal("unlink")
                        .executes(WirelessCommands::unlink))
                .then(Commands.literal("info")
                        .executes(WirelessCommands::info));
    }

    /** The block position of the block the player is looking at. */
    private static BlockPos target(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // Throws when the source is not a player, such as the server console, so every subcommand
        // needs a player even if it takes a node position.
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        // The ray reaches as far as the player's block interaction range, with partial tick 0, and
        // the false flag keeps fluids from stopping it, so the target is the block the player
        // could click.
        HitResult hit = player.pick(player.blockInteractionRange(), 0, false);
        if (hit.getType() != HitResult.Type.BLOCK) {
            throw NO_TARGET.create();
        }
        // The cast holds because only block hits get past the check above.
        return ((BlockHitResult) hit).getBlockPos();
    }

    /** Report a {@link WirelessResult}: the success message on OK, the failure message otherwise. */
    private static int report(CommandContext<CommandSourceStack> ctx, WirelessResult result,
                              String successKey, Object... args) {
        // The failure text comes from the result itself, so the caller's success key and arguments
        // are used only on success.
        if (!result.ok()) {
            ctx.getSource().sendFailure(result.message());
            return 0;
        }
        // The message is built lazily, and true also sends it to server operators and the log.
        ctx.getSource().sendSuccess(() -> Component.translatable(successKey, args), true);
        return 1;
    }

    /**
     * The looked-at block is the position at which the network is created; the ssid is kept in a
     * local because the success message repeats it.
     */
    private static int create(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerLevel level = ctx.getSource().getLevel();
        BlockPos pos = target(ctx);
        String ssid = StringArgumentType.getString(ctx, "ssid");
        WirelessResult result = WirelessData.get(level).createNetwork(level, pos, ssid,
                StringArgumentType.getString(ctx, "password"));
        return report(ctx, result, "commands.bribevan.wireless.created", ssid);
    }

    /**
     * Joins the looked-at block to a network found by ssid, checking the password, with the same
     * feedback pattern as create.
     */
    private static int join(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerLevel level = ctx.getSource().getLevel();
        BlockPos pos = target(ctx);
        String ssid = StringArgumentType.getString(ctx, "ssid");
        WirelessResult result = WirelessData.get(level).joinNetworkBySsid(level, pos, ssid,
                StringArgumentType.getString(ctx, "password"));
        return report(ctx, result, "commands.bribevan.wireless.joined", ssid);
    }

    /**
     * leaveNetwork needs only the position, so the level is used just to fetch the WirelessData.
     */
    private static int leave(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerLevel level = ctx.getSource().getLevel();
        return report(ctx, WirelessData.get(level).leaveNetwork(target(ctx)),
                "commands.bribevan.wireless.left");
    }

    /**
     * The looked-at block is the user and the node comes from the command argument, so the player
     * can link a user to a node that is out of reach.
     */
    private static int link(CommandContext<CommandSourceStack> ctx, @Nullable NodeLinks.Role role)
            throws CommandSyntaxException {
        ServerLevel level = ctx.getSource().getLevel();
        BlockPos user = target(ctx);
        // getLoadedBlockPos throws a command error when the position is not loaded or lies outside
        // the world, before any wireless data is touched.
        BlockPos node = BlockPosArgument.getLoadedBlockPos(ctx, "node");
        String password = StringArgumentType.getString(ctx, "password");
        WirelessData data = WirelessData.get(level);
        // A null role selects the overload without a role, so the role passed to WirelessData is
        // never null.
        WirelessResult result = role == null
                ? data.linkUser(level, user, node, password)
                : data.linkUser(level, user, node, password, role);
        // The node prints as a short coordinate string, such as "10, 64, -3".
        return report(ctx, result, "commands.bribevan.wireless.linked", node.toShortString());
    }

    /**
     * Clears the link of the looked-at user block; the WirelessData result decides between the
     * success and failure message.
     */
    private static int unlink(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerLevel level = ctx.getSource().getLevel();
        return report(ctx, WirelessData.get(level).unlinkUser(target(ctx)),
                "commands.bribevan.wireless.unlinked");
    }

    /** Look at anything wireless — user, node or matrix — and get its state. */
    private static int info(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // Never calls report and returns 1 whenever a block is targeted, even when it sends
        // NO_NETWORK or NOT_LINKED, because it only reads state and changes nothing.
        ServerLevel level = ctx.getSource().getLevel();
        BlockPos pos = target(ctx);
        WirelessData data = WirelessData.get(level);
        CommandSourceStack source = ctx.getSource();

        // The Wireless Matrix core: its build state and its network, if any.
        MatrixBlockEntity matrix = MatrixBlock.entityAt(level, pos);
        // The matrix check runs first, so a block that resolves to a matrix core is never
        // described as a node or user.
        if (matrix != null) {
            // The network is looked up by the entity's own position, not by the looked-at pos.
            WirelessNetwork network = data.getNetwork(matrix.getBlockPos());
            // false keeps the readout private to the caller. Locale.ROOT keeps the range's decimal
            // point a dot whatever the server locale, so a range of 12.345 prints as "12.3".
            source.sendSuccess(() -> Component.translatable(
                    "commands.bribevan.wireless.info.matrix",
                    matrix.getCoreLevel(), matrix.getPlateCount(), 3,
                    matrix.getCapacity(), EnergyFormat.format(matrix.getBandwidth()),
                    String.format(Locale.ROOT, "%.1f", matrix.getRange())), false);
            if (network != null) {
                source.sendSuccess(() -> Component.translatable(
                        "commands.bribevan.wireless.info.network",
                        network.getSsid(), network.getLoad(),
                        EnergyFormat.format(network.getBuffer())), false);
            } else {
                // A missing network is sent as a success line, not a failure, because it is part
                // of the readout.
                source.sendSuccess(() -> WirelessResult.NO_NETWORK.message(), false);
            }
            return 1;
        }
        // The pattern binds the node entity for the readout; a block with no entity, or with
        // another entity type, falls to the user branch.
        if (level.getBlockEntity(pos) instanceof NodeBlockEntity node) {
            // Looking at a node shows the node itself.
            WirelessNetwork network = data.networkOfNode(pos);
            // links may be null; the generator and receiver counts then show 0, and a missing
            // network shows "-".
            NodeLinks links = data.linksOf(pos);
            source.sendSuccess(() -> Component.translatable(
                    "commands.bribevan.wireless.info.node",
                    node.getNodeName(), node.getNodeType().id,
                    EnergyFormat.fraction(node.getEnergy().getEnergyStored(),
                            node.getEnergy().getMaxEnergyStored()),
                    network == null ? "-" : network.getSsid(),
                    links == null ? 0 : links.getGenerators().size(),
                    links == null ? 0 : links.getReceivers().size(),
                    node.getNodeType().maxLinks), false);
        } else {
            // Anything else is treated as a user block and shows the node it is linked to.
            BlockPos userNode = data.nodeOfUser(pos);
            // userNode is read once, before the lambda, so any block that is neither a matrix nor
            // a node lands here and gets NOT_LINKED when nothing is linked.
            source.sendSuccess(() -> userNode == null
                    ? WirelessResult.NOT_LINKED.message()
                    : Component.translatable("commands.bribevan.wireless.info.user",
                            userNode.toShortString()), false);
        }
        return 1;
    }
}
