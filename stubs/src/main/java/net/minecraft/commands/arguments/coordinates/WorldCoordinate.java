// Stand-in for the host (Minecraft): one coordinate, absolute or relative ("~").
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.network.chat.Component;

public record WorldCoordinate(boolean relative, double value) {
    public static final SimpleCommandExceptionType ERROR_EXPECTED_INT = new SimpleCommandExceptionType(Component.translatable("argument.pos.missing.int"));

    public double get(double base) { return relative ? value + base : value; }

    public static WorldCoordinate parseInt(StringReader reader) throws CommandSyntaxException {
        // Unlike Minecraft, which rejects a leading '^' here as mixing local and world
        // coordinates, this stub lets it reach readInt.
        if (!reader.canRead()) throw ERROR_EXPECTED_INT.createWithContext(reader);
        if (reader.peek() == '~') {
            reader.skip();
            return new WorldCoordinate(true, reader.canRead() && reader.peek() != ' ' ? reader.readInt() : 0);
        }
        return new WorldCoordinate(false, reader.readInt());
    }
}
