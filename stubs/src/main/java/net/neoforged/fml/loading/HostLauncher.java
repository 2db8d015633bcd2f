// Stand-in for the host (NeoForge loader): loads the mod, starts a server with one level and a player, runs typed commands.
package net.neoforged.fml.loading;

import com.mojang.authlib.GameProfile;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Set;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforge.registries.datamaps.RegisterDataMapTypesEvent;

public final class HostLauncher {
    private static final Pattern MOD_ID = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"");

    public final String modId;
    public final IEventBus modBus = BusBuilder.builder().build();
    public final ModContainer container;
    public final Object mod;
    public final List<Class<?>> classes;
    public final MinecraftServer server;
    public final ServerLevel level;
    public ServerPlayer player;
    public final Minecraft mc = Minecraft.getInstance();
    private final Connection clientConnection = new Connection(PacketFlow.CLIENTBOUND);
    private int chatRead;
    private AbstractContainerMenu shownMenu;
    // The client copies of the player's level's entities, by id.
    private final Map<Integer, Entity> copies = new HashMap<>();

    private HostLauncher() throws Exception {
        URL toml = HostLauncher.class.getClassLoader().getResource("META-INF/neoforge.mods.toml");
        if (toml == null) throw new IllegalStateException("no META-INF/neoforge.mods.toml on the class path");
        String text;
        try (InputStream in = toml.openStream()) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher m = MOD_ID.matcher(text);
        if (!m.find()) throw new IllegalStateException("no modId in neoforge.mods.toml");
        // Only the first modId in the file is taken, so a toml that lists several mods loads just
        // one, unlike FML, which loads each [[mods]] entry.
        modId = m.group(1);
        classes = modClasses(toml);
        container = new ModContainer(modId, modBus);
        Class<?> modClass = classes.stream()
                .filter(c -> c.isAnnotationPresent(Mod.class) && c.getAnnotation(Mod.class).value().equals(modId))
                .findFirst().orElseThrow(() -> new IllegalStateException("no @Mod(\"" + modId + "\") class"));
        // Here the @Mod class needs a public constructor taking exactly (IEventBus, ModContainer),
        // unlike NeoForge, which accepts any mix of IEventBus, ModContainer and Dist parameters,
        // including none.
        mod = modClass.getConstructor(IEventBus.class, ModContainer.class).newInstance(modBus, container);
        for (Class<?> c : classes) {
            EventBusSubscriber sub = c.getAnnotation(EventBusSubscriber.class);
            if (sub != null && (sub.modid().isEmpty() || sub.modid().equals(modId))) {
                (sub.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(c);
            }
        }
        for (Registry<?> registry : List.copyOf(BuiltInRegistries.REGISTRY.stream().toList())) {
            modBus.post(new RegisterEvent(registry.key(), registry));
        }
        RegisterDataMapTypesEvent dataMaps = new RegisterDataMapTypesEvent();
        post(dataMaps);
        post(new RegisterPayloadHandlersEvent());
        post(new RegisterCapabilitiesEvent());
        post(new FMLCommonSetupEvent());
        ModDataLoader.loadAssets();
        startClient();

        Commands commands = new Commands();
        server = new MinecraftServer(RegistryAccess.BUILTIN, commands, new RecipeManager());
        level = new ServerLevel(server, Level.OVERWORLD);
        server.addLevel(level);
        container.loadConfigs();
        ModDataLoader.loadData(server, dataMaps.getTypes());
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher(), Commands.CommandSelection.INTEGRATED,
                null));
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));

        PacketDistributor.setLocalSender(() -> player);
        PacketDistributor.setClientPlayers(sp -> mc.player);
        newPlayer();
    }

    /** Logs the current player out (if any) and a new one in, with fresh data: as a new player joining. */
    public ServerPlayer newPlayer() {
        if (player != null) {
            NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(mc.player));
            mc.setScreen(null);
            server.getPlayerList().remove(player);
            player.discard();
            mc.player.discard();
            shownMenu = null;
        }
        GameProfile profile = new GameProfile(UUID.randomUUID(), "Player");
        CommonListenerCookie cookie = CommonListenerCookie.createInitial(profile, false);
        player = new ServerPlayer(server, level, profile, cookie.clientInformation());
        player.connection = new ServerGamePacketListenerImpl(server, new Connection(PacketFlow.SERVERBOUND), player, cookie);
        // The integrated server's owner, with cheats on.
        player.setPermissionLevel(Commands.LEVEL_OWNERS);
        player.moveTo(0.5, 64, 0.5, 0, 0);
        level.addNewPlayer(player);
        if (mc.level == null) {
            mc.level = new ClientLevel(Level.OVERWORLD, server.registryAccess(), server.getRecipeManager());
            mc.gameMode = new MultiPlayerGameMode() {
                // A menu click reaches the server player's menu as well, as the host sends it there.
                @Override
                public void handleInventoryButtonClick(int containerId, int buttonId) {
                    super.handleInventoryButtonClick(containerId, buttonId);
                    if (player.containerMenu.containerId == containerId) player.containerMenu.clickMenuButton(player, buttonId);
                }

                // So does a slot click, as the host's container-click packet carries it.
                @Override
                public void handleInventoryMouseClick(int containerId, int slotId, int button, ClickType type, Player clicker) {
                    super.handleInventoryMouseClick(containerId, slotId, button, type, clicker);
                    if (player.containerMenu.containerId == containerId) player.containerMenu.clicked(slotId, button, type, player);
                }
            };
            mc.setConnection(new ClientPacketListener(Set.of(Level.OVERWORLD)));
        }
        mc.player = new LocalPlayer(mc.level, profile);
        // The client's copy of the player carries the server entity's id, as the login packet gives it.
        mc.player.setId(player.getId());
        mc.player.moveTo(player.getX(), player.getY(), player.getZ(), 0, 0);
        mc.level.addFreshEntity(mc.player);
        player.inventoryMenu.setSynchronizer(mirror(mc.player.inventoryMenu));
        chatRead = 0;
        server.getPlayerList().placeNewPlayer(player);
        return player;
    }

    /** The client side's registration events, as the host posts them on a client. */
    private void startClient() {
        post(new RegisterKeyMappingsEvent(mc.options));
        post(new RegisterMenuScreensEvent());
        post(new RegisterGuiLayersEvent(mc.gui.layers));
        post(new EntityRenderersEvent.RegisterRenderers());
        post(new ModelEvent.RegisterAdditional());
        post(new RegisterColorHandlersEvent.Block());
        post(new RegisterParticleProvidersEvent(mc.particleEngine));
        RegisterClientReloadListenersEvent reload = new RegisterClientReloadListenersEvent();
        post(reload);
        reload.listeners.forEach(l -> l.onResourceManagerReload(mc.getResourceManager()));
        post(new FMLClientSetupEvent());
    }

    /** Sends block changes; opens the client screen of a menu the server opened, and closes the server menu when that screen goes. */
    public void syncClient() {
        sendBlockChanges();
        AbstractContainerMenu open = player.containerMenu;
        if (open != player.inventoryMenu && open != shownMenu) {
            shownMenu = open;
            RegistryFriendlyByteBuf data = player.openMenuData == null ? null
                    : new RegistryFriendlyByteBuf(player.openMenuData.copy(), server.registryAccess());
            MenuScreens.create(open.getType(), mc, open.containerId, player.openMenuTitle, data);
            if (mc.player.containerMenu != mc.player.inventoryMenu) open.setSynchronizer(mirror(mc.player.containerMenu));
        } else if (open == player.inventoryMenu && shownMenu != null) {
            shownMenu = null;
            if (mc.screen instanceof AbstractContainerScreen<?>) mc.setScreen(null);
        } else if (shownMenu != null && !(mc.screen instanceof AbstractContainerScreen<?>)) {
            shownMenu = null;
            player.closeContainer();
        }
    }

    // The host's chunk updates: block changes of the player's level reach the client level; a block entity new there
    // loads the server's update tag, one already there the update packet that sendBlockUpdated sends.
    private void sendBlockChanges() {
        for (BlockPos pos : level.takeChangedBlocks()) {
            BlockEntity before = mc.level.getBlockEntity(pos);
            mc.level.setBlock(pos, level.getBlockState(pos), 19);
            BlockEntity server = level.getBlockEntity(pos), client = mc.level.getBlockEntity(pos);
            if (server == null || client == null) continue;
            if (client != before) client.handleUpdateTag(server.getUpdateTag(level.registryAccess()), mc.level.registryAccess());
            else if (server.getUpdatePacket() instanceof ClientboundBlockEntityDataPacket data) {
                client.onDataPacket(clientConnection, data, mc.level.registryAccess());
            }
        }
    }

    // The host's entity tracking: an entity new in the player's level gets a client copy of its type, id, position,
    // rotation, motion and synched data; each tick a copy takes what changed and rides its entity's vehicle's copy (the
    // server player's copy is mc.player, which only rides); a copy goes when its entity does. Other players get none.
    private void sendEntities() {
        Set<Integer> present = new HashSet<>();
        List<Entity> sent = new ArrayList<>();
        for (Entity e : player.serverLevel().getAllEntities()) {
            if (e.isRemoved() || e instanceof ServerPlayer && e != player) continue;
            present.add(e.getId());
            sent.add(e);
            if (e == player) continue;
            Entity copy = copies.get(e.getId());
            if (copy == null) {
                copy = e.getType().create(mc.level);
                if (copy == null) continue;
                copy.setId(e.getId());
                copy.getEntityData().assignValues(e.getEntityData().packAll());
                copy.moveTo(e.getX(), e.getY(), e.getZ(), e.getYRot(), e.getXRot());
                copies.put(e.getId(), copy);
                mc.level.addFreshEntity(copy);
            } else {
                copy.getEntityData().assignValues(e.getEntityData().packDirty());
                copy.lerpTo(e.getX(), e.getY(), e.getZ(), e.getYRot(), e.getXRot(), 3);
            }
            copy.setDeltaMovement(e.getDeltaMovement());
        }
        for (Entity e : sent) {
            Entity copy = e == player ? mc.player : copies.get(e.getId());
            Entity vehicle = e.getVehicle() == null ? null : e.getVehicle() == player ? mc.player : copies.get(e.getVehicle().getId());
            if (copy == null || copy.getVehicle() == vehicle) continue;
            if (vehicle == null) copy.stopRiding();
            else copy.startRiding(vehicle, true);
        }
        copies.keySet().removeIf(id -> {
            if (present.contains(id)) return false;
            mc.level.removeEntity(id, Entity.RemovalReason.DISCARDED);
            return true;
        });
    }

    // The host's menu sync: copies of the server menu's slots, and its ints, as they change, reach the client menu.
    private static net.minecraft.world.inventory.ContainerSynchronizer mirror(AbstractContainerMenu client) {
        return new net.minecraft.world.inventory.ContainerSynchronizer() {
            public void sendInitialData(AbstractContainerMenu m, net.minecraft.core.NonNullList<net.minecraft.world.item.ItemStack> items,
                    net.minecraft.world.item.ItemStack carried, int[] data) {
                for (int i = 0; i < items.size(); i++) client.setItem(i, 0, items.get(i).copy());
                for (int i = 0; i < data.length; i++) client.setData(i, data[i]);
            }
            public void sendSlotChange(AbstractContainerMenu m, int slot, net.minecraft.world.item.ItemStack stack) { client.setItem(slot, 0, stack.copy()); }
            // An empty body: the carried stack is never copied to the client menu, unlike the
            // game, whose server sends carried-item changes to the client.
            public void sendCarriedChange(AbstractContainerMenu m, net.minecraft.world.item.ItemStack stack) {}
            public void sendDataChange(AbstractContainerMenu m, int id, int value) { client.setData(id, value); }
        };
    }

    private void post(Event event) {
        modBus.post(event);
    }

    /** Starts the mod in this process; tests call this. */
    public static HostLauncher start() throws Exception {
        return new HostLauncher();
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            // In this stub the server and the client tick one after the other on the calling
            // thread, unlike the game, whose integrated server runs on a thread of its own.
            server.tickServer();
            sendBlockChanges();
            sendEntities();
            PacketDistributor.flushToClients();
            mc.tick();
            PacketDistributor.flushToClients();
            syncClient();
            player.inventoryMenu.broadcastChanges();
            if (player.containerMenu != player.inventoryMenu) player.containerMenu.broadcastChanges();
        }
    }

    /** Runs one typed command as the player; returns what the command and the chat said. */
    public List<String> run(String command) {
        CommandSourceStack source = player.createCommandSourceStack();
        server.getCommands().performPrefixedCommand(source, command);
        syncClient();
        // The player is the source, so its feedback arrives as chat.
        return newChat();
    }

    /** Chat and action-bar messages the player got since the last call. */
    public List<String> newChat() {
        List<Component> all = player.receivedMessages;
        List<String> out = all.subList(Math.min(chatRead, all.size()), all.size()).stream()
                .map(Component::getString).toList();
        chatRead = all.size();
        return out;
    }

    private static List<Class<?>> modClasses(URL toml) throws IOException {
        List<String> names = new ArrayList<>();
        String url = toml.toString();
        if (url.startsWith("jar:")) {
            try (JarFile jar = ((JarURLConnection) toml.openConnection()).getJarFile()) {
                jar.stream().map(e -> e.getName()).filter(n -> n.endsWith(".class"))
                        .forEach(n -> names.add(n.substring(0, n.length() - 6).replace('/', '.')));
            }
        } else {
            Path root = Path.of(URI.create(url)).getParent().getParent();
            try (Stream<Path> files = Files.walk(root)) {
                files.filter(p -> p.toString().endsWith(".class")).forEach(p -> {
                    String n = root.relativize(p).toString();
                    names.add(n.substring(0, n.length() - 6).replace(File.separatorChar, '.'));
                });
            }
        }
        List<Class<?>> out = new ArrayList<>();
        ClassLoader loader = HostLauncher.class.getClassLoader();
        for (String name : names) {
            try {
                out.add(Class.forName(name, false, loader));
            } catch (ClassNotFoundException | LinkageError e) {
                // A class of the other side (or of an optional mod) that this host lacks.
            }
        }
        return out;
    }

    public static void main(String[] args) throws Exception {
        HostLauncher host = start();
        System.out.println("Loaded " + host.modId + "; type commands (e.g. /" + host.modId + " info Player), or stop.");
        Object lock = new Object();
        Thread ticker = new Thread(() -> {
            while (true) {
                synchronized (lock) {
                    host.tick(1);
                    host.newChat().forEach(System.out::println);
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        ticker.setDaemon(true);
        ticker.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.strip();
            if (line.isEmpty()) continue;
            if (line.equals("stop")) break;
            synchronized (lock) {
                host.run(line).forEach(System.out::println);
            }
        }
        ticker.interrupt();
    }
}
