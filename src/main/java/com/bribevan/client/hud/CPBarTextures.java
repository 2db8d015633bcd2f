package com.bribevan.client.hud;

import com.mojang.blaze3d.platform.NativeImage;
import com.bribevan.BribeVan;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;

/**
 * Textures for the CP bar. Plain layers are loaded through {@link #plain(String)}; derived images
 * are baked into {@link DynamicTexture}s in the {@code bribevan} namespace and cached until
 * {@link #invalidate()} frees them.
 */
final class CPBarTextures {

    /**
     * Dimensions of the CP bar artwork in pixels.
     */
    static final int WIDTH = 964;
    static final int HEIGHT = 147;

    /** Square of {@code cp.png} that gets cut out for the tier icon. */
    private static final int ICON_X = 857;
    private static final int ICON_Y = 43;
    private static final int ICON_SIZE = 65;

    private static final String DIR = "textures/gui/cpbar/";
    /**
     * Keyed by bake name. A failed bake also caches the missing-texture location, so a broken file
     * is not retried until invalidate().
     */
    private static final Map<String, ResourceLocation> CACHE = new HashMap<>();

    private CPBarTextures() {}

    static ResourceLocation plain(String name) {
        // The first call loads and registers the texture. Later calls only look it up.
        return CACHE.computeIfAbsent(name, n -> bake(n, () -> read(DIR + n + ".png")));
    }

    /**
     * {@code front_overload} with its alpha multiplied by {@code mask}'s alpha; pixels outside the
     * mask become fully transparent.
     */
    static ResourceLocation frontOverloadMasked() {
        return CACHE.computeIfAbsent("front_overload_masked", n -> bake(n, () -> {
            NativeImage front = read(DIR + "front_overload.png");
            NativeImage mask;
            try {
                mask = read(DIR + "mask.png");
            } catch (IOException | RuntimeException e) {
                front.close();
                throw e;
            }
            for (int y = 0; y < front.getHeight(); y++) {
                for (int x = 0; x < front.getWidth(); x++) {
                    // Pixels beyond the mask's bounds count as alpha 0, so a smaller mask crops
                    // the front layer. For example, a pixel alpha of 255 under a mask alpha of 128
                    // becomes 128.
                    int maskAlpha = x < mask.getWidth() && y < mask.getHeight() ? alpha(mask.getPixelRGBA(x, y)) : 0;
                    int pixel = front.getPixelRGBA(x, y);
                    front.setPixelRGBA(x, y, withAlpha(pixel, alpha(pixel) * maskAlpha / 255));
                }
            }
            // The mask is only read from. front is handed to the DynamicTexture.
            mask.close();
            return front;
        }));
    }

    /**
     * {@code cp.png} with the icon square made transparent wherever the given overlay, scaled to
     * that square, is opaque.
     */
    static ResourceLocation cpWithHole(ResourceLocation overlay) {
        // Namespace and path go into the key so overlays with the same path in different
        // namespaces get separate textures. For example, bribevan:tier/a.png becomes
        // cp_bribevan_tier_a.png.
        String id = "cp_" + overlay.getNamespace() + "_" + overlay.getPath().replace('/', '_');
        return CACHE.computeIfAbsent(id, n -> bake(n, () -> {
            NativeImage cp = read(DIR + "cp.png");
            NativeImage tier;
            try {
                tier = readFull(overlay);
            } catch (IOException | RuntimeException e) {
                cp.close();
                throw e;
            }
            for (int y = 0; y < ICON_SIZE; y++) {
                for (int x = 0; x < ICON_SIZE; x++) {
                    int dx = ICON_X + x;
                    int dy = ICON_Y + y;
                    // Skips the icon square wherever it runs past a smaller cp.png.
                    if (dx < cp.getWidth() && dy < cp.getHeight()) {
                        // Nearest-neighbour sampling. With a 32-pixel overlay, x=64 reads column
                        // 64*32/65 = 31. The min keeps the index in range.
                        int oa = alpha(tier.getPixelRGBA(Math.min(tier.getWidth() - 1, x * tier.getWidth() / ICON_SIZE),
                                Math.min(tier.getHeight() - 1, y * tier.getHeight() / ICON_SIZE)));
                        // Scale the plate's alpha down by the overlay's alpha.
                        int pixel = cp.getPixelRGBA(dx, dy);
                        // For example, plate alpha 200 with overlay alpha 128 gives 200*127/255 =
                        // 99. Overlay alpha 255 clears the pixel.
                        cp.setPixelRGBA(dx, dy, withAlpha(pixel, alpha(pixel) * (255 - oa) / 255));
                    }
                }
            }
            tier.close();
            return cp;
        }));
    }

    /** Releases every cached texture and clears the cache. */
    static void invalidate() {
        // Each release pairs with the register call in bake().
        TextureManager tm = Minecraft.getInstance().getTextureManager();
        CACHE.values().forEach(id -> {
            if (id != null && !id.equals(MissingTextureAtlasSprite.getLocation())) tm.release(id);
        });
        CACHE.clear();
    }

    @FunctionalInterface
    private interface ImageSource {
        NativeImage load() throws IOException;
    }

    private static ResourceLocation bake(String name, ImageSource source) {
        try {
            DynamicTexture texture = new DynamicTexture(source.load());
            // Linear filtering, no mipmaps.
            texture.setFilter(true, false);
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(
                    "bribevan", "cpbar_baked/"
                            + name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_./-]", "_"));
            Minecraft.getInstance().getTextureManager().register(id, texture);
            return id;
        } catch (IOException | RuntimeException e) {
            // Fall back to the missing texture so the bar still draws.
            BribeVan.LOGGER.error("Could not load CP bar texture '{}'", name, e);
            return MissingTextureAtlasSprite.getLocation();
        }
    }

    private static NativeImage read(String path) throws IOException {
        return readFull(ResourceLocation.fromNamespaceAndPath("bribevan", path));
    }

    private static NativeImage readFull(ResourceLocation location) throws IOException {
        // The stream is closed even if decoding fails. A missing resource throws, and bake() turns
        // that into the fallback.
        try (InputStream in = Minecraft.getInstance().getResourceManager().getResourceOrThrow(location).open()) {
            return NativeImage.read(in);
        }
    }

    // NativeImage pixels are ABGR.
    private static int alpha(int abgr) {
        // The unsigned shift keeps the result in 0..255. A signed shift would go negative for
        // alpha 128 and above.
        return abgr >>> 24;
    }

    private static int withAlpha(int abgr, int alpha) {
        // The clamp stops out-of-range alpha from spilling into the colour bits.
        return (abgr & 0x00FFFFFF) | (Math.clamp(alpha, 0, 255) << 24);
    }
}
