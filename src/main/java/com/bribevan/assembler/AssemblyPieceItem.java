package com.bribevan.assembler;

import java.util.List;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * Intermediate assembly piece. The recipe id + stage ride in {@link AssemblyPieceData}, not the
 * item id, so one item serves every recipe; the tooltip names the recipe's result through
 * {@link #resultLookup}.
 */
public class AssemblyPieceItem extends Item {
    /** Resolves a recipe id to its result stack for the tooltip; empty until replaced. */
    public static Function<ResourceLocation, ItemStack> resultLookup = id -> ItemStack.EMPTY;

    public AssemblyPieceItem(Item.Properties properties) {
        super(properties);
    }

    /** A piece stack carrying {@code recipe}'s stage-{@code stageDone} assembly output. */
    public static ItemStack of(ResourceLocation recipe, int stageDone) {
        // Needs ASSEMBLY_PIECE and PIECE_DATA registered; stageDone is stored unchecked.
        ItemStack stack = new ItemStack(PrecisionAssemblerRegistry.ASSEMBLY_PIECE.get());
        stack.set(PrecisionAssemblerRegistry.PIECE_DATA.get(), new AssemblyPieceData(recipe, stageDone));
        return stack;
    }

    @Nullable
    public static AssemblyPieceData data(ItemStack stack) {
        // Null for any other item and for a piece without PIECE_DATA.
        return stack.is(PrecisionAssemblerRegistry.ASSEMBLY_PIECE.get())
                ? stack.get(PrecisionAssemblerRegistry.PIECE_DATA.get()) : null;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context,
                                List<Component> tooltip, TooltipFlag flag) {
        AssemblyPieceData data = data(stack);
        // A piece stack with no data gets no extra tooltip lines.
        if (data == null) return;
        // Looked up on every tooltip build; the default lookup returns EMPTY, which shows the
        // "unknown" text.
        ItemStack result = resultLookup.apply(data.recipe());
        Component target = result.isEmpty()
                ? Component.translatable("tooltip.bribevan.assembly_piece.unknown")
                : result.getHoverName();
        tooltip.add(Component.translatable("tooltip.bribevan.assembly_piece.for", target)
                .withStyle(ChatFormatting.GRAY));
        // The total shown is fixed at 3.
        tooltip.add(Component.translatable(
                        "tooltip.bribevan.assembly_piece.stage", data.stage(), 3)
                .withStyle(ChatFormatting.DARK_GRAY));
    }
}
