/*
 * Starts the server while capturing stderr, where slf4j-simple logs, and checks startup: each kind
 * of pair-dance emote loaded from the jar, overrides from the config folder, the fallback for a
 * broken override, the report of emotes sharing a UUID, values from the config file, and the
 * example session read through stdin.
 */
package io.github.jallenix.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.jallenix.server.emote.PairDanceEmotes;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.Main;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;

import org.junit.jupiter.api.Test;

class StartupTest extends ServerTestBase {

    @Test
    void startLoadsTheFiveEmotesFromTheJarAndFindsTheMixin() throws Exception {
        // start runs inside log so that the emote and mixin messages written during startup are
        // captured.
        String log = log(() -> {
            start();
            return null;
        });
        assertHas(log, "Enganches no Emotecraft aplicados");
        for (PairDanceEmotes.Kind kind : PairDanceEmotes.Kind.values()) {
            // A built-in emote is logged under its file name without .json.
            String name = kind.fileName().replace(".json", "");
            assertHas(log, "Emote " + kind + ": " + name + " (");
        }
        assertHas(log, "em loop, 40 ticks");
        assertLacks(log, "WARN");
        assertLacks(log, "ERROR");
    }

    @Test
    void overrideWinsBrokenOverrideFallsBackAndSharedUuidIsReported() throws Exception {
        // Overrides live in config/jallenix_server/emotes; the second file is not valid JSON.
        write("config/jallenix_server/emotes/leader_declined.json", emote("Meu aceno", false, 10));
        write("config/jallenix_server/emotes/follower_accept.json", "{ quebrado");
        String log = log(() -> {
            start();
            return null;
        });
        assertHas(log, "Emote LEADER_DECLINED: Meu aceno");
        assertHas(log, "Falha ao ler o emote FOLLOWER_ACCEPT");
        // The broken override falls back to the built-in emote, logged under its file name.
        assertHas(log, "Emote FOLLOWER_ACCEPT: follower_accept (");
        assertLacks(log, "compartilham o mesmo UUID");

        host.stop();
        // Os mesmos bytes dão a mesma UUID derivada.
        write("config/jallenix_server/emotes/follower_accept.json", emote("Meu aceno", false, 10));
        log = log(() -> {
            start();
            return null;
        });
        assertHas(log, "compartilham o mesmo UUID (5 arquivos, 4 UUIDs");
    }

    @Test
    void configFileSetsTheValuesAndCanLeavePairDanceUnregistered() throws Exception {
        write("config/jallenix_server-common.toml", """
                [phaseSync]
                searchRadius = 999.0
                compensateLatency = true
                [pairDance]
                enabled = false
                inviteRadius = 8.0
                inviteTimeoutSeconds = 30
                """);
        start();
        new ModContainer(JalleNixServer.MOD_ID).registerConfig(ModConfig.Type.COMMON, SyncConfig.SPEC);
        // 999 is outside the allowed range, so searchRadius falls back to its default of 16.
        assertEquals(16.0, SyncConfig.searchRadius(), "fora da faixa: volta ao padrão");
        assertTrue(SyncConfig.COMPENSATE_LATENCY.get());
        assertEquals(8.0, SyncConfig.inviteRadius());
        // 30 seconds at 20 ticks per second gives 600 ticks.
        assertEquals(600, SyncConfig.inviteTimeoutTicks());
        // The file sets no wait timeout, so the default of 2400 ticks stays.
        assertEquals(2400, SyncConfig.waitTimeoutTicks());

        host.stop();
        start();
        run("join Alice 0 0");
        // With pairDance enabled = false the command is never registered, so the dispatcher
        // reports an unknown command.
        assertHas(run("Alice /pairdance"), "Alice <- Comando desconhecido");
        Files.delete(dir.resolve("config/jallenix_server-common.toml"));
    }

    @Test
    void readmeSessionRunsThroughTheStart() throws Exception {
        start();
        InputStream stdin = System.in;
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream session = Files.newInputStream(Path.of("example/session.txt"))) {
            System.setIn(session);
            System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
            // Main.main reads host lines from System.in, so stdin is swapped for the example
            // session and stdout captured; the finally block restores both even if main throws.
            Main.main(new String[] {JalleNixServer.class.getName()});
        } finally {
            System.setIn(stdin);
            System.setOut(stdout);
        }
        String printed = out.toString(StandardCharsets.UTF_8);
        assertHas(printed, "Bob <- [emote] Bob toca Dança no tick 10");
        assertHas(printed, "Bob <- Alice convidou você para dançar em par. [Aceitar]{/pairdance accept Alice}");
        assertHas(printed, "Alice <- Sincronizados!");
    }
}
