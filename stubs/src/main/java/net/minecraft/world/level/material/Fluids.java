// Stand-in for the host (Minecraft): the vanilla fluids.
package net.minecraft.world.level.material;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class Fluids {
    public static final Fluid EMPTY = register("empty", new Fluid() {
        @Override
        boolean isEmptyFluid() {
            return true;
        }
    });
    public static final FlowingFluid WATER = register("water", new Vanilla(true));
    public static final FlowingFluid LAVA = register("lava", new Vanilla(false));

    private Fluids() {
    }

    private static <T extends Fluid> T register(String name, T fluid) {
        return Registry.register(BuiltInRegistries.FLUID, ResourceLocation.withDefaultNamespace(name), fluid);
    }

    private static final class Vanilla extends FlowingFluid {
        private final boolean water;

        Vanilla(boolean water) {
            this.water = water;
        }

        @Override
        public Item getBucket() {
            // Lava gives air here, where Minecraft gives the lava bucket.
            return water ? Items.WATER_BUCKET : Items.AIR;
        }

        @Override
        public BlockState createLegacyBlock(FluidState state) {
            // The state's amount is ignored and the block's default state is returned, where
            // Minecraft sets the block's level from the fluid state.
            return (water ? Blocks.WATER : Blocks.LAVA).defaultBlockState();
        }
    }
}
