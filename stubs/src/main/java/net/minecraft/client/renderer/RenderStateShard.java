// Stand-in for the host (Minecraft): named parts of a render state, which set nothing.
package net.minecraft.client.renderer;

import java.util.OptionalDouble;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;

public abstract class RenderStateShard {
    protected static final RenderStateShard RENDERTYPE_EYES_SHADER = named("rendertype_eyes_shader");
    protected static final RenderStateShard RENDERTYPE_ENTITY_TRANSLUCENT_SHADER = named("rendertype_entity_translucent_shader");
    protected static final RenderStateShard RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER = named("rendertype_entity_translucent_emissive_shader");
    protected static final RenderStateShard RENDERTYPE_LINES_SHADER = named("rendertype_lines_shader");
    protected static final RenderStateShard TRANSLUCENT_TRANSPARENCY = named("translucent_transparency");
    protected static final RenderStateShard LIGHTNING_TRANSPARENCY = named("lightning_transparency");
    protected static final RenderStateShard NO_CULL = named("no_cull");
    protected static final RenderStateShard NO_DEPTH_TEST = named("no_depth_test");
    protected static final RenderStateShard COLOR_WRITE = named("color_write");
    protected static final RenderStateShard LIGHTMAP = named("lightmap");
    protected static final RenderStateShard OVERLAY = named("overlay");
    protected static final RenderStateShard PARTICLES_TARGET = named("particles_target");

    protected final String name;

    /**
     * The setup and clear actions are dropped, so a shard never changes render state; in Minecraft
     * they run around each draw.
     */
    public RenderStateShard(String name, Runnable setupState, Runnable clearState) {
        this.name = name;
    }

    @Override public String toString() { return name; }

    private static RenderStateShard named(String name) { return new RenderStateShard(name, () -> {}, () -> {}) {}; }

    public static class TextureStateShard extends RenderStateShard {
        /**
         * Blur and mipmap are ignored and no texture is bound.
         */
        public TextureStateShard(ResourceLocation texture, boolean blur, boolean mipmap) { super("texture[" + texture + "]", () -> {}, () -> {}); }
    }

    public static class ShaderStateShard extends RenderStateShard {
        public ShaderStateShard(Supplier<ShaderInstance> shader) { super("shader", () -> {}, () -> {}); }
    }

    public static class LineStateShard extends RenderStateShard {
        public LineStateShard(OptionalDouble width) { super("line_width", () -> {}, () -> {}); }
    }
}
