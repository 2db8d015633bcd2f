// Stand-in for the host (Minecraft): the vanilla items the mod names, registered under minecraft:<name>.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;

public final class Items {
    public static final Item AIR = register("air", new Item(new Item.Properties()));
    public static final Item ANCIENT_DEBRIS = register("ancient_debris", new BlockItem(Blocks.ANCIENT_DEBRIS, new Item.Properties()));
    public static final Item COAL_ORE = register("coal_ore", new BlockItem(Blocks.COAL_ORE, new Item.Properties()));
    public static final Item COBBLESTONE = register("cobblestone", new BlockItem(Blocks.COBBLESTONE, new Item.Properties()));
    public static final Item COPPER_ORE = register("copper_ore", new BlockItem(Blocks.COPPER_ORE, new Item.Properties()));
    public static final Item DANDELION = register("dandelion", new BlockItem(Blocks.DANDELION, new Item.Properties()));
    public static final Item DEEPSLATE_DIAMOND_ORE = register("deepslate_diamond_ore", new BlockItem(Blocks.DEEPSLATE_DIAMOND_ORE, new Item.Properties()));
    public static final Item DEEPSLATE_IRON_ORE = register("deepslate_iron_ore", new BlockItem(Blocks.DEEPSLATE_IRON_ORE, new Item.Properties()));
    public static final Item DIAMOND_ORE = register("diamond_ore", new BlockItem(Blocks.DIAMOND_ORE, new Item.Properties()));
    public static final Item DIRT = register("dirt", new BlockItem(Blocks.DIRT, new Item.Properties()));
    public static final Item GLASS = register("glass", new BlockItem(Blocks.GLASS, new Item.Properties()));
    public static final Item IRON_BLOCK = register("iron_block", new BlockItem(Blocks.IRON_BLOCK, new Item.Properties()));
    public static final Item IRON_ORE = register("iron_ore", new BlockItem(Blocks.IRON_ORE, new Item.Properties()));
    public static final Item NETHER_GOLD_ORE = register("nether_gold_ore", new BlockItem(Blocks.NETHER_GOLD_ORE, new Item.Properties()));
    public static final Item NETHER_QUARTZ_ORE = register("nether_quartz_ore", new BlockItem(Blocks.NETHER_QUARTZ_ORE, new Item.Properties()));
    public static final Item OBSIDIAN = register("obsidian", new BlockItem(Blocks.OBSIDIAN, new Item.Properties()));
    public static final Item PISTON = register("piston", new BlockItem(Blocks.PISTON, new Item.Properties()));
    public static final Item RAIL = register("rail", new BlockItem(Blocks.RAIL, new Item.Properties()));
    public static final Item STONE = register("stone", new BlockItem(Blocks.STONE, new Item.Properties()));
    /**
     * Here and for the ores, hay block, lightning rod, note block, oak log, redstone block and
     * white wool below, the item is a plain Item tied to no block, whereas in Minecraft each is a
     * block item that places its block.
     */
    public static final Item ANVIL = register("anvil", new Item(new Item.Properties()));
    public static final Item BLAST_FURNACE = register("blast_furnace", new Item(new Item.Properties()));
    public static final Item BOOK = register("book", new Item(new Item.Properties()));
    public static final Item COAL = register("coal", new Item(new Item.Properties()));
    /**
     * A plain Item in this stub, while Minecraft's compass is its own item class that points
     * toward a target.
     */
    public static final Item COMPASS = register("compass", new Item(new Item.Properties()));
    public static final Item COPPER_INGOT = register("copper_ingot", new Item(new Item.Properties()));
    public static final Item DEEPSLATE_COPPER_ORE = register("deepslate_copper_ore", new Item(new Item.Properties()));
    public static final Item DEEPSLATE_GOLD_ORE = register("deepslate_gold_ore", new Item(new Item.Properties()));
    public static final Item DIAMOND = register("diamond", new Item(new Item.Properties()));
    public static final Item EMERALD = register("emerald", new Item(new Item.Properties()));
    public static final Item EMERALD_ORE = register("emerald_ore", new Item(new Item.Properties()));
    public static final Item GLASS_PANE = register("glass_pane", new Item(new Item.Properties()));
    public static final Item GLOWSTONE_DUST = register("glowstone_dust", new Item(new Item.Properties()));
    public static final Item GOLD_INGOT = register("gold_ingot", new Item(new Item.Properties()));
    public static final Item GOLD_ORE = register("gold_ore", new Item(new Item.Properties()));
    public static final Item HAY_BLOCK = register("hay_block", new Item(new Item.Properties()));
    public static final Item IRON_INGOT = register("iron_ingot", new Item(new Item.Properties()));
    public static final Item LAPIS_ORE = register("lapis_ore", new Item(new Item.Properties()));
    public static final Item LIGHTNING_ROD = register("lightning_rod", new Item(new Item.Properties()));
    public static final Item NETHER_STAR = register("nether_star", new Item(new Item.Properties().rarity(Rarity.UNCOMMON)));
    public static final Item NOTE_BLOCK = register("note_block", new Item(new Item.Properties()));
    public static final Item OAK_LOG = register("oak_log", new Item(new Item.Properties()));
    public static final Item QUARTZ = register("quartz", new Item(new Item.Properties()));
    public static final Item RAW_COPPER = register("raw_copper", new Item(new Item.Properties()));
    public static final Item RAW_GOLD = register("raw_gold", new Item(new Item.Properties()));
    public static final Item RAW_IRON = register("raw_iron", new Item(new Item.Properties()));
    public static final Item REDSTONE = register("redstone", new Item(new Item.Properties()));
    public static final Item REDSTONE_BLOCK = register("redstone_block", new Item(new Item.Properties()));
    public static final Item REDSTONE_ORE = register("redstone_ore", new Item(new Item.Properties()));
    public static final Item STICK = register("stick", new Item(new Item.Properties()));
    public static final Item WHEAT = register("wheat", new Item(new Item.Properties()));
    public static final Item WHITE_WOOL = register("white_wool", new Item(new Item.Properties()));
    /**
     * Cake and the beds are plain Items here rather than block items, and the ender chest stacks
     * to 1, while Minecraft's ender chest stacks to 64.
     */
    public static final Item CAKE = register("cake", new Item(new Item.Properties().stacksTo(1)));
    public static final Item CYAN_BED = register("cyan_bed", new Item(new Item.Properties().stacksTo(1)));
    public static final Item ENDER_CHEST = register("ender_chest", new Item(new Item.Properties().stacksTo(1)));
    public static final Item RED_BED = register("red_bed", new Item(new Item.Properties().stacksTo(1)));
    /**
     * A plain Item here rather than Minecraft's throwable ender pearl item.
     */
    public static final Item ENDER_PEARL = register("ender_pearl", new Item(new Item.Properties().stacksTo(16)));
    public static final Item BONE_MEAL = register("bone_meal", new BoneMealItem(new Item.Properties()));
    public static final Item YELLOW_DYE = register("yellow_dye", new DyeItem(DyeColor.YELLOW, new Item.Properties()));
    public static final Item BUCKET = register("bucket", new BucketItem(Fluids.EMPTY, new Item.Properties().stacksTo(16)));
    public static final Item WATER_BUCKET = register("water_bucket", new BucketItem(Fluids.WATER, new Item.Properties().craftRemainder(BUCKET).stacksTo(1)));
    public static final Item APPLE = register("apple", new Item(new Item.Properties().food(new FoodProperties.Builder().nutrition(4).saturationModifier(0.3F).build())));
    public static final Item BEEF = register("beef", new Item(new Item.Properties().food(new FoodProperties.Builder().nutrition(3).saturationModifier(0.3F).build())));
    public static final Item BREAD = register("bread", new Item(new Item.Properties().food(new FoodProperties.Builder().nutrition(5).saturationModifier(0.6F).build())));
    public static final Item CARROT = register("carrot", new Item(new Item.Properties().food(new FoodProperties.Builder().nutrition(3).saturationModifier(0.6F).build())));
    public static final Item COOKED_BEEF = register("cooked_beef", new Item(new Item.Properties().food(new FoodProperties.Builder().nutrition(8).saturationModifier(0.8F).build())));
    public static final Item COOKED_COD = register("cooked_cod", new Item(new Item.Properties().food(new FoodProperties.Builder().nutrition(5).saturationModifier(0.6F).build())));
    /**
     * Both golden apples carry only nutrition and saturation here, while in Minecraft eating them
     * also grants status effects.
     */
    public static final Item ENCHANTED_GOLDEN_APPLE = register("enchanted_golden_apple", new Item(new Item.Properties().rarity(Rarity.EPIC).food(new FoodProperties.Builder().nutrition(4).saturationModifier(1.2F).alwaysEdible().build())));
    public static final Item GOLDEN_APPLE = register("golden_apple", new Item(new Item.Properties().rarity(Rarity.RARE).food(new FoodProperties.Builder().nutrition(4).saturationModifier(1.2F).alwaysEdible().build())));
    public static final Item GOLDEN_CARROT = register("golden_carrot", new Item(new Item.Properties().food(new FoodProperties.Builder().nutrition(6).saturationModifier(1.2F).build())));
    /**
     * No hunger effect here, unlike Minecraft's rotten flesh, which can give one when eaten.
     */
    public static final Item ROTTEN_FLESH = register("rotten_flesh", new Item(new Item.Properties().food(new FoodProperties.Builder().nutrition(4).saturationModifier(0.1F).build())));
    /**
     * Tools, armor, elytra, shears and wolf armor below are plain Items with only durability, so
     * they have none of Minecraft's mining speed, attack or armor values.
     */
    public static final Item DIAMOND_PICKAXE = register("diamond_pickaxe", new Item(new Item.Properties().durability(1561)));
    public static final Item DIAMOND_SWORD = register("diamond_sword", new Item(new Item.Properties().durability(1561)));
    public static final Item ELYTRA = register("elytra", new Item(new Item.Properties().durability(432).rarity(Rarity.EPIC)));
    public static final Item IRON_AXE = register("iron_axe", new Item(new Item.Properties().durability(250)));
    public static final Item IRON_CHESTPLATE = register("iron_chestplate", new Item(new Item.Properties().durability(240)));
    public static final Item IRON_PICKAXE = register("iron_pickaxe", new Item(new Item.Properties().durability(250)));
    public static final Item IRON_SWORD = register("iron_sword", new Item(new Item.Properties().durability(250)));
    public static final Item NETHERITE_BOOTS = register("netherite_boots", new Item(new Item.Properties().durability(481)));
    public static final Item NETHERITE_CHESTPLATE = register("netherite_chestplate", new Item(new Item.Properties().durability(592)));
    public static final Item NETHERITE_HELMET = register("netherite_helmet", new Item(new Item.Properties().durability(407)));
    public static final Item NETHERITE_LEGGINGS = register("netherite_leggings", new Item(new Item.Properties().durability(555)));
    public static final Item SHEARS = register("shears", new Item(new Item.Properties().durability(238)));
    public static final Item WOLF_ARMOR = register("wolf_armor", new Item(new Item.Properties().durability(64)));
    /**
     * The discs hold their song directly, while in Minecraft the component refers to a registered
     * jukebox song.
     */
    public static final Item MUSIC_DISC_13 = register("music_disc_13", new Item(new Item.Properties().stacksTo(1).rarity(Rarity.RARE)
            .component(DataComponents.JUKEBOX_PLAYABLE, new JukeboxPlayable(JukeboxSong.vanilla("13", 178F, 1), true))));
    public static final Item MUSIC_DISC_CAT = register("music_disc_cat", new Item(new Item.Properties().stacksTo(1).rarity(Rarity.RARE)
            .component(DataComponents.JUKEBOX_PLAYABLE, new JukeboxPlayable(JukeboxSong.vanilla("cat", 185F, 2), true))));
    public static final Item MUSIC_DISC_PIGSTEP = register("music_disc_pigstep", new Item(new Item.Properties().stacksTo(1).rarity(Rarity.RARE)
            .component(DataComponents.JUKEBOX_PLAYABLE, new JukeboxPlayable(JukeboxSong.vanilla("pigstep", 149F, 13), true))));
    public static final Item MUSIC_DISC_STAL = register("music_disc_stal", new Item(new Item.Properties().stacksTo(1).rarity(Rarity.RARE)
            .component(DataComponents.JUKEBOX_PLAYABLE, new JukeboxPlayable(JukeboxSong.vanilla("stal", 150F, 8), true))));
    public static final Item MUSIC_DISC_WAIT = register("music_disc_wait", new Item(new Item.Properties().stacksTo(1).rarity(Rarity.RARE)
            .component(DataComponents.JUKEBOX_PLAYABLE, new JukeboxPlayable(JukeboxSong.vanilla("wait", 238F, 12), true))));

    public static final Item ENCHANTED_BOOK = register("enchanted_book", new EnchantedBookItem(new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON)));

    private Items() {
    }

    private static Item register(String name, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(name), item);
    }
}
