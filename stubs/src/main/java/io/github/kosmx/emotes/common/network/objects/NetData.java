// Stand-in do Emotecraft 2.4.12: o conteúdo de um pacote de emote (sem emote = parar).
package io.github.kosmx.emotes.common.network.objects;

import dev.kosmx.playerAnim.core.data.KeyframeAnimation;

import java.util.UUID;

public class NetData {

    public KeyframeAnimation emoteData;
    public UUID player;
    public int tick;
}
