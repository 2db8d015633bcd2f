/*
 * Holds tuned ArcFactory presets and, for most of them, a set of patterns built once on first
 * request. Each getter returns a shared array from a holder class whose static field the JVM
 * initializes only when that holder is first used, so presets never drawn cost nothing. Each set
 * is seeded from a fresh Random, so the shapes differ from run to run.
 */
package com.bribevan.client.effect;

import java.util.Random;

/**
 * Preset arc factories and their lazily generated pattern sets.
 */
public final class ArcPatterns {

    public static final int COUNT = 20;

    /** weakArc pattern length. */
    public static final double LENGTH = 20.0;

    /** thinContinuousArc pattern length. */
    public static final double THIN_CONTINUOUS_LENGTH = 30.0;

    private ArcPatterns() {}

    // ---------- weakArc ----------

    public static ArcPattern[] weakArc() {
        return WeakHolder.PATTERNS;
    }

    /**
     * Six passes split the 20-block trunk into 64 segments, with midpoint offsets of 1.1, 0.55,
     * 0.275 and so on, while 0.15 keeps branching sparse.
     */
    public static ArcFactory weakArcFactory() {
        ArcFactory fac = new ArcFactory();
        fac.passes = 6;
        fac.branchFactor = 0.15;
        fac.maxOffset = 1.1;
        return fac;
    }

    // ---------- chargingArc ----------

    public static ArcPattern[] chargingArc() {
        return ChargingHolder.PATTERNS;
    }

    /**
     * Five passes give 32 trunk segments, and width 0.1 matches the ArcFactory default.
     */
    public static ArcFactory chargingArcFactory() {
        ArcFactory fac = new ArcFactory();
        fac.passes = 5;
        fac.branchFactor = 0.3;
        fac.maxOffset = 1.2;
        fac.width = 0.1;
        return fac;
    }

    // ---------- surround ----------

    public static ArcPattern[] surroundNormal() {
        return SurroundNormalHolder.PATTERNS;
    }

    public static ArcPattern[] surroundThin() {
        return SurroundThinHolder.PATTERNS;
    }

    public static ArcPattern[] surroundBold() {
        return SurroundBoldHolder.PATTERNS;
    }

    public static ArcFactory surroundBoldFactory() {
        // Starts from the surround preset at width 0.35, so widthShrink 0.9 and three passes stay,
        // and only the jitter and branch chance are raised.
        ArcFactory fac = surroundFactory(0.35);
        fac.maxOffset = 1.2;
        fac.branchFactor = 0.45;
        return fac;
    }

    /** Short, heavily branched arcs of the given width. */
    public static ArcFactory surroundFactory(double width) {
        ArcFactory fac = new ArcFactory();
        fac.widthShrink = 0.9;         // branches keep most of their width
        fac.maxOffset = 0.8;
        // With three passes, branches are kept only in the middle pass, and offsets run 0.8, 0.4
        // and 0.2.
        fac.passes = 3;
        fac.width = width;
        fac.branchFactor = 0.7;        // heavy branching
        return fac;
    }

    // ---------- strongArc ----------

    public static ArcPattern[] strongArc() {
        return StrongHolder.PATTERNS;
    }

    /**
     * Width 0.3 makes this trunk three times the default width.
     */
    public static ArcFactory strongArcFactory() {
        ArcFactory fac = new ArcFactory();
        fac.passes = 5;
        fac.branchFactor = 0.3;
        fac.width = 0.3;
        fac.maxOffset = 1.4;
        return fac;
    }

    // ---------- aoeArc ----------

    public static ArcPattern[] aoeArc() {
        return AoeHolder.PATTERNS;
    }

    public static ArcFactory aoeArcFactory() {
        ArcFactory fac = new ArcFactory();
        fac.passes = 5;
        fac.branchFactor = 0.28;
        fac.width = 0.13;
        fac.maxOffset = 1.2;
        return fac;
    }

    // ---------- thinContinuousArc ----------

    public static ArcPattern[] thinContinuousArc() {
        return ThinContinuousHolder.PATTERNS;
    }

    /**
     * Narrowest preset at width 0.08, used for the 30-block set built by ThinContinuousHolder.
     */
    public static ArcFactory thinContinuousArcFactory() {
        ArcFactory fac = new ArcFactory();
        fac.passes = 5;
        fac.branchFactor = 0.2;
        fac.width = 0.08;
        fac.maxOffset = 1.2;
        return fac;
    }

    // ---------- init-on-demand holders (patterns are generated on first use) ----------

    private static final class WeakHolder {
        static final ArcPattern[] PATTERNS = ArcPatterns.weakArcFactory().generateList(20, 20.0, 20.0, new Random());
    }

    private static final class ChargingHolder {
        static final ArcPattern[] PATTERNS =
                ArcPatterns.chargingArcFactory().generateList(20, 20.0, 20.0, new Random());
    }

    /**
     * Ten patterns each: normal lengths fall in 3.0 to 4.0 blocks, bold in 3.5 to 4.5 and thin in
     * 1.5 to 2.0, far shorter than the 20- and 30-block sets.
     */
    private static final class SurroundNormalHolder {
        static final ArcPattern[] PATTERNS = ArcPatterns.surroundFactory(0.30).generateList(10, 3.0, 4.0, new Random());
    }

    private static final class SurroundBoldHolder {
        static final ArcPattern[] PATTERNS = ArcPatterns.surroundBoldFactory().generateList(10, 3.5, 4.5, new Random());
    }

    private static final class SurroundThinHolder {
        static final ArcPattern[] PATTERNS = ArcPatterns.surroundFactory(0.20).generateList(10, 1.5, 2.0, new Random());
    }

    private static final class StrongHolder {
        static final ArcPattern[] PATTERNS = ArcPatterns.strongArcFactory().generateList(20, 20.0, 20.0, new Random());
    }

    private static final class AoeHolder {
        static final ArcPattern[] PATTERNS = ArcPatterns.aoeArcFactory().generateList(20, 20.0, 20.0, new Random());
    }

    private static final class ThinContinuousHolder {
        static final ArcPattern[] PATTERNS =
                ArcPatterns.thinContinuousArcFactory().generateList(20, 30.0, 30.0, new Random());
    }
}
