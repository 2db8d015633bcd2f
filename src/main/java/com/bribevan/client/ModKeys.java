/*
 * Declares the mod's key mappings: four single actions and four ability slot keys. Each is
 * registered with the game on the client mod event bus. All share one category and use the in-game
 * conflict context.
 */
package com.bribevan.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import org.lwjgl.glfw.GLFW;

@EventBusSubscriber(modid = "bribevan", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class ModKeys {
    public static final String CATEGORY = "key.categories.bribevan";

    /**
     * Defaults to V. The slot keys below default to the left and right mouse buttons, the same
     * buttons as vanilla attack and use.
     */
    public static final KeyMapping ACTIVATE = new KeyMapping(
            "key.bribevan.activate_ability", KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_V, CATEGORY);

    public static final KeyMapping SWITCH_PRESET = new KeyMapping(
            "key.bribevan.switch_preset", KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_C, CATEGORY);

    public static final KeyMapping EDIT_PRESET = new KeyMapping(
            "key.bribevan.edit_preset", KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_N, CATEGORY);

    /** Hotkey that opens the terminal. */
    public static final KeyMapping OPEN_TERMINAL = new KeyMapping(
            "key.bribevan.open_terminal", KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_LEFT_ALT, CATEGORY);

    /** Slot keys, in slot order: 1=left mouse, 2=right mouse, 3=R, 4=F. */
    public static final KeyMapping[] SLOTS = new KeyMapping[]{
            slot(1, InputConstants.Type.MOUSE, GLFW.GLFW_MOUSE_BUTTON_LEFT),
            slot(2, InputConstants.Type.MOUSE, GLFW.GLFW_MOUSE_BUTTON_RIGHT),
            slot(3, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_R),
            slot(4, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_F),
    };

    static {
        // Fails class initialisation unless exactly four slot keys exist. The message ties that
        // count to the preset slot limit.
        if (SLOTS.length != 4) {
            throw new IllegalStateException("Slot key count must match PresetData.MAX_SLOTS");
        }
    }

    private ModKeys() {}

    /**
     * Translation key from the number, for example slot 3 becomes
     * key.bribevan.ability_slot_3.
     */
    private static KeyMapping slot(int number, InputConstants.Type type, int code) {
        return new KeyMapping("key.bribevan.ability_slot_" + number,
                KeyConflictContext.IN_GAME, type, code, CATEGORY);
    }

    /**
     * Registers each single-action mapping once, then the slot keys in array order.
     */
    @SubscribeEvent
    public static void onRegisterKeys(RegisterKeyMappingsEvent event) {
        event.register(ACTIVATE);
        event.register(SWITCH_PRESET);
        event.register(EDIT_PRESET);
        event.register(OPEN_TERMINAL);
        for (KeyMapping map : SLOTS) {
            event.register(map);
        }
    }
}
