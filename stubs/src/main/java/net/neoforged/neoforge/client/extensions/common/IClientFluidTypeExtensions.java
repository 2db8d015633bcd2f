// Stand-in for the host (NeoForge): a fluid's client textures, named after the fluid's id.
package net.neoforged.neoforge.client.extensions.common;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;

public interface IClientFluidTypeExtensions {
    ResourceLocation getStillTexture();

    static IClientFluidTypeExtensions of(Fluid fluid) {
        ResourceLocation id = BuiltInRegistries.FLUID.getKey(fluid);
        return () -> ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "block/" + id.getPath() + "_still");
    }
}
