// Stand-in for the host (Minecraft): one resource file's contents.
package net.minecraft.server.packs.resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Unlike Minecraft's Resource, this stub keeps no source pack or metadata, only the stream opener.
 */
public class Resource {
    private final IoSupplier opener;

    public Resource(IoSupplier opener) {
        this.opener = opener;
    }

    public InputStream open() throws IOException {
        return opener.get();
    }

    public BufferedReader openAsReader() throws IOException {
        return new BufferedReader(new InputStreamReader(open(), StandardCharsets.UTF_8));
    }

    @FunctionalInterface
    public interface IoSupplier {
        InputStream get() throws IOException;
    }
}
