// Stand-in do Emotecraft 2.4.12 (lado NeoForge): liga o AbstractServerEmotePlay aos jogadores do
// servidor. O pacote que chega a um cliente vira uma linha em ServerPlayer.received.
package io.github.kosmx.emotes.arch.network;

import io.github.kosmx.emotes.common.network.objects.NetData;
import io.github.kosmx.emotes.server.network.AbstractServerEmotePlay;
import io.github.kosmx.emotes.server.network.IServerNetworkInstance;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public final class CommonServerNetworkHandler extends AbstractServerEmotePlay<ServerPlayer> {

    private final MinecraftServer server;

    public CommonServerNetworkHandler(MinecraftServer server) {
        this.server = server;
        INSTANCE = this;
    }

    public static IServerNetworkInstance getHandler(ServerGamePacketListenerImpl connection) {
        return (builder, target) -> {
            NetData data = builder.build().data;
            ServerPlayer receiver = connection.player;
            ServerPlayer owner = receiver.getServer().getPlayerList().getPlayer(data.player);
            receiver.received.add("[emote] " + (owner == null ? data.player : owner.getGameProfile().getName())
                    + (data.emoteData == null ? " parou" : " toca " + data.emoteData.getName() + " no tick " + data.tick));
        };
    }

    @Override
    protected UUID getUUIDFromPlayer(ServerPlayer player) {
        return player.getUUID();
    }

    @Override
    protected ServerPlayer getPlayerFromUUID(UUID player) {
        return server.getPlayerList().getPlayer(player);
    }

    @Override
    protected long getServerTick() {
        return server.getTickCount();
    }

    @Override
    public List<ServerPlayer> getTrackers(ServerPlayer player) {
        // Here, trackers are everyone in the level within view distance times 16 blocks. In
        // Minecraft, the entity tracker and the entity's tracking range decide who tracks.
        double range = server.getPlayerList().getViewDistance() * 16.0;
        return player.serverLevel().players().stream()
                .filter(other -> other != player && other.distanceToSqr(player) <= range * range).toList();
    }

    @Override
    protected IServerNetworkInstance getPlayerNetworkInstance(ServerPlayer player) {
        return getHandler(player.connection);
    }
}
