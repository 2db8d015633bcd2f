// Stand-in for the host (Minecraft): three coordinates, each absolute or relative to the source position.
package net.minecraft.commands.arguments.coordinates;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.phys.Vec3;

public record WorldCoordinates(WorldCoordinate x, WorldCoordinate y, WorldCoordinate z) implements Coordinates {
    public Vec3 getPosition(CommandSourceStack source) {
        Vec3 base = source.getPosition();
        return new Vec3(x.get(base.x), y.get(base.y), z.get(base.z));
    }
}
