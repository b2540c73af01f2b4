package io.github.jallenix.server.emote;

import dev.kosmx.playerAnim.core.data.KeyframeAnimation;

import io.github.jallenix.server.JalleNixServer;
import io.github.kosmx.emotes.server.serializer.UniversalEmoteSerializer;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.neoforged.fml.loading.FMLPaths;

/**
 * Os emotes do {@code /pairdance}. Cada um vem de um override na pasta de
 * config do mod ou, na falta dele, do arquivo embutido no jar.
 */
public final class PairDanceEmotes {

    /**
     * Subpasta, dentro da pasta de config do mod, com os overrides.
     */
    private static final String OVERRIDE_DIR = "emotes";
    /**
     * Pasta dos emotes embutidos no jar.
     */
    private static final String RESOURCE_DIR = "/assets/jallenix_server/emotes/";

    /**
     * Os cinco emotes do {@code /pairdance}. Os que estão em loop sustentam um
     * estado de espera e são obrigatórios; os demais são reações pontuais e
     * opcionais.
     */
    public enum Kind {
        LEADER_WAITING_RESPONSE("leader_waiting_response", true),
        LEADER_DECLINED("leader_declined", false),
        FOLLOWER_WAITING("follower_waiting", true),
        FOLLOWER_DECLINE("follower_decline", false),
        FOLLOWER_ACCEPT("follower_accept", false);

        private final String fileName;
        private final boolean loop;

        Kind(String baseName, boolean loop) {
            this.fileName = baseName + ".json";
            this.loop = loop;
        }

        public String fileName() {
            return fileName;
        }

        /** Se o emote deve estar em loop. */
        public boolean loop() {
            return loop;
        }

        /**
         * Sem ele o {@code /pairdance} fica indisponível. Só os emotes de
         * espera (em loop) são obrigatórios.
         */
        public boolean required() {
            return loop;
        }
    }

    private static final Map<Kind, KeyframeAnimation> LOADED = new EnumMap<>(Kind.class);
    private static volatile Set<UUID> SYSTEM_UUIDS = Set.of();

    private PairDanceEmotes() {
    }

    @Nullable
    public static KeyframeAnimation get(Kind kind) {
        return LOADED.get(kind);
    }

    /** Os estados que a feature precisa para existir, todos carregados. */
    public static boolean available() {
        for (Kind kind : Kind.values()) {
            if (kind.required() && !LOADED.containsKey(kind)) {
                return false;
            }
        }
        return true;
    }

    /**
     * É um dos emotes do {@code /pairdance}? Comparado pelo UUID.
     */
    public static boolean isSystemEmote(KeyframeAnimation candidate) {
        return SYSTEM_UUIDS.contains(candidate.getUuid());
    }

    /**
     * Carregar os cinco emotes e acusar o que não está em ordem.
     *
     * <h2>Override por arquivo</h2>
     * Cada emote: se existe o arquivo dele em
     * {@code config/jallenix_server/emotes/}, ele manda, senão vale o do jar.
     */
    public static void load() {
        LOADED.clear();

        Path overrideDir = FMLPaths.CONFIGDIR.get().resolve(JalleNixServer.MOD_ID).resolve(OVERRIDE_DIR);

        for (Kind kind : Kind.values()) {
            KeyframeAnimation loaded = loadOne(kind, overrideDir.resolve(kind.fileName()));
            if (loaded != null) {
                LOADED.put(kind, loaded);
            }
        }

        // UUIDs repetidos fazem as transições tocarem o emote errado; o
        // describe acusa.
        Set<UUID> uuids = new HashSet<>();
        for (KeyframeAnimation emote : LOADED.values()) {
            uuids.add(emote.getUuid());
        }
        SYSTEM_UUIDS = Set.copyOf(uuids);

        describe(uuids.size());
    }

    /**
     * Resolver um emote: override em disco primeiro, embutido depois.
     *
     * <p>O override nunca derruba o boot: se falhar, vale o embutido e o log diz por quê.
     */
    @Nullable
    private static KeyframeAnimation loadOne(Kind kind, Path override) {
        if (Files.isRegularFile(override)) {
            try (InputStream in = Files.newInputStream(override)) {
                KeyframeAnimation loaded = readSingle(in, override.toString());
                JalleNixServer.LOGGER.info("Emote {} carregado de {}", kind, override);
                return loaded;
            } catch (IOException | RuntimeException e) {
                JalleNixServer.LOGGER.error(
                        "Falha ao ler o emote {} de {} -- usando o embutido. Causa: {}", kind, override, e.toString());
            }
        }

        String resource = RESOURCE_DIR + kind.fileName();
        try (InputStream in = PairDanceEmotes.class.getResourceAsStream(resource)) {
            if (in == null) {
                throw new IOException("recurso ausente no jar: " + resource);
            }
            return readSingle(in, resource);
        } catch (IOException | RuntimeException e) {
            JalleNixServer.LOGGER.error(
                    "Falha ao carregar o emote embutido {} ({}). Causa: {}", kind, resource, e.toString());
            return null;
        }
    }

    /** Registro do passo: o que entrou, e o que está faltando ou fora de ordem. */
    private static void describe(int distinctUuids) {
        for (Kind kind : Kind.values()) {
            KeyframeAnimation emote = LOADED.get(kind);
            if (emote == null) {
                if (kind.required()) {
                    JalleNixServer.LOGGER.error(
                            "Emote {} AUSENTE. Ele sustenta um estado do /pairdance, que fica indisponivel.", kind);
                } else {
                    JalleNixServer.LOGGER.warn(
                            "Emote {} ausente. O /pairdance segue funcionando; essa transicao nao toca emote.", kind);
                }
            } else if (emote.isInfinite() != kind.loop()) {
                // o loop do emote não bate com o papel dele
                if (kind.loop()) {
                    JalleNixServer.LOGGER.warn(
                            "Emote {}: {} ({}) NAO esta em loop, mas sustenta um estado de espera. "
                                    + "Ele vai terminar sozinho e o estado se perde no meio. Use um emote com isLoop.",
                            kind, emote.getName(), emote.getUuid());
                } else {
                    JalleNixServer.LOGGER.warn(
                            "Emote {}: {} ({}) esta em loop, mas e uma reacao pontual. "
                                    + "Ele nao vai terminar sozinho e vai ficar preso na tela. Use um emote sem isLoop.",
                            kind, emote.getName(), emote.getUuid());
                }
            } else {
                JalleNixServer.LOGGER.info("Emote {}: {} ({}), {}, {} ticks.",
                        kind, emote.getName(), emote.getUuid(),
                        emote.isInfinite() ? "em loop" : "one-shot",
                        emote.isInfinite() ? emote.endTick - emote.returnToTick + 1 : emote.getLength());
            }
        }

        if (distinctUuids != LOADED.size()) {
            JalleNixServer.LOGGER.error(
                    "Dois ou mais emotes do /pairdance compartilham o mesmo UUID ({} arquivos, {} UUIDs "
                            + "distintos). O mod identifica os emotes por UUID, entao as transicoes vao "
                            + "tocar o emote errado. Ponha um campo \"uuid\" distinto em cada arquivo.",
                    LOADED.size(), distinctUuids);
        }
    }

    /**
     * Desserializa um arquivo e devolve o primeiro emote dele. Nenhum emote é erro.
     */
    private static KeyframeAnimation readSingle(InputStream in, String source) throws IOException {
        List<KeyframeAnimation> read;
        try {
            read = UniversalEmoteSerializer.readData(in, source, "json");
        } catch (Exception e) {
            // qualquer falha do leitor vira IOException.
            throw new IOException("erro ao desserializar " + source, e);
        }
        if (read == null || read.isEmpty()) {
            throw new IOException("nenhum emote em " + source);
        }

        return read.get(0);
    }
}
