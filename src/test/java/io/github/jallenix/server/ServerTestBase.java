package io.github.jallenix.server;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;

import net.minecraft.server.Main;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

/** Sobe o servidor stand-in com o mod numa pasta temporária e roda linhas do host nele. */
abstract class ServerTestBase {

    /**
     * JUnit gives each test a fresh folder; every start within one test reuses it, so world and
     * config files persist across a stop and start.
     */
    @TempDir
    Path dir;
    Main host;

    void start() throws Exception {
        // Tests that need files present at startup write them before calling start.
        host = new Main(dir, JalleNixServer.class.getName());
    }

    /** Para o servidor e devolve a config aos padrões que o teste pode ter mudado. */
    @AfterEach
    void stopServer() {
        host.stop();
        new ModContainer(JalleNixServer.MOD_ID).registerConfig(ModConfig.Type.COMMON, SyncConfig.SPEC);
    }

    String run(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) {
            // Outputs are concatenated in the order the lines ran, so one assertion can cover
            // several steps.
            out.append(host.handle(line));
        }
        return out.toString();
    }

    void write(String name, String content) throws Exception {
        Path file = dir.resolve(name);
        // Creates nested folders such as config/jallenix_server/emotes on demand.
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
    }

    /** Um emote no formato JSON do Emotecraft, sem uuid: ela sai dos bytes. */
    static String emote(String name, boolean loop, int endTick) {
        // returnTick is 0 and moves is empty; only the name, the loop flag and endTick vary
        // between tests.
        return "{\"name\": \"" + name + "\", \"emote\": {\"isLoop\": " + loop + ", \"endTick\": " + endTick
                + ", \"returnTick\": 0, \"moves\": []}}";
    }

    /** O que o log (slf4j-simple, no stderr) escreveu durante a ação. */
    static String log(Callable<?> action) throws Exception {
        PrintStream original = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setErr(new PrintStream(captured, true, StandardCharsets.UTF_8));
        try {
            action.call();
        } finally {
            // Restored in finally, so a failing action does not leave stderr captured for the
            // tests that follow.
            System.setErr(original);
        }
        return captured.toString(StandardCharsets.UTF_8);
    }

    static void assertHas(String out, String expected) {
        assertTrue(out.contains(expected), () -> "faltou \"" + expected + "\" em:\n" + out);
    }

    static void assertLacks(String out, String unexpected) {
        assertFalse(out.contains(unexpected), () -> "sobrou \"" + unexpected + "\" em:\n" + out);
    }
}
