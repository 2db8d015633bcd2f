// Stand-in for the host (NeoForge): the key conflict contexts (in game means no screen is open).
package net.neoforged.neoforge.client.settings;

import net.minecraft.client.Minecraft;

public enum KeyConflictContext implements IKeyConflictContext {
    UNIVERSAL, IN_GAME;

    @Override
    public boolean isActive() {
        return switch (this) {
            case UNIVERSAL -> true;
            case IN_GAME -> Minecraft.getInstance().screen == null;
        };
    }
}
