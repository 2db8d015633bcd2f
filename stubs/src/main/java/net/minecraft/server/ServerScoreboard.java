// Stand-in for the host (Minecraft): the server's scoreboard.
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.world.scores.PlayerTeam;

public class ServerScoreboard {
    private final MinecraftServer server;

    public ServerScoreboard(MinecraftServer server) {
        this.server = server;
    }

    private final Map<String, PlayerTeam> teams = new LinkedHashMap<>();

    public PlayerTeam addPlayerTeam(String name) {
        PlayerTeam team = new PlayerTeam(name);
        teams.put(name, team);
        return team;
    }

    public void removePlayerTeam(PlayerTeam team) { teams.remove(team.getName()); }

    /**
     * The stub only moves the name between its team sets, whereas the host's server scoreboard
     * also broadcasts the team change to players.
     */
    public boolean addPlayerToTeam(String player, PlayerTeam team) {
        teams.values().forEach(t -> t.getPlayers().remove(player));
        return team.getPlayers().add(player);
    }

    @Nullable
    public PlayerTeam getPlayersTeam(String player) {
        return teams.values().stream().filter(t -> t.getPlayers().contains(player)).findFirst().orElse(null);
    }
}
