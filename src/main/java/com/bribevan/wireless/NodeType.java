package com.bribevan.wireless;

/**
 * The three node tiers: how many users a node links, its energy buffer, the energy it moves per
 * tick in each direction, and how far (in blocks) its users may stand.
 */
public enum NodeType {
    BASIC("basic", 5, 15_000, 150, 9.0),
    STANDARD("standard", 10, 50_000, 300, 12.0),
    ADVANCED("advanced", 20, 200_000, 900, 15.0);

    public final String id;
    public final int maxLinks;
    public final int capacity;
    public final int bandwidth;
    public final double range;

    NodeType(String id, int maxLinks, int capacity, int bandwidth, double range) {
        this.id = id;
        this.maxLinks = maxLinks;
        this.capacity = capacity;
        this.bandwidth = bandwidth;
        this.range = range;
    }

    /** 1 for basic up to 3 for advanced. */
    public int tier() {
        return ordinal() + 1;
    }
}
