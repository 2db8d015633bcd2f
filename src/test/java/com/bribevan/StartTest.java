/*
 * Starts the mod in the host and checks that the ability, block, item, menu and entity registries
 * hold the expected entries. It then runs commands as a fresh player and reads their replies.
 */
package com.bribevan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bribevan.ability.AbilityRegistries;
import com.bribevan.registry.ModBlocks;
import com.bribevan.registry.ModEntities;
import com.bribevan.registry.ModItems;
import com.bribevan.registry.ModMenus;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import org.junit.jupiter.api.Test;

/** C1: the host loads the mod and every registry fills; a typed command runs as the player. */
class StartTest {

    @Test
    void everyRegistryFillsAndCommandsRun() {
        Host.get();
        assertEquals(4, AbilityRegistries.CATEGORY_REGISTRY.size());
        // Skills are counted by the path of their ids, so each category needs at least eight ids
        // starting with its name and a slash.
        for (String category : List.of("electromaster", "meltdowner", "teleporter", "vecmanip")) {
            assertTrue(AbilityRegistries.SKILL_REGISTRY.keySet().stream()
                    .filter(id -> id.getPath().startsWith(category + "/")).count() >= 8, category);
        }
        assertTrue(BuiltInRegistries.BLOCK.containsKey(ModBlocks.DEVELOPER_NORMAL.getId()));
        assertTrue(BuiltInRegistries.ITEM.containsKey(ModItems.COIN.getId()));
        assertTrue(BuiltInRegistries.MENU.keySet().contains(ModMenus.DEVELOPER.getId()));
        assertTrue(BuiltInRegistries.ENTITY_TYPE.containsKey(ModEntities.COIN.getId()));

        Host.freshPlayer();
        // The reply must be exactly this one line, with nothing else said.
        assertEquals(List.of("Category of Player set to bribevan:electromaster."),
                Host.command("/bribevan category electromaster Player"));
        assertTrue(Host.command("/bribevan info Player").contains("Category: bribevan:electromaster"));
    }
}
