// Stand-in do Emotecraft 2.4.12: um pacote de emote e o builder dele.
package io.github.kosmx.emotes.common.network;

import dev.kosmx.playerAnim.core.data.KeyframeAnimation;

import io.github.kosmx.emotes.common.network.objects.NetData;

import java.util.UUID;

public class EmotePacket {

    public final NetData data;

    private EmotePacket(NetData data) {
        this.data = data;
    }

    public static class Builder {

        private final NetData data = new NetData();

        /** Sem serialização neste stand-in, o limite de bytes não tem o que medir. */
        public Builder setSizeLimit(int sizeLimit) {
            return this;
        }

        public Builder configureToStreamEmote(KeyframeAnimation emote, UUID player) {
            data.emoteData = emote;
            data.player = player;
            return this;
        }

        public Builder configureEmoteTick(int tick) {
            data.tick = tick;
            return this;
        }

        public EmotePacket build() {
            return new EmotePacket(data);
        }
    }
}
