// Stand-in for the host (Minecraft): keys of the vanilla damage types, and their entries.
package net.minecraft.world.damagesource;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class DamageTypes {
    public static final ResourceKey<DamageType> GENERIC = key("generic");
    public static final ResourceKey<DamageType> GENERIC_KILL = key("generic_kill");
    public static final ResourceKey<DamageType> PLAYER_ATTACK = key("player_attack");
    public static final ResourceKey<DamageType> MOB_ATTACK = key("mob_attack");
    public static final ResourceKey<DamageType> FALL = key("fall");
    public static final ResourceKey<DamageType> IN_FIRE = key("in_fire");
    public static final ResourceKey<DamageType> ON_FIRE = key("on_fire");
    public static final ResourceKey<DamageType> LAVA = key("lava");
    public static final ResourceKey<DamageType> EXPLOSION = key("explosion");
    public static final ResourceKey<DamageType> PLAYER_EXPLOSION = key("player_explosion");
    public static final ResourceKey<DamageType> FELL_OUT_OF_WORLD = key("out_of_world");
    public static final ResourceKey<DamageType> THROWN = key("thrown");

    private static final String[][] MSG_IDS = {
        {"generic", "generic"}, {"generic_kill", "genericKill"}, {"magic", "magic"},
        {"player_attack", "player"}, {"mob_attack", "mob"}, {"fall", "fall"}, {"in_fire", "inFire"}, {"on_fire", "onFire"},
        {"lava", "lava"}, {"explosion", "explosion"},
        {"player_explosion", "explosion.player"}, {"out_of_world", "outOfWorld"}, {"thrown", "thrown"}};

    private DamageTypes() {}

    private static ResourceKey<DamageType> key(String name) {
        return ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace(name));
    }

    // Puts the vanilla damage types into a damage type registry that lacks them.
    public static void bootstrap(Registry<DamageType> registry) {
        // Only thirteen types are entered, and only the two attack types get 0.1 exhaustion;
        // Minecraft defines many more types and gives 0.1 to others too, such as lava and
        // explosions.
        for (String[] e : MSG_IDS) {
            ResourceKey<DamageType> key = key(e[0]);
            if (!registry.containsKey(key)) registry.register(key, new DamageType(e[1], e[0].contains("attack") ? 0.1F : 0.0F));
        }
    }
}
