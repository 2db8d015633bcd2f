// Stand-in for the host (Minecraft): the client side of a level, with its own blocks and entities.
package net.minecraft.client.multiplayer;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final RegistryAccess registryAccess;
    private final RecipeManager recipeManager;

    public ClientLevel(ResourceKey<Level> dimension, RegistryAccess registryAccess, RecipeManager recipeManager) {
        super(dimension, true);
        this.registryAccess = registryAccess;
        this.recipeManager = recipeManager;
    }

    @Override public RegistryAccess registryAccess() { return registryAccess; }
    @Override public RecipeManager getRecipeManager() { return recipeManager; }

    /** Takes the server's game time, as the host's time packet does. */
    public void setGameTime(long time) { gameTime = time; }

    /** Removes the entity with this id, as the host's remove-entities packet does. */
    public void removeEntity(int id, Entity.RemovalReason reason) {
        Entity entity = getEntity(id);
        if (entity == null) return;
        entity.setRemoved(reason);
        entities.remove(entity);
    }
}
