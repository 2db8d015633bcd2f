package com.bribevan.restpod;

import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Lays a player riding a rest pod seat down by forcing the SLEEPING pose each
 * tick, and clears that forced pose once the player is no longer seated.
 */
@EventBusSubscriber(modid = "bribevan")
public final class RestPodEvents {

    private RestPodEvents() {}

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Pre event) {
        // Runs before the player's own tick, on whichever side posts the event.
        updatePose(event.getEntity());
    }

    public static void updatePose(Player player) {
        boolean seated = player.getVehicle() instanceof RestPodSeatEntity;
        // Only a SLEEPING forced pose is cleared, so poses forced elsewhere are left alone.
        if (seated) {
            // The pose is set once per seating. setPose applies it right away rather than at the
            // next pose refresh.
            if (player.getForcedPose() != Pose.SLEEPING) {
                player.setForcedPose(Pose.SLEEPING);
                player.setPose(Pose.SLEEPING);
            }
        } else if (player.getForcedPose() == Pose.SLEEPING) {
            // Release the pose forced while seated.
            player.setForcedPose(null);
        }
    }
}
