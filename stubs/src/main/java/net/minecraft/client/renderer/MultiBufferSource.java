// Stand-in for the host (Minecraft): vertex sinks by render type; what is written to them is dropped.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    class BufferSource implements MultiBufferSource {
        @Override public VertexConsumer getBuffer(RenderType type) { return new BufferBuilder(); }
        public void endBatch() {}
        public void endBatch(RenderType type) {}
    }
}
