/*
 * Builds random lightning-like arcs: a straight trunk from the origin along +X is split again and
 * again. Each split pushes the new midpoint sideways in the Y/Z plane by a random amount that
 * halves every pass. Some splits start a side branch, which is stored as its own strand. The
 * public fields tune the result and are read on each call to generate, so set them first.
 */
package com.bribevan.client.effect;

import java.util.ArrayList;
import java.util.List;
import java.util.random.RandomGenerator;

/**
 * Generates arc patterns by repeatedly subdividing a straight trunk along +X with random
 * midpoint offsets, spawning branches as flat {@link ArcPattern.Segment} lists.
 */
public final class ArcFactory {

    public double width = 0.1;
    public double lengthShrink = 0.7;
    public double alphaShrink = 0.9;
    public double widthShrink = 0.7;
    public int passes = 6;
    public double maxOffset = 1.5;
    public double branchFactor = 0.4;

    private static final double BRANCH_ROTATE_DEG = 10.0;

    /**
     * Each length is drawn uniformly from lengthFrom up to lengthTo, so equal bounds such as 20.0
     * and 20.0 give every pattern the same length.
     */
    public ArcPattern[] generateList(int count, double lengthFrom, double lengthTo,
            RandomGenerator rand) {
        ArcPattern[] result = new ArcPattern[count];
        for (int i = 0; i < count; i++) {
            double len = lengthFrom + (lengthTo - lengthFrom) * rand.nextDouble();
            result[i] = generate(len, rand);
        }
        return result;
    }

    public ArcPattern generate(double length, RandomGenerator rand) {
        List<List<ArcPattern.Segment>> strands = new ArrayList<>();
        List<ArcPattern.Segment> trunk = new ArrayList<>();
        trunk.add(new ArcPattern.Segment(
                ArcVec.ZERO, width,
                new ArcVec(length, 0, 0), width,
                1.0));
        strands.add(trunk);

        double offset = maxOffset;
        for (int pass = 0; pass < passes; pass++) {
            // Branches are only kept on odd passes (1, 3 and 5 of six), yet the branch roll in
            // subdivide still draws random numbers on even passes.
            boolean keepBranches = (pass & 1) == 1;
            for (int j = 0; j < strands.size(); j++) {
                // iterate-while-grow: branches added during this pass are also subdivided
                strands.set(j, subdivide(strands.get(j), offset, keepBranches, strands, rand));
            }
            // With maxOffset 1.5 the offsets per pass run 1.5, 0.75, 0.375 and so on.
            offset /= 2;
        }
        strands.removeIf(List::isEmpty);
        return new ArcPattern(strands, length);
    }

    private List<ArcPattern.Segment> subdivide(List<ArcPattern.Segment> strand, double offset,
            boolean keepBranches, List<List<ArcPattern.Segment>> strands, RandomGenerator rand) {
        List<ArcPattern.Segment> out = new ArrayList<>(strand.size() * 2);
        for (ArcPattern.Segment s : strand) {
            double theta = rand.nextDouble() * Math.PI * 2;
            // The midpoint moves only in Y and Z, by a random radius below offset at a random
            // angle, so x positions never change and each pass doubles a strand's segments: six
            // passes turn the trunk into 64.
            double off = rand.nextDouble() * offset;
            ArcVec base = s.start().midpoint(s.end());
            ArcVec mid = new ArcVec(base.x(),
                    base.y() + off * Math.sin(theta),
                    base.z() + off * Math.cos(theta));
            double midWidth = (s.startWidth() + s.endWidth()) / 2;

            out.add(new ArcPattern.Segment(s.start(), s.startWidth(), mid, midWidth, s.alpha()));
            out.add(new ArcPattern.Segment(mid, midWidth, s.end(), s.endWidth(), s.alpha()));

            if (rand.nextDouble() < branchFactor) {
                // Branch direction: the first half of the split, shrunk and randomly rotated.
                ArcVec dir = mid.sub(s.start())
                        .scale(lengthShrink)
                        .randomRotate(BRANCH_ROTATE_DEG, rand);
                // A branch starts thinner and fainter than its parent segment, for example
                // midWidth 0.1 with widthShrink 0.7 gives a branch width of 0.07.
                double branchWidth = midWidth * widthShrink;
                if (keepBranches) {
                    List<ArcPattern.Segment> branch = new ArrayList<>();
                    branch.add(new ArcPattern.Segment(
                            mid, branchWidth,
                            mid.add(dir), branchWidth,
                            s.alpha() * alphaShrink));
                    strands.add(branch);
                }
            }
        }
        return out;
    }
}
