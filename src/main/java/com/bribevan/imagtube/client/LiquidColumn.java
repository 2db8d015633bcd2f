/*
 * Builds a square column of sprite-textured quads, four vertical sides and a flat top, into the
 * caller's VertexConsumer under the current PoseStack entry. Both entry points cut the height into
 * pieces that end on whole-block boundaries, so the sprite repeats once per block vertically.
 * drawTiled also cuts the horizontal span into per-block cells. Every face goes through quad,
 * which assigns the UV corners, and then through vertex, which writes one vertex with a white tint
 * and the given alpha and light. No bottom face is emitted.
 */
package com.bribevan.imagtube.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/**
 * Emits a closed square column of "liquid" (four sides plus a top cap) as quads that sample a sprite.
 */
public final class LiquidColumn {
    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private LiquidColumn() {
    }

    /**
     * Draws the column at local y from {@code bottom} to {@code top}, square extent [{@code min},
     * {@code max}], sampling {@code sprite}. The sides are split into one-block steps so the texture
     * repeats vertically; the square extent is used directly as the horizontal texture range.
     */
    public static void draw(PoseStack ps, VertexConsumer vc, TextureAtlasSprite sprite,
                            float min, float max, float bottom, float top, int alpha, int light) {
        // The last pose carries both the position matrix and the normal matrix that vertex uses.
        PoseStack.Pose pose = ps.last();
        // The square bounds serve both as the x/z coordinates of the faces and as the horizontal
        // texture range passed to getU.
        float texMin = min;
        float texMax = max;

        // Every side piece shares this one U span; only the V span changes per vertical step.
        float u0 = sprite.getU(texMin);
        float u1 = sprite.getU(texMax);

        // Each piece runs from startY to the next whole block or to top, whichever is lower. The
        // 0.0001 margin stops a near-zero sliver when rounding leaves startY just under top. For
        // example, bottom 0.25 and top 2.5 give the pieces 0.25–1.0, 1.0–2.0 and 2.0–2.5.
        for (float startY = bottom; startY < top - 0.0001F; startY = Math.min(top, (float) Math.floor(startY) + 1.0F)) {
            float endY = Math.min(top, (float) Math.floor(startY) + 1.0F);
            // Heights inside the block are flipped into V. For the piece 2.0–2.5, the upper edge
            // gets v0 = getV(0.5) and the lower edge gets v1 = getV(1.0).
            float v0 = sprite.getV(1.0F - (endY - (float) Math.floor(startY)));
            float v1 = sprite.getV(1.0F - (startY - (float) Math.floor(startY)));

            // This draws the face at z = min with normal -z. The next three calls draw the +z, -x
            // and +x faces with the same UVs.
            quad(vc, pose,
                    texMax, startY, texMin,
                    texMin, startY, texMin,
                    texMin, endY, texMin,
                    texMax, endY, texMin,
                    u0, u1, v0, v1,
                    0.0F, 0.0F, -1.0F,
                    alpha, light);
            quad(vc, pose,
                    texMin, startY, texMax,
                    texMax, startY, texMax,
                    texMax, endY, texMax,
                    texMin, endY, texMax,
                    u0, u1, v0, v1,
                    0.0F, 0.0F, 1.0F,
                    alpha, light);
            quad(vc, pose,
                    texMin, startY, texMin,
                    texMin, startY, texMax,
                    texMin, endY, texMax,
                    texMin, endY, texMin,
                    u0, u1, v0, v1,
                    -1.0F, 0.0F, 0.0F,
                    alpha, light);
            quad(vc, pose,
                    texMax, startY, texMax,
                    texMax, startY, texMin,
                    texMax, endY, texMin,
                    texMax, endY, texMax,
                    u0, u1, v0, v1,
                    1.0F, 0.0F, 0.0F,
                    alpha, light);
        }

        // The top cap is drawn once at height top. Its V range follows z from the square bounds,
        // not the piece heights.
        quad(vc, pose,
                texMin, top, texMax,
                texMax, top, texMax,
                texMax, top, texMin,
                texMin, top, texMin,
                u0, u1,
                sprite.getV(texMin), sprite.getV(texMax),
                0.0F, 1.0F, 0.0F,
                alpha, light);
    }

    /**
     * Like {@link #draw}, but splits the sides and the top cap into one-block cells horizontally as well,
     * so the texture repeats per block in x/z instead of being stretched.
     */
    public static void drawTiled(PoseStack ps, VertexConsumer vc, TextureAtlasSprite sprite,
                                  float min, float max, float bottom, float top, int alpha, int light) {
        PoseStack.Pose pose = ps.last();
        float cMin = min;
        float cMax = max;

        for (float y0 = bottom; y0 < top - 0.0001F; y0 = next(y0, top)) {
            float y1 = next(y0, top);
            float v0 = sprite.getV(1.0F - (y1 - (float) Math.floor(y0)));
            float v1 = sprite.getV(1.0F - (y0 - (float) Math.floor(y0)));
            // Because the column is square, each cell's x0..x1 serves as x on the two z faces and
            // as z on the two x faces.
            for (float x0 = cMin; x0 < cMax - 0.0001F; x0 = next(x0, cMax)) {
                float x1 = next(x0, cMax);
                // U is taken relative to the cell's own block. For example, cMin 0.125 and cMax
                // 1.875 give the cell 0.125–1.0 with U 0.125 to 1.0, and the cell 1.0–1.875 with U
                // 0.0 to 0.875.
                float cell = (float) Math.floor(x0);
                float u0 = sprite.getU(x0 - cell);
                float u1 = sprite.getU(x1 - cell);

                quad(vc, pose, x1, y0, cMin, x0, y0, cMin, x0, y1, cMin, x1, y1, cMin, u0, u1, v0, v1, 0.0F, 0.0F, -1.0F, alpha, light);
                quad(vc, pose, x0, y0, cMax, x1, y0, cMax, x1, y1, cMax, x0, y1, cMax, u0, u1, v0, v1, 0.0F, 0.0F, 1.0F, alpha, light);
                quad(vc, pose, cMin, y0, x0, cMin, y0, x1, cMin, y1, x1, cMin, y1, x0, u0, u1, v0, v1, -1.0F, 0.0F, 0.0F, alpha, light);
                quad(vc, pose, cMax, y0, x1, cMax, y0, x0, cMax, y1, x0, cMax, y1, x1, u0, u1, v0, v1, 1.0F, 0.0F, 0.0F, alpha, light);
            }
        }

        // The top cap is a grid over x and z. U comes from the x offset and V from the z offset
        // inside each block.
        for (float x0 = cMin; x0 < cMax - 0.0001F; x0 = next(x0, cMax)) {
            float x1 = next(x0, cMax);
            float cx = (float) Math.floor(x0);
            for (float z0 = cMin; z0 < cMax - 0.0001F; z0 = next(z0, cMax)) {
                float z1 = next(z0, cMax);
                float cz = (float) Math.floor(z0);
                quad(vc, pose,
                        x0, top, z1,
                        x1, top, z1,
                        x1, top, z0,
                        x0, top, z0,
                        sprite.getU(x0 - cx), sprite.getU(x1 - cx),
                        sprite.getV(z0 - cz), sprite.getV(z1 - cz),
                        0.0F, 1.0F, 0.0F,
                        alpha, light);
            }
        }
    }

    /** Next whole-block boundary after {@code value}, capped at {@code limit}. */
    private static float next(float value, float limit) {
        // Value 2.3 with limit 4 gives 3.0. Value 3.0 gives 4.0, because a value already on a
        // boundary advances a whole block. Value 3.6 with limit 3.75 gives 3.75.
        return Math.min(limit, (float) Math.floor(value) + 1.0F);
    }

    /**
     * Corners 0 and 1 form the lower edge and get v1, while corners 2 and 3 get v0. Corners 0 and
     * 3 take u0, and corners 1 and 2 take u1.
     */
    private static void quad(VertexConsumer vc, PoseStack.Pose pose,
                             float x0, float y0, float z0,
                             float x1, float y1, float z1,
                             float x2, float y2, float z2,
                             float x3, float y3, float z3,
                             float u0, float u1, float v0, float v1,
                             float nx, float ny, float nz,
                             int alpha, int light) {
        vertex(vc, pose, x0, y0, z0, u0, v1, nx, ny, nz, alpha, light);
        vertex(vc, pose, x1, y1, z1, u1, v1, nx, ny, nz, alpha, light);
        vertex(vc, pose, x2, y2, z2, u1, v0, nx, ny, nz, alpha, light);
        vertex(vc, pose, x3, y3, z3, u0, v0, nx, ny, nz, alpha, light);
    }

    private static void vertex(VertexConsumer vc, PoseStack.Pose pose,
                               float x, float y, float z,
                               float u, float v,
                               float nx, float ny, float nz,
                               int alpha, int light) {
        // The fixed white tint leaves the sprite colour unchanged apart from alpha. The normal is
        // transformed by the same pose as the position.
        vc.addVertex(pose, x, y, z)
                .setColor(255, 255, 255, alpha)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(pose, nx, ny, nz);
    }
}
