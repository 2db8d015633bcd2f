// Stand-in for the host (Minecraft): client options, with the vanilla key mappings.
package net.minecraft.client;

import java.util.Arrays;

public class Options {
    public final KeyMapping keyUp = new KeyMapping("key.forward", 87, "key.categories.movement");
    public final KeyMapping keyLeft = new KeyMapping("key.left", 65, "key.categories.movement");
    public final KeyMapping keyDown = new KeyMapping("key.back", 83, "key.categories.movement");
    public final KeyMapping keyRight = new KeyMapping("key.right", 68, "key.categories.movement");
    public final KeyMapping keyInventory = new KeyMapping("key.inventory", 69, "key.categories.inventory");
    /**
     * Holds only these five bindings, far fewer than vanilla's full key list.
     */
    public KeyMapping[] keyMappings = {keyUp, keyLeft, keyDown, keyRight, keyInventory};
    public boolean hideGui;
    private CameraType cameraType = CameraType.FIRST_PERSON;
    private final OptionInstance<Double> screenEffectScale = new OptionInstance<>(1.0);
    private final OptionInstance<ParticleStatus> particles = new OptionInstance<>(ParticleStatus.ALL);

    /**
     * Always first person here, since nothing changes the camera type.
     */
    public CameraType getCameraType() { return cameraType; }
    public OptionInstance<Double> screenEffectScale() { return screenEffectScale; }
    public OptionInstance<ParticleStatus> particles() { return particles; }

    public void addKeyMapping(KeyMapping mapping) {
        keyMappings = Arrays.copyOf(keyMappings, keyMappings.length + 1);
        keyMappings[keyMappings.length - 1] = mapping;
    }
}
