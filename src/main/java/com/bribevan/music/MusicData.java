/*
 * A fixed 18-slot container of single jukebox-playable items, obtained per player through get and
 * saved through CODEC. Loading, placement and insertion each pass stacks through isDisc and keep
 * every count at one.
 */
package com.bribevan.music;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.bribevan.registry.ModAttachments;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * The player's disc collection, stored as a player attachment. The menu operates on this
 * container directly.
 */
public class MusicData extends SimpleContainer {
    public static final int SIZE = 18;

    /**
     * Every slot is written, empty ones included, so slot indices survive a save. A missing discs
     * field loads as an empty collection.
     */
    public static final Codec<MusicData> CODEC = RecordCodecBuilder.create(inst -> inst.group(
            ItemStack.OPTIONAL_CODEC.listOf().optionalFieldOf("discs", List.of())
                    .forGetter(MusicData::stacks)
    ).apply(inst, MusicData::new));

    public MusicData() {
        super(SIZE);
    }

    private MusicData(List<ItemStack> stacks) {
        super(SIZE);
        // Entries past index 17 are ignored, and a non-disc leaves its slot empty. A saved stack
        // of 3 discs loads as 1.
        for (int i = 0; i < Math.min(SIZE, stacks.size()); i++) {
            ItemStack stack = stacks.get(i);
            if (isDisc(stack)) {
                this.setItem(i, stack.copyWithCount(1));
            }
        }
    }

    public static MusicData get(Player player) {
        return player.getData(ModAttachments.MUSIC_DATA);
    }

    public static boolean isDisc(ItemStack stack) {
        return !stack.isEmpty() && stack.has(DataComponents.JUKEBOX_PLAYABLE);
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        return isDisc(stack);
    }

    @Override
    public int getMaxStackSize() {
        return 1;
    }

    /** Inserts a disc into the first empty slot; returns false when full or not a disc. */
    public boolean insert(ItemStack stack) {
        if (!isDisc(stack)) {
            return false;
        }
        // On success the caller's stack loses one item, so a stack of 3 discs becomes 2 and needs
        // further calls to move the rest.
        for (int i = 0; i < SIZE; i++) {
            if (this.getItem(i).isEmpty()) {
                this.setItem(i, stack.copyWithCount(1));
                stack.shrink(1);
                return true;
            }
        }
        return false;
    }

    /**
     * This supplies CODEC with one entry per slot, in slot order.
     */
    private List<ItemStack> stacks() {
        List<ItemStack> list = new ArrayList<>(SIZE);
        for (int i = 0; i < SIZE; i++) {
            list.add(this.getItem(i));
        }
        return list;
    }
}
