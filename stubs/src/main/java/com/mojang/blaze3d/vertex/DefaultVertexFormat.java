// Stand-in for the host (Minecraft): the vertex formats.
package com.mojang.blaze3d.vertex;

/**
 * Formats here hold only a name, no elements.
 */
public class DefaultVertexFormat {
    public static final VertexFormat NEW_ENTITY = new VertexFormat("new_entity");
    public static final VertexFormat POSITION_COLOR = new VertexFormat("position_color");
    public static final VertexFormat POSITION_COLOR_NORMAL = new VertexFormat("position_color_normal");
    public static final VertexFormat POSITION_TEX_COLOR = new VertexFormat("position_tex_color");
}
