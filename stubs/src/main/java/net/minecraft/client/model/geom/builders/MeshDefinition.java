// Stand-in for the host (Minecraft): a model's part names.
package net.minecraft.client.model.geom.builders;

import java.util.List;

public record MeshDefinition(List<String> parts) {}
