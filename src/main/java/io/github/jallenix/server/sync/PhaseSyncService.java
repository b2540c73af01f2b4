package io.github.jallenix.server.sync;

import dev.kosmx.playerAnim.core.data.KeyframeAnimation;

import io.github.jallenix.server.SyncConfig;
import io.github.jallenix.server.emote.EmoteNet;
import io.github.jallenix.server.emote.EmotePhaseRegistry;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/**
 * Phase-sync automático: quem começa um emote em loop perto de alguém que já
 * toca o mesmo emote (mesma UUID) entra na fase desse vizinho.
 *
 * <p>Emotes mandados pelo próprio mod ({@link EmoteNet#isSelfSend()}) entram
 * no registro na fase 0 e nunca são realinhados.
 */
public final class PhaseSyncService {

    private PhaseSyncService() {
    }

    /** Chamado pelo mixin depois de cada {@code streamEmote}. */
    public static void onEmoteStarted(ServerPlayer player, KeyframeAnimation emote) {
        long now = EmoteNet.serverTick(player.getServer());
        int phase = 0;
        if (!EmoteNet.isSelfSend() && emote.isInfinite() && SyncConfig.PHASE_SYNC_ENABLED.get()) {
            for (ServerPlayer other : player.serverLevel().players()) {
                EmotePhaseRegistry.Playing playing = other == player ? null : EmotePhaseRegistry.get(other.getUUID(), now);
                if (playing != null && playing.emote().getUuid().equals(emote.getUuid())
                        && other.distanceToSqr(player) <= SyncConfig.searchRadiusSqr()) {
                    phase = EmotePhaseRegistry.phase(playing, now);
                    EmoteNet.broadcastPhase(player, emote, phase);
                    break;
                }
            }
        }
        EmotePhaseRegistry.started(player.getUUID(), emote, phase, now);
    }

    /** O próprio jogador parou o emote. */
    public static void onEmoteStopped(UUID player) {
        EmotePhaseRegistry.stopped(player);
    }

    /**
     * Quem passa a ver {@code tracked} recebe o emote dele já na fase corrente.
     *
     * @return se mandou; senão, o Emotecraft faz o envio dele.
     */
    public static boolean onStartTracking(ServerPlayer tracked, ServerPlayer tracker) {
        long now = EmoteNet.serverTick(tracked.getServer());
        EmotePhaseRegistry.Playing playing = EmotePhaseRegistry.get(tracked.getUUID(), now);
        if (playing == null) {
            return false;
        }
        EmoteNet.sendPhaseTo(tracker, tracked.getUUID(), playing.emote(), EmotePhaseRegistry.phase(playing, now));
        return true;
    }
}
