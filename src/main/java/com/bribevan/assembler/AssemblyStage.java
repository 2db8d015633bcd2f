package com.bribevan.assembler;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

/**
 * One assembly phase of a recipe: a mini crafting-table {@code pattern} of up to 3x3 symbols,
 * bound to real ingredients through {@code key}. Two symbols are reserved: {@code 'P'} means "one
 * intermediate assembly piece belonging to this recipe and stage", and a space means "must be
 * empty". Any other symbol present in the pattern must have a key entry.
 *
 * @param pattern 1..3 rows of equal width (1..3 characters) using the symbols above
 * @param key     binding of every non-reserved symbol to an item ingredient
 * @param energy  energy cost of the stage
 * @param liquid  liquid cost of the stage
 * @param time    work time of the stage
 */
public record AssemblyStage(List<String> pattern, Map<Character, Ingredient> key,
                            int energy, int liquid, int time) {
    /** Reserved symbol: an assembly piece of this stage. */
    public static final char PIECE = 'P';
    /** Reserved symbol: this cell must be empty. */
    public static final char EMPTY = ' ';

    public static final int DEFAULT_ENERGY = 4000;
    public static final int DEFAULT_LIQUID = 250;
    public static final int DEFAULT_TIME = 100;

    /**
     * Map keys arrive as strings; "" or "ab" fails decoding.
     */
    private static final Codec<Character> SYMBOL = Codec.STRING.comapFlatMap(s -> s.length() == 1
            ? DataResult.success(s.charAt(0))
            : DataResult.error(() -> "key symbol must be one character: '" + s + "'"), String::valueOf);

    /**
     * The key may be omitted when the pattern uses only 'P' and ' '. Keyed ingredients must be
     * non-empty, energy and liquid at least 0, and time at least 1. validate runs after the fields
     * decode.
     */
    public static final Codec<AssemblyStage> CODEC = RecordCodecBuilder.<AssemblyStage>create(i -> i.group(
            Codec.STRING.listOf().fieldOf("pattern").forGetter(AssemblyStage::pattern),
            Codec.unboundedMap(SYMBOL, Ingredient.CODEC_NONEMPTY)
                    .optionalFieldOf("key", Map.<Character, Ingredient>of()).forGetter(AssemblyStage::key),
            Codec.intRange(0, Integer.MAX_VALUE).optionalFieldOf("energy", DEFAULT_ENERGY)
                    .forGetter(AssemblyStage::energy),
            Codec.intRange(0, Integer.MAX_VALUE).optionalFieldOf("liquid", DEFAULT_LIQUID)
                    .forGetter(AssemblyStage::liquid),
            Codec.intRange(1, Integer.MAX_VALUE).optionalFieldOf("time", DEFAULT_TIME)
                    .forGetter(AssemblyStage::time)
    ).apply(i, AssemblyStage::new)).validate(AssemblyStage::validate);

    /**
     * Writes the symbol as a one-character string and reads back its first character.
     */
    private static final StreamCodec<RegistryFriendlyByteBuf, Character> SYMBOL_STREAM =
            ByteBufCodecs.STRING_UTF8.<RegistryFriendlyByteBuf>cast().map(s -> s.charAt(0), String::valueOf);

    /**
     * Field order here is the wire order. Decoding this form runs no ranges or validate.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, AssemblyStage> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()), AssemblyStage::pattern,
                    ByteBufCodecs.map(HashMap::new, SYMBOL_STREAM, Ingredient.CONTENTS_STREAM_CODEC),
                    AssemblyStage::key,
                    ByteBufCodecs.VAR_INT, AssemblyStage::energy,
                    ByteBufCodecs.VAR_INT, AssemblyStage::liquid,
                    ByteBufCodecs.VAR_INT, AssemblyStage::time,
                    AssemblyStage::new
            );

    public AssemblyStage {
        // Copies into immutable collections, decoupling from the caller's list or the HashMap
        // built by STREAM_CODEC. Null elements, keys or values throw here.
        pattern = List.copyOf(pattern);
        key = Map.copyOf(key);
    }

    public int width() {
        // Taken from the first row; validate guarantees all rows share it. An empty pattern gives
        // width 0.
        return pattern.isEmpty() ? 0 : pattern.get(0).length();
    }

    public int height() {
        return pattern.size();
    }

    /** Number of 'P' cells in the pattern. */
    public int pieceCount() {
        // Offset and mirroring never change this count.
        int n = 0;
        for (String row : pattern) {
            for (int c = 0; c < row.length(); c++) {
                if (row.charAt(c) == PIECE) n++;
            }
        }
        return n;
    }

    private static DataResult<AssemblyStage> validate(AssemblyStage stage) {
        List<String> rows = stage.pattern();
        // Checked first so rows.get(0) below cannot fail.
        if (rows.isEmpty() || rows.size() > 3) return DataResult.error(() -> "pattern must have 1 to 3 rows");
        int width = rows.get(0).length();
        if (width < 1 || width > 3) return DataResult.error(() -> "pattern rows must have 1 to 3 characters");
        for (String row : rows) {
            if (row.length() != width) {
                return DataResult.error(() -> "pattern rows must all have the same width");
            }
            for (int c = 0; c < row.length(); c++) {
                char ch = row.charAt(c);
                // Every non-reserved symbol must be keyed; unused key entries are allowed.
                if (ch != EMPTY && ch != PIECE && !stage.key().containsKey(ch)) {
                    return DataResult.error(() -> "pattern symbol '" + ch + "' is not in the key");
                }
            }
        }
        // cellMatches handles 'P' and ' ' before consulting the key, so such entries could never
        // apply.
        if (stage.key().containsKey(PIECE) || stage.key().containsKey(EMPTY)) {
            return DataResult.error(() -> "'P' and ' ' are reserved and cannot be in the key");
        }
        return DataResult.success(stage);
    }

    /**
     * Whether {@code grid} satisfies this stage at any offset within the 3x3 grid, plain or
     * horizontally mirrored. 'P' cells must hold a piece of {@code recipeId} (any recipe if null)
     * whose stage equals {@code stageIndex}.
     */
    public boolean matches(AssemblyInput grid, @Nullable ResourceLocation recipeId, int stageIndex) {
        int w = width(), h = height();
        // A 2x2 pattern tries offsets 0..1 on each axis: 4 offsets, 2 orientations each, 8
        // attempts. A 3x3 pattern has one offset.
        for (int oy = 0; oy <= 3 - h; oy++) {
            for (int ox = 0; ox <= 3 - w; ox++) {
                if (matchesAt(grid, ox, oy, false, recipeId, stageIndex)
                        || matchesAt(grid, ox, oy, true, recipeId, stageIndex)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean matchesAt(AssemblyInput grid, int ox, int oy, boolean mirrored,
                              @Nullable ResourceLocation recipeId, int stageIndex) {
        int w = width(), h = height();
        // Walks all nine cells, not just the footprint: cells outside the pattern count as ' ', so
        // any stray item fails the match.
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 3; c++) {
                int pr = r - oy, pc = c - ox;
                char symbol = EMPTY;
                if (pr >= 0 && pr < h && pc >= 0 && pc < w) {
                    // Mirroring flips columns only; row order is kept.
                    symbol = pattern.get(pr).charAt(mirrored ? w - 1 - pc : pc);
                }
                if (!cellMatches(symbol, grid.at(r, c), recipeId, stageIndex)) return false;
            }
        }
        return true;
    }

    private boolean cellMatches(char symbol, ItemStack stack,
                                @Nullable ResourceLocation recipeId, int stageIndex) {
        // Spaces inside the pattern demand an empty cell too.
        if (symbol == EMPTY) return stack.isEmpty();
        if (stack.isEmpty()) return false;
        if (symbol == PIECE) {
            AssemblyPieceData data = AssemblyPieceItem.data(stack);
            // The piece's stage must equal stageIndex exactly; a stack lacking piece data fails.
            return data != null && data.stage() == stageIndex
                    && (recipeId == null || data.recipe().equals(recipeId));
        }
        // A symbol missing from the key fails rather than throwing; the constructor does not run
        // validate.
        Ingredient ingredient = key.get(symbol);
        return ingredient != null && ingredient.test(stack);
    }
}
