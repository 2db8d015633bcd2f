// Stand-in for the host (Minecraft): a scoreboard team of player names.
package net.minecraft.world.scores;

import java.util.LinkedHashSet;
import java.util.Set;

public class PlayerTeam {
    private final String name;
    /**
     * Names keep insertion order here, unlike the host's team, whose hash set keeps no order.
     */
    private final Set<String> players = new LinkedHashSet<>();
    private boolean allowFriendlyFire = true;

    public PlayerTeam(String name) {
        this.name = name;
    }

    public String getName() { return name; }
    public Set<String> getPlayers() { return players; }
    public boolean isAllowFriendlyFire() { return allowFriendlyFire; }
    public void setAllowFriendlyFire(boolean allow) { allowFriendlyFire = allow; }
}
