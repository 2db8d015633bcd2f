// Stand-in for the host (Minecraft): who runs a command, where, with which permission; keeps the feedback it sends.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import javax.annotation.Nullable;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack implements SharedSuggestionProvider {
    public static final SimpleCommandExceptionType ERROR_NOT_PLAYER = new SimpleCommandExceptionType(Component.translatable("permissions.requires.player"));

    public record Feedback(Component message, boolean failure) {
    }

    private final CommandSource source;
    private final Vec3 worldPosition;
    private final Vec2 rotation;
    private final ServerLevel level;
    private final int permissionLevel;
    private final String textName;
    private final Component displayName;
    private final MinecraftServer server;
    private final Entity entity;
    private final boolean silent;
    /**
     * Only this stub keeps this: each message sent, marked as failure or success.
     */
    private final List<Feedback> feedback;

    public CommandSourceStack(CommandSource source, Vec3 worldPosition, Vec2 rotation, ServerLevel level, int permissionLevel, String textName,
                              Component displayName, MinecraftServer server, @Nullable Entity entity) {
        this(source, worldPosition, rotation, level, permissionLevel, textName, displayName, server, entity, false, new ArrayList<>());
    }

    protected CommandSourceStack(CommandSource source, Vec3 worldPosition, Vec2 rotation, ServerLevel level, int permissionLevel, String textName,
                                 Component displayName, MinecraftServer server, Entity entity, boolean silent, List<Feedback> feedback) {
        this.source = source;
        this.worldPosition = worldPosition;
        this.rotation = rotation;
        this.level = level;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
        this.displayName = displayName;
        this.server = server;
        this.entity = entity;
        this.silent = silent;
        this.feedback = feedback;
    }

    private CommandSourceStack with(CommandSource source, Vec3 pos, Vec2 rot, ServerLevel level, int permission, Entity entity, boolean silent) {
        // Derived stacks share this feedback list, so messages sent through any copy land in one
        // list.
        return new CommandSourceStack(source, pos, rot, level, permission, textName, displayName, server, entity, silent, feedback);
    }

    public CommandSourceStack withPermission(int permission) { return with(source, worldPosition, rotation, level, permission, entity, silent); }

    public CommandSourceStack withSuppressedOutput() { return with(source, worldPosition, rotation, level, permissionLevel, entity, true); }

    public boolean hasPermission(int level) { return permissionLevel >= level; }

    public Vec3 getPosition() { return worldPosition; }

    public ServerLevel getLevel() { return level; }

    public MinecraftServer getServer() { return server; }

    @Nullable
    public Entity getEntity() { return entity; }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer p) return p;
        throw ERROR_NOT_PLAYER.create();
    }

    /**
     * allowLogging is ignored here; in Minecraft it also passes the message on to operators.
     */
    public void sendSuccess(Supplier<Component> message, boolean allowLogging) {
        if (silent || !source.acceptsSuccess()) return;
        Component text = message.get();
        feedback.add(new Feedback(text, false));
        source.sendSystemMessage(text);
    }

    public void sendFailure(Component message) {
        if (silent || !source.acceptsFailure()) return;
        feedback.add(new Feedback(message, true));
        source.sendSystemMessage(message);
    }
}
