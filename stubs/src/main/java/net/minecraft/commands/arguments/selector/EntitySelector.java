// Stand-in for the host (Minecraft): a parsed entity target (a player name or @s/@p/@a/@e/@r).
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Comparator;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerPlayer;

public class EntitySelector {
    private final String playerName;
    private final char kind;

    // kind is the selector letter, or 0 for a player name.
    public EntitySelector(String playerName, char kind) {
        this.playerName = playerName;
        this.kind = kind;
    }

    public boolean isSelfSelector() { return kind == 's'; }

    public boolean includesEntities() { return kind == 'e' || kind == 's'; }

    public int getMaxResults() { return kind == 'a' || kind == 'e' ? Integer.MAX_VALUE : 1; }

    private List<ServerPlayer> allPlayers(CommandSourceStack source) { return source.getServer().getPlayerList().getPlayers(); }

    public List<ServerPlayer> findPlayers(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> players = allPlayers(source);
        switch (kind) {
            case 0: {
                ServerPlayer p = source.getServer().getPlayerList().getPlayerByName(playerName);
                return p == null ? List.of() : List.of(p);
            }
            case 's': return source.getEntity() instanceof ServerPlayer p ? List.of(p) : List.of();
            case 'p': return players.stream().min(Comparator.comparingDouble(p -> p.position().distanceToSqr(source.getPosition()))).map(List::of).orElse(List.of());
            case 'r': return players.isEmpty() ? List.of() : List.of(players.get(source.getLevel().getRandom().nextInt(players.size())));
            // Serves @a and @e alike, so @e finds only players here; Minecraft's @e also matches
            // other entities.
            default: return List.copyOf(players);
        }
    }

    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        // No permission check is made first; Minecraft rejects selectors from sources below
        // permission level 2.
        List<ServerPlayer> found = findPlayers(source);
        if (found.size() != 1) throw EntityArgument.NO_PLAYERS_FOUND.create();
        return found.get(0);
    }
}
