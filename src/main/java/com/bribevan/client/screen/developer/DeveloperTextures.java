package com.bribevan.client.screen.developer;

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
 * 開発 UI が使うテクスチャの解決と用意。
 *
 * <p>{@link #linear} / {@link #grayscale} は元画像を読み込み、線形補間を有効にした
 * 動的テクスチャとして {@code developer_baked/} 配下に登録し直す。結果はキャッシュされ、
 * {@link #invalidate} で捨てられる。</p>
 */
public final class DeveloperTextures {

    /** Cache key → live texture location. The textures are registered with the TextureManager. */
    private static final Map<String, ResourceLocation> CACHE = new HashMap<>();

    private DeveloperTextures() {
    }

    /** {@code textures/gui/developer/<name>.png} にあるテクスチャの線形補間版。 */
    public static ResourceLocation gui(String name) {
        return linear(path(name));
    }

    /** 開発 UI テクスチャへのパス。{@code name} は拡張子なしのファイル名。 */
    public static ResourceLocation path(String name) {
        return ResourceLocation.fromNamespaceAndPath("bribevan",
                "textures/gui/developer/" + name + ".png");
    }

    /** 線形補間を有効にしたテクスチャを返す。 */
    public static ResourceLocation linear(ResourceLocation source) {
        // The prefix keeps linear and grayscale copies of the same source under separate keys.
        return CACHE.computeIfAbsent("linear/" + key(source), k -> bake(k, source, false));
    }

    /** 白黒化し、線形補間を有効にしたテクスチャを返す。 */
    public static ResourceLocation grayscale(ResourceLocation source) {
        return CACHE.computeIfAbsent("gray/" + key(source), k -> bake(k, source, true));
    }

    /** キャッシュ済みのテクスチャを解放し、キャッシュを空にする。 */
    public static void invalidate() {
        TextureManager manager = Minecraft.getInstance().getTextureManager();
        for (ResourceLocation baked : CACHE.values()) {
            // Textures are released from the manager before their entries are dropped, so none
            // stay registered without a cache entry.
            // The shared missing texture is not registered here, so it is left in place.
            if (!baked.equals(MissingTextureAtlasSprite.getLocation())) {
                manager.release(baked);
            }
        }
        CACHE.clear();
    }

    private static String key(ResourceLocation source) {
        // Lowercased, and any character outside a-z, 0-9, _, ., / and - becomes "_", to fit
        // resource path rules. Example: "bribevan/textures/Skill Back.png" becomes
        // "bribevan/textures/skill_back.png".
        return (source.getNamespace() + "/" + source.getPath())
                .toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_./-]", "_");
    }

    private static ResourceLocation bake(String key, ResourceLocation source, boolean grayscale) {
        try {
            NativeImage image;
            // Only the stream is closed here. The image lives on inside the DynamicTexture.
            try (InputStream in = Minecraft.getInstance().getResourceManager()
                    .getResourceOrThrow(source).open()) {
                image = NativeImage.read(in);
            }
            if (grayscale) {
                toGrayscale(image);
            }
            DynamicTexture texture = new DynamicTexture(image);
            // Turns on linear filtering without mipmaps.
            texture.setFilter(true, false);
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath("bribevan",
                    "developer_baked/" + key);
            Minecraft.getInstance().getTextureManager().register(id, texture);
            return id;
        } catch (IOException | RuntimeException e) {
            // A missing texture must not take down the screen, but it must not vanish
            // silently either.
            BribeVan.LOGGER.error("Could not load developer texture '{}'", source, e);
            // This location is cached like a success, so a failed load is not retried or logged
            // again until invalidate().
            return MissingTextureAtlasSprite.getLocation();
        }
    }

    private static void toGrayscale(NativeImage image) {
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                // The packed value has red in the lowest byte and alpha in the highest.
                int abgr = image.getPixelRGBA(x, y);
                int r = abgr & 0xFF;
                int g = (abgr >> 8) & 0xFF;
                int b = (abgr >> 16) & 0xFF;
                // Luma weights that sum to 1. Pure red (255, 0, 0) gives 76. min guards float
                // rounding past 255.
                int l = Math.min(255, Math.round(0.299F * r + 0.587F * g + 0.114F * b));
                // Alpha is kept, and all three colour channels are set to the luma.
                image.setPixelRGBA(x, y, (abgr & 0xFF000000) | (l << 16) | (l << 8) | l);
            }
        }
    }
}
