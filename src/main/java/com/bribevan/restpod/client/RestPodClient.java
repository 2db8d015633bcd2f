package com.bribevan.restpod.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.bribevan.restpod.RestPodRegistry;
import com.bribevan.restpod.RestPodSeatEntity;

import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Client wiring for the rest pod: its screen, the invisible seat, and the lying pose of a
 * sleeper riding the seat.
 *
 * While such a player renders, the pose stack is shifted back along the pod and the head yaw
 * and pitch are pinned level with the body; both are restored after the render.
 */
@EventBusSubscriber(modid = "bribevan", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class RestPodClient {
    // Head rotation saved in preRender and restored in postRender.
    private static float savedHead;
    /**
     * There is one set of slots for all entities. This works because each Pre is followed by its
     * own Post before the next entity renders.
     */
    private static float savedHeadO;
    private static float savedPitch;
    private static float savedPitchO;

    private RestPodClient() {}

    @SubscribeEvent
    public static void registerScreens(RegisterMenuScreensEvent event) {
        event.register(RestPodRegistry.MENU.get(), RestPodScreen::new);
    }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(RestPodRegistry.SEAT.get(), NoopRenderer::new);
        // Lowest priority: run after the other render handlers.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, RestPodClient::preRender);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, RestPodClient::postRender);
    }

    /** The facing of the pod a sleeping player lies in, or null if this render is not for one. */
    private static Direction lyingFacing(LivingEntity entity) {
        // Only a sleeping-pose player riding a pod seat matches. Pre and Post must give the same
        // answer, or the pose stack falls out of balance.
        return entity instanceof Player && entity.hasPose(Pose.SLEEPING)
                && entity.getVehicle() instanceof RestPodSeatEntity seat ? seat.facing() : null;
    }

    private static void preRender(RenderLivingEvent.Pre<?, ?> event) {
        LivingEntity entity = event.getEntity();
        Direction facing = lyingFacing(entity);
        if (facing == null) {
            return;
        }
        // Shift back against the facing by the standing eye height, less 0.1.
        float shift = entity.getEyeHeight(Pose.STANDING) - 0.1f;
        PoseStack pose = event.getPoseStack();
        // postRender pops this push.
        pose.pushPose();
        pose.translate(-facing.getStepX() * shift, 0.0f, -facing.getStepZ() * shift);
        savedHead = entity.yHeadRot;
        savedHeadO = entity.yHeadRotO;
        savedPitch = entity.getXRot();
        savedPitchO = entity.xRotO;
        // Pin the head to the body yaw and level the pitch.
        float body = RestPodSeatEntity.bodyYaw(facing);
        entity.yHeadRot = body;
        entity.yHeadRotO = body;
        entity.setXRot(0.0f);
        // The old values are set as well, so partial-tick interpolation gives the same level head.
        entity.xRotO = 0.0f;
    }

    private static void postRender(RenderLivingEvent.Post<?, ?> event) {
        LivingEntity entity = event.getEntity();
        // This uses the same test as preRender, so a pop only follows a push.
        if (lyingFacing(entity) == null) {
            return;
        }
        event.getPoseStack().popPose();
        // Restore exactly what preRender pinned.
        entity.yHeadRot = savedHead;
        entity.yHeadRotO = savedHeadO;
        entity.setXRot(savedPitch);
        entity.xRotO = savedPitchO;
    }
}
