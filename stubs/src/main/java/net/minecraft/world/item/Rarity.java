// Stand-in for the host (Minecraft): item rarity, which colours the name.
package net.minecraft.world.item;

import net.minecraft.ChatFormatting;

public enum Rarity {
    COMMON(ChatFormatting.WHITE), UNCOMMON(ChatFormatting.YELLOW), RARE(ChatFormatting.AQUA), EPIC(ChatFormatting.LIGHT_PURPLE);

    private final ChatFormatting color;

    Rarity(ChatFormatting color) {
        this.color = color;
    }
}
