// Stand-in for the host (Minecraft): the server side of a player (level, connection, game mode, menus).
package net.minecraft.server.level;

import java.util.OptionalInt;
import java.util.Set;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import com.mojang.authlib.GameProfile;
import io.netty.buffer.Unpooled;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.DimensionTransition;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    public final ServerPlayerGameMode gameMode;
    private final ClientInformation clientInformation;
    private int containerCounter;
    /**
     * Starts at 0 and changes only through setPermissionLevel, whereas the host reads it from the
     * server's operator list.
     */
    private int permissionLevel;
    private boolean disconnected;
    // The extra data written for the menu opened last (read by the client side to build its copy).
    @Nullable public RegistryFriendlyByteBuf openMenuData;
    @Nullable public Component openMenuTitle;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, ClientInformation clientInformation) {
        super(level, BlockPos.ZERO, 0.0F, profile);
        this.server = server;
        this.clientInformation = clientInformation;
        this.gameMode = new ServerPlayerGameMode(this);
    }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }
    @Override public MinecraftServer getServer() { return server; }
    public ClientInformation clientInformation() { return clientInformation; }
    public boolean hasDisconnected() { return disconnected; }

    @Override public boolean isSpectator() { return gameMode.getGameModeForPlayer() == GameType.SPECTATOR; }
    @Override public boolean isCreative() { return gameMode.getGameModeForPlayer() == GameType.CREATIVE; }
    public boolean setGameMode(GameType mode) {
        if (!gameMode.changeGameModeForPlayer(mode)) return false;
        if (mode == GameType.SPECTATOR) stopRiding();
        return true;
    }

    @Override public int getPermissionLevel() { return permissionLevel; }
    public void setPermissionLevel(int level) { permissionLevel = level; }
    @Override public boolean hasPermissions(int level) { return permissionLevel >= level; }
    /**
     * Only the server's PvP switch counts here; the host also asks the parent class, which refuses
     * harm between teammates without friendly fire.
     */
    @Override public boolean canHarmPlayer(Player other) { return server.isPvpAllowed(); }

    public int nextContainerCounter() {
        containerCounter = containerCounter % 100 + 1;
        return containerCounter;
    }
    @Override
    public OptionalInt openMenu(@Nullable MenuProvider provider) { return openMenu(provider, (Consumer<RegistryFriendlyByteBuf>) null); }
    @Override
    public OptionalInt openMenu(@Nullable MenuProvider provider, @Nullable Consumer<RegistryFriendlyByteBuf> extraData) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != inventoryMenu) closeContainer();
        int id = nextContainerCounter();
        AbstractContainerMenu menu = provider.createMenu(id, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        // Where the host sends an open screen packet, the stub keeps the extra data and title in
        // public fields, replacing the previous menu's.
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), server.registryAccess());
        if (extraData != null) extraData.accept(buf);
        openMenuData = buf;
        openMenuTitle = provider.getDisplayName();
        containerMenu = menu;
        return OptionalInt.of(id);
    }

    @Override
    public void sendSystemMessage(Component message) { sendSystemMessage(message, false); }
    public void sendSystemMessage(Component message, boolean overlay) { displayClientMessage(message, overlay); }
    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        super.displayClientMessage(message, actionBar);
        if (connection != null) connection.send(new ClientboundSystemChatPacket(message, actionBar));
    }

    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        teleportTo(level, x, y, z, Set.of(), yRot, xRot);
    }
    @Override
    public void teleportTo(double x, double y, double z) {
        if (connection != null) connection.teleport(x, y, z, getYRot(), getXRot());
        else moveTo(x, y, z);
    }

    @Override
    @Nullable
    public Entity changeDimension(DimensionTransition transition) {
        if (isRemoved()) return null;
        ServerLevel to = transition.newLevel();
        ServerLevel from = serverLevel();
        if (to != from) {
            ResourceKey<Level> fromKey = from.dimension();
            from.removePlayerImmediately(this, RemovalReason.CHANGED_DIMENSION);
            unsetRemoved();
            setLevel(to);
            gameMode.setLevel(to);
            to.addDuringTeleport(this);
            moveTo(transition.pos().x, transition.pos().y, transition.pos().z, transition.yRot(), transition.xRot());
            setDeltaMovement(transition.speed());
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this, fromKey, to.dimension()));
        } else {
            if (connection != null) connection.teleport(transition.pos().x, transition.pos().y, transition.pos().z, transition.yRot(), transition.xRot());
            else moveTo(transition.pos().x, transition.pos().y, transition.pos().z, transition.yRot(), transition.xRot());
            setDeltaMovement(transition.speed());
        }
        return this;
    }

    public void restoreFrom(ServerPlayer old, boolean keepEverything) {
        gameMode.changeGameModeForPlayer(old.gameMode.getGameModeForPlayer());
        permissionLevel = old.permissionLevel;
        // Without keepEverything the inventory is not copied, while the host also copies it under
        // the keep inventory rule.
        if (keepEverything) {
            getInventory().replaceWith(old.getInventory());
            setHealth(old.getHealth());
        }
        for (int i = 0; i < old.getEnderChestInventory().getContainerSize(); i++) getEnderChestInventory().setItem(i, old.getEnderChestInventory().getItem(i));
        copyAttachmentsFrom(old, !keepEverything);
        getTags().addAll(old.getTags());
        // Merges the whole persistent tag, whereas NeoForge copies only its player-persisted
        // sub-tag.
        getPersistentData().merge(old.getPersistentData());
    }
}
