package io.github.jallenix.server.mixin;

import io.github.jallenix.server.JalleNixServer;
import io.github.jallenix.server.emote.EmoteNet;
import io.github.jallenix.server.pair.PairDanceService;
import io.github.jallenix.server.sync.PhaseSyncService;
import io.github.kosmx.emotes.common.network.objects.NetData;
import io.github.kosmx.emotes.server.network.AbstractServerEmotePlay;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Enganches no lado servidor do Emotecraft: todo emote que começa passa pelo
 * phase-sync e pelo /pairdance; quem passa a ver um jogador recebe o emote
 * dele em fase, no lugar do envio do Emotecraft. Sem o mod carregado (fora
 * do servidor dedicado), nada muda.
 */
@Mixin(value = AbstractServerEmotePlay.class, remap = false)
public abstract class AbstractServerEmotePlayMixin {

    /**
     * Injected at TAIL, so both hooks run only once streamEmote reaches its final return; an early
     * return inside it skips them.
     */
    @Inject(method = "streamEmote", at = @At("TAIL"))
    private void jallenix$onStreamEmote(NetData data, Object player, boolean isForced, boolean isFromPlayer,
                                        CallbackInfo ci) {
        // The player arrives as Object; anything that is not a ServerPlayer, or a server without
        // the mod active, leaves Emotecraft untouched.
        if (JalleNixServer.isActive() && player instanceof ServerPlayer serverPlayer) {
            PhaseSyncService.onEmoteStarted(serverPlayer, data.emoteData);
            PairDanceService.onEmoteStarted(serverPlayer, data.emoteData, EmoteNet.isSelfSend());
        }
    }

    /**
     * At HEAD with cancel, Emotecraft's own send to the new tracker is skipped only when
     * onStartTracking returns true; on false its normal path runs.
     */
    @Inject(method = "playerStartTracking", at = @At("HEAD"), cancellable = true)
    private void jallenix$onStartTracking(Object tracked, Object tracker, CallbackInfo ci) {
        if (JalleNixServer.isActive() && tracked instanceof ServerPlayer trackedPlayer
                && tracker instanceof ServerPlayer trackerPlayer
                && PhaseSyncService.onStartTracking(trackedPlayer, trackerPlayer)) {
            ci.cancel();
        }
    }
}
