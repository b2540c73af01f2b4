package io.github.jallenix.server;

import io.github.jallenix.server.emote.EmotePhaseRegistry;
import io.github.jallenix.server.emote.PairDanceEmotes;
import io.github.jallenix.server.pair.PairDanceCommand;
import io.github.jallenix.server.pair.PairDanceService;
import io.github.jallenix.server.sync.PhaseSyncService;
import io.github.kosmx.emotes.api.events.server.ServerEmoteAPI;
import io.github.kosmx.emotes.api.events.server.ServerEmoteEvents;
import io.github.kosmx.emotes.server.network.AbstractServerEmotePlay;

import java.lang.reflect.Method;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ponto de entrada do servidor dedicado.
 *
 * <h2>Estado</h2>
 * O registro de fases e o estado do /pairdance são limpos na subida, na
 * parada do servidor e no logout de cada jogador.
 *
 * <h2>Fonte da fase</h2>
 * Toda fase de envio sai do mesmo relógio —
 * {@code MinecraftServer.getTickCount()}.
 */
@Mod(value = JalleNixServer.MOD_ID, dist = Dist.DEDICATED_SERVER)
public final class JalleNixServer {

    public static final String MOD_ID = "jallenix_server";
    public static final Logger LOGGER = LoggerFactory.getLogger("JalleNixServer");

    /** Setado ao fim do construtor. */
    private static volatile boolean active;

    public static boolean isActive() {
        return active;
    }

    public JalleNixServer(IEventBus modEventBus, ModContainer modContainer) {
        LOGGER.info("Emote Phase Sync (server) carregado. API do Emotecraft: {}",
                ServerEmoteAPI.class.getName());

        modContainer.registerConfig(ModConfig.Type.COMMON, SyncConfig.SPEC);

        NeoForge.EVENT_BUS.addListener(JalleNixServer::onServerStarting);
        NeoForge.EVENT_BUS.addListener(JalleNixServer::onServerStopped);
        NeoForge.EVENT_BUS.addListener(JalleNixServer::onRegisterCommands);
        NeoForge.EVENT_BUS.addListener(JalleNixServer::onServerTick);
        NeoForge.EVENT_BUS.addListener(JalleNixServer::onLogout);
        // LivingDeathEvent can be cancelled, and this listener does not receive cancelled events,
        // so a death cancelled by an earlier handler never reaches the /pairdance cleanup.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, JalleNixServer::onDeath);

        // Quando o próprio jogador para o emote, o phase-sync é avisado.
        ServerEmoteEvents.EMOTE_STOP_BY_USER.register(
                (emoteId, playerId) -> PhaseSyncService.onEmoteStopped(playerId));

        // Set last, so isActive() is true only once the config and every listener are registered;
        // if the constructor throws earlier, it stays false.
        active = true;
    }

    // ------------------------------------------------------------------------
    // Ciclo de vida
    // ------------------------------------------------------------------------

    private static void onServerStarting(ServerStartingEvent event) {
        // The registries are static and outlive a stop in the same process, so they are cleared
        // before anything loads; otherwise a new server would inherit phases and pairs from the
        // previous one.
        EmotePhaseRegistry.clear();
        PairDanceService.reset();
        // Emotes are reloaded on every start, after the reset, so the service never sees the
        // previous run's list.
        PairDanceEmotes.load();
        verifyMixinApplied();
    }

    /**
     * Confere se o mixin em {@code AbstractServerEmotePlay} foi aplicado,
     * procurando métodos com o nome do mod entre os declarados na classe.
     */
    private static void verifyMixinApplied() {
        boolean applied = false;
        for (Method method : AbstractServerEmotePlay.class.getDeclaredMethods()) {
            // Any declared method whose name contains "jallenix" counts as proof the mixin
            // applied, so an unrelated method with that text would also report success.
            if (method.getName().contains("jallenix")) {
                applied = true;
                break;
            }
        }
        if (applied) {
            LOGGER.info("Enganches no Emotecraft aplicados (streamEmote e playerStartTracking).");
        } else {
            // Não derrubar o servidor: só avisar bem alto.
            LOGGER.error("O mixin em AbstractServerEmotePlay NAO foi aplicado. Nem o phase-sync "
                    + "automatico nem o /pairdance vao funcionar. Causa provavel: versao do "
                    + "Emotecraft diferente da pinada (2.4.12).");
        }
    }

    private static void onServerStopped(ServerStoppedEvent event) {
        // Cleared again on stop so no player UUIDs stay in memory between runs.
        EmotePhaseRegistry.clear();
        PairDanceService.reset();
    }

    private static void onRegisterCommands(RegisterCommandsEvent event) {
        PairDanceCommand.register(event.getDispatcher());
    }

    private static void onServerTick(ServerTickEvent.Post event) {
        // Post fires after the server has run its tick, once per tick.
        PairDanceService.tick(event.getServer());
    }

    /**
     * Derrubar o estado de quem saiu.
     */
    private static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Resolvido antes das duas limpezas.
            MinecraftServer server = player.getServer();
            // Phase state is dropped before the /pairdance logout handler runs.
            EmotePhaseRegistry.stopped(player.getUUID());
            PairDanceService.onLogout(server, player.getUUID());
        }
    }

    // Registrado com prioridade LOWEST: roda depois dos outros handlers de morte.
    private static void onDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            PairDanceService.onDeath(player.getServer(), player.getUUID());
        }
    }

}
