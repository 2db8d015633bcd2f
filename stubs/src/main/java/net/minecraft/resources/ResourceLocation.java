// Stand-in for the host (Minecraft): namespaced identifiers.
package net.minecraft.resources;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import io.netty.buffer.ByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public final class ResourceLocation implements Comparable<ResourceLocation> {
    public static final String DEFAULT_NAMESPACE = "minecraft";
    public static final Codec<ResourceLocation> CODEC = Codec.STRING.comapFlatMap(ResourceLocation::read, ResourceLocation::toString);
    public static final StreamCodec<ByteBuf, ResourceLocation> STREAM_CODEC = ByteBufCodecs.STRING_UTF8.map(ResourceLocation::parse, ResourceLocation::toString);

    private final String namespace;
    private final String path;

    private ResourceLocation(String namespace, String path) {
        // This stub throws IllegalArgumentException for a bad namespace or path, whereas Minecraft
        // throws its own ResourceLocationException, so code that catches that type behaves
        // differently here.
        if (!isValidNamespace(namespace) || !isValidPath(path))
            throw new IllegalArgumentException("Non [a-z0-9_.-] character in location: " + namespace + ":" + path);
        this.namespace = namespace;
        this.path = path;
    }

    public static ResourceLocation fromNamespaceAndPath(String namespace, String path) { return new ResourceLocation(namespace, path); }
    public static ResourceLocation withDefaultNamespace(String path) { return new ResourceLocation(DEFAULT_NAMESPACE, path); }

    public static ResourceLocation parse(String s) {
        int i = s.indexOf(':');
        return i < 0 ? new ResourceLocation(DEFAULT_NAMESPACE, s) : new ResourceLocation(i == 0 ? DEFAULT_NAMESPACE : s.substring(0, i), s.substring(i + 1));
    }

    public static ResourceLocation tryParse(String s) {
        try { return s == null ? null : parse(s); } catch (IllegalArgumentException e) { return null; }
    }

    public static DataResult<ResourceLocation> read(String s) {
        ResourceLocation id = tryParse(s);
        return id != null ? DataResult.success(id) : DataResult.error(() -> "Not a valid resource location: " + s);
    }

    private static boolean isValidNamespace(String s) {
        if (s == null || s.isEmpty()) return false;
        for (int i = 0; i < s.length(); i++) { char c = s.charAt(i); if (!(c == '_' || c == '-' || c == '.' || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9'))) return false; }
        return true;
    }

    private static boolean isValidPath(String s) {
        if (s == null) return false;
        for (int i = 0; i < s.length(); i++) { char c = s.charAt(i); if (!(c == '_' || c == '-' || c == '.' || c == '/' || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9'))) return false; }
        return true;
    }

    public String getNamespace() { return namespace; }
    public String getPath() { return path; }
    public ResourceLocation withPath(String p) { return new ResourceLocation(namespace, p); }
    public ResourceLocation withPath(java.util.function.UnaryOperator<String> f) { return new ResourceLocation(namespace, f.apply(path)); }

    @Override public String toString() { return namespace + ":" + path; }
    @Override public boolean equals(Object o) { return o instanceof ResourceLocation r && r.namespace.equals(namespace) && r.path.equals(path); }
    @Override public int hashCode() { return 31 * namespace.hashCode() + path.hashCode(); }
    @Override public int compareTo(ResourceLocation o) {
        int c = path.compareTo(o.path);
        return c != 0 ? c : namespace.compareTo(o.namespace);
    }
}
