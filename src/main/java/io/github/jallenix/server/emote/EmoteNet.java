package io.github.jallenix.server.emote;

import dev.kosmx.playerAnim.core.data.KeyframeAnimation;

import io.github.jallenix.server.JalleNixServer;
import io.github.jallenix.server.SyncConfig;
import io.github.kosmx.emotes.api.events.server.ServerEmoteAPI;
import io.github.kosmx.emotes.arch.network.CommonServerNetworkHandler;
import io.github.kosmx.emotes.common.network.EmotePacket;
import io.github.kosmx.emotes.server.network.IServerNetworkInstance;

import java.io.IOException;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Enviar emote do servidor.
 *
 * <h2>O self-send</h2>
 * Enquanto o próprio mod chama o {@code ServerEmoteAPI}, {@link #isSelfSend}
 * fica verdadeiro, para distinguir esses envios dos demais.
 *
 * <h2>Envio em fase</h2>
 * {@link #sendPhaseTo} fala com o {@code CommonServerNetworkHandler} direto
 * para mandar o emote já com o tick certo.
 */
public final class EmoteNet {

    /** Canal de emotes do Emotecraft. */
    private static final ResourceLocation EMOTE_CHANNEL = ResourceLocation.fromNamespaceAndPath("emotecraft", "emote");

    private static final int SIZE_LIMIT = 1024 * 1024;

    private static final ThreadLocal<Boolean> SELF_SEND = ThreadLocal.withInitial(() -> Boolean.FALSE);

    private EmoteNet() {
    }

    /**
     * Vale durante {@link #playFromStart} e {@link #stop}, que atravessam o
     * {@code ServerEmoteAPI}.
     */
    public static boolean isSelfSend() {
        return SELF_SEND.get();
    }

    /** Tocar o emote do início pela API do Emotecraft. */
    public static void playFromStart(ServerPlayer player, KeyframeAnimation emote) {
        SELF_SEND.set(Boolean.TRUE);
        try {
            ServerEmoteAPI.playEmote(player.getUUID(), emote, false);
        } finally {
            SELF_SEND.set(Boolean.FALSE);
        }
    }

    /** Parar o emote do jogador pela API do Emotecraft. */
    public static void stop(ServerPlayer player) {
        SELF_SEND.set(Boolean.TRUE);
        try {
            ServerEmoteAPI.playEmote(player.getUUID(), null, false);
        } finally {
            SELF_SEND.set(Boolean.FALSE);
        }
    }

    /**
     * Mandar a pose em fase para UM destinatário. {@code tick} é a fase no
     * servidor; a compensação de latência, se ligada, é somada aqui.
     */
    public static void sendPhaseTo(ServerPlayer receiver, UUID owner, KeyframeAnimation emote, int tick) {
        if (!receiver.connection.hasChannel(EMOTE_CHANNEL)) {
            return; // não tem o mod: não tem pacote.
        }
        IServerNetworkInstance network = CommonServerNetworkHandler.getHandler(receiver.connection);
        if (network == null) {
            return;
        }

        int sentTick = EmotePhaseRegistry.normalize(emote, tick + compensationTicks(receiver));
        try {
            network.sendMessage(new EmotePacket.Builder()
                    .setSizeLimit(SIZE_LIMIT)
                    .configureToStreamEmote(emote, owner)
                    .configureEmoteTick(sentTick), null);
        } catch (IOException e) {
            JalleNixServer.LOGGER.warn("Falha ao enviar emote em fase para {}: {}",
                    receiver.getGameProfile().getName(), e.toString());
        }
    }

    /**
     * Mandar a fase para a dona e para quem está no alcance de visão dela.
     */
    public static void broadcastPhase(ServerPlayer owner, KeyframeAnimation emote, int tick) {
        // A própria dona também recebe a fase.
        sendPhaseTo(owner, owner.getUUID(), emote, tick);

        MinecraftServer server = owner.getServer();
        if (server == null) {
            return;
        }
        double range = server.getPlayerList().getViewDistance() * 16.0;
        double rangeSqr = range * range;

        ServerLevel level = owner.serverLevel();
        for (ServerPlayer other : level.players()) {
            if (other == owner) {
                continue;
            }
            if (other.distanceToSqr(owner) <= rangeSqr) {
                sendPhaseTo(other, owner.getUUID(), emote, tick);
            }
        }
    }

    /**
     * Ticks a adiantar para compensar o envio. Zero a menos que
     * {@code compensateLatency} esteja ligado.
     */
    private static int compensationTicks(ServerPlayer receiver) {
        if (!SyncConfig.COMPENSATE_LATENCY.get()) {
            return 0;
        }
        // metade do ping, em ticks de 50ms.
        return Math.max(0, (receiver.connection.latency() / 2) / 50);
    }

    /** Tick atual do servidor, ou 0 sem servidor. */
    public static long serverTick(@Nullable MinecraftServer server) {
        return server == null ? 0L : server.getTickCount();
    }
}
