// Stand-in for the host (Minecraft): the players on the server.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public void placeNewPlayer(ServerPlayer player) {
        // Minecraft also sets up the connection and sends the world; this stub only adds the
        // player and posts the login event.
        players.add(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    public void remove(ServerPlayer player) {
        if (players.remove(player)) {
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        }
    }

    // Respawn (after death, or leaving the End): a new player in the same level takes the old one's connection and kept data.
    public ServerPlayer respawn(ServerPlayer old, boolean keepAll) {
        ServerPlayer fresh = new ServerPlayer(server, old.serverLevel(), old.getGameProfile(), old.clientInformation());
        fresh.setId(old.getId());
        fresh.connection = old.connection;
        if (old.connection != null) old.connection.player = fresh;
        fresh.restoreFrom(old, keepAll);
        NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(fresh, old, !keepAll));
        old.serverLevel().removePlayerImmediately(old, net.minecraft.world.entity.Entity.RemovalReason.DISCARDED);
        // Keeps the old position here; Minecraft moves the new player to its respawn point.
        fresh.moveTo(old.getX(), old.getY(), old.getZ(), 0, 0);
        fresh.serverLevel().addNewPlayer(fresh);
        players.set(players.indexOf(old), fresh);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(fresh, keepAll));
        return fresh;
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    @Nullable
    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer player : players) {
            if (player.getGameProfile().getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }
}
