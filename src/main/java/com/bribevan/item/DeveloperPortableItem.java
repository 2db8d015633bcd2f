/*
 * Keeps the hand-held developer's charge in the stack's ENERGY component, capped at the capacity
 * of DeveloperType.PORTABLE. tryConsume and withEnergy change the charge directly. createStorage
 * exposes the same component as NeoForge energy storage, limited per call to the portable
 * bandwidth. Use opens DeveloperMenu on the server only.
 */
package com.bribevan.item;

import com.bribevan.ability.develop.DeveloperMenu;
import com.bribevan.ability.develop.DeveloperType;
import com.bribevan.registry.ModDataComponents;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.energy.ComponentEnergyStorage;
import net.neoforged.neoforge.energy.IEnergyStorage;

/**
 * The hand-held developer. Using it in the main hand opens the developer menu, which pays for
 * development from the energy in this stack's ENERGY component.
 */
public class DeveloperPortableItem extends Item {

    public static final int CAPACITY = DeveloperType.PORTABLE.energyCapacity();

    public DeveloperPortableItem(Properties properties) {
        // Capped at one so each developer has its own ENERGY value.
        super(properties.stacksTo(1));
    }

    public static int getEnergy(ItemStack stack) {
        // A stack without the component reads as empty.
        return stack.getOrDefault(ModDataComponents.ENERGY.get(), 0);
    }

    public static ItemStack withEnergy(ItemStack stack, int energy) {
        // Clamped to 0..CAPACITY; for example, -5 stores 0 and any value above CAPACITY stores
        // CAPACITY.
        stack.set(ModDataComponents.ENERGY.get(), Math.max(0, Math.min(energy, CAPACITY)));
        return stack;
    }

    /** Takes exactly {@code amount}, or nothing when less is stored. */
    public static boolean tryConsume(ItemStack stack, int amount) {
        int energy = getEnergy(stack);
        // With 100 stored, asking for 150 returns false and leaves 100; asking for 40 leaves 60.
        if (amount > energy) {
            return false;
        }
        withEnergy(stack, energy - amount);
        return true;
    }

    public static IEnergyStorage createStorage(ItemStack stack) {
        return new ComponentEnergyStorage(stack, ModDataComponents.ENERGY.get(), CAPACITY,
                DeveloperType.PORTABLE.energyBandwidth());
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Off-hand use passes, so only the main hand opens the menu.
        if (hand != InteractionHand.MAIN_HAND) {
            return InteractionResultHolder.pass(stack);
        }
        if (player instanceof ServerPlayer serverPlayer) {
            DeveloperMenu.open(serverPlayer, DeveloperType.PORTABLE, null);
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }
}
