// Stand-in for the host (Minecraft): the vanilla blocks the mod names, registered as minecraft:<name>.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.piston.PistonBaseBlock;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

public final class Blocks {
    public static final Block AIR = register("air", new AirBlock(Properties.of().replaceable().noCollission().noLootTable().air()));
    public static final Block STONE = register("stone", new Block(stone(1.5F, 6.0F)));
    public static final Block GRANITE = register("granite", new Block(stone(1.5F, 6.0F)));
    public static final Block DIORITE = register("diorite", new Block(stone(1.5F, 6.0F)));
    public static final Block ANDESITE = register("andesite", new Block(stone(1.5F, 6.0F)));
    public static final Block DEEPSLATE = register("deepslate", new Block(deepslate(3.0F, 6.0F)));
    public static final Block COBBLED_DEEPSLATE = register("cobbled_deepslate", new Block(deepslate(3.5F, 6.0F)));
    /**
     * A plain Block in this stub, so it neither spreads nor decays as Minecraft's grass block
     * does.
     */
    public static final Block GRASS_BLOCK = register("grass_block", new Block(Properties.of().strength(0.6F).randomTicks().sound(SoundType.GRASS)));
    public static final Block DIRT = register("dirt", new Block(Properties.of().strength(0.5F).sound(SoundType.GRAVEL)));
    public static final Block PODZOL = register("podzol", new Block(Properties.of().strength(0.5F).sound(SoundType.GRAVEL)));
    public static final Block MYCELIUM = register("mycelium", new Block(Properties.of().strength(0.6F).randomTicks().sound(SoundType.GRASS)));
    public static final Block COBBLESTONE = register("cobblestone", new Block(stone(2.0F, 6.0F)));
    public static final Block OAK_PLANKS = register("oak_planks", new Block(Properties.of().strength(2.0F, 3.0F).sound(SoundType.WOOD)));
    public static final Block BEDROCK = register("bedrock", new Block(Properties.of().strength(-1.0F, 3600000.0F).noLootTable()));
    public static final Block WATER = register("water", new LiquidBlock(Fluids.WATER, liquid(MapColor.WATER)));
    public static final Block LAVA = register("lava", new LiquidBlock(Fluids.LAVA, liquid(MapColor.NONE).lightLevel(s -> 15)));
    /**
     * A plain Block here, so it does not fall as Minecraft's sand does.
     */
    public static final Block SAND = register("sand", new Block(Properties.of().strength(0.5F).sound(SoundType.SAND)));
    public static final Block GOLD_BLOCK = register("gold_block", new Block(metal(3.0F, 6.0F)));
    public static final Block IRON_BLOCK = register("iron_block", new Block(metal(5.0F, 6.0F)));
    public static final Block RAW_IRON_BLOCK = register("raw_iron_block", new Block(stone(5.0F, 6.0F)));
    /**
     * Coal ore here and diamond ore further down are plain Blocks, so mining them gives no
     * experience, unlike Minecraft.
     */
    public static final Block COAL_ORE = register("coal_ore", new Block(stone(3.0F, 3.0F)));
    public static final Block IRON_ORE = register("iron_ore", new Block(stone(3.0F, 3.0F)));
    public static final Block COPPER_ORE = register("copper_ore", new Block(stone(3.0F, 3.0F)));
    public static final Block DIAMOND_ORE = register("diamond_ore", new Block(stone(3.0F, 3.0F)));
    public static final Block DEEPSLATE_IRON_ORE = register("deepslate_iron_ore", new Block(deepslate(4.5F, 3.0F)));
    public static final Block DEEPSLATE_DIAMOND_ORE = register("deepslate_diamond_ore", new Block(deepslate(4.5F, 3.0F)));
    public static final Block NETHER_GOLD_ORE = register("nether_gold_ore", new Block(stone(3.0F, 3.0F)));
    public static final Block NETHER_QUARTZ_ORE = register("nether_quartz_ore", new Block(stone(3.0F, 3.0F)));
    public static final Block ANCIENT_DEBRIS = register("ancient_debris", new Block(Properties.of().requiresCorrectToolForDrops().strength(30.0F, 1200.0F)));
    public static final Block OBSIDIAN = register("obsidian", new Block(stone(50.0F, 1200.0F)));
    public static final Block GLASS = register("glass", new Block(Properties.of().strength(0.3F).sound(SoundType.GLASS).noOcclusion()));
    public static final Block GLOWSTONE = register("glowstone", new Block(Properties.of().strength(0.3F).sound(SoundType.GLASS).lightLevel(s -> 15)));
    /**
     * A plain Block here, so it does not hurt entities standing on it as Minecraft's magma block
     * does.
     */
    public static final Block MAGMA_BLOCK = register("magma_block", new Block(stone(0.5F, 0.5F).lightLevel(s -> 3)));
    public static final Block IRON_BARS = register("iron_bars", new Block(metal(5.0F, 6.0F).noOcclusion()));
    /**
     * A plain Block here, so it does not slow entities inside it as Minecraft's cobweb does.
     */
    public static final Block COBWEB = register("cobweb", new Block(Properties.of().noCollission().requiresCorrectToolForDrops().strength(4.0F)));
    public static final Block SHORT_GRASS = register("short_grass", new Block(plant().replaceable()));
    public static final Block DANDELION = register("dandelion", new Block(plant()));
    public static final Block WITHER_ROSE = register("wither_rose", new Block(plant()));
    /**
     * A plain Block here, with no age stage, growth, picking or thorn damage as in Minecraft.
     */
    public static final Block SWEET_BERRY_BUSH = register("sweet_berry_bush", new Block(plant().randomTicks()));
    /**
     * A plain Block here, so it neither grows nor hurts entities as Minecraft's cactus does.
     */
    public static final Block CACTUS = register("cactus", new Block(Properties.of().randomTicks().strength(0.4F).pushReaction(PushReaction.DESTROY)));
    public static final Block POWDER_SNOW = register("powder_snow", new Block(Properties.of().strength(0.25F).noCollission()));
    public static final Block FARMLAND = register("farmland", new FarmBlock(Properties.of().randomTicks().strength(0.6F).sound(SoundType.GRAVEL)));
    public static final Block FIRE = register("fire", new FireBlock(Properties.of().replaceable().noCollission().instabreak().lightLevel(s -> 15).pushReaction(PushReaction.DESTROY)));
    /**
     * These four rails are plain Blocks here, with no rail shape or powered state, unlike
     * Minecraft's rail blocks.
     */
    public static final Block RAIL = register("rail", new Block(rail()));
    public static final Block POWERED_RAIL = register("powered_rail", new Block(rail()));
    public static final Block DETECTOR_RAIL = register("detector_rail", new Block(rail()));
    public static final Block ACTIVATOR_RAIL = register("activator_rail", new Block(rail()));
    public static final Block CHEST = register("chest", new ChestBlock(Properties.of().strength(2.5F).sound(SoundType.WOOD)));
    public static final Block DISPENSER = register("dispenser", new DispenserBlock(stone(3.5F, 3.5F)));
    public static final Block HOPPER = register("hopper", new HopperBlock(metal(3.0F, 4.8F).noOcclusion()));
    public static final Block PISTON = register("piston", new PistonBaseBlock(false, Properties.of().strength(1.5F).pushReaction(PushReaction.BLOCK)));
    public static final Block STICKY_PISTON = register("sticky_piston", new PistonBaseBlock(true, Properties.of().strength(1.5F).pushReaction(PushReaction.BLOCK)));

    private Blocks() {
    }

    private static Properties stone(float hardness, float resistance) {
        return Properties.of().mapColor(MapColor.STONE).requiresCorrectToolForDrops().strength(hardness, resistance);
    }

    private static Properties deepslate(float hardness, float resistance) {
        return stone(hardness, resistance).mapColor(MapColor.DEEPSLATE).sound(SoundType.DEEPSLATE);
    }

    private static Properties metal(float hardness, float resistance) {
        return stone(hardness, resistance).mapColor(MapColor.METAL).sound(SoundType.METAL);
    }

    private static Properties plant() {
        return Properties.of().noCollission().instabreak().sound(SoundType.GRASS).pushReaction(PushReaction.DESTROY);
    }

    private static Properties rail() {
        return Properties.of().noCollission().strength(0.7F).sound(SoundType.METAL);
    }

    private static Properties liquid(MapColor color) {
        return Properties.of().mapColor(color).replaceable().noCollission().strength(100.0F)
                .pushReaction(PushReaction.DESTROY).noLootTable().liquid();
    }

    private static <T extends Block> T register(String name, T block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(name), block);
    }
}
