// Stand-in for the host (NeoForge): a stage of drawing the level, for effects drawn in the world.
package net.neoforged.neoforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.LevelRenderer;
import net.neoforged.bus.api.Event;
import org.joml.Matrix4f;

public class RenderLevelStageEvent extends Event {
    private final Stage stage;
    private final PoseStack poseStack;
    private final Matrix4f modelViewMatrix;
    private final DeltaTracker partialTick;
    private final Camera camera;

    /**
     * The level renderer and projection matrix are dropped in this stub, while NeoForge's event
     * returns them from its own getters.
     */
    public RenderLevelStageEvent(Stage stage, LevelRenderer levelRenderer, PoseStack poseStack, Matrix4f modelViewMatrix,
            Matrix4f projectionMatrix, DeltaTracker partialTick, Camera camera) {
        this.stage = stage;
        this.poseStack = poseStack;
        this.modelViewMatrix = modelViewMatrix;
        this.partialTick = partialTick;
        this.camera = camera;
    }

    public Stage getStage() { return stage; }
    public PoseStack getPoseStack() { return poseStack; }
    public Matrix4f getModelViewMatrix() { return modelViewMatrix; }
    public DeltaTracker getPartialTick() { return partialTick; }
    public Camera getCamera() { return camera; }

    public enum Stage { AFTER_SKY, AFTER_SOLID_BLOCKS, AFTER_ENTITIES, AFTER_BLOCK_ENTITIES, AFTER_PARTICLES, AFTER_WEATHER, AFTER_LEVEL }
}
