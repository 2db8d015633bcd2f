// Stand-in for the host (Minecraft): makes damage sources from the damage type registry.
package net.minecraft.world.damagesource;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
    private final Registry<DamageType> damageTypes;

    public DamageSources(RegistryAccess registries) {
        // Minecraft's damage types come from data packs; this stub writes its own small set into
        // the registry instead.
        this.damageTypes = registries.registryOrThrow(Registries.DAMAGE_TYPE);
        DamageTypes.bootstrap(damageTypes);
    }

    // A type missing from the registry (its data file absent) is entered with its path as message id.
    private Holder<DamageType> holder(ResourceKey<DamageType> key) {
        synchronized (damageTypes) {
            // Unlike Minecraft, whose getHolderOrThrow throws on an unknown key, a missing type is
            // created here.
            return damageTypes.getHolder(key).orElseGet(() -> damageTypes.register(key, new DamageType(key.location().getPath(), 0.0F)));
        }
    }

    public DamageSource source(ResourceKey<DamageType> key) { return new DamageSource(holder(key)); }
    public DamageSource source(ResourceKey<DamageType> key, @Nullable Entity entity) { return new DamageSource(holder(key), entity); }
    public DamageSource source(ResourceKey<DamageType> key, @Nullable Entity direct, @Nullable Entity causing) { return new DamageSource(holder(key), direct, causing); }

    public DamageSource generic() { return source(DamageTypes.GENERIC); }
    public DamageSource genericKill() { return source(DamageTypes.GENERIC_KILL); }
    public DamageSource fall() { return source(DamageTypes.FALL); }
    public DamageSource inFire() { return source(DamageTypes.IN_FIRE); }
    public DamageSource lava() { return source(DamageTypes.LAVA); }
    public DamageSource playerAttack(Player player) { return source(DamageTypes.PLAYER_ATTACK, player); }
    public DamageSource mobAttack(LivingEntity mob) { return source(DamageTypes.MOB_ATTACK, mob); }
    public DamageSource thrown(Entity projectile, @Nullable Entity thrower) { return source(DamageTypes.THROWN, projectile, thrower); }
    public DamageSource explosion(@Nullable Entity direct, @Nullable Entity causing) {
        return source(causing instanceof Player ? DamageTypes.PLAYER_EXPLOSION : DamageTypes.EXPLOSION, direct, causing);
    }
}
