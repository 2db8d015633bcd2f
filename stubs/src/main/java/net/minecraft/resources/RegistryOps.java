// Stand-in for the host (Minecraft): serialization ops that also carry access to the registries.
package net.minecraft.resources;

import com.mojang.serialization.DelegatingOps;
import com.mojang.serialization.DynamicOps;
import net.minecraft.core.HolderLookup;

public class RegistryOps<T> extends DelegatingOps<T> {
    private final HolderLookup.Provider lookupProvider;

    private RegistryOps(DynamicOps<T> delegate, HolderLookup.Provider lookupProvider) {
        super(delegate);
        this.lookupProvider = lookupProvider;
    }

    public static <T> RegistryOps<T> create(DynamicOps<T> delegate, HolderLookup.Provider lookupProvider) { return new RegistryOps<>(delegate, lookupProvider); }
}
