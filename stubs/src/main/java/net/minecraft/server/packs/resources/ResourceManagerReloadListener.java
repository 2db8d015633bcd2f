// Stand-in for the host (Minecraft): something that reloads when the resources change.
package net.minecraft.server.packs.resources;

@FunctionalInterface
public interface ResourceManagerReloadListener {
    void onResourceManagerReload(ResourceManager resourceManager);
}
