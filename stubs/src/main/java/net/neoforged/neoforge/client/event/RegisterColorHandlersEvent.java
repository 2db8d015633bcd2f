// Stand-in for the host (NeoForge): colour handler registration; block colours are kept by block.
package net.neoforged.neoforge.client.event;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.color.block.BlockColor;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public abstract class RegisterColorHandlersEvent extends Event implements IModBusEvent {
    public static class Block extends RegisterColorHandlersEvent {
        public final Map<net.minecraft.world.level.block.Block, BlockColor> colors = new HashMap<>();

        public void register(BlockColor color, net.minecraft.world.level.block.Block... blocks) {
            // Colours only land in this map in this stub, while NeoForge's event hands them to the
            // game's block colour table.
            for (net.minecraft.world.level.block.Block b : blocks) colors.put(b, color);
        }
    }
}
