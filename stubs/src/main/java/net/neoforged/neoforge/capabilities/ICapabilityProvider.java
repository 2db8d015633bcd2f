// Stand-in for the host (NeoForge): gives the capability of an object (block entity, stack, entity) for a context.
package net.neoforged.neoforge.capabilities;

import javax.annotation.Nullable;

@FunctionalInterface
public interface ICapabilityProvider<O, C, T> {
    @Nullable
    T getCapability(O object, C context);
}
