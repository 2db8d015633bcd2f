// Stand-in for the host (Minecraft): the configuration of an ore vein (data only).
package net.minecraft.world.level.levelgen.feature.configurations;

import java.util.List;
import net.minecraft.world.level.block.state.BlockState;

public class OreConfiguration {
    public final List<TargetBlockState> targetStates;
    public final int size;

    public OreConfiguration(List<TargetBlockState> targetStates, int size) {
        this.targetStates = targetStates;
        this.size = size;
    }

    public static class TargetBlockState {
        public final BlockState state;

        public TargetBlockState(BlockState state) { this.state = state; }
    }
}
