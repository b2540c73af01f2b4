package io.github.jallenix.server.emote;

import dev.kosmx.playerAnim.core.data.KeyframeAnimation;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

/**
 * Quem está tocando qual emote: montado quando o emote começa; a fase
 * corrente é lida do relógio do servidor.
 */
public final class EmotePhaseRegistry {

    /**
     * Um emote em execução. {@code startPhase} e {@code startServerTick} são a
     * fase e o tick do servidor no início: a fase corrente é derivada deles a
     * qualquer hora.
     */
    public record Playing(KeyframeAnimation emote, int startPhase, long startServerTick) {
    }

    private static final Map<UUID, Playing> PLAYING = new ConcurrentHashMap<>();

    private EmotePhaseRegistry() {
    }

    // ------------------------------------------------------------------------
    // Ciclo de vida
    // ------------------------------------------------------------------------

    public static void started(UUID player, KeyframeAnimation emote, int startPhase, long serverTick) {
        PLAYING.put(player, new Playing(emote, startPhase, serverTick));
    }

    public static void stopped(UUID player) {
        PLAYING.remove(player);
    }

    public static void clear() {
        PLAYING.clear();
    }

    // ------------------------------------------------------------------------
    // Consulta
    // ------------------------------------------------------------------------

    /**
     * O emote em execução de um jogador, ou {@code null} se não toca nada
     * (ou se esgotou sem que o evento de parada tivesse chegado).
     */
    @Nullable
    public static Playing get(UUID player, long serverTick) {
        Playing playing = PLAYING.get(player);
        if (playing == null) {
            return null;
        }
        // Emote sem loop que já passou do fim sai do registro mesmo sem aviso de parada.
        if (!playing.emote().isInfinite() && rawPhase(playing, serverTick) >= playing.emote().getLength()) {
            PLAYING.remove(player, playing);
            return null;
        }
        return playing;
    }

    /** A fase corrente, normalizada para dentro do loop. */
    public static int phase(Playing playing, long serverTick) {
        return normalize(playing.emote(), rawPhase(playing, serverTick));
    }

    private static int rawPhase(Playing playing, long serverTick) {
        long elapsed = serverTick - playing.startServerTick();
        if (elapsed < 0) {
            elapsed = 0;
        }
        // saturar antes de somar, para a soma não estourar o int.
        return playing.startPhase() + (int) Math.min(elapsed, Integer.MAX_VALUE - playing.startPhase());
    }

    /**
     * Levar a fase para DENTRO do emote.
     *
     * Para emote em loop que passou de {@code endTick}, a fase dá voltas a
     * partir de {@code returnToTick}. Nos demais casos ela passa sem mudança.
     */
    public static int normalize(KeyframeAnimation emote, int tick) {
        if (emote.isInfinite() && tick > emote.endTick) {
            int period = emote.endTick - emote.returnToTick + 1;
            if (period <= 0) {
                return tick; // configuração degenerada: não há o que enrolar.
            }
            return emote.returnToTick + Math.floorMod(tick - emote.returnToTick, period);
        }
        return tick;
    }
}
