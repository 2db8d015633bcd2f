/*
 * Wraps a thrown CoinEntity in a NeoForge player event, carrying the thrower through the inherited
 * player and the coin through getCoin.
 */
package com.bribevan.entity;

import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Player event carrying a thrown coin.
 */
public class CoinThrowEvent extends PlayerEvent
{

    private final CoinEntity coin;

    public CoinThrowEvent(Player player, CoinEntity coin)
    {
        super(player);
        this.coin = coin;
    }

    public CoinEntity getCoin()
    {
        return coin;
    }
}
