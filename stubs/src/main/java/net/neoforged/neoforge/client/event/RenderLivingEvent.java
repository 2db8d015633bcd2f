// Stand-in for the host (NeoForge): around drawing a living entity.
package net.neoforged.neoforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class RenderLivingEvent<T extends LivingEntity, M> extends Event {
    private final T entity;
    private final PoseStack poseStack;

    /**
     * Partial tick, buffer source and packed light are dropped in this stub, while NeoForge's
     * event keeps them and returns them from getters.
     */
    protected RenderLivingEvent(T entity, float partialTick, PoseStack poseStack, MultiBufferSource multiBufferSource, int packedLight) {
        this.entity = entity;
        this.poseStack = poseStack;
    }

    public T getEntity() { return entity; }
    public PoseStack getPoseStack() { return poseStack; }

    public static class Pre<T extends LivingEntity, M> extends RenderLivingEvent<T, M> implements ICancellableEvent {
        public Pre(T entity, float partialTick, PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
            super(entity, partialTick, poseStack, buffers, packedLight);
        }
    }

    public static class Post<T extends LivingEntity, M> extends RenderLivingEvent<T, M> {
        public Post(T entity, float partialTick, PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
            super(entity, partialTick, poseStack, buffers, packedLight);
        }
    }
}
