// Stand-in for the host (Minecraft): the server's command dispatcher and the helpers to build commands.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.logging.LogUtils;
import net.minecraft.network.chat.Component;
import org.slf4j.Logger;

public class Commands {
    private static final Logger LOGGER = LogUtils.getLogger();
    public static final int LEVEL_OWNERS = 4;

    public enum CommandSelection { ALL, DEDICATED, INTEGRATED }

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /**
     * Registers nothing, so the dispatcher starts empty and only commands added through
     * getDispatcher() exist; Minecraft's constructor takes a command selection and build context
     * and registers every built-in command.
     */
    public Commands() {
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() { return dispatcher; }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) { return LiteralArgumentBuilder.literal(name); }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public void performPrefixedCommand(CommandSourceStack source, String command) {
        command = command.startsWith("/") ? command.substring(1) : command;
        performCommand(dispatcher.parse(command, source), command);
    }

    // Runs a parsed command; syntax errors and crashes go back to the source as failure messages.
    public void performCommand(ParseResults<CommandSourceStack> parse, String command) {
        CommandSourceStack source = parse.getContext().getSource();
        try {
            dispatcher.execute(parse);
        } catch (CommandSyntaxException e) {
            source.sendFailure(e.getRawMessage() instanceof Component c ? c : Component.literal(e.getRawMessage().getString()));
            if (e.getContext() != null) source.sendFailure(Component.literal(e.getContext()));
        } catch (Exception e) {
            LOGGER.error("Command exception: /{}", command, e);
            source.sendFailure(Component.translatable("command.failed"));
        }
    }
}
