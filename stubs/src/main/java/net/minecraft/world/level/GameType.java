// Stand-in for the host (Minecraft): the game modes.
package net.minecraft.world.level;

public enum GameType {
    SURVIVAL(0, "survival"), CREATIVE(1, "creative"), ADVENTURE(2, "adventure"), SPECTATOR(3, "spectator");

    private final int id;
    private final String name;

    GameType(int id, String name) { this.id = id; this.name = name; }

    public boolean isBlockPlacingRestricted() { return this == ADVENTURE || this == SPECTATOR; }
    public boolean isCreative() { return this == CREATIVE; }
}
