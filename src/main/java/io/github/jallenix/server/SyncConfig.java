package io.github.jallenix.server;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Configuração do Emote Phase Sync.
 *
 * <p>Registrada via {@code registerConfig} no construtor do mod.
 */
public final class SyncConfig {

    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    // ---- Phase-sync automático ----------------------------------------------

    public static final ModConfigSpec.BooleanValue PHASE_SYNC_ENABLED;

    /**
     * Raio de busca, em blocos. Também é a distância máxima entre os dois
     * participantes de um /pairdance ativo.
     */
    public static final ModConfigSpec.DoubleValue SEARCH_RADIUS;

    /**
     * Somar metade do ping de cada destinatário ao tick enviado. Experimental.
     */
    public static final ModConfigSpec.BooleanValue COMPENSATE_LATENCY;

    // ---- /pairdance ----------------------------------------------------------

    public static final ModConfigSpec.BooleanValue PAIR_DANCE_ENABLED;

    /**
     * Distância máxima, em blocos, para o convite ser entregue.
     */
    public static final ModConfigSpec.DoubleValue INVITE_RADIUS;

    /**
     * Tempo, em segundos, para o convite expirar se não for aceito ou recusado.
     */
    public static final ModConfigSpec.IntValue INVITE_TIMEOUT_SECONDS;

    /**
     * Tempo máximo, em segundos, no emote de espera depois do aceite.
     */
    public static final ModConfigSpec.IntValue WAIT_TIMEOUT_SECONDS;

    public static final ModConfigSpec SPEC;

    static
    {
        BUILDER.comment(
                "Phase-sync automatico: quando um jogador comeca um emote em loop,")
                .push("phaseSync");

        PHASE_SYNC_ENABLED = BUILDER.comment(
                "o servidor procura um vizinho tocando o mesmo emote e alinha a fase.")
                .define("enabled", true);

        SEARCH_RADIUS = BUILDER.comment(
                "Raio de busca, em blocos. Tambem e a distancia maxima entre os dois",
                "participantes de um /pairdance ativo.")
                .defineInRange("searchRadius", 16.0, 1.0, 256.0);

        COMPENSATE_LATENCY = BUILDER.comment(
                "Somar ping/2 de cada destinatario ao tick enviado. Experimental:",
                "ligue apenas durante a medicao descrita no DEVLOG.")
                .define("compensateLatency", false);

        BUILDER.pop();

        BUILDER.comment("Comando /pairdance: danca em par ad-hoc entre dois jogadores.")
                .push("pairDance");

        PAIR_DANCE_ENABLED = BUILDER
                .define("enabled", true);

        INVITE_RADIUS = BUILDER.comment(
                "Distancia maxima, em blocos, para o convite ser entregue. Alem disso o",
                "alvo nao recebe nada e o remetente e avisado que a pessoa esta longe.")
                .defineInRange("inviteRadius", 5.0, 1.0, 256.0);

        INVITE_TIMEOUT_SECONDS = BUILDER.comment(
                "Tempo maximo que um convite fica de pe sem resposta. Passando disso",
                "ele expira em silencio: os dois saem do emote de espera e os botoes",
                "deixam de valer. Nao conta como recusa.")
                .defineInRange("inviteTimeoutSeconds", 50, 5, 3600);

        WAIT_TIMEOUT_SECONDS = BUILDER.comment(
                "Tempo maximo no emote de espera depois do aceite. Passando disso a",
                "danca e cancelada e os dois voltam ao estado normal. E um timeout",
                "separado do inviteTimeoutSeconds, que vale antes da resposta.")
                .defineInRange("waitTimeoutSeconds", 120, 5, 3600);

        BUILDER.pop();

        SPEC = BUILDER.build();
    }

    private SyncConfig() {
    }

    // ---- Atalhos -------------------------------------------------------------

    public static double searchRadius() {
        return SEARCH_RADIUS.get();
    }

    public static double searchRadiusSqr() {
        double r = SEARCH_RADIUS.get();
        return r * r;
    }

    public static double inviteRadius() {
        return INVITE_RADIUS.get();
    }

    public static double inviteRadiusSqr() {
        double r = INVITE_RADIUS.get();
        return r * r;
    }

    public static int inviteTimeoutTicks() {
        return INVITE_TIMEOUT_SECONDS.get() * 20;
    }

    public static int waitTimeoutTicks() {
        return WAIT_TIMEOUT_SECONDS.get() * 20;
    }
}
