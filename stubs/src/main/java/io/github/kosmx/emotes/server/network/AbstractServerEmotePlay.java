// Stand-in do Emotecraft 2.4.12: o lado servidor dos emotes. Guarda o emote de cada jogador e o
// tick em que começou, repassa aos que estão no alcance, avisa quando o jogador para e manda o
// emote corrente a quem passa a ver o jogador.
package io.github.kosmx.emotes.server.network;

import dev.kosmx.playerAnim.core.data.KeyframeAnimation;

import io.github.kosmx.emotes.api.events.server.ServerEmoteAPI;
import io.github.kosmx.emotes.api.events.server.ServerEmoteEvents;
import io.github.kosmx.emotes.common.network.EmotePacket;
import io.github.kosmx.emotes.common.network.objects.NetData;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public abstract class AbstractServerEmotePlay<P> extends ServerEmoteAPI {

    private record Playing(NetData data, long sinceTick) {
    }

    private final Map<UUID, Playing> playing = new HashMap<>();

    protected abstract UUID getUUIDFromPlayer(P player);

    protected abstract P getPlayerFromUUID(UUID player);

    protected abstract long getServerTick();

    /** Quem está no alcance de visão do jogador. */
    public abstract Iterable<P> getTrackers(P player);

    protected abstract IServerNetworkInstance getPlayerNetworkInstance(P player);

    /** Um pacote vindo do cliente do jogador: tocar o emote, ou parar, se não tem emote. */
    public void receiveMessage(NetData data, P player) {
        if (data.emoteData != null) {
            streamEmote(data, player, false, true);
        } else {
            stop(player, true);
        }
    }

    protected void streamEmote(NetData data, P player, boolean isForced, boolean isFromPlayer) {
        playing.put(getUUIDFromPlayer(player), new Playing(data, getServerTick()));
        // Vindo do servidor, o próprio cliente também precisa saber.
        send(player, data, !isFromPlayer);
    }

    public void playerStartTracking(P tracked, P tracker) {
        Playing current = playing.get(getUUIDFromPlayer(tracked));
        if (current == null) {
            return;
        }
        KeyframeAnimation emote = current.data().emoteData;
        int tick = current.data().tick + (int) (getServerTick() - current.sinceTick());
        if (emote.isInfinite() || tick < emote.getLength()) {
            sendTo(tracker, emote, getUUIDFromPlayer(tracked), tick);
        }
    }

    @Override
    protected void setPlayerPlayingEmoteImpl(UUID player, KeyframeAnimation emote, boolean isForced) {
        P target = getPlayerFromUUID(player);
        if (emote == null) {
            stop(target, false);
        } else {
            streamEmote(new EmotePacket.Builder().configureToStreamEmote(emote, player).build().data, target, isForced, false);
        }
    }

    private void stop(P player, boolean byUser) {
        UUID uuid = getUUIDFromPlayer(player);
        Playing stopped = playing.remove(uuid);
        NetData stop = new EmotePacket.Builder().configureToStreamEmote(null, uuid).build().data;
        send(player, stop, !byUser);
        if (byUser && stopped != null) {
            for (ServerEmoteEvents.EmoteStopEvent listener : ServerEmoteEvents.EMOTE_STOP_BY_USER.listeners()) {
                listener.onStopEmote(stopped.data().emoteData.getUuid(), uuid);
            }
        }
    }

    private void send(P player, NetData data, boolean includeSelf) {
        if (includeSelf) {
            sendTo(player, data.emoteData, data.player, data.tick);
        }
        for (P tracker : getTrackers(player)) {
            sendTo(tracker, data.emoteData, data.player, data.tick);
        }
    }

    private void sendTo(P receiver, KeyframeAnimation emote, UUID owner, int tick) {
        try {
            getPlayerNetworkInstance(receiver).sendMessage(
                    new EmotePacket.Builder().configureToStreamEmote(emote, owner).configureEmoteTick(tick), null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
