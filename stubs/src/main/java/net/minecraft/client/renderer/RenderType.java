// Stand-in for the host (Minecraft): render types, which draw nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.ResourceLocation;

public abstract class RenderType extends RenderStateShard {
    private static final RenderType GUI = plain("gui", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS);
    private static final RenderType LIGHTNING = plain("lightning", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS);
    private static final RenderType LINES = plain("lines", DefaultVertexFormat.POSITION_COLOR_NORMAL, VertexFormat.Mode.LINES);

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling,
            boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        super(name, setupState, clearState);
    }

    public static RenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
            boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        // Format, mode, buffer size and composite state are all dropped; only the name survives,
        // as the toString result.
        return new RenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, () -> {}, () -> {}) {};
    }

    private static RenderType plain(String name, VertexFormat format, VertexFormat.Mode mode) {
        return create(name, format, mode, 256, false, false, CompositeState.builder().createCompositeState(false));
    }

    public static RenderType gui() { return GUI; }
    public static RenderType lightning() { return LIGHTNING; }
    public static RenderType lines() { return LINES; }
    /**
     * These three make a new render type on every call, unlike Minecraft, which gives back the
     * same one for the same texture.
     */
    public static RenderType entityCutout(ResourceLocation texture) { return plain("entity_cutout[" + texture + "]", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS); }
    public static RenderType entityCutoutNoCull(ResourceLocation texture) { return plain("entity_cutout_no_cull[" + texture + "]", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS); }
    public static RenderType entityTranslucentCull(ResourceLocation texture) { return plain("entity_translucent_cull[" + texture + "]", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS); }

    // The shards a render type is built from (kept only by name).
    public static final class CompositeState {
        private final List<RenderStateShard> shards;

        private CompositeState(List<RenderStateShard> shards) { this.shards = shards; }
        public static Builder builder() { return new Builder(); }

        public static class Builder {
            private final List<RenderStateShard> shards = new ArrayList<>();

            private Builder add(RenderStateShard shard) { shards.add(shard); return this; }
            public Builder setShaderState(RenderStateShard s) { return add(s); }
            public Builder setTextureState(RenderStateShard s) { return add(s); }
            public Builder setTransparencyState(RenderStateShard s) { return add(s); }
            public Builder setDepthTestState(RenderStateShard s) { return add(s); }
            public Builder setCullState(RenderStateShard s) { return add(s); }
            public Builder setLightmapState(RenderStateShard s) { return add(s); }
            public Builder setOverlayState(RenderStateShard s) { return add(s); }
            public Builder setLineState(RenderStateShard s) { return add(s); }
            public Builder setWriteMaskState(RenderStateShard s) { return add(s); }
            public Builder setOutputState(RenderStateShard s) { return add(s); }
            /**
             * The outline flag is ignored.
             */
            public CompositeState createCompositeState(boolean outline) { return new CompositeState(List.copyOf(shards)); }
        }
    }
}
