// Stand-in do Emotecraft 2.4.12: o canal de emotes com o cliente de um jogador.
package io.github.kosmx.emotes.server.network;

import io.github.kosmx.emotes.common.network.EmotePacket;

import java.io.IOException;
import java.util.UUID;

@FunctionalInterface
public interface IServerNetworkInstance {

    void sendMessage(EmotePacket.Builder builder, UUID target) throws IOException;
}
