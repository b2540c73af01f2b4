// Stand-in do Emotecraft 2.4.12: os eventos de emote do servidor que o mod escuta.
package io.github.kosmx.emotes.api.events.server;

import io.github.kosmx.emotes.api.events.impl.Event;

import java.util.UUID;

public final class ServerEmoteEvents {

    /** O próprio jogador parou o emote. */
    public static final Event<EmoteStopEvent> EMOTE_STOP_BY_USER = new Event<>();

    private ServerEmoteEvents() {
    }

    @FunctionalInterface
    public interface EmoteStopEvent {
        void onStopEmote(UUID emoteId, UUID player);
    }
}
