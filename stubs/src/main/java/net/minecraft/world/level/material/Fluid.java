// Stand-in for the host (Minecraft): a fluid kind (water, lava, the mod's own fluids).
package net.minecraft.world.level.material;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.FluidType;

public abstract class Fluid {
    private FluidState defaultState;

    public FluidState defaultFluidState() {
        if (defaultState == null) defaultState = new FluidState(this, isEmptyFluid() ? 0 : 8, !isEmptyFluid());
        return defaultState;
    }

    boolean isEmptyFluid() {
        return false;
    }

    public boolean isSource(FluidState state) {
        return state.source;
    }

    public boolean isSame(Fluid fluid) {
        return fluid == this;
    }

    public boolean is(TagKey<Fluid> tag) {
        return builtInRegistryHolder().is(tag);
    }

    public Holder.Reference<Fluid> builtInRegistryHolder() {
        return BuiltInRegistries.FLUID.getHolderOrThrow(BuiltInRegistries.FLUID.getResourceKey(this).orElseThrow());
    }

    /**
     * Any fluid that does not override these gets air for both its bucket and its legacy block
     * here, while Minecraft leaves both to each fluid kind.
     */
    public Item getBucket() {
        return Items.AIR;
    }

    public BlockState createLegacyBlock(FluidState state) {
        return Blocks.AIR.defaultBlockState();
    }

    // Vanilla fluids carry no NeoForge type here; fluids of the mod override it.
    public FluidType getFluidType() {
        return null;
    }
}
