// Stand-in for the host (Minecraft): a block position argument ("x y z", each may be "~" relative).
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;

public class BlockPosArgument implements ArgumentType<Coordinates> {
    public static final SimpleCommandExceptionType ERROR_NOT_LOADED = new SimpleCommandExceptionType(Component.translatable("argument.pos.unloaded"));
    public static final SimpleCommandExceptionType ERROR_OUT_OF_WORLD = new SimpleCommandExceptionType(Component.translatable("argument.pos.outofworld"));
    public static final SimpleCommandExceptionType ERROR_INCOMPLETE = new SimpleCommandExceptionType(Component.translatable("argument.pos3d.incomplete"));

    public static BlockPosArgument blockPos() { return new BlockPosArgument(); }

    public static BlockPos getLoadedBlockPos(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return getLoadedBlockPos(context, context.getSource().getLevel(), name);
    }

    public static BlockPos getLoadedBlockPos(CommandContext<CommandSourceStack> context, ServerLevel level, String name) throws CommandSyntaxException {
        BlockPos pos = getBlockPos(context, name);
        if (!level.isLoaded(pos)) throw ERROR_NOT_LOADED.create();
        if (!level.isInWorldBounds(pos)) throw ERROR_OUT_OF_WORLD.create();
        return pos;
    }

    public static BlockPos getBlockPos(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, Coordinates.class).getBlockPos(context.getSource());
    }

    /**
     * Only absolute and "~" coordinates parse; a "^" local coordinate, which Minecraft accepts,
     * fails here as a missing integer in WorldCoordinate.parseInt.
     */
    public Coordinates parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        WorldCoordinate x = WorldCoordinate.parseInt(reader);
        if (!reader.canRead() || reader.peek() != ' ') {
            reader.setCursor(start);
            throw ERROR_INCOMPLETE.createWithContext(reader);
        }
        reader.skip();
        WorldCoordinate y = WorldCoordinate.parseInt(reader);
        if (!reader.canRead() || reader.peek() != ' ') {
            reader.setCursor(start);
            throw ERROR_INCOMPLETE.createWithContext(reader);
        }
        reader.skip();
        return new WorldCoordinates(x, y, WorldCoordinate.parseInt(reader));
    }
}
