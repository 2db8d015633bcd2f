// Stand-in for the host (NeoForge): when a key mapping is active.
package net.neoforged.neoforge.client.settings;

public interface IKeyConflictContext {
    boolean isActive();
}
