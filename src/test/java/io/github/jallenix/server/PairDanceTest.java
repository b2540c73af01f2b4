/*
 * Drives /pairdance end to end through the text host. Each test starts a fresh server with
 * dance.json, a looping emote with endTick 20, and Alice and Bob two blocks apart, then sends host
 * lines and checks what each player is sent. run concatenates the output of all its lines, so one
 * check can span several steps. The tests cover the invite and its accept button, decline, cancel
 * and stop, the stored opt-out, refusals, timeouts, distance limits and cleanup on death, logout
 * and server stop.
 */
package io.github.jallenix.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.jallenix.server.emote.EmotePhaseRegistry;
import io.github.jallenix.server.pair.PairDanceService;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PairDanceTest extends ServerTestBase {

    @BeforeEach
    void pair() throws Exception {
        start();
        write("dance.json", emote("Dança", true, 20));
        run("join Alice 0 0", "join Bob 2 0");
    }

    @Test
    void inviteAcceptedByTheButtonThenBothRestartTogether() {
        String out = run("Alice /pairdance Bob");
        assertHas(out, "Bob <- [som] minecraft:block.note_block.pling");
        assertHas(out, "Bob <- [emote] Bob toca follower_waiting no tick 0");
        assertHas(out, "Alice <- [emote] Alice toca leader_waiting_response no tick 0");
        // The button is printed as [Aceitar]{/command}; group 1 is the command without its slash,
        // which Bob runs next.
        Matcher button = Pattern.compile("\\[Aceitar]\\{/(.+?)}").matcher(out);
        assertTrue(button.find(), out);

        assertHas(run("Bob /" + button.group(1)), "Alice <- Bob aceitou o convite.");
        // Alice starts 4 ticks before Bob, yet once both chose the same emote Bob is sent Alice's
        // emote at tick 0, so the pair restarts together instead of Bob joining her phase.
        run("tick 3", "Alice emote dance.json", "tick 4");
        out = run("Bob emote dance.json");
        assertHas(out, "Alice <- Sincronizados!");
        assertHas(out, "Bob <- Sincronizados!");
        assertHas(out, "Bob <- [emote] Alice toca Dança no tick 0");
    }

    @Test
    void pendingInvitersAreSuggestedToAcceptAndDecline() throws Exception {
        run("join Carol 3 0", "Alice /pairdance Bob", "Carol /pairdance Bob");
        ServerPlayer bob = host.server.getPlayerList().getPlayerByName("Bob");
        // Completion for the word after "pairdance decline " lists whoever has a pending invite to
        // Bob; the list is sorted because the order it arrives in is not asserted.
        List<String> suggested = host.dispatcher.getCompletionSuggestions(
                host.dispatcher.parse("pairdance decline ", new CommandSourceStack(bob))).get();
        assertEquals(List.of("Alice", "Carol"), suggested.stream().sorted().toList());
    }

    @Test
    void declineCancelAndStop() {
        run("Alice /pairdance Bob");
        String out = run("Bob /pairdance decline Alice");
        assertHas(out, "Bob <- Convite recusado.");
        assertHas(out, "Bob <- [emote] Bob toca follower_decline no tick 0");
        assertHas(out, "Alice <- Bob recusou o convite de dança em par.");
        assertHas(out, "Alice <- [emote] Alice toca leader_declined no tick 0");

        run("Bob /pairdance Alice");
        // Cancelling stops the waiting emote on the invited player too, not just the message.
        out = run("Bob /pairdance cancel");
        assertHas(out, "Alice <- Bob cancelou o convite de dança em par.");
        assertHas(out, "Alice <- [emote] Alice parou");

        run("join Carol 3 0", "Carol /pairdance Alice", "Alice /pairdance accept Carol");
        out = run("Alice /pairdance stop");
        assertHas(out, "Carol <- Alice encerrou a dança em par.");
        assertHas(out, "Carol <- [emote] Carol parou");
    }

    @Test
    void optOutIsKeptInTheWorldAcrossARestart() throws Exception {
        assertHas(run("Bob /pairdance off"), "Bob <- Você não vai mais receber convites");
        assertHas(run("Alice /pairdance Bob"), "Alice <- Bob não está aceitando convites de dança no momento.");

        // stop and start reuse the same temporary folder, so the opt-out file in the world folder
        // is read back after the restart.
        host.stop();
        start();
        run("join Bob 2 0");
        assertHas(run("Bob /pairdance"), "Bob <- Você não está aceitando convites");
        assertHas(run("Bob /pairdance off"), "Bob <- Você já não estava recebendo");
        assertHas(run("Bob /pairdance on"), "Bob <- Você voltou a aceitar");
        assertHas(run("Bob /pairdance"), "Bob <- Você está aceitando convites");
    }

    @Test
    void refusals() {
        run("join Carol 3 0", "join Dave 50 0");
        assertHas(run("Alice /pairdance Alice"), "Alice <- Convidar a si mesmo?");
        // Dave at x=50 is far beyond the invite radius.
        assertHas(run("Alice /pairdance Dave"), "Alice <- Essa pessoa está muito distante de você.");
        run("Alice /pairdance Bob");
        assertHas(run("Alice /pairdance Carol"), "Alice <- Você já tem um convite pendente para Bob.");
        assertHas(run("Carol /pairdance accept Alice"), "Carol <- Não há convite pendente de Alice.");
        run("Bob /pairdance accept Alice");
        assertHas(run("Alice /pairdance Carol"), "Alice <- Você já está em uma dança em par.");
        assertHas(run("Carol /pairdance Bob"), "Carol <- Bob já está em uma dança em par.");
        // Stop frees Bob; after Carol invites and cancels, a new invite to Bob within 5 seconds is
        // refused.
        run("Alice /pairdance stop", "Carol /pairdance Bob", "Carol /pairdance cancel");
        assertHas(run("Carol /pairdance Bob"), "Carol <- Espere 5 segundos para convidar Bob de novo.");
        assertHas(run("Carol /pairdance stop"), "Carol <- Você não está em uma dança em par.");
    }

    @Test
    void invitesExpireByTimeOrDistanceAndActionBarsRefresh() {
        run("Alice /pairdance Bob");
        // Within 20 ticks both sides get their action-bar text again.
        String out = run("tick 20");
        assertHas(out, "Alice <- [barra] Aguardando resposta de Bob...");
        assertHas(out, "Bob <- [barra] Convite de dança de Alice — responda no chat");
        // 1000 ticks is past the invite timeout, so the invite expires and Bob's waiting emote
        // stops.
        out = run("tick 1000");
        assertHas(out, "Bob <- O convite de dança em par expirou sem resposta.");
        assertHas(out, "Bob <- [emote] Bob parou");

        // Alice at x=10 is 8 blocks from Bob at x=2, beyond the invite radius of 5 that applies
        // while the invite is pending.
        run("Bob /pairdance Alice", "Alice move 10 0");
        assertHas(run("tick"), "Bob <- O convite de dança em par foi cancelado: vocês se afastaram demais.");
    }

    @Test
    void waitingSessionResumesWaitingThenExpiresOrBreaksByDistance() {
        run("Alice /pairdance Bob", "Bob /pairdance accept Alice");
        String out = run("tick 20");
        // After accepting, the session waits for a dance: Bob's waiting emote and action-bar text
        // are sent again.
        assertHas(out, "Bob <- [emote] Bob toca follower_waiting no tick 0");
        assertHas(out, "Bob <- [barra] Escolha um emote para dançar com Alice...");
        // 2400 ticks reaches the wait timeout, which is 2400 ticks by default.
        assertHas(run("tick 2400"), "Alice <- A dança em par expirou: ninguém escolheu um emote a tempo.");

        // Eight blocks already breaks a waiting session, so the wider searchRadius applies only
        // once they dance.
        run("Bob /pairdance Alice", "Alice /pairdance accept Bob", "Alice move 10 0");
        assertHas(run("tick"), "Bob <- A dança em par foi cancelada: vocês se afastaram demais.");
    }

    @Test
    void dancingSessionEndsWhenOneStopsOrTheyDriftApart() {
        run("Alice /pairdance Bob", "Bob /pairdance accept Alice", "Alice emote dance.json", "Bob emote dance.json");
        // One partner stopping the emote ends the dance on the next tick.
        assertHas(run("Bob stop", "tick"), "Alice <- A dança em par terminou.");

        run("Bob /pairdance Alice", "Alice /pairdance accept Bob", "Alice emote dance.json", "Bob emote dance.json");
        // Dançando, o limite é o searchRadius (16), não o inviteRadius (5).
        assertLacks(run("Alice move 12 0", "tick"), "cancelada");
        // Alice at x=30 is 28 blocks from Bob, beyond the searchRadius of 16.
        assertHas(run("Alice move 30 0", "tick"), "Bob <- A dança em par foi cancelada: vocês se afastaram demais.");
    }

    @Test
    void deathLogoutAndServerStopCleanUp() {
        run("Alice /pairdance Bob", "Bob /pairdance accept Alice");
        assertHas(run("Bob die"), "Alice <- A dança em par foi cancelada: alguém morreu.");
        run("Bob /pairdance Alice", "Alice /pairdance accept Bob");
        assertHas(run("Bob quit"), "Alice <- A dança em par foi cancelada: o parceiro saiu do servidor.");

        run("join Bob 2 0", "Alice /pairdance Bob");
        ServerPlayer alice = host.server.getPlayerList().getPlayerByName("Alice");
        // After host.stop the pending invite and Alice's phase-registry entry are gone; the server
        // and player objects stay usable for the checks.
        host.stop();
        assertTrue(PairDanceService.pendingInviterNames(host.server, host.server.getPlayerList().getPlayerByName("Bob").getUUID()).isEmpty());
        assertNull(EmotePhaseRegistry.get(alice.getUUID(), host.server.getTickCount()));
    }
}
