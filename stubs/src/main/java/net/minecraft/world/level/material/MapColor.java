// Stand-in for the host (Minecraft): map colours of blocks.
package net.minecraft.world.level.material;

public final class MapColor {
    public static final MapColor NONE = new MapColor(0, 0);
    public static final MapColor STONE = new MapColor(11, 0x707070);
    public static final MapColor METAL = new MapColor(6, 0xA7A7A7);
    public static final MapColor WATER = new MapColor(12, 0x4040FF);
    public static final MapColor COLOR_CYAN = new MapColor(23, 0x4C7F99);
    public static final MapColor COLOR_BLACK = new MapColor(29, 0x191919);
    public static final MapColor TERRACOTTA_BROWN = new MapColor(47, 0x4C3223);
    public static final MapColor DEEPSLATE = new MapColor(59, 0x646464);

    public final int id;
    public final int col;

    private MapColor(int id, int col) {
        this.id = id;
        this.col = col;
    }
}
