// Stand-in for the host (Minecraft): finds resources by id.
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public interface ResourceManager {
    Optional<Resource> getResource(ResourceLocation location);

    default Resource getResourceOrThrow(ResourceLocation location) throws IOException {
        return getResource(location).orElseThrow(() -> new FileNotFoundException(location.toString()));
    }

    // Resources under root/<namespace>/<path> on the class path ("data" for the server, "assets" for the client).
    static ResourceManager ofClassPath(String root) {
        return location -> {
            String path = root + "/" + location.getNamespace() + "/" + location.getPath();
            URL url = ResourceManager.class.getClassLoader().getResource(path);
            return url == null ? Optional.empty() : Optional.of(new Resource(url::openStream));
        };
    }
}
