// Stand-in for the host (Minecraft): the registries available while commands are built.
package net.minecraft.commands;

import net.minecraft.core.HolderLookup;

public interface CommandBuildContext extends HolderLookup.Provider {
}
