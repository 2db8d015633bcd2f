// Stand-in for the host (Minecraft): the humanoid model's parts (drawing it writes nothing).
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.List;
import java.util.Map;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.world.entity.LivingEntity;

public class HumanoidModel<T extends LivingEntity> {
    public final ModelPart head, hat;

    public HumanoidModel(Map<String, ModelPart> root) {
        head = root.get("head");
        hat = root.get("hat");
    }

    public static MeshDefinition createMesh(CubeDeformation deformation, float yOffset) {
        // Ignores deformation and offset; gives only the seven part names, with no cubes.
        return new MeshDefinition(List.of("head", "hat", "body", "right_arm", "left_arm", "right_leg", "left_leg"));
    }

    public void renderToBuffer(PoseStack poseStack, VertexConsumer consumer, int light, int overlay, int color) {}
}
