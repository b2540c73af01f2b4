// Stand-in do Minecraft 1.21.1: a lista de jogadores online.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public class PlayerList {

    private final List<ServerPlayer> players = new ArrayList<>();
    /** O padrão do server.properties, em chunks. */
    private int viewDistance = 10;

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public ServerPlayer getPlayer(UUID uuid) {
        return players.stream().filter(p -> p.getUUID().equals(uuid)).findFirst().orElse(null);
    }

    public ServerPlayer getPlayerByName(String name) {
        return players.stream().filter(p -> p.getGameProfile().getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    /**
     * Always 10 here; Minecraft's follows server settings and can be set.
     */
    public int getViewDistance() {
        return viewDistance;
    }
}
