// Stand-in for the host (Minecraft): the client instance, holding the client player, level, options and screen.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;
import java.util.function.Function;
import javax.annotation.Nullable;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.sounds.MusicManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.joml.Matrix4f;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    // Set by whoever plays the host: the client player and level, and what the player looks at.
    @Nullable public LocalPlayer player;
    @Nullable public ClientLevel level;
    @Nullable public MultiPlayerGameMode gameMode;
    @Nullable public HitResult hitResult;
    @Nullable public Screen screen;
    public final Options options = new Options();
    public final Font font = new Font();
    public final Gui gui = new Gui();
    public final GameRenderer gameRenderer = new GameRenderer();
    private final LevelRenderer levelRenderer = new LevelRenderer();
    public final ParticleEngine particleEngine = new ParticleEngine();
    private final Window window = new Window(854, 480);
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final SoundManager soundManager = new SoundManager();
    private final MusicManager musicManager = new MusicManager();
    private final TextureManager textureManager = new TextureManager();
    private final ModelManager modelManager = new ModelManager();
    private final ItemRenderer itemRenderer = new ItemRenderer();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private final LanguageManager languageManager = new LanguageManager();
    private final ResourceManager resourceManager = ResourceManager.ofClassPath("assets");
    @Nullable private ClientPacketListener connection;
    private boolean paused;

    private Minecraft() {}

    public static Minecraft getInstance() { return INSTANCE; }

    /**
     * Always false here, because nothing sets paused; vanilla pauses while a pausing screen is
     * open in single player.
     */
    public boolean isPaused() { return paused; }
    public Window getWindow() { return window; }
    public RenderBuffers renderBuffers() { return renderBuffers; }
    public SoundManager getSoundManager() { return soundManager; }
    public MusicManager getMusicManager() { return musicManager; }
    public TextureManager getTextureManager() { return textureManager; }
    public ModelManager getModelManager() { return modelManager; }
    public ItemRenderer getItemRenderer() { return itemRenderer; }
    public BlockRenderDispatcher getBlockRenderer() { return blockRenderer; }
    public LanguageManager getLanguageManager() { return languageManager; }
    public ResourceManager getResourceManager() { return resourceManager; }
    /**
     * Ignores the atlas argument and builds a new sprite for each name, instead of looking it up
     * in a stitched atlas as vanilla does.
     */
    public Function<ResourceLocation, TextureAtlasSprite> getTextureAtlas(ResourceLocation atlas) { return TextureAtlasSprite::new; }
    @Nullable public ClientPacketListener getConnection() { return connection; }
    public void setConnection(@Nullable ClientPacketListener connection) { this.connection = connection; }

    // Opens a screen (null closes): posts ScreenEvent.Opening, tells the old screen it was removed, inits the new one.
    public void setScreen(@Nullable Screen next) {
        // A null screen just closes here; vanilla substitutes a title screen when there is no
        // level, or a death screen when the player is dead.
        if (next != null) {
            ScreenEvent.Opening event = NeoForge.EVENT_BUS.post(new ScreenEvent.Opening(screen, next));
            if (event.isCanceled()) return;
            next = event.getNewScreen();
        }
        Screen old = screen;
        screen = next;
        if (old != null) old.removed();
        if (next != null) next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    // One client tick: the tick events around the open screen's tick and the ticking sounds.
    public void tick() {
        // Nothing else advances: unlike vanilla's tick, no level, player or game mode is ticked
        // between these two events.
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        if (screen != null) screen.tick();
        soundManager.tick();
        particleEngine.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    // One frame: the level stages (when there is a level), then the HUD layers and the screen; returns what was drawn.
    public GuiGraphics render(float partialTick, int mouseX, int mouseY) {
        DeltaTracker delta = DeltaTracker.of(partialTick);
        if (level != null && player != null) {
            gameRenderer.getMainCamera().setup(player, partialTick);
            // Only the stage events are posted for each stage; no terrain, entities or sky are
            // drawn, unlike vanilla's level renderer.
            for (RenderLevelStageEvent.Stage stage : RenderLevelStageEvent.Stage.values()) {
                NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, levelRenderer, new PoseStack(), new Matrix4f(),
                        new Matrix4f(), delta, gameRenderer.getMainCamera()));
            }
        }
        GuiGraphics graphics = new GuiGraphics(this, renderBuffers.bufferSource());
        if (!options.hideGui && player != null) gui.render(graphics, delta);
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics, delta));
        if (screen != null) screen.render(graphics, mouseX, mouseY, partialTick);
        return graphics;
    }
}
