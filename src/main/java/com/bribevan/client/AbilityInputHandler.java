package com.bribevan.client;

import com.bribevan.ability.data.AbilityData;
import com.bribevan.ability.data.CPData;
import com.bribevan.ability.data.PresetData;
import com.bribevan.client.context.ClientSkillContexts;
import com.bribevan.client.hud.CPBarHud;
import com.bribevan.client.screen.PresetEditScreen;
import com.bribevan.network.SwitchPresetPayload;
import com.bribevan.network.ToggleAbilityModePayload;

import javax.annotation.Nullable;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client-side key handling for skills. While Ability Mode is on, every
 * vanilla key that shares a bound slot key is suppressed:
 *
 * <ul>
 *   <li>ACTIVATE tap (&lt; {@link #SHORT_PRESS_TICKS}) toggles Ability Mode,
 *       unless {@link ClientSkillContexts} consumes the press;</li>
 *   <li>ACTIVATE held shows the CP bar numbers (rendered by {@link CPBarHud});
 *       a release after a full hold is swallowed (no toggle);</li>
 *   <li>SWITCH_PRESET cycles presets on the server (Ability Mode only);</li>
 *   <li>EDIT_PRESET opens {@link PresetEditScreen} locally;</li>
 *   <li>each slot key: bound → drives {@link SlotInput} for the skill in
 *       that slot of the active preset; unbound → vanilla behaviour.</li>
 * </ul>
 */
@EventBusSubscriber(modid = "bribevan", value = Dist.CLIENT)
public final class AbilityInputHandler {

    /** Ticks (≈0.3 s) under which an ACTIVATE press counts as a tap. */
    private static final int SHORT_PRESS_TICKS = 6;

    // -1 = not held (or swallowed); 0 = just pressed; >= threshold = held.
    private static int activateHeldTicks = -1;

    /** The per-slot down state last dispatched, keyed by slot. */
    private static final ResourceLocation[] heldSkills =
            new ResourceLocation[ModKeys.SLOTS.length];

    private AbilityInputHandler() {}

    /** Whether the ACTIVATE key is currently being held. */
    public static boolean isActivateHeld() {
        // True from the first down tick, so a tap counts as well as a full hold.
        return activateHeldTicks >= 0;
    }

    /**
     * While Ability Mode is on, vanilla keys sharing a bound slot key never
     * reach vanilla — drop any pending presses and held state before vanilla
     * processes them this tick.
     */
    @SubscribeEvent
    public static void onClientTickPre(ClientTickEvent.Pre event) {
        // Runs before vanilla reads its keys this tick. With no player, or with Ability Mode off,
        // every vanilla key is left alone.
        Minecraft mc = Minecraft.getInstance();
        Player player = mc.player;
        if (player == null || !CPData.get(player).isActivated()) return;
        for (KeyMapping vanilla : mc.options.keyMappings) {
            if (sharesSlotKey(player, vanilla)) {
                // Drain every queued click, then clear the down flag. Vanilla then sees neither a
                // pending press nor a held key for this tick.
                while (vanilla.consumeClick()) {}
                vanilla.setDown(false);
            }
        }
    }

    // Key state is inspected every client tick.
    @SubscribeEvent
    public static void onClientTickPost(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        Player player = mc.player;
        if (player == null) {
            // No player, e.g. after leaving a world: end any held skill so SlotInput still gets
            // its onSlotUp call. Also reset ACTIVATE, or the CP bar numbers would stay on screen.
            releaseAll();
            if (activateHeldTicks >= 0) {
                activateHeldTicks = -1;
                CPBarHud.stopDisplayNumbers();
            }
            return;
        }
        boolean modeOn = CPData.get(player).isActivated();

        // Runs before the mode check, because ACTIVATE must work with the mode off in order to
        // turn it on.
        tickActivateKey();

        // SWITCH_PRESET only acts in Ability Mode — drain it otherwise so it
        // can't fire later with a delayed press.
        while (ModKeys.SWITCH_PRESET.consumeClick()) {
            if (modeOn) {
                PacketDistributor.sendToServer(SwitchPresetPayload.INSTANCE);
            }
        }
        // EDIT_PRESET works in either mode. It only opens when no other screen is up and the
        // player has a category; presses made otherwise are drained and dropped.
        while (ModKeys.EDIT_PRESET.consumeClick()) {
            if (mc.screen == null
                    && AbilityData.get(player).hasCategory()) {
                mc.setScreen(new PresetEditScreen(
                        PresetData.get(player).getActive()));
            }
        }

        // Only poll slot keys while Ability Mode is on — off, vanilla keys pass
        // through untouched.
        if (!modeOn) {
            // Turning the mode off while a slot is held ends that skill through onSlotUp.
            releaseAll();
            return;
        }

        // Slot assignments live in the active preset.
        PresetData presets = PresetData.get(player);

        for (int slot = 0; slot < ModKeys.SLOTS.length; slot++) {
            boolean down = ModKeys.SLOTS[slot].isDown();
            // The skill stored at press time is used on release. A preset switch during a hold
            // still ends the skill that was started.
            ResourceLocation held = heldSkills[slot];
            if (down && held == null) {
                // Newly pressed: resolve the slot's skill from the active preset.
                ResourceLocation skill = presets.getSlot(presets.getActive(), slot);
                // An empty slot stores nothing, so it is resolved again each tick while the key
                // stays down. A skill assigned mid-hold starts on the next tick.
                if (skill != null) {
                    heldSkills[slot] = skill;
                    SlotInput.onSlotDown(slot, skill);
                }
            } else if (!down && held != null) {
                // Released: end hold using the skill captured at press time.
                heldSkills[slot] = null;
                SlotInput.onSlotUp(slot, held);
            }
            // down && held != null → hold continues; !down && held == null → idle.
        }
    }

    /**
     * Swallow the vanilla attack/use handling (and its swing) for keys that
     * share a bound slot key while Ability Mode is on.
     */
    @SubscribeEvent
    public static void onInteractionKey(InputEvent.InteractionKeyMappingTriggered event) {
        Player player = Minecraft.getInstance().player;
        if (player == null) return;
        if (CPData.get(player).isActivated()
                && sharesSlotKey(player, event.getKeyMapping())) {
            // Cancelling stops the attack or use action. Clearing the swing flag also stops the
            // arm swing animation.
            event.setSwingHand(false);
            event.setCanceled(true);
        }
    }

    /**
     * ≥ 6 ticks (≈0.3 s) = hold → CP bar numbers visible, releasing has no
     * effect; &lt; 6 = tap → toggle, unless a skill consumes the press via
     * {@link ClientSkillContexts#handleActivateKey}.
     */
    private static void tickActivateKey() {
        if (ModKeys.ACTIVATE.isDown()) {
            // The first down tick sets 0 and each later one adds 1. A key down for 6 ticks ends at
            // 5 and counts as a tap; a 7th tick reaches 6 and makes it a hold.
            if (activateHeldTicks < 0) {
                activateHeldTicks = 0;
                CPBarHud.startDisplayNumbers();
            } else {
                activateHeldTicks++;
            }
            return;
        }
        if (activateHeldTicks >= 0) {
            // Released. A full hold is swallowed.
            if (activateHeldTicks < SHORT_PRESS_TICKS) {
                // Short press: let a skill consume the key first; only if
                // nothing did, fall back to the mode toggle.
                if (!ClientSkillContexts.handleActivateKey()) {
                    PacketDistributor.sendToServer(ToggleAbilityModePayload.INSTANCE);
                }
            }
            // Reset whether it was a tap or a hold, so the next press starts counting from 0.
            activateHeldTicks = -1;
            CPBarHud.stopDisplayNumbers();
        }
    }

    /** Force-release every tracked slot. */
    private static void releaseAll() {
        for (int slot = 0; slot < heldSkills.length; slot++) {
            ResourceLocation held = heldSkills[slot];
            if (held != null) {
                heldSkills[slot] = null;
                SlotInput.onSlotUp(slot, held);
            }
        }
    }

    private static boolean isOurs(KeyMapping mapping) {
        // Keys in this mod's category never count as sharing a slot key, so the slot keys never
        // suppress themselves.
        return "key.categories.bribevan".equals(mapping.getCategory());
    }

    private static boolean sharesSlotKey(Player player, @Nullable KeyMapping mapping) {
        if (mapping == null || isOurs(mapping)) return false;
        // A foreign binding counts only for a slot that actually has a skill in
        // the active preset — an empty slot's key must stay fully vanilla.
        PresetData presets = PresetData.get(player);
        for (int slot = 0; slot < ModKeys.SLOTS.length; slot++) {
            // Matches on the bound key, not on the mapping object, so any foreign mapping on the
            // same key qualifies.
            if (ModKeys.SLOTS[slot].same(mapping)
                    && presets.getSlot(presets.getActive(), slot) != null) {
                return true;
            }
        }
        return false;
    }
}
