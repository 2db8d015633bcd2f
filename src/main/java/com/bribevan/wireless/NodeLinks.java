/*
 * Holds the positions of the blocks linked to one node in two insertion-ordered sets, one per
 * role. WirelessData changes these live sets directly through the getters and of, and size counts
 * both sets together.
 */
package com.bribevan.wireless;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;

/** The users linked to one node: generators feed it, receivers draw from it. */
public class NodeLinks {

    public enum Role { GENERATOR, RECEIVER }

    private final BlockPos node;
    private final Set<BlockPos> generators;
    private final Set<BlockPos> receivers;

    public NodeLinks(BlockPos node, Collection<BlockPos> generators, Collection<BlockPos> receivers) {
        this.node = node.immutable();
        this.generators = new LinkedHashSet<>(generators);
        this.receivers = new LinkedHashSet<>(receivers);
    }

    public BlockPos getNode() {
        return node;
    }

    public Set<BlockPos> getGenerators() {
        return generators;
    }

    public Set<BlockPos> getReceivers() {
        return receivers;
    }

    /**
     * Package-private role selector that forceLink uses to add a user to the matching set.
     */
    Set<BlockPos> of(Role role) {
        return role == Role.GENERATOR ? generators : receivers;
    }

    public int size() {
        return generators.size() + receivers.size();
    }
}
