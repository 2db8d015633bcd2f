// Stand-in for the host (Minecraft): a model layer; baking gives one part per name.
package net.minecraft.client.model.geom.builders;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.model.geom.ModelPart;

public class LayerDefinition {
    private final MeshDefinition mesh;

    private LayerDefinition(MeshDefinition mesh) { this.mesh = mesh; }

    public static LayerDefinition create(MeshDefinition mesh, int texWidth, int texHeight) { return new LayerDefinition(mesh); }

    public Map<String, ModelPart> bakeRoot() {
        Map<String, ModelPart> parts = new LinkedHashMap<>();
        for (String name : mesh.parts()) parts.put(name, new ModelPart());
        return parts;
    }
}
