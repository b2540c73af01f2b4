// Stand-in do Emotecraft 2.4.12: a API para o servidor tocar ou parar o emote de um jogador.
package io.github.kosmx.emotes.api.events.server;

import dev.kosmx.playerAnim.core.data.KeyframeAnimation;

import java.util.UUID;

public abstract class ServerEmoteAPI {

    protected static ServerEmoteAPI INSTANCE;

    /** Com emote null, para o emote do jogador. */
    public static void playEmote(UUID player, KeyframeAnimation emote, boolean isForced) {
        INSTANCE.setPlayerPlayingEmoteImpl(player, emote, isForced);
    }

    protected abstract void setPlayerPlayingEmoteImpl(UUID player, KeyframeAnimation emote, boolean isForced);
}
