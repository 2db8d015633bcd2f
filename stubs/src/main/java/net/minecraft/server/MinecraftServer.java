// Stand-in for the host (Minecraft): the integrated server holding the levels, players and commands.
package net.minecraft.server;

import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;

import javax.annotation.Nullable;

import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final RegistryAccess.Frozen registryAccess;
    private final Commands commands;
    private final RecipeManager recipeManager;
    private final PlayerList playerList = new PlayerList(this);
    private final ServerScoreboard scoreboard = new ServerScoreboard(this);
    private final ResourceManager resourceManager = ResourceManager.ofClassPath("data");
    private final ReloadableServerRegistries.Holder reloadableRegistries = new ReloadableServerRegistries.Holder();
    private boolean pvp = true;
    private final Queue<TickTask> tasks = new ArrayDeque<>();
    private int tickCount;

    public MinecraftServer(RegistryAccess.Frozen registryAccess, Commands commands, RecipeManager recipeManager) {
        this.registryAccess = registryAccess;
        this.commands = commands;
        this.recipeManager = recipeManager;
    }

    public void addLevel(ServerLevel level) {
        levels.put(level.dimension(), level);
    }

    @Nullable
    public ServerLevel getLevel(ResourceKey<Level> key) {
        return levels.get(key);
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Commands getCommands() {
        return commands;
    }

    public RecipeManager getRecipeManager() {
        return recipeManager;
    }

    public RegistryAccess.Frozen registryAccess() {
        return registryAccess;
    }

    public ServerScoreboard getScoreboard() {
        return scoreboard;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public ReloadableServerRegistries.Holder reloadableRegistries() {
        return reloadableRegistries;
    }

    public boolean isPvpAllowed() {
        return pvp;
    }

    public void setPvpAllowed(boolean pvp) {
        this.pvp = pvp;
    }

    public int getTickCount() {
        return tickCount;
    }

    public void tell(TickTask task) {
        tasks.add(task);
    }

    // One server tick: the tick events around every level's tick, then the tasks queued for it.
    public void tickServer() {
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
        for (ServerLevel level : levels.values()) {
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(level));
            level.tick();
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(level));
        }
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
        // Queued tasks run only after the tick, while the head task names a tick below the new
        // count. A task given tick 5 runs at the end of the tick that raises the count to 6. The
        // host instead runs queued tasks between ticks while it has time.
        tickCount++;
        while (!tasks.isEmpty() && tasks.peek().getTick() < tickCount) tasks.poll().run();
    }
}
