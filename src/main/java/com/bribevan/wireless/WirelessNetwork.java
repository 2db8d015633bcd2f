package com.bribevan.wireless;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;

/**
 * A network kept by one matrix (its origin is the key): SSID, password, the joined nodes and the
 * buffer that holds energy in transit between them.
 */
public class WirelessNetwork {
    /** Longest SSID, node name or password. */
    public static final int MAX_LENGTH = 32;

    private final BlockPos matrix;
    private String ssid;
    private String password;
    private final Set<BlockPos> nodes;
    private int buffer;

    public WirelessNetwork(BlockPos matrix, String ssid, String password, Collection<BlockPos> nodes, int buffer) {
        this.matrix = matrix.immutable();
        this.ssid = ssid;
        this.password = password;
        this.nodes = new LinkedHashSet<>(nodes);
        this.buffer = buffer;
    }

    public static boolean validSsid(String ssid) {
        return ssid != null && !ssid.isBlank() && ssid.length() <= MAX_LENGTH;
    }

    static boolean validPassword(String password) {
        return password.length() <= MAX_LENGTH;
    }

    public BlockPos getMatrix() {
        return matrix;
    }

    public String getSsid() {
        return ssid;
    }

    void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public boolean checkPassword(String password) {
        return this.password.equals(password);
    }

    void setPassword(String password) {
        this.password = password;
    }

    String getPassword() {
        return password;
    }

    public Set<BlockPos> getNodes() {
        return nodes;
    }

    /** Nodes joined; the matrix capacity caps it. */
    public int getLoad() {
        return nodes.size();
    }

    public int getBuffer() {
        return buffer;
    }

    void addBuffer(int amount) {
        buffer += amount;
    }
}
