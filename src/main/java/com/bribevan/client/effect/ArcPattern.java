package com.bribevan.client.effect;

import java.util.List;
import java.util.random.RandomGenerator;

/**
 * Arc pattern data only (no GL here): strands of segments, turned into ribbon quads by
 * {@link #buildRibbons}. Lifetime and flicker are owned by {@link ArcEffect}.
 */
public final class ArcPattern {

    /**
     * Segment direction × +Z gives the ribbon's side. For a +X segment, (1,0,0) × (0,0,1) =
     * (0,-1,0). A segment parallel to Z gives a zero side and so a zero-width quad.
     */
    private static final ArcVec NORMAL = new ArcVec(0, 0, 1);
    private static final double RIBBON_JITTER_DEG = 15.0;

    /** A single straight piece. Widths are half-widths in blocks; alpha is per-piece. */
    public record Segment(
            ArcVec start, double startWidth,
            ArcVec end, double endWidth,
            double alpha) {
    }

    private final List<List<Segment>> strands;
    private final double length;

    ArcPattern(List<List<Segment>> strands, double length) {
        // Each strand is copied into an unmodifiable list, so later changes to the generator's
        // lists do not reach the pattern. copyOf throws on null segments.
        this.strands = strands.stream().map(List::copyOf).toList();
        this.length = length;
    }

    public double length() {
        return length;
    }

    public List<List<Segment>> strands() {
        return strands;
    }

    public int segmentCount() {
        return strands.stream().mapToInt(List::size).sum();
    }

    /**
     * Emits one quad per segment, joining each segment's start edge to the previous segment's end
     * direction. The side direction is jittered by up to ±15° about X/Y/Z per segment; a strand
     * stops at the first segment starting beyond {@code maxLength}.
     * UVs: v=0 on the positive side, v=1 on the negative side, u=0 at start, u=1 at end.
     */
    public void buildRibbons(double maxLength, RandomGenerator rand, QuadSink sink) {
        for (List<Segment> strand : strands) {
            ArcVec lastDir = null;
            for (Segment s : strand) {
                // The cutoff tests the start only, so the last drawn segment may reach past
                // maxLength.
                if (s.start().x() > maxLength) {
                    break;
                }
                ArcVec dir = s.end().sub(s.start()).cross(NORMAL)
                        .randomRotate(RIBBON_JITTER_DEG, rand).normalize();
                // The first segment has no predecessor, so its start edge uses its own side
                // direction.
                if (lastDir == null) {
                    lastDir = dir;
                }
                // Within a subdivided strand, the previous end width equals this start width, so
                // the corners meet and adjacent quads join without gaps.
                ArcVec p1 = s.start().add(lastDir.scale(s.startWidth()));
                ArcVec p2 = s.start().add(lastDir.scale(-s.startWidth()));
                ArcVec p3 = s.end().add(dir.scale(s.endWidth()));
                ArcVec p4 = s.end().add(dir.scale(-s.endWidth()));
                // Corners go p1, p2, p4, p3 to walk around the quad's edge; p1-p2-p3-p4 order
                // would cross into a bowtie.
                sink.quad((float) s.alpha(),
                        p1.x(), p1.y(), p1.z(), 0f, 0f,
                        p2.x(), p2.y(), p2.z(), 0f, 1f,
                        p4.x(), p4.y(), p4.z(), 1f, 1f,
                        p3.x(), p3.y(), p3.z(), 1f, 0f);
                lastDir = dir;
            }
        }
    }

    /** Receives one quad (alpha + 4 corners × position/UV) per ribbon segment. */
    @FunctionalInterface
    public interface QuadSink {
        void quad(float alpha,
                double x1, double y1, double z1, float u1, float v1,
                double x2, double y2, double z2, float u2, float v2,
                double x3, double y3, double z3, float u3, float v3,
                double x4, double y4, double z4, float u4, float v4);
    }
}
