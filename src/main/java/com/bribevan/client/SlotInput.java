package com.bribevan.client;

import com.bribevan.client.context.ClientSkillContexts;

import net.minecraft.resources.ResourceLocation;

/** Forwards slot key presses and releases to the client skill contexts. */
public final class SlotInput {
    private SlotInput() {}

    /**
     * The slot number and skill id pass through unchanged.
     */
    public static void onSlotDown(int slot, ResourceLocation skillId) {
        ClientSkillContexts.keyDown(slot, skillId);
    }

    /**
     * Release counterpart of onSlotDown.
     */
    public static void onSlotUp(int slot, ResourceLocation skillId) {
        ClientSkillContexts.keyUp(slot, skillId);
    }
}
