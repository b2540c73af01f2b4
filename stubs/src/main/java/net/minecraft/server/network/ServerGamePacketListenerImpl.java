// Stand-in do Minecraft 1.21.1 (com a extensão do NeoForge): a conexão de jogo de um jogador.
package net.minecraft.server.network;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {

    public final ServerPlayer player;
    private final int latency;
    private final Set<ResourceLocation> channels;

    public ServerGamePacketListenerImpl(ServerPlayer player, int latency, Set<ResourceLocation> channels) {
        this.player = player;
        this.latency = latency;
        this.channels = channels;
    }

    /** Ping, em milissegundos. */
    public int latency() {
        return latency;
    }

    /** O cliente negociou esse canal de payload? */
    public boolean hasChannel(ResourceLocation channel) {
        return channels.contains(channel);
    }
}
