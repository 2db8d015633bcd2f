// Stand-in for the host (Minecraft): what a player may do (fly, build instantly, take no damage).
package net.minecraft.world.entity.player;

import net.minecraft.nbt.CompoundTag;

public class Abilities {
    public boolean invulnerable;
    public boolean flying;
    public boolean mayfly;
    public boolean instabuild;
    public boolean mayBuild = true;

    /**
     * Minecraft also saves flySpeed and walkSpeed here; this stub has no speed fields.
     */
    public void addSaveData(CompoundTag tag) {
        CompoundTag a = new CompoundTag();
        a.putBoolean("invulnerable", invulnerable);
        a.putBoolean("flying", flying);
        a.putBoolean("mayfly", mayfly);
        a.putBoolean("instabuild", instabuild);
        a.putBoolean("mayBuild", mayBuild);
        tag.put("abilities", a);
    }

    public void loadSaveData(CompoundTag tag) {
        if (!tag.contains("abilities")) return;
        CompoundTag a = tag.getCompound("abilities");
        invulnerable = a.getBoolean("invulnerable");
        flying = a.getBoolean("flying");
        mayfly = a.getBoolean("mayfly");
        instabuild = a.getBoolean("instabuild");
        mayBuild = a.getBoolean("mayBuild");
    }
}
