// Stand-in for the host (Minecraft): something that receives command feedback (a player, the server).
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

@FunctionalInterface
public interface CommandSource {
    CommandSource NULL = message -> { };

    void sendSystemMessage(Component message);

    default boolean acceptsSuccess() { return true; }

    default boolean acceptsFailure() { return true; }

    default boolean shouldInformAdmins() { return true; }

    default boolean alwaysAccepts() { return false; }
}
