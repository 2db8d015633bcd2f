package com.bribevan.client.effect;

import net.minecraft.resources.ResourceLocation;

/**
 * Visual settings of a ray: glow quad, core cylinders, lifetime with blend-in, blend-out and shrink, and wiggle.
 * <p>
 * Glow textures are read from {@code textures/effect/<dir>/} as {@code blend_in}, {@code tile} and {@code blend_out}.png.
 */
public final class RayStyle {
    /**
     * Indexed by glow part: 0 blend_in, 1 tile, 2 blend_out. Must hold at least three entries.
     */
    final ResourceLocation[] glowTextures;
    /** Diameter */
    final double glowWidth;
    /** Offset of the glow start along the ray. */
    final double glowStart;
    /** Extra glow length past the ray end. */
    final double glowEndExtra;
    /** Length of the start and end caps; negative means the glow width. */
    final double glowCap;
    /** ARGB */
    final int glowColor;
    /** 0: constant. 0.5: ±25% */
    final double glowFlicker;
    /**
     * Whether the {@code tile} texture repeats along the ray instead of stretching.
     */
    final boolean repeatTile;

    /**
     * Both radii are scaled by the shrink and wiggle factor; the colors' alpha is scaled by the
     * fade.
     */
    final double outerRadius;
    final int outerColor;
    final double innerRadius;
    final int innerColor;

    /** Ticks before death */
    final int lifeTicks;
    /** The track has grown to full length after X ms. */
    final double blendInMs;
    /**
     * The glow and cylinder alpha fall to 0 over the last blendOutMs of the life.
     */
    final double blendOutMs;
    /**
     * Glow and cylinder width falls to 0 over the last shrinkMs of the life.
     */
    final double shrinkMs;
    /** Maximum relative width increase from wiggling. */
    final double maxWiggle;
    /** Wiggle change per tick. */
    final double wiggleSpeed;
    /**
     * The visual start is the hand rather than the eye.
     */
    final boolean fromHand;

    private RayStyle(Builder b) {
        glowTextures = b.glowTextures;
        glowWidth = b.glowWidth;
        glowStart = b.glowStart;
        glowEndExtra = b.glowEndExtra;
        // A negative cap resolves to the glow width here. For example, glow(0.5) gives caps of
        // 0.5.
        glowCap = b.glowCap < 0.0 ? b.glowWidth : b.glowCap;
        glowColor = b.glowColor;
        glowFlicker = b.glowFlicker;
        repeatTile = b.repeatTile;
        outerRadius = b.outerRadius;
        outerColor = b.outerColor;
        innerRadius = b.innerRadius;
        innerColor = b.innerColor;
        lifeTicks = b.lifeTicks;
        blendInMs = b.blendInMs;
        blendOutMs = b.blendOutMs;
        shrinkMs = b.shrinkMs;
        maxWiggle = b.maxWiggle;
        wiggleSpeed = b.wiggleSpeed;
        fromHand = b.fromHand;
    }

    public int lifeTicks() {
        return lifeTicks;
    }

    /**
     * Canonical: {@code textures/effect/<dir>/{blend_in,tile,blend_out}.png}
     */
    public static ResourceLocation[] glowTextures(String dir) {
        // The order must match the part indices used by renderGlow.
        return new ResourceLocation[] {tex(dir, "blend_in"), tex(dir, "tile"), tex(dir, "blend_out")};
    }

    private static ResourceLocation tex(String dir, String name) {
        return ResourceLocation.fromNamespaceAndPath("bribevan", "textures/effect/" + dir + "/" + name + ".png");
    }

    /**
     * Packs the components into an ARGB int.
     */
    public static int rgba(int r, int g, int b, int a) {
        // Takes r, g, b, a but packs as ARGB. Each part is masked to 8 bits, so 256 becomes 0. For
        // example, rgba(255, 255, 255, 0x3C) is 0x3CFFFFFF.
        return (a & 0xFF) << 24 | (r & 0xFF) << 16 | (g & 0xFF) << 8 | b & 0xFF;
    }

    /**
     * Glow texture directory.
     */
    public static Builder builder(String textureDir) {
        return new Builder(glowTextures(textureDir));
    }

    public static final class Builder {
        private final ResourceLocation[] glowTextures;
        private double glowWidth = 1.0;
        private double glowStart;
        private double glowEndExtra;
        /**
         * Negative: resolved to the glow width in the RayStyle constructor.
         */
        private double glowCap = -1.0;
        private int glowColor = 0xFFFFFFFF;
        /**
         * Zero by default, so the glow does not flicker.
         */
        private double glowFlicker;
        private boolean repeatTile;
        private double outerRadius = 0.1;
        /**
         * Alpha 0x3C is 60/255, about 24%.
         */
        private int outerColor = rgba(255, 255, 255, 0x3C);
        private double innerRadius = 0.05;
        /**
         * Alpha 0xC8 is 200/255, about 78%.
         */
        private int innerColor = rgba(255, 255, 255, 0xC8);
        /**
         * 20 ticks is 1000 ms.
         */
        private int lifeTicks = 20;
        private double blendInMs = 150.0;
        private double blendOutMs = 500.0;
        private double shrinkMs = 500.0;
        /**
         * Both zero by default, so there is no wiggle.
         */
        private double maxWiggle;
        private double wiggleSpeed;
        private boolean fromHand;

        private Builder(ResourceLocation[] glowTextures) {
            this.glowTextures = glowTextures;
        }

        /**
         * Glow width, start offset, extension past the end and cap length (negative: the width).
         */
        public Builder glow(double width, double start, double endExtra, double cap) {
            this.glowWidth = width;
            this.glowStart = start;
            this.glowEndExtra = endExtra;
            this.glowCap = cap;
            return this;
        }

        /**
         * Glow of the given width with no offsets and the default cap length.
         */
        public Builder glow(double width) {
            // A cap of -1 later resolves to this width.
            return glow(width, 0.0, 0.0, -1.0);
        }

        /**
         * Glow color (ARGB) and flicker amount.
         */
        public Builder glowColor(int argb, double flicker) {
            this.glowColor = argb;
            this.glowFlicker = flicker;
            return this;
        }

        /**
         * The u coordinate of the tile repeats along the ray rather than being stretched to the length of the ray.
         */
        public Builder repeatTile(boolean value) {
            this.repeatTile = value;
            return this;
        }

        /**
         * Radii and ARGB colors of the outer and inner cylinders.
         */
        public Builder cylinders(double outerRadius, int outerColor, double innerRadius, int innerColor) {
            this.outerRadius = outerRadius;
            this.outerColor = outerColor;
            this.innerRadius = innerRadius;
            this.innerColor = innerColor;
            return this;
        }

        /**
         * Lifetime in ticks and fade/shrink window.
         */
        public Builder timing(int lifeTicks, double blendInMs, double blendOutMs, double shrinkMs) {
            this.lifeTicks = lifeTicks;
            this.blendInMs = blendInMs;
            this.blendOutMs = blendOutMs;
            this.shrinkMs = shrinkMs;
            return this;
        }

        /**
         * Maximum wiggle and its change per second (ticks are 20/sec).
         */
        public Builder wiggle(double max, double perSecond) {
            this.maxWiggle = max;
            // Stored per tick. For example, 2 per second becomes 0.1 per tick.
            this.wiggleSpeed = perSecond / 20.0;
            return this;
        }

        /**
         * The ray is drawn from the caster's hand rather than from the eyes.
         */
        public Builder fromHand(boolean value) {
            this.fromHand = value;
            return this;
        }

        public RayStyle build() {
            return new RayStyle(this);
        }
    }
}
