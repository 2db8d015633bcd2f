package com.bribevan.item;

import com.bribevan.entity.CoinEntity;
import com.bribevan.entity.CoinThrowEvent;
import com.bribevan.registry.ModSounds;

import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Flicks a coin up above the thrower; the railgun listens for the throw through
 * {@link CoinThrowEvent}. Only one coin per player is in the air at a time.
 */
public class CoinItem extends Item {

    public CoinItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (CoinEntity.findActive(player) != null) {
            return InteractionResultHolder.pass(stack);
        }
        if (!level.isClientSide) {
            // A coin that cost nothing (creative) is not refunded either.
            CoinEntity coin = CoinEntity.spawn(player, !player.hasInfiniteMaterials());
            stack.consume(1, player);
            NeoForge.EVENT_BUS.post(new CoinThrowEvent(player, coin));
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    ModSounds.COIN_FLIP.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }
}
